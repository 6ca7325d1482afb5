package com.pelrivo.android.hitradion1.library.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.AppHost;
import com.pelrivo.android.hitradion1.library.R;
import com.pelrivo.android.hitradion1.library.activity.MainActivity;
import com.pelrivo.android.hitradion1.library.activity.SelectRegionActivity;
import com.pelrivo.android.hitradion1.library.fragment.SelectRegionFragment;
import com.pelrivo.android.hitradion1.library.region.Region;
import com.pelrivo.android.library.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegionChoiceTest {

    @Test
    public void theChosenRegionIsStarredAndPickingOneSavesItAndOpensTheMainScreenAfresh() {
        SelectRegionActivity activity = Robolectric.buildActivity(SelectRegionActivity.class).setup().get();
        Preferences.putString(activity, "SELECTED_REGION", Region.NORDSCHWABEN.name());
        ListView list = activity.findViewById(android.R.id.list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.listitem_region_text_region)).getText())
                    .append(row.findViewById(R.id.listitem_region_star).isSelected() ? "* " : " ");
        }
        assertEquals("AUGSBURG NORDSCHWABEN* SUEDSCHWABEN ", rows.toString());

        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        AppHost.idle();
        assertEquals(Region.SUEDSCHWABEN, SelectRegionFragment.getSelectedRegion(activity));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

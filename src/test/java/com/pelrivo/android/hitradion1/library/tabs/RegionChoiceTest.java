/*
 * Saves NORDSCHWABEN as the region and then starts the main screen. It opens the tab whose content
 * description is "Region" and checks that the tab's list stars only the saved region. Picking the
 * third row must save SUEDSCHWABEN, start a new MainActivity and finish the current one.
 */
package com.pelrivo.android.hitradion1.library.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.AppHost;
import com.pelrivo.android.hitradion1.library.R;
import com.pelrivo.android.hitradion1.library.activity.MainActivity;
import com.pelrivo.android.hitradion1.library.fragment.SelectRegionFragment;
import com.pelrivo.android.hitradion1.library.region.Region;
import com.pelrivo.android.library.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegionChoiceTest {

    @Test
    public void theRegionTabStarsTheChosenRegionAndPickingOneSavesItAndOpensTheMainScreenAfresh() throws Exception {
        // try-with-resources closes the host even when an assertion fails.
        try (AppHost host = new AppHost()) {
            // Set before startMain so the main screen starts with this region.
            Preferences.putString(host.app, "SELECTED_REGION", Region.NORDSCHWABEN.name());
            MainActivity main = host.startMain().get();
            TabWidget tabs = main.findViewById(android.R.id.tabs);
            int region = 0;
            // Finds the tab index by its content description. If no tab matches, the loop runs
            // past the last tab and fails there.
            while (!"Region".equals(tabs.getChildTabViewAt(region).getContentDescription())) {
                region++;
            }
            tabs.getChildTabViewAt(region).performClick();
            AppHost.idle();

            ListView list = main.getSupportFragmentManager().findFragmentByTag("region0").getView().findViewById(android.R.id.list);
            StringBuilder rows = new StringBuilder();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                android.view.View row = list.getAdapter().getView(i, null, list);
                // Each row adds its name and then "* " if its star is selected, else " ". Only the
                // second of three rows is starred, which gives the expected string.
                rows.append(((TextView) row.findViewById(R.id.listitem_region_text_region)).getText())
                        .append(row.findViewById(R.id.listitem_region_star).isSelected() ? "* " : " ");
            }
            assertEquals("AUGSBURG NORDSCHWABEN* SUEDSCHWABEN ", rows.toString());

            // Position 2 and id 2 pick the third row, SUEDSCHWABEN.
            list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
            AppHost.idle();
            assertEquals(Region.SUEDSCHWABEN, SelectRegionFragment.getSelectedRegion(main));
            Intent next = host.nextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(main.isFinishing());
        }
    }
}

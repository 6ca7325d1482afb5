/*
 * Builds a settings row whose title and details come from string resources and whose toggle is
 * tied to a boolean preference stored under settingKey. getView copies the current preference into
 * the toggle on every bind, and this object is the toggle's click listener. A click writes the
 * toggle's new checked state back to preferences. When the key is "PUSH_ENABLED", the click also
 * calls updatePushRegistration on the activity, so push registration follows the switch; for that
 * key the activity must be a MainActivity, because it is cast. isEnabled returns false, so only
 * the toggle reacts to taps, not the row.
 */
package com.pelrivo.android.hitradion1.library.listitem;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelrivo.android.hitradion1.library.AppResources.Id;
import com.pelrivo.android.hitradion1.library.AppResources.Layout;
import com.pelrivo.android.hitradion1.library.activity.MainActivity;
import com.pelrivo.android.library.listitem.ListItem;
import com.pelrivo.android.library.util.Preferences;

public class ToggleListItem implements View.OnClickListener, ListItem {
    public static class ToggleItemHolder {
        public TextView title;
        public TextView details;
        public ToggleButton toggle;
    }

    private static final String TAG = "ToggleListItem";
    private final LayoutInflater inflater;
    private int titleRes;
    private int detailsRes;
    private String settingKey;
    /**
     * Used only for the push-registration call in onClick.
     */
    private Activity activity;

    public ToggleListItem(LayoutInflater inflater, int titleRes, int detailsRes, String settingKey,
                          Activity activity) {
        this.inflater = inflater;
        this.titleRes = titleRes;
        this.detailsRes = detailsRes;
        this.settingKey = settingKey;
        this.activity = activity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(View convertView, int position) {
        final ToggleItemHolder holder;
        // A recycled view is assumed to come from this method, because its tag is cast to
        // ToggleItemHolder.
        if (convertView == null) {
            convertView = inflater.inflate(Layout.listitem_settings_toggle, null);
            holder = new ToggleItemHolder();
            holder.title = convertView.findViewById(Id.listitem_settings_toggle_title);
            holder.details = convertView.findViewById(Id.listitem_settings_toggle_details);
            holder.toggle = convertView.findViewById(Id.listitem_settings_toggle_toggle);
            convertView.setTag(holder);
        } else {
            holder = (ToggleItemHolder) convertView.getTag();
        }

        holder.title.setText(inflater.getContext().getString(titleRes));
        holder.details.setText(inflater.getContext().getString(detailsRes));

        // The key is put on the button as its tag, but onClick below uses the settingKey field.
        holder.toggle.setTag(settingKey);

        // The listener and checked state are bound again on every bind, because a recycled toggle
        // may last have shown another item's setting.
        holder.toggle.setOnClickListener(this);

        Log.d(TAG, "toggled setting is: " + Preferences.getBoolean(inflater.getContext(), settingKey) + " for " + settingKey);
        holder.toggle.setChecked(Preferences.getBoolean(inflater.getContext(), settingKey));

        return convertView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getViewType() {
        return ListItemTypes.SettingItemType.TOGGLE_ITEM.ordinal();
    }

    @Override
    public void onClick(View v) {
        ToggleButton button = (ToggleButton) v;

        // A ToggleButton flips its checked state before calling its click listener, so this is
        // already the new value the user chose.
        boolean newValue = button.isChecked();
        Preferences.putBoolean(inflater.getContext(), settingKey, newValue);
        // Only the push setting has a side effect beyond being stored; every other key is just
        // saved.
        if (settingKey.equals("PUSH_ENABLED")) {
            ((MainActivity) activity).updatePushRegistration();
        }

        Log.d(TAG, "toggled setting " + settingKey + "|" + inflater.getContext().getString(titleRes) + ": "
                + newValue);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}

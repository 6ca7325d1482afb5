/*
 * Shows the app's settings as a list whose rows are built in onCreateView from a properties-backed
 * map loaded through SettingsLoader. One toggle row is added for each of four known keys whose
 * value is Boolean true. A developer row, always appended last, shows the installed version name
 * and, when clicked, opens a dialog that can launch a browser intent. After the view exists,
 * onViewCreated strips the list dividers. Tapping any row asks the hosting MainActivityBase to
 * insert tab 1, and the header text comes from a string resource.
 */
package com.pelrivo.android.hitradion1.library.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelrivo.android.hitradion1.library.AppResources.Layout;
import com.pelrivo.android.hitradion1.library.AppResources.StringRes;
import com.pelrivo.android.hitradion1.library.activity.MainActivityBase;
import com.pelrivo.android.hitradion1.library.listitem.DefaultListItem;
import com.pelrivo.android.hitradion1.library.listitem.ListItemTypes;
import com.pelrivo.android.hitradion1.library.listitem.ToggleListItem;
import com.pelrivo.android.hitradion1.library.util.SettingsLoader;
import com.pelrivo.android.library.adapter.ItemAdapter;
import com.pelrivo.android.library.listitem.ListItem;
import com.pelrivo.android.library.util.DialogHelper;
import com.pelrivo.android.library.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * a list fragment displaying the application settings
 *
 */
public class SettingsFragment extends ListFragment implements MainActivityBase.TitleProvider {

    /** the tag to use for log messages */
    private static final String TAG = "SettingsFragment";

    /**
     * default constructor
     */
    public SettingsFragment() {

    }

    /**
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     *      android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout as needed
        View rootView = inflater.inflate(Layout.fragment_settings, container, false);

        // Collects the rows in display order, so toggles come first and the developer row is added
        // after the loop.
        List<ListItem> items = new ArrayList<ListItem>();

        // The loaded settings are copied into a HashMap, whose iteration order is unspecified, so
        // the toggle rows follow hash order rather than the order of the checks below.
        Map<String, Object> configMap = new HashMap<String, Object>(SettingsLoader.loadVersionSettings(getContext(), "settings_config.properties"));
        for(Map.Entry<String, Object> entry : configMap.entrySet()){
            // Only a Boolean true value matches; false, or a String such as "true", leaves the row
            // out.
            if(entry.getKey().equals("AUTO_START_STREAM") && entry.getValue().equals(true)){
                // The key string passed here is the same one tested above, tying the toggle row to
                // that setting.
                items.add(
                    new ToggleListItem(
                            getLayoutInflater(savedInstanceState),
                            StringRes.settings_start_stream,
                            StringRes.settings_start_stream_detail,
                            "AUTO_START_STREAM",
                            getActivity()));
            }

            if(entry.getKey().equals("PUSH_ENABLED") && entry.getValue().equals(true)){
                items.add(
                    new ToggleListItem(
                        getLayoutInflater(savedInstanceState),
                        StringRes.settings_push_notification,
                        StringRes.settings_push_notification_detail,
                        "PUSH_ENABLED",
                        getActivity()));
            }
            if(entry.getKey().equals("DISABLE_TRACKING") && entry.getValue().equals(true)){
                items.add(
                    new ToggleListItem(
                            getLayoutInflater(savedInstanceState),
                            StringRes.settings_disable_tracking,
                            StringRes.settings_disable_tracking_detail,
                            "DISABLE_TRACKING",
                            getActivity()));
            }
            if(entry.getKey().equals("HQ_STREAM_ONLY_IN_WLAN") && entry.getValue().equals(true)){
                items.add(
                    new ToggleListItem(
                            getLayoutInflater(savedInstanceState),
                            StringRes.settings_use_hq,
                            StringRes.settings_use_hq_detail,
                            "HQ_STREAM_ONLY_IN_WLAN",
                            getActivity()));
            }
        }

        // The version name found here is substituted into the developer row's detail text.
        String version = "" ;
        try {
            // Looks up this app's own package with no extra flags, only to read versionName.
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Logs the exception message only when it is present, then falls back to a fixed
            // version string so the row text is still formatted.
            if(e.getMessage() != null){
                Logger.error(TAG, e.getMessage());
            }
            version = "2.0.0";
        }

        // The developer row is added unconditionally, so the list has at least one row even when
        // no toggle key is enabled.
        items.add(
                new DefaultListItem(
                        getLayoutInflater(savedInstanceState),
                        getString(StringRes.settings_developer_title),
                        String.format(getString(StringRes.settings_developer_detail), version),
                        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The button labels are literal German strings, not resources.
                        DialogHelper.showDialog(getActivity(), getString(StringRes.settings_developer_dialog_title), getString(StringRes.settings_developer_dialog_detail), "Ok", "Abbrechen", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The URL carries the localized app name as its app query
                                // parameter, appended without URL encoding.
                                String url = "https://www.app-developer.example/?app=" + getString( StringRes.kc_app_name );
                                // An ACTION_VIEW intent on an https URI hands the page to whatever
                                // app handles web links.
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                startActivity(i);
                            }


                        });
                    }
                }));

        // The first argument is the count of SettingItemType constants, passed to ItemAdapter
        // together with the assembled rows.
        setListAdapter(new ItemAdapter(ListItemTypes.SettingItemType.values().length, items));

        return rootView;
    }

    /**
     * @see android.support.v4.app.ListFragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The list view is only looked up after super.onViewCreated has bound it to the inflated
        // layout.
        super.onViewCreated(view, savedInstanceState);
        // Removes the spacing and the drawable between rows, so the rows appear without
        // separators.
        getListView().setDividerHeight(0);
        getListView().setDivider(null);

    }

    /**
     * @see android.support.v4.app.ListFragment#onListItemClick(android.widget.ListView,
     *      android.view.View, int, long)
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((MainActivityBase) getActivity()).insertTab(1, null);
    }

    /**
     * @see com.pelrivo.android.hitradion1.library.activity.MainActivityBase.TitleProvider#getStatusText()
     */
    @Override
    public String getStatusText() {
        // The status text shown by the activity is simply the settings header string.
        return getHeaderTitle();
    }

    private String getHeaderTitle(){
        return getString(StringRes.header_settings);
    }
}

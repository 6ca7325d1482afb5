/*
 * Turns a list of tab configuration objects into tabs on a TabsAndDetailsManager and into
 * data-source settings for the app's data manager. setupTabs always registers the player tab
 * first. It then maps each config's content type to a fragment class and its icons, adding them
 * either as tabs on a TabHost or as bare tab info when no host is given, and returns the names of
 * icon files not found on disk. reloadDataConfiguration builds a download URL, an update and
 * storage entry and an SQL query for each category, then hands them all to the data manager in one
 * call.
 */
package com.pelrivo.android.hitradion1.library.widget.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.widget.TabHost;

import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.hitradion1.library.data.TabConfigDataObject;
import com.pelrivo.android.hitradion1.library.fragment.ImprintFragment;
import com.pelrivo.android.hitradion1.library.fragment.WeatherFragment;
import com.pelrivo.android.hitradion1.library.fragment.PlayerFragment;
import com.pelrivo.android.hitradion1.library.fragment.ReporterFragment;
import com.pelrivo.android.hitradion1.library.fragment.SelectRegionFragment;
import com.pelrivo.android.hitradion1.library.fragment.SettingsFragment;
import com.pelrivo.android.hitradion1.library.fragment.StreakerFragment;
import com.pelrivo.android.hitradion1.library.fragment.TrafficFragment;
import com.pelrivo.android.hitradion1.library.fragment.WebViewFragment;
import com.pelrivo.android.library.data.DataConfig;
import com.pelrivo.android.library.util.ImageDownloader;
import com.pelrivo.android.library.util.ImageUtils;
import com.pelrivo.android.library.widget.tabs.TabsAndDetailsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabSetup {
  
  private static final String TAG = "TabSetup";
  
  /**
   * Single-method callback that receives one string.
   */
  public interface StringCallback {
    
    void accept(String value);
    
  }
  
  /**
   * clearTabs runs before the player tab is added, so repeated calls start from an empty tab set.
   * The returned list holds the configured name of each icon file found missing on disk.
   */
  public static List<String> setupTabs(Context context, TabsAndDetailsManager tabManager, TabHost tabHost, List<TabConfigDataObject> tabConfigs) {
    tabManager.clearTabs();
    
    // Without a TabHost only tab info is registered, with no tab spec or indicator.
    if (tabHost == null) {
      final String tabId = "player";
      
      tabManager.addTabInfo(tabId, new Class[] {PlayerFragment.class}, null, TabsAndDetailsManager.TabLoadMode.NONE);
    } else {
      final String tabId = "player";
      
      tabManager.addTab(
          tabHost.newTabSpec(tabId),
          null,
          new Class[] {PlayerFragment.class},
          null,
          TabsAndDetailsManager.TabLoadMode.NONE);
    }
    List<String> missingTabIconFiles = new ArrayList<String>();
    for (TabConfigDataObject tabConfig : tabConfigs) {
      String tabId = tabConfig.getKey1();
      
      // A config keyed player is skipped because the player tab was already added above.
      if ("player".equals(tabId)) {
        continue;
      }
      
      final Class<?>[] fragmentClasses;
      
      // The content type in key2 picks the fragment; for streaker and traffic it also replaces the
      // tab id, so key1 news with key2 traffic yields tab id traffic, which the resource icon
      // lookups below then use. Unknown types are logged and produce no tab.
      final String tabContentType = tabConfig.getKey2();
      if ("settings".equals(tabContentType)) {
        fragmentClasses = new Class<?>[] {SettingsFragment.class};
      } else if ("streaker".equals(tabContentType)) {
        tabId = "streaker";
        fragmentClasses = new Class<?>[] {StreakerFragment.class};
      } else if ("traffic".equals(tabContentType)) {
        tabId = "traffic";
        fragmentClasses = new Class<?>[] {TrafficFragment.class};
      } else if ("webview".equals(tabContentType)) {
        fragmentClasses = new Class<?>[] {WebViewFragment.class};
      } else if ("reporter".equals(tabContentType)) {
        fragmentClasses = new Class<?>[] {ReporterFragment.class};
      } else if ("imprint".equals(tabContentType)) {
        fragmentClasses = new Class<?>[] {ImprintFragment.class};
      } else if ("weather".equals(tabContentType)) {
        fragmentClasses = new Class<?>[] {WeatherFragment.class};
      } else if ("region".equals(tabContentType)) {
        fragmentClasses = new Class<?>[] {SelectRegionFragment.class};
      } else {
        Log.w(
            TAG,
            "read tab config " + tabId
                + " with no known view type (k2) => " + tabContentType);
        continue;
      }
      
      final Drawable unselectedTabIcon;
      final Drawable selectedTabIcon;
      // For downloaded icons, the TabHost branch reads the plain selected and unselected icon
      // names, while the host-less branch reads the TabTab variants.
      if (tabConfig.hasTabIcons()) {
        final File unselectedTabIconFile;
        final File selectedTabIconFile;
        if (tabHost == null) {
          unselectedTabIconFile =
              ImageDownloader.getFile(context, tabConfig.getTabIconTabUnselected());
          selectedTabIconFile =
              ImageDownloader.getFile(context, tabConfig.getTabIconTabSelected());
        } else {
          unselectedTabIconFile =
              ImageDownloader.getFile(context, tabConfig.getTabIconUnselected());
          selectedTabIconFile =
              ImageDownloader.getFile(context, tabConfig.getTabIconSelected());
        }
        final Resources resources = context.getResources();
        // A missing file is not fatal: its configured name goes into the returned list and the
        // launcher icon stands in, so the tab still gets a drawable.
        if (unselectedTabIconFile.exists()) {
          unselectedTabIcon =
              Drawable.createFromPath(unselectedTabIconFile.getAbsolutePath());
        } else {
          missingTabIconFiles.add(tabHost == null ? tabConfig.getTabIconTabUnselected() : tabConfig.getTabIconUnselected());
          unselectedTabIcon =
              resources.getDrawable(resources.getIdentifier("ic_launcher", "drawable", context.getPackageName()));
        }
        if (selectedTabIconFile.exists()) {
          selectedTabIcon =
              Drawable.createFromPath(selectedTabIconFile.getAbsolutePath());
        } else {
          missingTabIconFiles.add(tabHost == null ?
              tabConfig.getTabIconTabSelected() : tabConfig.getTabIconSelected());
          selectedTabIcon =
              resources.getDrawable(resources.getIdentifier("ic_launcher", "drawable", context.getPackageName()));
        }
      } else {
        final int unselectedTabIconId;
        final int selectedTabIconId;
        if (tabHost == null) {
          selectedTabIconId =
              context.getResources().getIdentifier("menuicon_" + tabId + "_unselected", "drawable", context.getPackageName());
          unselectedTabIconId =
              context.getResources().getIdentifier("menuicon_" + tabId + "_unselected", "drawable", context.getPackageName());
        } else {
          // With a TabHost, icon ids come from the application's tab icon table keyed by tab id.
          selectedTabIconId = Application.getTabIcons().getSelectedIconId(tabId);
          unselectedTabIconId = Application.getTabIcons().getUnselectedIconId(tabId);
        }
        
        // getIdentifier returns 0 when no resource matches, so a tab with either id missing is
        // logged and left out entirely.
        if ((selectedTabIconId == 0) || (unselectedTabIconId == 0)) {
          Log.w(TAG, "can't determine tab icon resource id for " + tabId + ": "
              + selectedTabIconId + "/" + unselectedTabIconId);
          continue;
        }
        
        Resources resources = context.getResources();
        selectedTabIcon = resources.getDrawable(selectedTabIconId);
        unselectedTabIcon = resources.getDrawable(unselectedTabIconId);
      }
      
      // Only the TabHost branch uses the drawables, wrapping them with the title into the
      // indicator options.
      if (tabHost == null) {
        tabManager.addTabInfo(
            tabId,
            fragmentClasses,
            null,
            TabsAndDetailsManager.TabLoadMode.NONE);
      } else {
        tabManager.addTab(
            tabHost.newTabSpec(tabId),
            createTabIconOptions(
                tabConfig.getTitle(),
                selectedTabIcon,
                unselectedTabIcon),
            fragmentClasses,
            null,
            TabsAndDetailsManager.TabLoadMode.NONE);
      }
    }
    return missingTabIconFiles;
  }
  
  /**
   * Content types datalist, headdetail, headdetaildt and datalistdt produce a data entry keyed by
   * the config's category in key3. Weather and imprint are skipped as covered elsewhere, settings,
   * webview and region have no data, and anything else is logged and skipped. Entries and queries
   * are collected first and passed to the data manager in a single updateConfig call, which
   * happens even when both maps are empty.
   */
  public static void reloadDataConfiguration(Context context, List<TabConfigDataObject> tabConfigs ) {
    final DataConfig dataConfig = Application.getDataManager().getConfig();
    final String readerDataConfigUrl = Application.getDataUrlTemplate();
    
    final Map<String, DataConfig.DataConfigEntry> entries = new HashMap<String, DataConfig.DataConfigEntry>();
    final Map<String, String> queries = new HashMap<String, String>();
    
    for (TabConfigDataObject tabConfig : tabConfigs) {
      final String tabId = tabConfig.getKey1();
      final String tabContentType = tabConfig.getKey2();
      final String category = tabConfig.getKey3();
      // The {para} placeholder expands into the query string, then {DATATYP} becomes the category
      // and {DATASUBTYP} is emptied, while {ver} is left as is; for template x?{para} and category
      // news the result is x?typ=news&subtyp=&ver={ver}. A null category makes String.replace
      // throw.
      String readerDataUrl = readerDataConfigUrl.replace("{para}", "typ={DATATYP}&subtyp={DATASUBTYP}&ver={ver}");
      
      if ("datalist".equals(tabContentType)) {
        readerDataUrl = readerDataUrl.replace("{DATATYP}", category);
        // Only datalist configs initialise ImageUtils here, once per such config.
        ImageUtils.init(context);
      } else if ("headdetail".equals(tabContentType)) {
        readerDataUrl = readerDataUrl.replace("{DATATYP}", category);
      } else if (
          "headdetaildt".equals(tabContentType) || "datalistdt".equals(tabContentType)) {
        readerDataUrl = readerDataUrl.replace("{DATATYP}", category);        	
      } else if ("weather".equals(tabContentType)) {
        Log.d(TAG, "tab config " + tabId + " is covered by hard data config weather => skip");
        continue;
      } else if ("imprint".equals(tabContentType)) {
        Log.d(TAG, "tab config " + tabId + " is covered by hard data config texts => skip");
        continue;
      } else if (("settings".equals(tabContentType) || ("webview".equals(tabContentType)) || "region".equals(tabContentType))) {
        Log.d(TAG, "tab config " + tabId + " has not data config => skip");
        continue;
      } else {
        Log.w(
            TAG,
            "read tab config " + tabId + " with no known view type (k2) => " + tabContentType);
        continue;
      }
      
      readerDataUrl = readerDataUrl.replace("{DATASUBTYP}", "");
      
      // Every category gets the same update settings; only the URL differs.
      final DataConfig.UpdateConfig updateConfig = dataConfig.createUpdateConfig(
          readerDataUrl,
          null,
          Integer.MAX_VALUE,
          60L,
          "com.pelrivo.android.rbb.radio.library.data.update.processor.impl.DTCProcessor",
          null);
      updateConfig.setStrategyName("rbb.radio");
      
      final DataConfig.DataConfigEntry entry = dataConfig.createEntry(
          category,
          "db",
          updateConfig,
          "http",
          "UTF-8",
          "com.pelrivo.android.library.data.writer.impl.DataWriter");

      // Configs sharing a category overwrite the earlier entry and query, so the last one wins.
      entries.put(category, entry);
      
      // For category news with no order-by setting the query is SELECT * FROM data WHERE
      // typ='news' ORDER BY sort.
      final StringBuilder queryBuilder = new StringBuilder();
      queryBuilder.append("SELECT * FROM data WHERE typ='");
      queryBuilder.append(category);
      queryBuilder.append("' ");
      queryBuilder.append("ORDER BY ");
      queryBuilder.append(tabConfig.hasOrderBy() ? tabConfig.getOrderBy() : "sort");
      
      queries.put(category, queryBuilder.toString());
      
      Log.d(TAG, "added data config for " + tabId + " in reloadDataConfiguration");
    }
    
    Application.getDataManager().updateConfig(entries, queries);
  }
  
  /**
   * StateListDrawable uses the first state set that matches. The selected drawable must therefore
   * be added before the empty state set, which matches every state and serves as the default; in
   * the reverse order the selected icon would never show.
   */
  private static Map<String, Object> createTabIconOptions(
      String title, Drawable selectedState, Drawable unselectedState) {
    final Map<String, Object> options = new HashMap<String, Object>();
    StateListDrawable indicator = new StateListDrawable();
    indicator.addState(new int[]{android.R.attr.state_selected}, selectedState);
    indicator.addState(new int[]{}, unselectedState);
    options.put("INDICATOR_OPTION_DRAWABLE", indicator);
    // The title is stored only as the content description; the map holds no text label.
    options.put("INDICATOR_OPTION_CONTENT_DESCRIPTION", title);
    return options;
  }
  
}

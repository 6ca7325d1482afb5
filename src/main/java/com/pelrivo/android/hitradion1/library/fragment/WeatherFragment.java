/*
 * Hosts a two-page pager for the weather section: page 0 is the overview of one city, page 1 is a
 * radar page, and a selector button flips between them while a header title names the page and, on
 * page 0, the city. The "weather" list is read from the data manager in onCreate and read again
 * whenever a NEW result arrives while the fragment is resumed; that result is then passed to the
 * overview page if it is current. cityIndex picks which list entry is shown, the map fragment's
 * city clicks set it through selectCity, and showPage pauses the old child page and resumes the
 * new one.
 */
package com.pelrivo.android.hitradion1.library.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.AppResources;
import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.hitradion1.library.activity.MainActivityBase;
import com.pelrivo.android.hitradion1.library.data.WeatherDataObject;
import com.pelrivo.android.hitradion1.library.weather.WeatherMapCity;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.data.DataResult;
import com.pelrivo.android.library.selection.Selectable;

import java.util.List;

public class WeatherFragment extends Fragment implements View.OnClickListener, MainActivityBase.TitleProvider, Selectable, DataManager.DataListener<WeatherDataObject> {

    private static final String logTag = WeatherFragment.class.getSimpleName();

    // resources
    private int[] selectorIds = null;

    // state
    private boolean firstLoad = true;
    /**
     * Index of the page showPage last switched to. getCurrentPageFragment builds its tag from it,
     * so it must still hold the old page while showPage pauses that page's fragment.
     */
    private int selectedPage = 0;
    /**
     * Position in weatherData of the city shown. selectCity sets it to 0, 1 or 2, and
     * resetCityIndex puts it back to 0.
     */
    private int cityIndex = 0;
    /**
     * Set by selectCity so that the page change it causes keeps the chosen city. showPage clears
     * it, so any later page change resets cityIndex to 0.
     */
    boolean citySelected = false;

    private ViewPager pager = null;
    private TextView selectorButton = null;
    private RelativeLayout headerBox = null;
    private TextView headerTitle = null;

    private List<WeatherDataObject> weatherData = null;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        selectedPage = 0;
        firstLoad = true;

        // Holds one label per page. Its length is also the adapter's page count, and showPage puts
        // the other page's label on the selector button.
        selectorIds = new int[]{AppResources.StringRes.weather_selector_overview, AppResources.StringRes.weather_selector_radar};

        // May be null or empty until data arrives; getCurrentWeatherData returns null in both
        // cases.
        weatherData = Application.getDataManager().getData(
                "weather", WeatherDataObject.class);
        Log.d(logTag, "weather onCreate: " + weatherData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle b) {
        View view = inflater.inflate(AppResources.Layout.fragment_weather, vg, false);

        pager = view.findViewById(AppResources.Id.fragment_weather_pager);
        pager.setAdapter(new WeatherPagerAdapter(this.getChildFragmentManager()));

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // The page change triggered by selectCity keeps cityIndex, while a swipe or a
                // button tap goes back to the first city.
                if (!citySelected) {
                    resetCityIndex();
                }
                showPage(arg0);
            }
        });

        headerBox = view.findViewById(AppResources.Id.weather_header_box);
        headerTitle = view.findViewById(AppResources.Id.weather_header_title);

        selectorButton = view.findViewById(AppResources.Id.fragment_weather_selectorButton);
        selectorButton.setOnClickListener(this);

        // The listener above gets no call for the initial page, so the header and button text are
        // set here. A view rebuilt while selectedPage is 1 keeps the layout's own texts.
        if (firstLoad || selectedPage == 0) {
            firstLoad = false;
            showPage(0);
        }
        return view;
    }

    private void resetCityIndex() {
        cityIndex = 0;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        Application.getDataManager().unregisterListener(this, "weather");
    }
    @Override
    public void onResume() {
        super.onResume();
        Application.getDataManager().registerListener(this, "weather", true);
    }

    // interface View.OnClickListener
    @Override
    public void onClick(View v) {
        // Toggles between the two pages; the resulting onPageSelected call updates the header and
        // the button.
        if (pager.getCurrentItem() == 0) {
            pager.setCurrentItem(1);
        } else {
            pager.setCurrentItem(0);
        }
    }

    /**
     * Maps the clicked city to its list index and jumps from the overview to page 1. If page 1 is
     * already shown, only cityIndex and the flag change and the header is not redrawn.
     */
    protected void selectCity(WeatherMapCity city) {
        citySelected = true;
        switch (city) {
            case AUGSBURG:
                this.cityIndex = 0;
                break;
            case DONAUWEORTH:
                this.cityIndex = 1;
                break;
            case MEMMINGEN:
                this.cityIndex = 2;
                break;
        }
        // pager is null until onCreateView has run.
        if (pager != null && pager.getCurrentItem() == 0) {
            pager.setCurrentItem(1);
        }
    }

    @Override
    public boolean isSelectable() {
        Fragment fragment = getCurrentPageFragment();
        // Returns false when no fragment carries the expected tag or the current page does not
        // implement Selectable.
        if (fragment instanceof Selectable) {
            return ((Selectable) fragment).isSelectable();
        }
        return false;
    }

    private Fragment getCurrentPageFragment() {
        Log.i(logTag, "getCurrentItem: android:switcher:" + pager.getId()
                + ":" + selectedPage);
        // FragmentPagerAdapter tags each page fragment as "android:switcher:" plus the pager's
        // view id plus the item id, which is the position by default. With a pager id of 7 and
        // page 1 the tag is "android:switcher:7:1". The lookup gives null if that page was never
        // created.
        return getChildFragmentManager()
                .findFragmentByTag(
                        "android:switcher:" + pager.getId() + ":"
                                + selectedPage);
    }

    protected void showPage(int page) {
        citySelected = false;

        if (page == 0) {
            selectorButton.setText(getString(selectorIds[1]));

            // cityIndex picks the city name put into the overview header format; any other value
            // leaves the header unchanged.
            switch (cityIndex) {
                case 0:
                    headerTitle.setText(String.format(getString(AppResources.StringRes.header_weather_overview),
                            getString(AppResources.StringRes.weather_map_city_augsburg)));
                    break;
                case 1:
                    headerTitle.setText(String.format(getString(AppResources.StringRes.header_weather_overview),
                            getString(AppResources.StringRes.weather_map_city_donauwörth)));
                    break;
                case 2:
                    headerTitle.setText(String.format(getString(AppResources.StringRes.header_weather_overview),
                            getString(AppResources.StringRes.weather_map_city_memmingen)));
                    break;
            }
        } else {
            selectorButton.setText(getString(selectorIds[0]));

            headerTitle.setText(getString(AppResources.StringRes.header_weather_radar));
        }

        // The page being left is found through the still-old selectedPage and its onPause is
        // called directly. selectedPage then switches, and the new page's onResume is called.
        Fragment fragment = getCurrentPageFragment();
        if (fragment != null) {
            fragment.onPause();
        }

        selectedPage = page;
        fragment = getCurrentPageFragment();
        if (fragment != null) {
            fragment.onResume();
        }
    }

    private String getAppTitle() {
        return getString(AppResources.StringRes.app_name);
    }

    @Override
    public String getStatusText() {
        return getAppTitle();
    }

    @Override
    public void onDataUpdated(final String typ, final DataResult<WeatherDataObject> result) {
        // Work is posted to the UI thread because it touches views and a child fragment; only NEW
        // results are acted on.
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(logTag, "weather update: "+result);
                if (DataResult.Status.NEW.equals(result.getStatus())) {
                    updateWeatherData(result);
                    // Only the overview page is told; the radar page gets no forwarded result.
                    if (getCurrentPageFragment() instanceof WeatherOverviewFragment) {
                        ((WeatherOverviewFragment) getCurrentPageFragment()).onDataUpdated(typ, result);
                    }
                }
            }
        });
    }

    protected WeatherDataObject getCurrentWeatherData() {
        // Returns null when the list is null or empty, otherwise the entry at cityIndex. With
        // cityIndex 2, the list needs at least three entries.
        return weatherData != null ? (!weatherData.isEmpty() ? weatherData.get(cityIndex) : null) : null;
    }

    private void updateWeatherData(DataResult<WeatherDataObject> result) {
        // Only a NEW result reloads the list, and the list is re-read from the data manager rather
        // than taken from the result.
        boolean newResult = (result != null && DataResult.Status.NEW.equals(result.getStatus()));
        if (weatherData.isEmpty() || newResult) {
            if (newResult) {
                weatherData = Application.getDataManager()
                        .getData("weather", WeatherDataObject.class);
            }
        }
        Log.d(logTag, "weather update now: " + weatherData);
    }

    private class WeatherPagerAdapter extends FragmentPagerAdapter {
        public WeatherPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            Log.i(logTag, "WeatherListAdapter: position = " + position);

            if (position == 0) {
                // The overview page gets a direct reference to this host; the radar page is built
                // from a fixed key.
                fragment = WeatherOverviewFragment.newInstance(WeatherFragment.this);
            } else {
                fragment = WeatherRadarFragment.newInstance("REGENRADAR_BAVARIA");
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Gives two pages, one per selector label.
            return selectorIds.length;
        }
    } // END FRAGMENT ADAPTER
}

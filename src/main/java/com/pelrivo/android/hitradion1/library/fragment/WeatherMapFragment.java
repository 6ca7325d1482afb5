/*
 * Shows a map with three city labels, and through the map widget the temperature rows of one
 * place. Tapping a city hands the choice to the parent fragment's selectCity, so the parent must
 * be a WeatherFragment. The labels are filled from the cached "weather" list by matching each
 * entry's key1. The map widget gets rows from direct database queries: first the distinct sort
 * keys, then the temperature rows of the first key. While resumed, the fragment listens for
 * "weather_temperature" results and reloads the map rows on each NEW one.
 */
package com.pelrivo.android.hitradion1.library.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.AppResources;
import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.hitradion1.library.data.WeatherDataObject;
import com.pelrivo.android.hitradion1.library.data.WeatherTemperatureDataObject;
import com.pelrivo.android.hitradion1.library.weather.WeatherMapCity;
import com.pelrivo.android.hitradion1.library.widget.WeatherMap;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.data.DataObject;
import com.pelrivo.android.library.data.DataResult;
import com.pelrivo.android.library.util.Logger;

import java.util.List;

public class WeatherMapFragment extends Fragment implements DataManager.DataListener<WeatherTemperatureDataObject> {

    private static final String logTag = WeatherMapFragment.class.getSimpleName();

    private LayoutInflater inflater = null;

    /**
     * The parent fragment. The city click listeners call its selectCity.
     */
    private WeatherFragment weatherFragment = null;

    private WeatherMap weatherMap = null;
    private TextView augsburgText;
    private TextView memmingenText;
    private TextView donauwoerthText;

    /**
     * Rows of the distinct-sort query; only the first row's sort value is used.
     */
    private List<DataObject> cities = null;
    private List<WeatherDataObject> temperatures = null;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        weatherFragment = (WeatherFragment) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup vg, Bundle b) {
        inflater = i;
        View view = i.inflate(AppResources.Layout.fragment_weather_map, vg, false);
        weatherMap = view.findViewById(AppResources.Id.fragment_weather_map);

        augsburgText = view.findViewById(AppResources.Id.weather_map_text_augsburg);
        memmingenText = view.findViewById(AppResources.Id.weather_map_text_memmingen);
        donauwoerthText = view.findViewById(AppResources.Id.weather_map_text_donauwoerth);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set the action for each city on click
        bindCityClicks();
        // Cities are loaded before updateTemperatures(null), which returns early when the list is
        // null or empty. refreshTemperatures then fills the text labels.
        loadCities();
        if (weatherMap != null) {
            updateTemperatures(null);
        }
        refreshTemperatures();
    }

    /**
     * Matches each entry's key1 against three fixed keys and writes its temperature into that
     * city's label through a format string. Entries with other keys are skipped, and a later entry
     * with the same key overwrites an earlier one. Within this fragment it runs from
     * onViewCreated; onDataUpdated does not call it.
     */
    public void refreshTemperatures() {

        temperatures = Application.getDataManager().getData(
                "weather", WeatherDataObject.class);

        if (temperatures!=null) {
            for(WeatherDataObject data : temperatures) {
                Logger.info(logTag, "display temperature: "+data.getKey1()+", "+ data.getTemperature());
                if (data.getKey1().equals("dw")) {
                    donauwoerthText.setText(getString(AppResources.StringRes.weather_map_city_donauwörth_temp, data.getTemperature()));
                } else if (data.getKey1().equals("ab")) {
                    augsburgText.setText(getString(AppResources.StringRes.weather_map_city_augsburg_temp, data.getTemperature()));
                } else if (data.getKey1().equals("mem")) {
                    memmingenText.setText(getString(AppResources.StringRes.weather_map_city_memmingen_temp, data.getTemperature()));
                }
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the listener is held only between resume and
        // pause.
        Application.getDataManager().registerListener(this, "weather_temperature", true);
    }

    @Override
    public void onPause() {
        super.onPause();
        Application.getDataManager().unregisterListener(this, "weather_temperature");
    }

    /**
     * weatherMap must already be set by onCreateView.
     */
    private void bindCityClicks() {
        weatherMap.setDonauwoerthOnClick(donauwoerthClickListener());
        weatherMap.setAugsburgOnClick(augsburgClickListener());
        weatherMap.setMemmingenOnClick(memmingenClickListener());
    }

    private View.OnClickListener donauwoerthClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weatherFragment.selectCity(WeatherMapCity.DONAUWEORTH);
            }
        };
    }

    private View.OnClickListener augsburgClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weatherFragment.selectCity(WeatherMapCity.AUGSBURG);
            }
        };
    }

    private View.OnClickListener memmingenClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weatherFragment.selectCity(WeatherMapCity.MEMMINGEN);
            }
        };
    }

    @Override
    public void onDataUpdated(final String typ, final DataResult<WeatherTemperatureDataObject> result) {
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The posted runnable can run after the view is destroyed, so it stops there.
                if (getView()==null){
                    Logger.warn(logTag, "return in onDataRefresh as view is destroyed");
                    return;
                }
                if (DataResult.Status.NEW.equals(result.getStatus())) {
                    if (weatherMap != null) {
                        updateTemperatures(result);
                    }
                }
            }
        });
    }

    private void updateTemperatures(final DataResult<WeatherTemperatureDataObject> result) {
        weatherFragment.getCurrentWeatherData();
        // With no result (the initial call) and no cities there is nothing to show. A NEW result
        // reloads the cities first so that a changed set of sort keys is picked up.
        if (result == null && (cities == null || cities.isEmpty())) return;
        boolean newResult = (result != null && DataResult.Status.NEW.equals(result.getStatus()));
        if (newResult) {
            loadCities();
        }
        if (weatherMap==null) return;
        if (!cities.isEmpty()) {
            // The query sorts by sort, so this is the smallest key: with keys "a" and "b", the
            // rows of "a" are shown.
            String cityKey = cities.get(0).getValue("sort");
            // quotes in the key are doubled so the value stays inside the SQL string literal
            List<WeatherTemperatureDataObject> temperatures = Application.getDataManager().queryData("db",
                    "SELECT * FROM data WHERE typ='weather' AND subtyp='temp' AND sort='"
                            + String.valueOf(cityKey).replace("'", "''") + "'", WeatherTemperatureDataObject.class);
            weatherMap.updateTemperatures(temperatures);
        }
    }

    private void loadCities() {
        // DISTINCT with ORDER BY yields each sort key once, in ascending order.
        cities = Application.getDataManager().queryData("db",
                "SELECT DISTINCT sort FROM data WHERE typ='weather' AND subtyp='temp' ORDER BY sort", DataObject.class);
    }
}

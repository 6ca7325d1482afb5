/*
 * Shows one city's current weather and a two-day forecast: a large icon, the current temperature,
 * today's max and min, and for each of the next two days a weekday name, a small icon and a range,
 * plus wind direction and speed. The data object is taken on each redraw from the host
 * WeatherFragment's getCurrentWeatherData, so the city shown follows the host's cityIndex. Redraws
 * happen when the view is created, when the pager makes the page visible, and when the host
 * forwards a NEW result to onDataUpdated. Each setter checks the root view and its own widget for
 * null before writing.
 */
package com.pelrivo.android.hitradion1.library.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.AppResources;
import com.pelrivo.android.hitradion1.library.data.WeatherDataObject;
import com.pelrivo.android.hitradion1.library.data.WeatherDataObject.Day;
import com.pelrivo.android.hitradion1.library.data.WeatherTemperatureDataObject;
import com.pelrivo.android.hitradion1.library.util.WeatherResources;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.data.DataObject;
import com.pelrivo.android.library.data.DataResult;
import com.pelrivo.android.library.util.Logger;

import java.util.List;

import org.joda.time.DateTime;

public class WeatherOverviewFragment extends Fragment implements DataManager.DataListener<WeatherDataObject> {

    private static final String logTag = WeatherOverviewFragment.class.getSimpleName();

    private LayoutInflater inflater = null;
    /**
     * The host that owns the weather list and the city index.
     */
    private WeatherFragment weatherFragment = null;

    private TextView temperatureText;
    private TextView todayMaxText;
    private TextView todayMinText;
    private TextView day1NameText;
    private TextView day1MaxText;
    private TextView day1MinText;
    private TextView day2NameText;
    private TextView day2MaxText;
    private TextView day2MinText;
    private TextView windDirectionText;
    private TextView windSpeedText;
    private ImageView day1Icon;
    private ImageView day2Icon;
    private ImageView weatherIcon;

    private List<DataObject> cities = null;
    private List<WeatherDataObject> weatherData = null;

    /**
     * Creates a page bound to the given host; onCreate later replaces the reference with the
     * parent fragment.
     */
    public static WeatherOverviewFragment newInstance(WeatherFragment weatherFragment) {
        WeatherOverviewFragment fragment = new WeatherOverviewFragment();
        fragment.weatherFragment = weatherFragment;
        Log.i(logTag, "WeatherOverviewFragment constructor");
        return fragment;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // a page re-created by the system comes without newInstance: its parent is the weather fragment
        weatherFragment = (WeatherFragment) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup vg, Bundle b) {
        inflater = i;
        View view = i.inflate(AppResources.Layout.fragment_weather_overview, vg, false);

        temperatureText = view.findViewById(AppResources.Id.fragment_weather_overview_temperature);
        todayMaxText = view.findViewById(AppResources.Id.fragment_weather_overview_today_max);
        todayMinText = view.findViewById(AppResources.Id.fragment_weather_overview_today_min);
        day1Icon = view.findViewById(AppResources.Id.fragment_weather_overview_day1_weather_icon);
        day1NameText = view.findViewById(AppResources.Id.fragment_weather_overview_day1);
        day1MaxText = view.findViewById(AppResources.Id.fragment_weather_overview_day1_max);
        day1MinText = view.findViewById(AppResources.Id.fragment_weather_overview_day1_min);
        day2Icon = view.findViewById(AppResources.Id.fragment_weather_overview_day2_weather_icon);
        day2NameText = view.findViewById(AppResources.Id.fragment_weather_overview_day2);
        day2MaxText = view.findViewById(AppResources.Id.fragment_weather_overview_day2_max);
        day2MinText = view.findViewById(AppResources.Id.fragment_weather_overview_day2_min);
        windDirectionText = view.findViewById(AppResources.Id.fragment_weather_overview_wind_direction);
        windSpeedText = view.findViewById(AppResources.Id.fragment_weather_overview_wind_speed);
        weatherIcon = view.findViewById(AppResources.Id.fragment_weather_overview_weather_icon);

        // All widgets are bound above before the first draw. If the host has no data yet, the
        // fields keep their layout values.
        displayWeather(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(logTag, "setUserVisibleHint: " + isVisibleToUser);
        if (isVisibleToUser && getView() != null) {
            displayWeather(getView());
        }
    }

    private void displayWeather(View rootView) {
        // Taken from the host each time rather than from this fragment's own fields, so it
        // reflects the host's list and cityIndex at this moment.
        WeatherDataObject weatherData = weatherFragment.getCurrentWeatherData();
        Log.d(logTag, "weather displayTemperature: " + weatherData);

        if (weatherData != null) {

            // Current weather type
            String weatherTypeCurrent = weatherData.getIcon();
            int weatherIconId = WeatherResources.getWeatherIconLargeId(getActivity(), weatherTypeCurrent);
            // A resource id of 0 is not a valid resource, so the current icon is kept.
            if (weatherIconId != 0) {
                setWeatherIcon(rootView, weatherIconId);
            }

            // Current temperature
            setTemperature(rootView, weatherData.getTemperature());

            // Temperature for today
            setTodayRange(rootView, weatherData.getMaxFor(Day.TODAY), weatherData.getMinFor(Day.TODAY));

            // Temperature for tomorrow
            String weatherTypeTomorrow = weatherData.getIconFor(Day.TOMORROW);
            int weatherIconSmall1 = WeatherResources.getWeatherIconSmallId(getActivity(), weatherTypeTomorrow);
            setDay1Forecast(rootView, weatherIconSmall1, weatherData.getMaxFor(Day.TOMORROW), weatherData.getMinFor(Day.TOMORROW));

            // Temperature for day after tomorrow
            String weatherTypeDayAfterTomorrow = weatherData.getIconFor(Day.DAY_AFTER_TOMORROW);
            int weatherIconSmall2 = WeatherResources.getWeatherIconSmallId(getActivity(), weatherTypeDayAfterTomorrow);
            setDay2Forecast(rootView, weatherIconSmall2, weatherData.getMaxFor(Day.DAY_AFTER_TOMORROW), weatherData.getMinFor(Day.DAY_AFTER_TOMORROW));

            // Current wind direction and speed
            String windDirectionKey = weatherData.getWindDirection();
            // The direction key is mapped to a string resource id, and the speed is put into a
            // format string.
            setWind(rootView, getString(WeatherResources.getWindDirectionId(getActivity(), windDirectionKey)),
                    getString(AppResources.StringRes.weather_map_wind, weatherData.getWindSpeed()));
        } else {
            Log.i(logTag, "no weatherData..");
        }
    }

    private void setWeatherIcon(View root, int weatherIconId) {
        if (root != null && weatherIcon != null) {
            weatherIcon.setImageResource(weatherIconId);
        }
    }

    private void setTemperature(View rootView, String temperature) {
        if (rootView != null) {
            if (temperatureText != null) {
                temperatureText.setText(temperature);
                temperatureText.setContentDescription(temperature);
            }
        } else {
            // A fresh exception is logged only to record a stack trace; nothing is thrown.
            Log.e(logTag, "setting the current temperature while view is null", new NullPointerException());
        }
    }

    private void setTodayRange(View rootView, String max, String min) {
        if (rootView != null) {
            if (todayMaxText != null) {
                // The text and the content description get the same rounded value, so screen
                // readers read what is shown.
                todayMaxText.setText(formatTemperature(max));
                todayMaxText.setContentDescription(formatTemperature(max));
            }
            if (todayMinText != null) {
                todayMinText.setText(formatTemperature(min));
                todayMinText.setContentDescription(formatTemperature(min));
            }
        }
    }

    private void setDay1Forecast(View rootView, int weatherIconSmall, String max, String min) {
        if (rootView != null) {
            // Weekday names come from Joda-Time's text in the default locale: on a Monday, day 1
            // reads as Tuesday.
            DateTime now = new DateTime();
            if (day1Icon != null) {
                day1Icon.setImageResource(weatherIconSmall);
            }

            if (day1NameText != null) {
                day1NameText.setText(now.plusDays(1).dayOfWeek().getAsText());
                day1NameText.setContentDescription(now.plusDays(1).dayOfWeek().getAsText());
            }

            if (day1MaxText != null) {
                Log.i(logTag, "Temperature max: " + max);
                day1MaxText.setText(formatTemperature(max));
                day1MaxText.setContentDescription(formatTemperature(max));
            }

            if (day1MinText != null) {
                Log.i(logTag, "Temperature min: " + min);
                day1MinText.setText(formatTemperature(min));
                day1MinText.setContentDescription(formatTemperature(min));
            }
        }
    }

    private void setDay2Forecast(View rootView, int weatherIconSmall, String max, String min) {
        if (rootView != null) {
            // Same steps as setDay1Forecast, but two days ahead: on a Monday the name is
            // Wednesday.
            DateTime now = new DateTime();
            if (day2Icon != null) {
                day2Icon.setImageResource(weatherIconSmall);
            }

            if (day2NameText != null) {
                day2NameText.setText(now.plusDays(2).dayOfWeek().getAsText());
                day2NameText.setContentDescription(now.plusDays(2).dayOfWeek().getAsText());
            }

            if (day2MaxText != null) {
                day2MaxText.setText(formatTemperature(max));
                day2MaxText.setContentDescription(formatTemperature(max));
            }

            if (day2MinText != null) {
                day2MinText.setText(formatTemperature(min));
                day2MinText.setContentDescription(formatTemperature(min));
            }
        }
    }

    private String formatTemperature(String temperature) {
        // The string must parse as a float. It is rounded to the nearest integer with halves going
        // up, and a degree sign is appended: "21.6" gives "22°" and "-3.5" gives "-3°".
        return Math.round(Float.parseFloat(temperature)) + "\u00B0";
    }

    private void setWind(View rootView, String windDirection, String windSpeed) {
        if (rootView != null) {
            if (windDirectionText != null) {
                windDirectionText.setText(windDirection);
                windDirectionText.setContentDescription(windDirection);
            }
            if (windSpeedText != null) {
                windSpeedText.setText(windSpeed);
                windSpeedText.setContentDescription(windSpeed);
            }
        }
    }

    // interface DataListener

    @Override
    public void onDataUpdated(final String typ, final DataResult<WeatherDataObject> result) {
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The runnable may run after the view is gone, so it stops there. Only NEW results
                // trigger a redraw, and the data comes from the host, not from the result.
                if (getView() == null) {
                    Logger.warn(logTag, "return in onDataRefresh as view is destroyed");
                    return;
                }
                if (DataResult.Status.NEW.equals(result.getStatus())) {
                    displayWeather(getView());
                }
            }
        });
    }

}

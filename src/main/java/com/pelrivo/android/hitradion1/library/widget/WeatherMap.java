/*
 * Shows weather for three fixed cities, each with a clickable layout, an icon and a text view that
 * are looked up by id once inflation finishes. Callers attach click listeners and icon resources
 * city by city. updateTemperatures refreshes icons and min/max temperatures from a data list,
 * finding each city's views through their tags. The lookups in onFinishInflate must run before any
 * setter; the click setters log and skip when their layout is missing, while the icon setters do
 * not check.
 */
package com.pelrivo.android.hitradion1.library.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.R;
import com.pelrivo.android.hitradion1.library.data.WeatherTemperatureDataObject;
import com.pelrivo.android.hitradion1.library.view.ZTextView;
import com.pelrivo.android.hitradion1.library.weather.WeatherMapCity;

import java.util.List;

public class WeatherMap extends RelativeLayout {

    private static final String TAG = WeatherMap.class.getSimpleName();

    private ZTextView donauwoerthText;
    private ZTextView augsburgText;
    private ZTextView memmingenText;

    private RelativeLayout donauwoerthLayout;
    private RelativeLayout augsburgLayout;
    private RelativeLayout memmingenLayout;

    private ImageView donauwoerthIcon;
    private ImageView augsburgIcon;
    private ImageView memmingenIcon;

    Typeface typeface;

    String fontName;

    public WeatherMap(final Context context) {
        this(context, null);
    }

    public WeatherMap(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherMap(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs only after this view is inflated from XML with its children, so building it in code
     * leaves every city field null. The typeface comes from the asset path held in a string
     * resource; createFromAsset throws when that asset cannot be found.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        fontName = this.getContext().getString(R.string.n1_font_regular);
        typeface = Typeface.createFromAsset(getContext().getAssets(), fontName);

        donauwoerthLayout = WeatherMap.this.findViewById(R.id.weather_map_layout_donauwoerth);
        donauwoerthIcon = WeatherMap.this.findViewById(R.id.weather_map_icon_donauwoerth);
        donauwoerthText = WeatherMap.this.findViewById(R.id.weather_map_text_donauwoerth);

        augsburgLayout = WeatherMap.this.findViewById(R.id.weather_map_layout_augsburg);
        augsburgIcon = WeatherMap.this.findViewById(R.id.weather_map_icon_augsburg);
        augsburgText = WeatherMap.this.findViewById(R.id.weather_map_text_augsburg);

        memmingenLayout = WeatherMap.this.findViewById(R.id.weather_map_layout_memmingen);
        memmingenIcon = WeatherMap.this.findViewById(R.id.weather_map_icon_memmingen);
        memmingenText = WeatherMap.this.findViewById(R.id.weather_map_text_memmingen);
    }

    public void setMapId(final OnClickListener onClickListener) {
    }

    /**
     * Attaches the listener to the whole Donauwoerth layout; if the lookup found no such child, it
     * logs an error with a fresh exception for the stack trace instead of throwing.
     */
    public void setDonauwoerthOnClick(final OnClickListener onClickListener) {
        if (donauwoerthLayout != null) {
            donauwoerthLayout.setOnClickListener(onClickListener);
        } else {
            Log.e(TAG, "setting OnClickListener to donauwoerthLayout while its null", new NullPointerException());
        }
    }

    public void setAugsburgOnClick(final OnClickListener onClickListener) {
        if (augsburgLayout != null) {
            augsburgLayout.setOnClickListener(onClickListener);
        } else {
            Log.e(TAG, "setting OnClickListener to augsburgLayout while its null", new NullPointerException());
        }
    }

    public void setMemmingenOnClick(final OnClickListener onClickListener) {
        if (memmingenLayout != null) {
            memmingenLayout.setOnClickListener(onClickListener);
        } else {
            Log.e(TAG, "setting OnClickListener to memmingenLayout while its null", new NullPointerException());
        }
    }

    /**
     * Throws a NullPointerException if called before onFinishInflate has found the icon, as there
     * is no null check here.
     */
    public void setDonauwoerthIconResources(final int resource) {
        donauwoerthIcon.setImageResource(resource);
    }

    public void setAugsburgIconResources(final int resource) {
        augsburgIcon.setImageResource(resource);
    }

    public void setMemmingenIconResources(final int resource) {
        memmingenIcon.setImageResource(resource);
    }

    /**
     * Each item whose normalized sub-area key names a WeatherMapCity is matched to the descendant
     * view tagged with that city constant. That view must be a LinearLayout, or the cast throws,
     * and it must hold children with ids 1, 2 and 3 for the icon, the maximum and the minimum
     * temperature. Keys with no city are logged and skipped, a city with no tagged view is skipped
     * silently, and a null list throws.
     */
    public void updateTemperatures(final List<WeatherTemperatureDataObject> dataList) {
        for (final WeatherTemperatureDataObject data : dataList) {
            // hasName guards valueOf, so an unknown key takes the logging branch instead of
            // reaching the conversion.
            if (WeatherMapCity.hasName(data.getNormalizedKey2())) {
                final WeatherMapCity city = WeatherMapCity.valueOf(data.getNormalizedKey2());
                final LinearLayout cityLayout = (LinearLayout) this.findViewWithTag(city);
                if (cityLayout == null) {
                    continue;
                }

                // update icon
                final ImageView cityIcon= cityLayout.findViewById(1);
                final int weatherIconResId = data.getIconResId(getContext());
                cityIcon.setImageResource(weatherIconResId);

                // update temperatures
                final TextView maxTempText = cityLayout.findViewById(2);
                // Both temperatures go through the same format string resource, so maximum and
                // minimum render alike.
                maxTempText.setText(getContext().getString(R.string.weather_map_degrees, data.getTemperatureMax()));
                final TextView minTempText = cityLayout.findViewById(3);
                minTempText.setText(getContext().getString(R.string.weather_map_degrees, data.getTemperatureMin()));
            } else {
                Log.d(TAG, "found no matching display position for sub area: " + data.getKey2());
            }
        }
    }

}

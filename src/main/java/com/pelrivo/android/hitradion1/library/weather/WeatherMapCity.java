/*
 * Lists the cities placed on a weather map, each with x and y coordinates, x and y offsets and a
 * string resource id for its display name. hasName checks whether a given text exactly equals the
 * name of any constant.
 */
package com.pelrivo.android.hitradion1.library.weather;

import com.pelrivo.android.hitradion1.library.AppResources;

public enum WeatherMapCity {
    DONAUWEORTH(170,80,0,0, AppResources.StringRes.weather_map_city_donauwörth),
    AUGSBURG(135,190,0,0, AppResources.StringRes.weather_map_city_augsburg),
    MEMMINGEN(190,120,0,0, AppResources.StringRes.weather_map_city_memmingen);

    private int x,y,offsetX,offsetY, nameResId;

    WeatherMapCity(int x, int y, int offsetX, int offsetY, int nameResId) {
        this.x = x;
        this.y = y;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.nameResId = nameResId;
    }

    public static boolean hasName(String name) {
        for (WeatherMapCity weatherMapCity : WeatherMapCity.values()) {
            // Compares against the enum constant name, not the display string; e.g. "AUGSBURG"
            // matches but "Augsburg" does not.
            if (weatherMapCity.name().equals(name)) {
                return true;
            }
        }
        return false;
    }
}

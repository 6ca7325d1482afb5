/*
 * Maps weather icon codes and wind directions to resource ids by building resource names and
 * looking them up with getIdentifier in the app's own package. Icons are drawables named
 * "weather_s_" (small) or "weather_b_" (large) plus the code, so a large "10d" resolves
 * "weather_b_10d". Names that don't exist are logged, and 0 is returned.
 */
package com.pelrivo.android.hitradion1.library.util;

import android.content.Context;
import android.util.Log;

public class WeatherResources {

    private static String TAG = WeatherResources.class.getSimpleName();

    public static int getWeatherIconSmallId(Context ctx, String iconId){
        return findWeatherIconId(ctx,iconId,false);
    }

    public static int getWeatherIconLargeId(Context ctx, String iconId){
        return findWeatherIconId(ctx,iconId,true);
    }

    private static int findWeatherIconId(Context ctx, String iconId, boolean isLarge){

        String prefix = "weather" + "_" + (isLarge ? "b" : "s");
        String key = prefix+"_"+iconId;

        String packageName = ctx.getPackageName();
        int id = ctx.getResources().getIdentifier(key, "drawable", packageName);
        if(id==0) {
            Log.e(TAG, key);
        }
        return ctx.getResources().getIdentifier(key, "drawable", packageName);
    }

    public static int getWindDirectionId(Context ctx, String windDirection){
        // windDirection must not be null; "NW" becomes the string resource
        // "weather_wind_direction_nw".
        String key = "weather_wind_direction_"+windDirection.toLowerCase();

        String packageName = ctx.getPackageName();
        int id = ctx.getResources().getIdentifier(key, "string", packageName);
        if(id==0) {
            Log.e(TAG, key);
        }
        return ctx.getResources().getIdentifier(key, "string", packageName);
    }
}

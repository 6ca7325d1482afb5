package com.pelrivo.android.hitradion1.library.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelrivo.android.hitradion1.library.AppResources.Id;
import com.pelrivo.android.hitradion1.library.AppResources.Layout;
import com.pelrivo.android.hitradion1.library.AppResources.StringRes;
import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.hitradion1.library.data.WeatherRegenradarDataObject;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.data.DataResult;
import com.pelrivo.android.library.util.ImageDownloader;
import com.pelrivo.android.library.util.Logger;
import com.pelrivo.android.library.widget.AsyncImageView;

import java.util.List;

/**
 * Steps through the radar images once a second, looping back to the first. A new image is not
 * started while the previous one is still loading.
 */
public class WeatherRadarFragment extends Fragment implements DataManager.DataListener<WeatherRegenradarDataObject>, ImageDownloader.ImageLoadListener {

    private static final String TAG = WeatherRadarFragment.class.getSimpleName();


    /**
     * IDLE before the first load and after pause. LOADING while an image is fetched. DISPLAY once
     * it finished or failed.
     */
    private static enum LoadState { IDLE, LOADING, DISPLAY };

    /**
     * factory method to craete a new fragment instance showing the desired type
     * of weather radar
     *
     * @param radar
     *            the type of weather radar to show
     * @return the {@link WeatherRadarFragment} instance representing the
     *         desired weather radar
     */
    public static WeatherRadarFragment newInstance(String radar) {
        WeatherRadarFragment f = new WeatherRadarFragment();

        // Supply the radar type as an argument.
        Bundle args = new Bundle();
        // Read back in onCreate. Only "REGENRADAR_BAVARIA" selects the Bavaria data; any other
        // value, including null, shows Germany.
        args.putString("regenRadar", radar);
        f.setArguments(args);

        return f;
    }

    /** the type of radar displayed by this fragment */
    private String radarType = null;

    /** the view displaying the weather radar image */
    private AsyncImageView radarImage = null;

    /** the view displaying the weather radar legend */
    private ImageView legendView = null;

    /** the index of the current radar entry shown */
    private int index = -1;

    /** the set of {@link WeatherRegenradarDataObject} shown */
    private List<WeatherRegenradarDataObject> radarObjects = null;

    private LoadState state = LoadState.IDLE;

    private Handler refreshHandler = new Handler() {
        /**
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            Logger.debug(TAG, "update radar image");
            // No data yet: this tick is skipped but the next one is still scheduled, so cycling
            // starts once onDataUpdated fills the list.
            if (radarObjects == null) {
                Logger.debug(TAG, "no radar objects right now => skip current cycle");
            } else if (state == LoadState.LOADING) {
                // still loading
            } else {
                // Starts at -1, so the first tick shows entry 0. With 3 entries the order is 0, 1,
                // 2, 0, and so on.
                index++;

                // This also catches a list that shrank after a data update.
                if (radarObjects.size() <= index) {
                    // wrap around to the first entry
                    index = 0;
                }

                // load the next image to display
                if (!radarObjects.isEmpty()) {
                    // With an empty list the index is set to 0 but nothing is loaded.
                    loadImage();
                }
            }

            // re-schedule loading a new image from the list
            refreshHandler.removeMessages(1);
            // Removing first keeps at most one pending tick, 1000 ms apart.
            refreshHandler.sendEmptyMessageDelayed(1, 1000);

        }
    };

    /**
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the type of radare shown
        radarType = getArguments() == null ? null : getArguments().getString("regenRadar");
    }

    /**
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     *      android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the screens layout from res/xml
        View view = inflater.inflate(Layout.fragment_weather_radar, container, false);

        // get the image view to show the radar image in
        radarImage = view.findViewById(Id.fragment_weather_radar_image_view);
        legendView = view.findViewById(Id.fragment_weather_radar_legend);

        return view;
    }

    /**
     * @see android.support.v4.app.Fragment#onViewCreated(android.view.View,
     *      android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // May be null until data arrives through onDataUpdated.
        radarObjects = "REGENRADAR_BAVARIA".equals(radarType) ? Application.getDataManager().getData("weather_radar", "weather_radar_bavaria", null, WeatherRegenradarDataObject.class) : Application.getDataManager().getData("weather_radar", "weather_radar_germany", null, WeatherRegenradarDataObject.class);
        // Each new view restarts the cycle at the first entry.
        index = -1;
        state = LoadState.IDLE;
    }

    /**
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();

        // remove this listener to no longer fire UI updates for events
        Application.getDataManager().unregisterListener(this, "weather_radar");

        // clear the image loaded listener to avoid UI updates
        radarImage.setOnImageLoadedListener(null);

        // a load still running is no longer heard of: don't wait for it on resume
        state = LoadState.IDLE;

        // remove any potentially schedules iamge loading
        refreshHandler.removeMessages(1);
    }

    /**
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // register this listener to get weather radar updated
        Application.getDataManager().registerListener(this, "weather_radar", true);

        // register the new image loaded listener to display the radar image
        radarImage.setOnImageLoadedListener(this);

        // remove any potentially scheduled job and start a quick run
        refreshHandler.removeMessages(1);
        // Shows an image at once instead of after the first one-second delay.
        refreshHandler.sendEmptyMessage(1);
    }

    /**
     * @see com.pelrivo.android.library.data.DataManager.DataListener#onDataUpdated(java.lang.String,
     *      com.pelrivo.android.library.data.DataResult)
     */
    @Override
    public void onDataUpdated(final String key, DataResult<WeatherRegenradarDataObject> result) {
        // execute this interaction on the UI thread
        getActivity().runOnUiThread(new Runnable() {

            /**
             * @see java.lang.Runnable#run()
             */
            @Override
            public void run() {
                // update entries as needed
                if ("weather_radar".equals(key)) {
                    // The index is kept. If the new list is shorter, the next tick wraps to 0.
                    radarObjects = "REGENRADAR_BAVARIA".equals(radarType) ? Application.getDataManager().getData("weather_radar", "weather_radar_bavaria", null, WeatherRegenradarDataObject.class) : Application.getDataManager().getData("weather_radar", "weather_radar_germany", null, WeatherRegenradarDataObject.class);
                }
            }
        });

    }

    @Override
    public void onImageLoaded(String aUrl) {
        // Lets the next tick advance to the following entry.
        state = LoadState.DISPLAY;
    }

    /**
     * @see com.pelrivo.android.library.util.ImageDownloader.ImageLoadListener#onImageFailed(java.lang.String)
     */
    @Override
    public void onImageFailed(String aUrl) {
        // A failed image also ends LOADING, so one broken entry does not stall the cycle.
        state = LoadState.DISPLAY;
    }

    /**
     * load the image
     */
    private void loadImage() {
        // load the image
        state = LoadState.LOADING;
        // The image URL is the base string resource followed by key1 of the current entry.
        radarImage.setImageURL(getString(StringRes.weather_radar_image_url) + radarObjects.get(index).getKey1());
    }

}

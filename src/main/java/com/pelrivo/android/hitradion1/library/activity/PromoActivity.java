/*
 * Shows a promotional splash screen built from "config_promo" rows, then moves on by timer or by
 * user action. onCreate reads the picture, display time, target URL, external flag and
 * close-button flag. onResume starts a delayed message that calls closePromo, and onPause cancels
 * it. openUrl and closePromo both go through openDestination, which cancels the timer, finishes
 * this activity except in the external-browser case, and starts the chosen intent.
 */
package com.pelrivo.android.hitradion1.library.activity;

import org.apache.commons.lang3.StringUtils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.pelrivo.android.hitradion1.library.AppResources;
import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.hitradion1.library.util.AnalyticsTracker;
import com.pelrivo.android.library.data.ConfigDataObject;
import com.pelrivo.android.library.widget.AsyncImageView;

public class PromoActivity extends Activity {

    private static final String LOG_TAG = PromoActivity.class.getSimpleName();

    private enum PromoDestination {

        BROWSER_EXTERN,
        BROWSER_INTERN,
        SELECT_REGION,
        MAIN
    }

    private boolean promoExternal;
    private String promoUrl;
    /**
     * Display time in seconds, kept as text from PromoTime and parsed in onResume.
     */
    private String promoSeconds;

    /**
     * Any message on this handler closes the promo; only message code 0 is ever sent or removed.
     */
    private Handler closeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            closePromo(null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "enter onCreate(" + savedInstanceState + ")");

        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.activity_promo);

        //read config data to show promo items
        String promoPic = null;
        boolean promoCloseable = false;
        // Key one of each row names the setting and key two holds its value. A flag is true only
        // for the exact string "1", and a later row overrides an earlier row with the same key.
        for(ConfigDataObject config : Application
                .getDataManager().getData("config", "config_promo", null, ConfigDataObject.class)) {
            if("PromoPic".equals(config.getKeyOne())) {
                promoPic = config.getKeyTwo();
            } else if("PromoTime".equals(config.getKeyOne())) {
                promoSeconds = config.getKeyTwo();
            } else if("PromoUrl".equals(config.getKeyOne())) {
                promoUrl = config.getKeyTwo();
            } else if("PromoExtern".equals(config.getKeyOne())) {
                promoExternal = "1".equals(config.getKeyTwo());
            } else if("PromoCanClose".equals(config.getKeyOne())) {
                promoCloseable = "1".equals(config.getKeyTwo());
            }
        }

        if(StringUtils.isNotEmpty(promoPic)) {
            ((AsyncImageView) findViewById(AppResources.Id.activity_promo_image)).setImageURL(promoPic);
        }

        // The close button stays hidden unless PromoCanClose is "1".
        findViewById(AppResources.Id.activity_promo_close).setVisibility(
                promoCloseable ? View.VISIBLE : View.GONE);

        Log.v(LOG_TAG, "exit onCreate()");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Application.getInstance().activityResumed();
        long promoMillis;
        // Without PromoTime the promo shows for 3000 ms; a value of "5" gives 5000 ms. A value
        // that is not a number makes Long.valueOf throw.
        if(StringUtils.isEmpty(promoSeconds)) {
            promoMillis = 3000;
        } else {
            promoMillis = Long.valueOf(promoSeconds) * 1000L;
        }
        Log.d(LOG_TAG, "Show promo for " + promoMillis + "ms");
        // Because onPause removes the pending message, each resume restarts the full duration.
        closeHandler.sendEmptyMessageDelayed(0, promoMillis);

        // track screen
        AnalyticsTracker.getInstance(this).trackScreen(this, "StartPromoView");

        Log.v(LOG_TAG, "resumed");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Application.getInstance().activityPaused();
        this.closeHandler.removeMessages(0);
        Log.v(LOG_TAG, "paused");
    }

    /**
     * Without a URL the promo closes just as when the timer runs out; otherwise the external flag
     * picks the browser destination.
     */
    public void openUrl(View anchor) {
        if(StringUtils.isEmpty(promoUrl)) {
            //no url - so nothing to show
            closePromo(null);
        } else if (promoExternal) {
            //open the external browser application
            openDestination(PromoDestination.BROWSER_EXTERN);
        } else {
            //open intern browser
            openDestination(PromoDestination.BROWSER_INTERN);
        }

    }

    public void closePromo(View anchor) {
        openDestination(PromoDestination.MAIN);
    }

    private void openDestination(PromoDestination what) {
        // The timer is cancelled first so that it cannot open the main screen again after a user
        // action.
        this.closeHandler.removeMessages(0);
        Intent i;
        switch (what) {
            case BROWSER_EXTERN:
                // Both browser cases build the same ACTION_VIEW intent; they differ only in
                // whether the promo finishes.
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(promoUrl));
                break;
            case BROWSER_INTERN:
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(promoUrl));
                break;
            case SELECT_REGION:
                i = new Intent(PromoActivity.this, SelectRegionActivity.class);
                break;
            default:
                i = new Intent(PromoActivity.this, MainActivity.class);
                break;
        }
        // Every destination except the external browser finishes the promo before the next
        // activity starts.
        if(!PromoDestination.BROWSER_EXTERN.equals(what)) {
            //keep the promo open when the external browser is started
            finish();
        }

        startActivity(i);
    }
}

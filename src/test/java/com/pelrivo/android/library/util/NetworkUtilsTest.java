package com.pelrivo.android.library.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** Connectivity changes, as the platform broadcasts them, reach a registered listener. */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    private final List<String> told = new ArrayList<String>();

    private class Listener extends ContextWrapper implements NetworkUtils.NetworkListener {
        Listener() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void onNetworkAvailable() {
            told.add("available");
        }

        @Override
        public void onNetworkUnavailable() {
            told.add("unavailable");
        }
    }

    @Test
    public void lossAndNewNetworkTypeAreToldButNoRepeat() {
        Application app = RuntimeEnvironment.getApplication();
        setNetwork(app, ConnectivityManager.TYPE_MOBILE); // the device starts on mobile
        NetworkUtils.registerListener(new Listener());
        setNetwork(app, -1);
        setNetwork(app, ConnectivityManager.TYPE_MOBILE);
        setNetwork(app, ConnectivityManager.TYPE_WIFI);
        setNetwork(app, ConnectivityManager.TYPE_WIFI); // nothing changed
        assertEquals(List.of("unavailable", "available", "available"), told);
    }

    @Test
    public void unregisteredListenerIsToldNothing() {
        Application app = RuntimeEnvironment.getApplication();
        setNetwork(app, ConnectivityManager.TYPE_MOBILE);
        Listener listener = new Listener();
        NetworkUtils.registerListener(listener);
        NetworkUtils.unregisterListener(listener);
        setNetwork(app, -1);
        assertEquals(List.of(), told);
    }

    /** makes a connected network of the type (-1: none) the active one and broadcasts the change as the platform does */
    private static void setNetwork(Application app, int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        app.sendStickyBroadcast(type < 0 ? intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true)
                : intent.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, type));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package com.pelrivo.android.library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of the device's network. Listeners are told when the network comes, goes or changes its type
 * (e.g. from Wi-Fi to mobile): NetworkUtils listens for the connectivity changes itself, from the first listener on.
 */
public class NetworkUtils {

    private static final String TAG = NetworkUtils.class.getSimpleName();

    /**
     * -1 is no ConnectivityManager type, so it can't match a connected network.
     */
    private static final int NO_NETWORK = -1;

    private static final List<NetworkListener> listeners = new ArrayList<NetworkListener>();
    private static BroadcastReceiver receiver = null;
    private static Context receiverContext = null;
    private static int networkType = NO_NETWORK;

    public interface NetworkListener {
        /** a network is connected, or the connected network has changed its type */
        void onNetworkAvailable();

        /** no network is connected any more */
        void onNetworkUnavailable();
    }

    /**
     * Adds a listener; the first one starts the listening for connectivity changes (in the listener's application context).
     */
    public static synchronized <T extends Context & NetworkListener> void registerListener(T listener) {
        Context appContext = listener.getApplicationContext();
        // Compared by reference: a listener of another application context drops the earlier
        // listeners and receiver.
        if (appContext != receiverContext) {
            // listeners and the receiver belong to one application
            listeners.clear();
            receiver = null;
        }
        // A listener is added only once, so it is told only once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (receiver == null) {
            receiverContext = appContext;
            // Read before registering, so the sticky broadcast delivered on registering finds no
            // change and tells no one.
            networkType = getNetworkType(appContext);
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onConnectivityChanged(context);
                }
            };
            // Registered once; unregisterListener only removes listeners, the receiver stays
            // registered.
            appContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            Logger.debug(TAG, "listening for connectivity changes, network type: " + networkType);
        }
    }

    /**
     * Removes a listener, e.g. a screen that is paused or finished.
     */
    public static synchronized void unregisterListener(NetworkListener listener) {
        // Removing an unknown listener does nothing.
        listeners.remove(listener);
    }

    /**
     * @return the state of the active network, {@link NetworkInfo.State#DISCONNECTED} if there is none
     */
    public static NetworkInfo.State getConnectionState(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info == null ? NetworkInfo.State.DISCONNECTED : info.getState();
    }

    public static boolean isWifiConnected(Context context) {
        return getNetworkType(context) == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active; both callers handle that.
        return cm.getActiveNetworkInfo();
    }

    /**
     * @return the type of the connected active network, or NO_NETWORK
     */
    private static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that is only connecting counts as no network.
        return info != null && info.isConnected() ? info.getType() : NO_NETWORK;
    }

    private static void onConnectivityChanged(Context context) {
        int type = getNetworkType(context);
        List<NetworkListener> toNotify;
        synchronized (NetworkUtils.class) {
            // A change of type, e.g. Wi-Fi to mobile, also counts as a change.
            if (type == networkType) {
                // e.g. the sticky broadcast on registering: nothing has changed
                return;
            }
            networkType = type;
            // Copied under the lock and told outside it, so a listener may register or unregister
            // in its callback.
            toNotify = new ArrayList<NetworkListener>(listeners);
        }
        Logger.info(TAG, "network changed, type: " + type);
        for (NetworkListener listener : toNotify) {
            // Every change to a connected type is told as available.
            if (type == NO_NETWORK) {
                listener.onNetworkUnavailable();
            } else {
                listener.onNetworkAvailable();
            }
        }
    }
}

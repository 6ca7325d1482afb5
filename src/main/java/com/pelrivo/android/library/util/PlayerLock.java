package com.pelrivo.android.library.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Named locks that keep the CPU and the Wi-Fi awake while the player plays: each name holds a wake lock and a Wi-Fi
 * lock of that name.
 */
public class PlayerLock {

    private static final String TAG = PlayerLock.class.getSimpleName();

    /**
     * One Locks per name, for as long as the name is known.
     */
    private static final Map<String, Locks> locks = new HashMap<String, Locks>();
    /** names taken out by {@link #remove(String)}, whose locks {@link #apply()} releases */
    private static final List<Locks> removed = new ArrayList<Locks>();

    private static class Locks {
        final PowerManager.WakeLock wakeLock;
        final WifiManager.WifiLock wifiLock;

        Locks(Context context, String name) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name);
            // Not reference counted: one release frees the lock however often it was acquired.
            wakeLock.setReferenceCounted(false);
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, name);
            wifiLock.setReferenceCounted(false);
        }

        /**
         * Checks isHeld first, so releasing an already released Locks does nothing here.
         */
        void release() {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Takes the wake and Wi-Fi lock of the name.
     */
    public static synchronized void acquire(String name, Context context) {
        Locks named = locks.get(name);
        if (named == null) {
            // The application context, so the locks never hold on to an activity.
            named = new Locks(context.getApplicationContext(), name);
            locks.put(name, named);
        }
        // No timeout: the locks stay held until release or apply.
        named.wakeLock.acquire();
        named.wifiLock.acquire();
        Logger.debug(TAG, "acquired " + name);
    }

    /**
     * @return true if the locks of the name are taken
     */
    public static synchronized boolean isAcquired(String name) {
        Locks named = locks.get(name);
        // Both locks must be held, while isHeld asks for either.
        return named != null && named.wakeLock.isHeld() && named.wifiLock.isHeld();
    }

    /**
     * @return true if any lock of the name is still held
     */
    public static synchronized boolean isHeld(String name) {
        Locks named = locks.get(name);
        return named != null && (named.wakeLock.isHeld() || named.wifiLock.isHeld());
    }

    /**
     * Releases the locks of the name; the name stays known until {@link #cleanUp()}.
     */
    public static synchronized void release(String name) {
        Locks named = locks.get(name);
        if (named != null) {
            named.release();
            Logger.debug(TAG, "released " + name);
        }
    }

    /**
     * Forgets the names whose locks are no longer held.
     */
    public static synchronized void cleanUp() {
        // A copy, since entries are removed from the map while iterating.
        for (Locks named : new ArrayList<Locks>(locks.values())) {
            if (!named.wakeLock.isHeld() && !named.wifiLock.isHeld()) {
                // Removes the entry whose value is this Locks; each Locks belongs to one name.
                locks.values().remove(named);
            }
        }
    }

    /**
     * @return true if the name is known (its locks taken and not yet cleaned up or removed)
     */
    public static synchronized boolean contains(String name) {
        return locks.containsKey(name);
    }

    /**
     * Takes the name out; its locks are released by the next {@link #apply()}.
     */
    public static synchronized void remove(String name) {
        // The locks stay held until apply; acquiring the name meanwhile makes new locks of the
        // same name.
        Locks named = locks.remove(name);
        if (named != null) {
            removed.add(named);
        }
    }

    /**
     * Releases the locks of the names removed since the last apply.
     */
    public static synchronized void apply() {
        // Also releases names acquired anew after remove only if they were removed again; locks
        // still in the map are left alone.
        for (Locks named : removed) {
            named.release();
        }
        removed.clear();
        Logger.debug(TAG, "applied, held names: " + locks.keySet());
    }
}

/*
 * Listens for connectivity broadcasts and stores whether the active network is Wi-Fi or mobile in
 * a static flag. Each broadcast pushes that flag to every listener in a static list shared by all
 * receiver instances. isNetworkAvailable works separately: it queries ConnectivityManager directly
 * and also counts networks that are still connecting.
 */
package com.pelrivo.android.hitradion1.library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NetworkReceiver extends BroadcastReceiver {

    private static final String TAG = NetworkReceiver.class.getSimpleName();
	/**
	 * Null until the first broadcast arrives; notifyListener skips listeners while it is null.
	 */
	protected static Boolean connected;
	protected static List<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
	

	public interface ConnectionListener {
		public void onConnected();
		public void onDisconnected();
	}

	public static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		try {

			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Reset to false on each broadcast, so no network, or a type other than Wi-Fi or
			// mobile, reports disconnected.
			connected = false;

			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null){
			    if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
			        connected = true;
			    }

			    if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
			        connected = true;
			    }
			} 
			// Listeners are called on every broadcast, even when the connection state has not
			// changed.
			notifyListeners();
			
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), "got an error onReceive: \n", e);
		}
	}
	
	private void notifyListeners(){
		for(ConnectionListener l : listeners){
			notifyListener(l);
		}
	}
	
	private static void notifyListener(ConnectionListener l){
		// Null entries in the listener list are skipped.
		if(connected == null || l==null){
			return;
		}
		
		if(connected){
			l.onConnected();
		} else {
			l.onDisconnected();
		}
	}
}

/*
 * Forwards every broadcast it receives to the application singleton's onSleepTimerExpired,
 * ignoring the intent's contents.
 */
package com.pelrivo.android.hitradion1.library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelrivo.android.hitradion1.library.Application;

public class SleeptimerBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("SleeptimerBroadcastRec", "onReceive");
        Application.getInstance().onSleepTimerExpired();
	}
}

/*
 * Shows the region selection layout, sets the header title on create and reports a
 * "SelectRegionView" screen to analytics on each resume.
 */
package com.pelrivo.android.hitradion1.library.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.AppResources;
import com.pelrivo.android.hitradion1.library.util.AnalyticsTracker;

public class SelectRegionActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title lookup below requires the layout to contain header_text_title.
		this.setContentView(AppResources.Layout.activity_select_region);
		((TextView) this.findViewById(AppResources.Id.header_text_title)).setText(this
				.getResources().getString(
						AppResources.StringRes.header_select_region));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// track screen
		AnalyticsTracker.getInstance(this).trackScreen(this, "SelectRegionView");
	}

}

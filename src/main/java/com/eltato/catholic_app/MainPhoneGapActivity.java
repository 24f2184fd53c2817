/*
 * Starts the alarm service and the settings screen from one launch, then leaves the back stack.
 */
package com.eltato.catholic_app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The app's start, and what the alarm's notification opens. It starts AlarmService, which polls
 * the saved alarm time, opens the settings screen and finishes.
 */
public class MainPhoneGapActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, AlarmService.class));
		startActivity(new Intent(this, AlarmSettingsMainActivity.class));
		// Finishing here keeps Back on the settings screen from returning to this activity, which
		// sets no layout.
		finish();
	}
}

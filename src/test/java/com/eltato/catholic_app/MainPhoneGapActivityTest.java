/*
 * Checks that the manifest's launch intent resolves to MainPhoneGapActivity, and that running it
 * with that intent starts AlarmService, opens the settings screen and finishes.
 */
package com.eltato.catholic_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the launcher that the manifest names, run as the system opens it. */
@RunWith(RobolectricTestRunner.class)
public class MainPhoneGapActivityTest {
	@Test
	public void launcherStartsServiceAndOpensSettings() {
		Application app = RuntimeEnvironment.getApplication();
		// Resolving the launcher through the package manager ties the test to the manifest's
		// entry, so renaming or moving the launcher activity fails here.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainPhoneGapActivity.class.getName(), launch.getComponent().getClassName());

		Activity activity = Robolectric.buildActivity(MainPhoneGapActivity.class, launch).setup().get();

		assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(AlarmSettingsMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// isFinishing is already true after setup because onCreate calls finish itself.
		assertTrue(activity.isFinishing());
	}
}

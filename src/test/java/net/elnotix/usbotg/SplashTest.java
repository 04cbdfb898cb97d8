/*
 * Runs Splash under Robolectric and waits with StandIns.waitUntil for its outcome. When su works,
 * MainActivity must start with rootOK set. When suOK is false, a dialog titled no_root_title must
 * show and no activity may start.
 */
package net.elnotix.usbotg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void withRootOpensMainActivity() throws Exception {
		Robolectric.buildActivity(Splash.class).setup();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// peek leaves the intent queued, so getNextStartedActivity can still take it after the
		// wait.
		StandIns.waitUntil(() -> app.peekNextStartedActivity() != null);
		Intent started = app.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("rootOK", false));
	}

	@Test
	public void withoutSuShowsNoRootDialog() throws Exception {
		ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class);
		Splash splash = controller.get();
		// Set on the instance from controller.get before setup, so the value is in place before
		// onCreate runs.
		splash.shell.suOK = false;
		controller.setup();
		StandIns.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(splash.getString(R.string.no_root_title), shadowOf(dialog).getTitle());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}

/*
 * Delivers USB attach, detach and boot events, then checks what follows: which service or activity
 * starts, which local broadcast goes out, whether the drive folders are removed and whether
 * notifications are cleared. The local list collects broadcast actions through receivers that
 * listenLocally registers with the application's LocalBroadcastManager.
 */
package net.elnotix.usbotg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** USB attach (ConnectReciever), detach and boot (MyReceiver), as Android delivers them. */
@RunWith(RobolectricTestRunner.class)
public class UsbEventsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds actions in arrival order; JUnit makes a new instance for each test, so every test
	 * starts with an empty list.
	 */
	private final List<String> local = new ArrayList<String>();

	private void listenLocally(String action) {
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				local.add(intent.getAction());
			}
		}, new IntentFilter(action));
	}

	private void setDonateAndAutoMount() {
		// Both flags are set for the automatic paths; attachWithoutDonateOpensSplash leaves them
		// unset.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("vDonate", true).putBoolean("autoMount", true).commit();
	}

	@Test
	public void attachWithDonateAndAutoMountStartsService() {
		setDonateAndAutoMount();
		listenLocally("automatic-mount-started");
		ConnectReciever screen = Robolectric.buildActivity(ConnectReciever.class).setup().get();
		// The local broadcast reaches the listener only once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("automatic-mount-started"), local);
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void attachWithoutDonateOpensSplash() {
		ConnectReciever screen = Robolectric.buildActivity(ConnectReciever.class).setup().get();
		assertEquals(Splash.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void detachUnmountsDrivesAndClearsNotifications() throws Exception {
		StandIns.drives(tmp.getRoot(), "sda1", "sdb1");
		Act act = new Act(app);
		// Mounts two partitions directly through Act first, so that the detach has drive folders
		// to remove.
		assertEquals(2, act.USBMount17());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification posted here must be gone after the detach.
		nm.notify(1, new Notification());
		listenLocally("usb-device-detached");

		// Sent as a normal broadcast through the application rather than locally; idling the
		// looper delivers it, and the local broadcast it causes.
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(new File(act.myDir, "drive_1").exists());
		assertFalse(new File(act.myDir, "drive_2").exists());
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertEquals(List.of("usb-device-detached"), local);
	}

	@Test
	public void bootWithDonateAutoMountAndDriveStartsService() throws Exception {
		setDonateAndAutoMount();
		StandIns.drives(tmp.getRoot(), "sda1");
		// sda1 exists, so the boot path has a drive to find before it starts the service.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}

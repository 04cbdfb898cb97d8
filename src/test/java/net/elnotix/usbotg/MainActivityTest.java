/*
 * Runs MainActivity under Robolectric against drive folders that StandIns.drives creates under a
 * temporary root. It then clicks the buttons and menu items and sends the local broadcasts. Each
 * test checks the text view, the folders under myDir, or the next activity started.
 */
package net.elnotix.usbotg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MainActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		// rootOK lets onCreate go past the redirect; without it the activity finishes at once, as
		// withoutRootOkOpensSplash shows.
		intent.putExtra("rootOK", true);
		intent.putExtra("fromSplash", true);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private String text(MainActivity main) {
		return ((TextView) main.findViewById(R.id.myText)).getText().toString();
	}

	@Test
	public void mountsAndUnmountsDrives() throws Exception {
		// Two partitions on disks sda and sdb, each holding a file named after it, so that the
		// files show up under the drive folders after mounting.
		StandIns.drives(tmp.getRoot(), "sda1", "sdb1");
		MainActivity main = open();

		main.findViewById(R.id.mount).performClick();
		assertEquals("2 drives mounted", text(main));
		// sda1 lands in drive_1 and sdb1 in drive_2 because partitions are numbered in listing
		// order.
		assertTrue(new File(main.act.myDir, "drive_1/sda1.txt").exists());
		assertTrue(new File(main.act.myDir, "drive_2/sdb1.txt").exists());

		main.findViewById(R.id.unmount).performClick();
		assertEquals(main.getString(R.string.drives_unmounted), text(main));
		assertFalse(new File(main.act.myDir, "drive_1").exists());
		assertFalse(new File(main.act.myDir, "drive_2").exists());
		// The partition's own file survives the unmount; only the drive folders under myDir are
		// removed.
		assertTrue(new File(Act.blockDir, "sda1/sda1.txt").exists());
	}

	@Test
	public void noDriveAttached() throws Exception {
		// With no sda folder, mount stops at the sda check before any mount command runs.
		StandIns.drives(tmp.getRoot());
		MainActivity main = open();
		main.findViewById(R.id.mount).performClick();
		assertEquals(main.getString(R.string.mount_no_drives_found), text(main));
	}

	@Test
	public void withoutRootOkOpensSplash() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.isFinishing());
		assertEquals(Splash.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuOpensSettingsAndHelp() {
		MainActivity main = open();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		shadowOf(main).clickMenuItem(R.id.settings);
		assertEquals(Preferences.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.help);
		assertEquals(HelpActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void showsDetachAndAutomaticMountBroadcasts() {
		MainActivity main = open();
		LocalBroadcastManager local = LocalBroadcastManager.getInstance(main);
		local.sendBroadcast(new Intent("automatic-mount-started"));
		// Local broadcasts are delivered through the main looper, so it is idled before the text
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.usb_connected_initializing), text(main));
		local.sendBroadcast(new Intent("usb-device-detached"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.drives_unmounted), text(main));
	}
}

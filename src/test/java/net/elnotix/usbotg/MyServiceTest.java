/*
 * Checks that starting MyService with vDonate and autoMode saved mounts both partitions and posts
 * a notification titled with the count. It also checks that the service starts FO with myDir as
 * the sDir extra.
 */
package net.elnotix.usbotg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void automaticMountNotifiesAndOpensFolder() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// commit writes the flags synchronously, so they are in place before the service is built.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("vDonate", true).putBoolean("autoMode", true).commit();
		StandIns.drives(tmp.getRoot(), "sda1", "sdb1");
		MyService service = Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is polled for rather than read once, and waitUntil idles the main
		// looper between tries until the title reads two drives.
		StandIns.waitUntil(() -> {
			Notification n = shadowOf(nm).getNotification(R.string.app_name);
			return n != null && "2 drives mounted".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		});
		assertTrue(new File(service.act.myDir, "drive_1/sda1.txt").exists());
		assertTrue(new File(service.act.myDir, "drive_2/sdb1.txt").exists());
		Intent fo = shadowOf(app).getNextStartedActivity();
		assertEquals(FO.class.getName(), fo.getComponent().getClassName());
		assertEquals(service.act.myDir, fo.getStringExtra("sDir"));
	}
}

/*
 * Finds the partitions listed in the block-device folder and mounts each one on its own drive_N
 * folder under myDir. Every command goes through shell.suCmd, and a command counts as having
 * worked when its exit value is zero. The root check instead looks for uid=0 in the output.
 * Settings are copied from the default shared preferences into pref. The last run's mount lines
 * stay in mounted for PostMount, and reason records why a run came up short. cleanUp undoes a run
 * by unmounting and removing every drive_ folder.
 */
package net.elnotix.usbotg;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Root check, settings and the mount and unmount of the USB drives, all through su.
 */
public class Act {

	/* Where the kernel lists the block devices of the attached drives */
	static String blockDir = "/dev/block";

	Shell shell;
	/**
	 * Default shared preferences; loadSettings copies them into pref, with false for any missing
	 * key.
	 */
	SharedPreferences settings;
	Prefs pref = new Prefs();
	Init init = new Init();
	String myDir;
	boolean vDonate = false;
	int reason = 0;
	ArrayList<String> mounted = new ArrayList<String>();

	static class Prefs {
		boolean autoMount, activeScan, autoMode, codepage, exfat;
	}

	static class Init {
	}

	public Act(Context context) {
		shell = new Shell();
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		// The drive_N mount folders are made below this path, and cleanUp finds them there by
		// name.
		myDir = Environment.getExternalStorageDirectory() + "/usbStorage";
		loadSettings();
	}

	void loadSettings() {
		pref.autoMount = settings.getBoolean("autoMount", false);
		pref.activeScan = settings.getBoolean("activeScan", false);
		pref.autoMode = settings.getBoolean("autoMode", false);
		pref.codepage = settings.getBoolean("codepage", false);
		pref.exfat = settings.getBoolean("exfat", false);
		vDonate = settings.getBoolean("vDonate", false);
	}

	boolean CheckRoot() {
		// Root is judged only by the text of the id output, not by the exit value.
		return shell.suCmd("id", true).retStr.contains("uid=0");
	}

	boolean InitSetup() {
		// The -p flag lets an existing folder count as success, so this can run before every
		// mount.
		return shell.suCmd("mkdir -p " + myDir, true).exitValue == 0;
	}

	boolean sda() {
		return new File(blockDir, "sda").exists();
	}

	int USBMount() {
		return mountPartitions(2);
	}

	/*
	 * Reasons when nothing is mounted: 9 su refused, 3 no partition found, 4 a drive folder could
	 * not be made, 5 no partition would mount.
	 */
	int USBMount17() {
		if (!CheckRoot()) {
			reason = 9;
			return 0;
		}
		return mountPartitions(4);
	}

	/* Mounts partition i (sda1, sdb1 ...) on myDir/drive_i+1; dirReason is kept where a folder fails */
	private int mountPartitions(int dirReason) {
		// Both are reset so that a result never carries a reason or line from an earlier run.
		reason = 0;
		mounted.clear();
		int i = 0;
		// ls lists the block devices in name order
		for (String part : shell.suCmd("ls " + blockDir, true).retStr.split("\\s+")) {
			// Whole disks such as sda fail the pattern, so for a listing of sda sda1 sdb sdb1,
			// sda1 goes to drive_1 and sdb1 to drive_2. A partition that fails to mount still uses
			// up its number.
			if (!part.matches("sd[a-z][0-9]+"))
				continue;
			String dev = blockDir + "/" + part;
			String dir = myDir + "/drive_" + (++i);
			if (shell.suCmd("mkdir -p " + dir, true).exitValue != 0) {
				reason = dirReason;
				// Stops the loop, but partitions mounted before it stay mounted and are counted in
				// the result.
				break;
			}
			String options = pref.codepage ? "rw,utf8" : "rw";
			boolean ok = shell.suCmd("mount -t vfat -o " + options + " " + dev + " " + dir, true).exitValue == 0;
			// exFAT is tried only after vfat has failed, and only when the setting is on.
			if (!ok && pref.exfat)
				ok = shell.suCmd("mount -t exfat -o rw " + dev + " " + dir, true).exitValue == 0;
			if (ok)
				mounted.add(part + " mounted on " + dir);
		}
		// i counts the matching partitions, so 3 means none was listed. 5 is set only when no
		// folder failed.
		if (i == 0)
			reason = 3;
		else if (mounted.isEmpty() && reason == 0)
			reason = 5;
		return mounted.size();
	}

	void PostMount() {
		for (String line : mounted)
			myDebug(line);
	}

	void cleanUp() {
		File[] dirs = new File(myDir).listFiles();
		if (dirs == null)
			return;
		for (File dir : dirs) {
			if (dir.getName().startsWith("drive_"))
				shell.suCmd("umount " + dir + "; rmdir " + dir, true);
		}
	}

	void myDebug(String text) {
		Log.d("USBOTGHelper", text);
	}

	boolean IsSDK17() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}
}

/*
 * Exercises three screens under Robolectric. FO is run with activities registered in the shadow
 * package manager. HelpActivity is checked for the page it loads. The Preferences screen is
 * checked for its summaries, enabled states and listeners, both before and after the donate
 * settings are saved.
 */
package net.elnotix.usbotg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The folder chooser (FO), Help and Settings. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void folderOpensInChosenFileManagerAndRemembersIt() throws Exception {
		// Registered with a filter for VIEW of file URIs, so it is the single entry the list is
		// expected to hold.
		ComponentName browser = new ComponentName("org.example.files", "org.example.files.Browse");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("file");
		pm.addIntentFilterForActivity(browser, filter);
		Intent open = new Intent(app, FO.class).putExtra("sDir", "/storage/usbStorage");
		ShadowApplication shadowApp = shadowOf(app);

		FO fo = Robolectric.buildActivity(FO.class, open).setup().get();
		ListView list = (ListView) fo.findViewById(R.id.dlg_list);
		assertEquals(1, list.getAdapter().getCount());
		((CheckBox) fo.findViewById(R.id.check_remember)).setChecked(true);
		// Position 0 is the only entry; a null view is passed since the listener is reached
		// through the ListView.
		list.performItemClick(null, 0, 0);
		Intent view = shadowApp.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("file:///storage/usbStorage"), view.getData());
		assertEquals("org.example.files", view.getPackage());
		assertTrue(fo.isFinishing());

		// the remembered file manager opens directly
		Robolectric.buildActivity(FO.class, open).setup();
		assertEquals("org.example.files", shadowApp.getNextStartedActivity().getPackage());
	}

	@Test
	public void launchOnlyAppWithoutLauncherIsReported() throws Exception {
		ComponentName picker = new ComponentName("org.example.picker", "org.example.picker.Pick");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(picker);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_GET_CONTENT);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("file/*");
		pm.addIntentFilterForActivity(picker, filter);

		FO fo = Robolectric.buildActivity(FO.class, new Intent(app, FO.class).putExtra("sDir", "/storage/usbStorage")).setup().get();
		ListView list = (ListView) fo.findViewById(R.id.dlg_list);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertEquals("USB: Could not launch selected file manager", ShadowToast.getTextOfLatestToast());
		assertFalse(fo.isFinishing());
	}

	@Test
	public void helpLoadsTheHelpPage() throws Exception {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// The last loaded URL is read through the WebView's shadow, and the asset must also exist
		// in the build.
		assertEquals("file:///android_asset/about.html", shadowOf(help.myBrowser).getLastLoadedUrl());
		assertNotNull(help.getAssets().open("about.html"));
	}

	@Test
	public void settingsShowUtf8AndEnableDonateOptionsForDonate() {
		Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		// With nothing saved, codepage reads disabled and autoMount stays off.
		assertEquals("UTF-8 " + prefs.getString(R.string.disabled), prefs.codepage.getSummary());
		assertFalse(prefs.autoMount.isEnabled());
		// The listener is called directly with true to raise the warning dialog without a click.
		prefs.exfat.getOnPreferenceChangeListener().onPreferenceChange(prefs.exfat, true);
		assertEquals(prefs.getString(R.string.exfat_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		// Saved before a second Preferences is built, since the first one was set up without these
		// values.
		settings.edit().putBoolean("vDonate", true).putBoolean("autoMode", true).putString("fo_package", "org.example.files").commit();
		prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		assertTrue(prefs.autoMode.isEnabled());
		assertTrue(prefs.activeScan.isEnabled());
		assertTrue(prefs.autoMount.isEnabled());
		assertTrue(prefs.autoModeClear.isEnabled());
		prefs.autoModeClear.getOnPreferenceClickListener().onPreferenceClick(prefs.autoModeClear);
		// The clear leaves an empty string rather than removing the key.
		assertEquals("", settings.getString("fo_package", null));
	}
}

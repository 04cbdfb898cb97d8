/*
 * Settings screen that loads its entries from an XML resource, fills in defaults and looks them up
 * in onCreate, then in onStart reads the shared preferences to set summaries and attach listeners.
 * onStart relies on the fields that onCreate assigned, so it must run after it. A stored vDonate
 * flag enables auto mode, active scan and auto mount, along with the option to clear a remembered
 * package. Turning exFAT on shows a warning dialog, and turning it off deletes a file in the app's
 * data directory.
 */
package net.elnotix.usbotg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.io.File;

public class Preferences extends PreferenceActivity {

	SharedPreferences settings;
	CheckBoxPreference autoMode;
	CheckBoxPreference activeScan;
	CheckBoxPreference codepage;
	CheckBoxPreference autoMount;
	CheckBoxPreference exfat;

	Preference autoModeClear;
	/**
	 * Id passed to showDialog and matched in onCreateDialog to build the exFAT warning.
	 */
	final int DIALOG_EXFAT = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		// Passing false means defaults are applied only once, so values the user has already
		// chosen are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		autoMode = (CheckBoxPreference) findPreference("autoMode");
		activeScan = (CheckBoxPreference) findPreference("activeScan");
		codepage = (CheckBoxPreference) findPreference("codepage");
		autoModeClear = findPreference("autoModeClear");
		autoMount = (CheckBoxPreference) findPreference("autoMount");
		exfat = (CheckBoxPreference) findPreference("exfat");

	}

	protected void onStart() {
		super.onStart();

		// Assigned here rather than in onCreate, and the autoModeClear click listener later edits
		// through this field.
		settings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		if (settings.getBoolean("codepage", false)) {
			codepage.setSummary("UTF-8 " + getString(R.string.enabled));
		} else {
			codepage.setSummary("UTF-8 " + getString(R.string.disabled));
		}

		// The listener runs before the new value is stored, so the summary is built from newValue;
		// returning true lets the change be saved.
		codepage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				Boolean checked = (Boolean) newValue;
				if (checked) {
					preference.setSummary("UTF-8 " + getString(R.string.enabled));
				} else {
					preference.setSummary("UTF-8 " + getString(R.string.disabled));
				}
				return true;
			}

		});

		exfat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean checked = (Boolean) newValue;
				if (checked) {
					showDialog(DIALOG_EXFAT);
				}else{
					// The result of delete is ignored, so a missing file causes no error.
					File file = new File("/data/data/net.elnotix.usbotg/exfat");
					file.delete();
				}
				return true;
			}
		});

		/*
		 * Enable features for donators
		 */
		if (settings.getBoolean("vDonate", false) == true) {
			// Without vDonate these entries keep whatever enabled state and summaries the XML
			// declares.
			autoMode.setEnabled(true);
			autoMode.setSummary(R.string.opt_summary_automode);
			autoMode.setDisableDependentsState(false);
			activeScan.setEnabled(true);
			autoMount.setEnabled(true);
			autoMount.setSummary("(Beta) " + getString(R.string.auto_mount_summary));

			/*
			 * Clear auto mode foregrounding
			 */
			String fo_package = settings.getString("fo_package", "");
			// Anything shorter than two characters counts as none, so both "" and "x" show
			// "(None)".
			if (fo_package.length() > 1) {
				autoModeClear.setSummary(String.format(getString(R.string.pref_clear_remembered_fm_summary),
						"\"" + fo_package + "\""));
				autoModeClear.setEnabled(true);
				autoModeClear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						// Resets both remembered values; commit writes them synchronously, and
						// only the enabled state changes while the summary still names the old
						// package.
						SharedPreferences.Editor pref_editor = settings.edit();
						pref_editor.putString("fo_package", "");
						pref_editor.putInt("fo_package_type", 0);
						pref_editor.commit();
						autoModeClear.setEnabled(false);
						return true;
					}

				});
			} else {
				autoModeClear.setSummary(String.format(getString(R.string.pref_clear_remembered_fm_summary), "(None)"));
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_EXFAT) {
			return new AlertDialog.Builder(this).setTitle(getString(R.string.warning)).setCancelable(false).setMessage(getString(R.string.exfat_warning))
					.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							/* User clicked OK */
						}
					}).setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
						// Unchecking through setChecked stores false without calling the change
						// listener, so the exfat file is not deleted here.
						public void onClick(DialogInterface dialog, int whichButton) {
							/* User clicked Cancel */
							exfat.setChecked(false);
						}
					}).create();
		}
		// Any id other than DIALOG_EXFAT produces no dialog.
		return null;
	}
}

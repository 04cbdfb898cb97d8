package net.elnotix.usbotg;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/* Folder open dialog activity */

public class FO extends Activity {

	/**
	 * Backs fo_list_adapter; show() clears and refills it so row positions line up with fo_package
	 * and fo_appName.
	 */
	ArrayList<String> listItems;
	ArrayAdapter<String> fo_list_adapter;
	String[] fo_package, fo_appName;
	/**
	 * Folder path from the "sDir" extra, turned into a file Uri for every ACTION_VIEW intent built
	 * here.
	 */
	String dir;
	PackageManager pm;
	ListView list1;
	CheckBox remember;
	SharedPreferences settings;
	
	/**
	 * Both package arrays start with 20 slots. show() sizes them for the apps it finds and fills
	 * them by list position, so index i in fo_package and fo_appName matches row i of listItems.
	 */
	public FO() {
		super();
		
		listItems = new ArrayList<String>();	
		fo_package = new String[20];
		fo_appName = new String[20];
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        dir = getIntent().getStringExtra("sDir");
    	pm = getPackageManager();
        
    	fo_list_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, listItems);
		
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		
        // Runs after the adapter is created, because InitUI attaches fo_list_adapter to the list
        // view.
        InitUI();
    }
    
    void InitUI() {
        setContentView(R.layout.activity_fo);

        // UI buttons
        Button cancel = (Button) findViewById(R.id.dlg_button1); 
        cancel.setOnClickListener(new CancelClickListener());
        
        TextView message = (TextView) findViewById(R.id.dlg_msg);
        message.setText(Html.fromHtml("(* = Launch Only)<br /><a href=\"https://play.google.com/store/apps/details?id=org.openintents.filemanager\">OI File Manager</a> is recommended!"));
        message.setMovementMethod(LinkMovementMethod.getInstance());
                
        remember = (CheckBox) findViewById(R.id.check_remember);
        
        list1 = (ListView) findViewById(R.id.dlg_list);
        list1.setAdapter(fo_list_adapter);
        list1.setOnItemClickListener(new myListClickListener());
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        /* Check preferences */
        String fo_package = settings.getString("fo_package", "");
        
        // The default "" means no saved choice, so the list is shown directly.
        if(fo_package.length() > 1) {
        	// A saved app that can no longer be started falls back to the full list instead of
        	// leaving the screen empty.
        	if(launch(fo_package) == false) {
        		if (show() == false) {
        			toastMessage("No file managers found for folder open intent!");
        		}
        	}
        } else {
        	/* No file manager set, display list */
        	if(show() == false) {
    			toastMessage("No file managers found for folder open intent!");
    		}
        }
	}
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
	
	/**
	 * Returns true only when an activity was started. A type of 0, meaning nothing was saved,
	 * returns false without trying anything.
	 */
	private boolean launch(String sPackage) {
		boolean result = false;
		
		int fo_package_type = settings.getInt("fo_package_type", 0);
		
		if(fo_package_type == 1) {
			/* Launch Only type */
			Intent ointent;
			try {
				// For a package with no launcher entry this returns null, the next call throws,
				// and the catch reports the failure.
				ointent = pm.getLaunchIntentForPackage(sPackage);
				ointent.addCategory(Intent.CATEGORY_LAUNCHER);
				startActivity(ointent);
			} catch (Exception e) {
				toastMessage("USB: Could not launch selected file manager");
				return result;
			}
			
		} else if(fo_package_type == 2) {
			Intent fointent = new Intent();
			fointent.setAction(android.content.Intent.ACTION_VIEW);
			fointent.setData(Uri.fromFile(new File(dir)));
			// Restricts the ACTION_VIEW intent to the saved package, so only that app can receive
			// it.
			fointent.setPackage(sPackage);
			try {
				startActivity(fointent);
			} catch (Exception e) {
				toastMessage("USB: Could not launch selected file manager");
				return result;
			}
		} else {
			return result;  // no package type saved
		}
		return true;
		
	}
	
	/**
	 * Returns true when at least one row was listed; the caller shows a toast otherwise.
	 */
	private boolean show() {
		boolean result = false;
		int ix=0;
		
		// Rebuild the list so positions match the package arrays
		listItems.clear();
		
		Intent fointent = new Intent();
		fointent.setAction(android.content.Intent.ACTION_VIEW);
		fointent.setData(Uri.fromFile(new File(dir)));
		List<ResolveInfo> fo_list = pm.queryIntentActivities(fointent,
				PackageManager.MATCH_DEFAULT_ONLY);
		// Sized exactly for the ACTION_VIEW matches; the GET_CONTENT pass below grows the arrays.
		fo_package = new String[fo_list.size()];
		fo_appName = new String[fo_list.size()];
		
		ApplicationInfo ai;
		String applicationName;
		if (!fo_list.isEmpty()) {
			/*
			 * File Managers first (ACTION_VIEW),
			 * followed by launch only (GET_CONTENT)
			 */
			for (ResolveInfo resolveInfo : fo_list) {
				
				fo_package[ix] = resolveInfo.activityInfo.packageName;
				ai = null;
				try {
					ai = pm.getApplicationInfo(resolveInfo.activityInfo.packageName, 0);
				} catch (final NameNotFoundException e) {
				}
				// Falls back to "(unknown)" when the package info cannot be found.
				applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
				fo_appName[ix] = applicationName;
				
				listItems.add(applicationName);
				ix++;
			}
		}
		
		// Check for get_content intent
		List<ResolveInfo> o_list = pm.queryIntentActivities(new Intent(
				Intent.ACTION_GET_CONTENT).setType("file/*"),
				PackageManager.MATCH_DEFAULT_ONLY);
		// Reserves room for every GET_CONTENT match even though duplicates are skipped. With 2
		// view apps and 3 content apps, one sharing a label, the arrays hold 5 slots, ix ends at
		// 4, and slot 4 stays null; no row ever points at it.
		fo_package = Arrays.copyOf(fo_package, ix + o_list.size());
		fo_appName = Arrays.copyOf(fo_appName, ix + o_list.size());
		if (!o_list.isEmpty()) {
			for (ResolveInfo resolveInfo : o_list) {
				ai = null;
				try {
					ai = pm.getApplicationInfo(resolveInfo.activityInfo.packageName, 0);
				} catch (final NameNotFoundException e) {
				}
				applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
				
				// An app whose plain label is already listed from the ACTION_VIEW pass is skipped,
				// so it keeps its full open entry instead of a launch-only one, and so is an app
				// already listed as launch only.
				if (!listItems.contains(applicationName) && !listItems.contains("*"+applicationName)) {
					fo_package[ix] = resolveInfo.activityInfo.packageName;
					// The "*" prefix is what the click listener tests to choose the launch-only
					// path.
					fo_appName[ix] = "*" + applicationName;
					listItems.add("*"+applicationName);
					ix++;
				}
			}
		}
		if(ix >= 1) {
			fo_list_adapter.notifyDataSetChanged();
			result = true;
		}
		return result;
	}
	
	private void toastMessage(String string) {
		Toast toast = Toast.makeText(this, string, Toast.LENGTH_SHORT);
		toast.show();
	}

	private class CancelClickListener implements OnClickListener {

		public void onClick(View v) {
			finish();
		}

	}
	
	private class myListClickListener implements OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A "*" row is opened through its launcher and saved as type 1. Any other row gets
			// ACTION_VIEW on dir and is saved as type 2, the two values launch() reads back.
			int fo_package_type = 1; // launch only by default
			if(fo_appName[position].contains("*")) {
				Intent ointent;
				try {
					ointent = pm.getLaunchIntentForPackage(fo_package[position]);
					ointent.addCategory(Intent.CATEGORY_LAUNCHER);
					startActivity(ointent);
				} catch (Exception e) {
					toastMessage("USB: Could not launch selected file manager");
					return;
				}
			} else {
				Intent fointent = new Intent();
				fointent.setAction(android.content.Intent.ACTION_VIEW);
				fointent.setData(Uri.fromFile(new File(dir)));
				fointent.setPackage(fo_package[position]);
				fo_package_type = 2;
				startActivity(fointent);
			}
			
			// Save app preference
			if(remember.isChecked()) {
				toastMessage("Remembering file manager preference");
				// The saved package and type are read by onStart and launch() on the next open,
				// which then skip the list.
				SharedPreferences.Editor pref_editor = settings.edit();
				pref_editor.putString("fo_package", fo_package[position]);
				pref_editor.putInt("fo_package_type", fo_package_type);
				pref_editor.commit();
			}
			
			finish();
		}
		
	}

}

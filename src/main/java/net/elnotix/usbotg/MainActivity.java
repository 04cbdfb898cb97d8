/*
 * A screen that mounts the drives with Act when a button is pressed and shows the outcome in one
 * text view. It opens only when started with the rootOK extra; otherwise it starts Splash and
 * closes. A local broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * rewrites the text when a detach or an automatic mount is announced.
 */
package net.elnotix.usbotg;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Main screen: mounts and unmounts the attached drives and shows the state.
 */
public class MainActivity extends Activity {

	Act act;
	TextView myText;

	/* Detach (MyReceiver) and automatic mount (ConnectReciever) news */
	private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter admits only two actions, so anything other than a detach is
			// automatic-mount-started.
			if ("usb-device-detached".equals(intent.getAction()))
				myText.setText(R.string.drives_unmounted);
			else
				myText.setText(R.string.usb_connected_initializing);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Root is checked by Splash only
		if (!getIntent().getBooleanExtra("rootOK", false)) {
			startActivity(new Intent(this, Splash.class));
			finish();
			return;
		}
		setContentView(R.layout.main);
		act = new Act(this);
		myText = (TextView) findViewById(R.id.myText);
		// n is the count passed in with the start intent; at 0 the layout's own text stays.
		int n = getIntent().getIntExtra("n", 0);
		if (n > 0)
			myText.setText(String.format(getString(R.string.drives_mounted), n));

		findViewById(R.id.mount).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mount();
			}
		});
		findViewById(R.id.unmount).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				act.cleanUp();
				myText.setText(R.string.drives_unmounted);
			}
		});

		IntentFilter filter = new IntentFilter("usb-device-detached");
		filter.addAction("automatic-mount-started");
		LocalBroadcastManager.getInstance(this).registerReceiver(usbReceiver, filter);
	}

	private void mount() {
		// Reloaded before every mount so that changes saved on the settings screen apply without a
		// restart.
		act.loadSettings();
		if (!act.InitSetup()) {
			myText.setText(R.string.mount_dir_could_not_be_created);
		} else if (!act.sda()) {
			myText.setText(R.string.mount_no_drives_found);
		} else {
			// API 17 and later go through USBMount17, which checks root before it lists anything.
			int n = act.IsSDK17() ? act.USBMount17() : act.USBMount();
			if (n > 0) {
				myText.setText(String.format(getString(R.string.drives_mounted), n));
				act.PostMount();
			} else {
				myText.setText(R.string.no_drives_mounted);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(this, Preferences.class));
			return true;
		} else if (item.getItemId() == R.id.help) {
			startActivity(new Intent(this, HelpActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(usbReceiver);
		super.onDestroy();
	}
}

/*
 * Routes a USB attach to one of two paths each time the activity starts. It reloads settings
 * through Act. If both vDonate and pref.autoMount are set, it sends the local
 * "automatic-mount-started" broadcast, waits 300 ms, starts MyService and closes. Otherwise it
 * opens Splash and closes.
 */
package net.elnotix.usbotg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class ConnectReciever extends Activity {

	Act act;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		act = new Act(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		act.loadSettings();
		if(act.vDonate && act.pref.autoMount) {
			// Tell listeners that the automatic mount has started
			Intent startedIntent = new Intent("automatic-mount-started");
			LocalBroadcastManager.getInstance(this).sendBroadcast(startedIntent);
			
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			Intent intent = new Intent(this, MyService.class);
			startService(intent);
			finish();
		} else {
			Log.d("USBOTGConnect", "Device connected");
			Intent intent = new Intent(this, Splash.class);
			startActivity(intent);
			finish();
		}
	}
}

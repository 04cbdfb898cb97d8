package net.elnotix.usbotg;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

public class MyReceiver extends BroadcastReceiver {
	Act act;
	
	int i;
	String strText = "";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// A fresh Act is built for every broadcast, so no state carries over between calls.
		act = new Act(context);
		
		if (action != null) {
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				/* USB Device detached. Time to clean up! */
				
				try {
					// Together with the wait after cleanUp, this holds onReceive for about two
					// seconds on detach.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				
				act.cleanUp();
				Toast.makeText(context, "USB OTG Helper: USB device detached!", Toast.LENGTH_LONG).show();
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				
				// Clear notification bar
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// cancelAll removes every notification this app posted, including the one from
				// MyService.
				mNotificationManager.cancelAll();
				
				// Tell any visible activities that the detach action has occured
				Intent stopIntent = new Intent("usb-device-detached");
				// A local broadcast only reaches receivers registered inside this app's process.
				LocalBroadcastManager.getInstance(context).sendBroadcast(stopIntent);				
			} else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
				/* Autostart at boot time */
				/*
				 * Check donate version
				 * Check Setting
				 * Check attached drives
				 */
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}

				// Boot autostart needs vDonate, pref.autoMount and sda() all to be true. Otherwise
				// the process exits.
				if (act.vDonate && act.pref.autoMount) {
					if (act.sda()) {
						Intent i = new Intent(context, MyService.class); // pass intent to service 
						context.startService(i);
					} else {
						// No attached USB devices, exit...
						System.exit(0);
					}
				} else {
					System.exit(0);
				}
			}
		}
	}
}

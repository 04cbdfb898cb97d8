/*
 * Runs the automatic mount in the background and reports each stage by rewriting one notification.
 * Each start command checks root on a worker thread, then runs act.InitSetup, waits for drives,
 * and mounts. The root check runs only until a start finds root, since rootOK is kept. Worker
 * threads hand their results back through rootOkHandler and mountHandler, so the chain goes
 * InitSetup, Mount, MountMain, then USBMount or USBMount17, on the thread that built the handlers.
 * When drives are mounted, Notify announces the folder, points the notification at MainActivity
 * and, in the donate version, may scan media and open FO.
 */
package net.elnotix.usbotg;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.util.ArrayList;

public class MyService extends Service {
	/*
	 * This service applies USB_MOUNT in background for automount
	 */

	private NotificationManager mNM;
	Notification notification;
	PendingIntent notifyIntent;
	Intent launchIntent;
	private Resources res;

	/**
	 * One fixed id, so every updateNotification call replaces the same entry and onDestroy removes
	 * it.
	 */
	private int NOTIFICATION = R.string.app_name; // Unique ID for notification		
		
	/**
	 * Reset to false on every start; written by the polling thread and read by MountMain.
	 */
	boolean sdaOk = false;
	/**
	 * Kept across start commands, so a later start skips straight to InitSetup once root was
	 * found.
	 */
	private boolean rootOK = false;
	/**
	 * Gates act.myDebug in updateNotification, so messages before setup succeeds only reach the
	 * notification.
	 */
	boolean initSetupDone = false;
	
	Act act;
	Act.Prefs prefs;
	Act.Init init;

	Handler mountHandler, rootOkHandler;
	
	/* Folder open dialog stuff */
	SharedPreferences settings;
    ArrayList<String> listItems;
	ArrayAdapter<String> fo_list_adapter;
	String[] fo_package;
	Dialog listDialog;
	Intent fointent;
	
	public class LocalBinder extends Binder {
		MyService getService() {
			return MyService.this;
		}
	}

	@Override
	public void onCreate() {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.ic_launcher,
				"Starting automatic mount..", System.currentTimeMillis());
		launchIntent = new Intent(this, MainActivity.class);
		// Built with no flags; Notify rebuilds it with FLAG_UPDATE_CURRENT so the added extras
		// take effect.
		notifyIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);
		res = getResources();
		
		act = new Act(getBaseContext());
		prefs = act.pref;
		init = act.init;
		
		/* For folder intents */
		fo_package = new String[20];
		fointent = new Intent();
		listItems = new ArrayList<String>();
		fo_list_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, listItems);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("USBOTGHelper", "Received start id " + startId + ": " + intent);
		
		sdaOk = false;
		act.loadSettings();
		
		// Handlers made without a Looper bind to the thread running onStartCommand, the main
		// thread, so handleMessage continues the chain there rather than on the worker.
		rootOkHandler = new Handler() {
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				rootOK = bundle.getBoolean("rootOk", false);
				InitSetup();
			}
		};
		
		mountHandler = new Handler() {
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				sdaOk = bundle.getBoolean("sdaOk", false);
				MountMain();
			}
		};

		/* Check for root. if already given no need to recheck */
		if (rootOK == false) {
			// Root check: the worker thread calls act.CheckRoot and posts the result to
			// rootOkHandler.
			updateNotification(getString(R.string.requesting_root_please_wait));
			Runnable runnable = new Runnable() {

				public void run() {
					Message msg = rootOkHandler.obtainMessage();
					Bundle bundle = new Bundle();
					boolean rootOk = act.CheckRoot();
					bundle.putBoolean("rootOk", rootOk);
					msg.setData(bundle);
					rootOkHandler.sendMessage(msg);
				}

			};
			Thread rootthread = new Thread(runnable);
			rootthread.start();
		} else {
			InitSetup();
		}

		// The system does not recreate this service after killing it unless a new start intent
		// arrives.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		mNM.cancel(NOTIFICATION);
	}

	private void updateNotification(String text) {
		notification.setLatestEventInfo(this,
				getText(R.string.app_name), text, notifyIntent);
		mNM.notify(NOTIFICATION, notification);
		if(initSetupDone) {
			act.myDebug(text);
		}
	}

	private boolean InitSetup() {
		boolean result = false;
		
		if (!rootOK) {
			updateNotification(res.getString(R.string.no_root_message));
		} else {
			/* Root Access OK! */
			launchIntent.putExtra("rootOK", true);
			updateNotification(res.getString(R.string.root_access_ok));

			// Mounting only proceeds when act.InitSetup succeeds; otherwise the notification
			// explains the app cannot work.
			if (act.InitSetup()) {
				initSetupDone = true;
				Mount();
				result = true;
			} else {
				updateNotification(res.getString(R.string.mount_dir_could_not_be_created)
						+ getString(R.string.this_app_will_not_work));
			}
		}
		
		return result;
	}

	private void Mount() {
		/* Check for attached drives */
		if (!act.sda()) {
			updateNotification(res.getString(R.string.waiting_for_drives));

			/* Poll for drives for up to 60 seconds */
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					// Polls act.sda() once a second, up to 60 times, stopping once it returns
					// true. If a drive shows up on the third check, the loop still sleeps once
					// more and posts true after about 3 seconds; after 60 misses it posts false.
					Message msg = mountHandler.obtainMessage();
					Bundle bundle = new Bundle();
					int i = 0;
					while (!sdaOk && i < 60) {
						i++;
						sdaOk = act.sda();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}
					bundle.putBoolean("sdaOk", sdaOk);
					msg.setData(bundle);
					mountHandler.sendMessage(msg);
				}
			};
			Thread sdathread = new Thread(runnable);
			sdathread.start();
		} else {
			// Set directly because MountMain reads the field rather than taking an argument.
			sdaOk = true;
			MountMain();
			return;
		}
	}

	private void MountMain() {
		if (!sdaOk) {
			updateNotification(res.getString(R.string.mount_no_drives_found));
		} else {
			/* Everything ok. Call USB_Mount.. */
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			updateNotification(res.getString(R.string.mount_started_at) + act.myDir);

			/* Main mounting calls USBMount() or USBMount17() */
			if (act.IsSDK17()) {
				USBMount17();
			} else {
				USBMount();
			}
		}
	}

	private void USBMount() {
		/* Call USB_Mount and print result in notification bar */
		int n = act.USBMount();
		// n is the mount count from act.USBMount; zero is reported as a failure, with act.reason 2
		// shown as a mount-folder error.
		if (n == 0) {
			if(act.reason == 2) {
				updateNotification(res.getString(R.string.mount_dir_could_not_be_created));
			} else {
				updateNotification(res.getString(R.string.no_drives_mounted));
			}
		} else {
			updateNotification(String.format(res.getString(R.string.drives_mounted), n));
			Notify(n);
			act.PostMount();
		}
	}

	private void USBMount17() {
		/* Call USB_Mount17 and print result in notification bar */
		int n = act.USBMount17();
		if (n == 0) {
			// Reasons 3, 4, 5 and 9 append their code to the message; any other reason shows the
			// plain message.
			switch(act.reason) {
				case 3:
					updateNotification(res.getString(R.string.no_drives_mounted) + " (code 3)");
					break;
				case 4:
					updateNotification(res.getString(R.string.no_drives_mounted) + " (code 4)");
					break;
				case 5:
					updateNotification(res.getString(R.string.no_drives_mounted) + " (code 5)");
					break;
				case 9:
					updateNotification(res.getString(R.string.no_drives_mounted) + " (code 9)");
					break;
				default:
					updateNotification(res.getString(R.string.no_drives_mounted));
			}
		} else {
			updateNotification(String.format(act.myDir + " : " + res.getString(R.string.drives_mounted), n));
			Notify(n);
			act.PostMount();
		}
	}
	
	private void Notify(int i)
	{
		/* Put up notification in status bar */
		
		Context context = getApplicationContext();
		// Announces act.myDir as mounted media to other apps.
		context.sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"+act.myDir)));
		
		launchIntent.putExtra("rootOK", true);
		launchIntent.putExtra("n", i);
		// FLAG_UPDATE_CURRENT replaces the extras in the existing PendingIntent, so the new "n"
		// and "rootOK" reach the activity.
		notifyIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		notification.setLatestEventInfo(this, String.format(
				res.getString(R.string.drives_mounted), i), res.getString(R.string.click_to_unmount_drives), notifyIntent);
		mNM.notify(NOTIFICATION, notification);
		
		// Donate version: optional media scan and folder open dialog
		if(act.vDonate) {
			if(prefs.activeScan) {
	            MyMediaConnectorClient scanner = new MyMediaConnectorClient();
	            scanner.startScan();
	        }
	        if(prefs.autoMode) {
	        	Intent foLaunch = new Intent(context,FO.class);
	        	// Required when starting an activity from a service context, which has no task of
	        	// its own.
	        	foLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	foLaunch.putExtra("sDir", act.myDir);
				startActivity(foLaunch);
	        }
		}
	}
	
	public class MyMediaConnectorClient implements MediaScannerConnectionClient {
        MediaScannerConnection conn;
        Context context = getApplicationContext();
        
        private void startScan() {
        	// The connection is opened for a second client instance, so onMediaScannerConnected is
        	// called on that instance, not this one; it is handed the connection to close it.
        	MyMediaConnectorClient client = new MyMediaConnectorClient();
            conn = new MediaScannerConnection(context, client);
            client.conn = conn;
            conn.connect();
        }
            
        public void onMediaScannerConnected() {
            // Scans the mount folder and its drive_1 subfolder.
            String[] paths = new String[] { act.myDir, act.myDir + "/drive_1" };
            MediaScannerConnection.scanFile(context, paths, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        
                        }
                    });
            // The static scanFile call does not use conn, so the connection is closed as soon as
            // the scan is requested.
            conn.disconnect();
        }
        
        public void onScanCompleted(String path, Uri uri) {

        }
    }
	
	private void toastMessage(String string) {
		Toast toast = Toast.makeText(getApplicationContext(), string, Toast.LENGTH_LONG);
		toast.show();
	}
}

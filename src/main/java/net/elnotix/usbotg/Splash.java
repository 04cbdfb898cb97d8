/*
 * Decides whether root access is available before opening MainActivity. On start it reads a root
 * flag cached in the application object; if it is unset, an AsyncTask runs an su check off the UI
 * thread, and postCheck then either caches the result and launches MainActivity or shows a dialog
 * that exits the process. An intent with a USB attach or detach action makes each lifecycle
 * callback finish the activity, and an "unmount" extra forwards straight to MainActivity.
 */
package net.elnotix.usbotg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

public class Splash extends FragmentActivity {
	
	 Shell.ShellReturn ret;
	 Shell shell;
	 boolean rootOk=false;
	 TextView myText;
	 OTGHelper helper;

    public Splash() {
        shell = new Shell();
        // Shell fills this same ShellReturn on each suCmd, so CheckRoot can read the latest output
        // through ret.
        ret = shell.ret;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() does not stop this method, so the helper lookup and initUI below still run.
        if(actionFinish())
	        	finish();
        helper=(OTGHelper)getApplicationContext();
        if ("unmount".equals(getIntent().getStringExtra("from"))) {
			Intent intent=new Intent(this, MainActivity.class);
			intent.putExtra("rootOK", true);
			intent.putExtra("fromSplash", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
        initUI();

    }

	@Override
	protected void onStart() {
		super.onStart();
		if (actionFinish())
			finish();
		// A true flag cached by an earlier check skips the su test and opens MainActivity
		// directly.
		rootOk=helper.getIsRoot();
        if (!rootOk)
        	new MyTask().execute();
        else 
        	launchMain();
	}

	@Override
    protected void onResume() {
        super.onResume();
        if (actionFinish())
        	finish();
    }

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent lets actionFinish read the new intent and not the one that first started this.
		setIntent(intent);
		if (actionFinish())
        	finish();
	}
	
	boolean actionFinish(){
        // For example, "android.hardware.usb.action.USB_DEVICE_ATTACHED" contains the matched text
        // and returns true; a null action returns false.
        String action = getIntent().getAction();
        if (action != null && (action.contains("USB_DEVICE_ATTACHED") || action.contains("USB_DEVICE_DETACHED")))
				return true;
        else
        	return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        initUI();
	}

	private void initUI(){
    	setContentView(R.layout.splash_dialog);	
		myText = (TextView) findViewById(R.id.splash_tv_tips);
		Button bContinue=(Button) findViewById(R.id.button1);
		bContinue.setOnClickListener(new btnClickListener());
		myText.setText(Html.fromHtml(getString(R.string.tips_html)));
    }
    
    
    private boolean CheckRoot(){
    	boolean returnVal=false;
        if (FindSu()){
            // Any su user id of 0 prints text such as "uid=0(root)", which contains "id=0"; a
            // failed call leaves "No root access!" or "Null", so the check returns false.
            shell.suCmd("id",true);
            if (ret.retStr.contains("id=0"))
            	returnVal=true;
        }
        return returnVal;
    }
    
	private boolean FindSu() {
		boolean hasSu = false;
		// With PATH "/sbin:/system/bin" this tests /sbin/su and then /system/bin/su, stopping at
		// the first that exists.
		String paths[] = System.getenv("PATH").split(":");
		for (String ipath : paths) {
			ipath = ipath.replaceAll("\\n", "");
			File suFile = new File(ipath + "/su");
			if (suFile.exists()) {
				hasSu = true;
				break;
			}
		}
		return hasSu;
	}
	
	private void postCheck() {
		 if (!rootOk)
         {
             AlertDialog noSuAlert = new AlertDialog.Builder(this)
                     .setTitle(getString(R.string.no_root_title))
                     .setIcon(R.drawable.ic_launcher)
                     .setPositiveButton(getString(android.R.string.ok),new
                                DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which) {
                             // exit the app
                             System.exit(0);
                         }
                     })
             		.setMessage(String.format(
                             getString(R.string.no_root_message),
                             getString(android.R.string.ok)))
                     .create();
             noSuAlert.show();
         }
         else
         {
        	 // Caching the flag lets later onStart calls skip the check.
        	 helper.setIsRoot(true);
             launchMain();
         }
	}
	
    private void launchMain(){
	    Intent intent=new Intent(this, MainActivity.class);
		intent.putExtra("rootOK", rootOk);
		intent.putExtra("fromSplash", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
    }
    
	public class MyTask extends AsyncTask<Void,Void,Void> {

	    @Override
	    public void onPreExecute(){

	    }

	    @Override
	    public void onPostExecute(Void unused) {
	    	postCheck();
	    }

		/**
		 * Runs on a worker thread because suCmd blocks until the shell exits; onPostExecute then
		 * runs postCheck on the UI thread, where the dialog can be shown.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			if (!rootOk)
			      rootOk = CheckRoot();
	        return null;
		}

	   }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    private class btnClickListener implements Button.OnClickListener { 

        public void onClick(View v) { 
        	System.exit(0);
        } 
    }

    
}

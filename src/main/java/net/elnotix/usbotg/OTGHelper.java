/*
 * Application subclass holding two process-wide flags, root status and donate status, each with a
 * getter and setter and starting false.
 */
package net.elnotix.usbotg;

import android.app.Application;

/*
 * Singleton class for root status, pro etc.
 */
public class OTGHelper extends Application {
	private boolean rootOk = false;
	private boolean vDonate = false;

	public boolean getIsRoot() {
		return this.rootOk;
	}

	public void setIsRoot(boolean root) {
		this.rootOk = root;
	}
	
	public boolean getIsDonate() {
		return this.vDonate;
	}

	public void setIsDonate(boolean donate) {
		this.vDonate = donate;
	}
}

/*
 * Shows the bundled asset page about.html in the WebView of the about layout.
 */
package net.elnotix.usbotg;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class HelpActivity extends Activity {

	WebView myBrowser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		myBrowser = (WebView) findViewById(R.id.mybrowser);
		myBrowser.loadUrl("file:///android_asset/about.html");

	}
}

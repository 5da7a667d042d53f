/*
 * Calls MainActivityTest.launch with Play services and prints the URL the WebView last loaded,
 * showing the device figures and the registration id sent to the site; it checks nothing beyond
 * launch's own wait for the WebView.
 */
package ro.talnedex.superlipi;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* The app's start, out of the plain test run: MainActivity in Robolectric as a device would run it
   (Play services installed, a device id), then the URL that the WebView loaded. Run: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		System.out.println(shadowOf(MainActivityTest.webView(MainActivityTest.launch(true).get())).getLastLoadedUrl());
	}
}

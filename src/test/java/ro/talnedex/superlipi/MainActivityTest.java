/*
 * Robolectric tests that run MainActivity on a simulated device and check what it loads, shows and
 * sends. launch prepares the device (Play services package, phone-state permission, device id),
 * runs the activity up to resumed, and waits for the WebView when Play services exist. Tests then
 * call the WebView's client and the page's JavaScript interface "Android" directly, as the WebView
 * and the page would. They check loaded URLs, view visibility, dialogs, toasts and started
 * intents. The upload test pairs the activity with UploadServer on a temporary folder so the bytes
 * the app sends can be read back from disk.
 */
package ro.talnedex.superlipi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import appsite.UploadServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The device id the TelephonyManager shadow reports; the launch test expects it as the imei
	 * parameter of the site URL.
	 */
	static final String IMEI = "356938035643809";

	/**
	 * A fresh folder for each test, removed afterwards; the upload test points UploadServer at it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// the device's part (Play services installed or not, the phone-state permission, a device id), then the launch
	static ActivityController<MainActivity> launch(boolean playServices) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		// The GooglePlayServicesUtil stub looks only for the package com.google.android.gms, so
		// installing it means services are available; leaving it out yields SERVICE_MISSING and
		// the error dialog.
		if (playServices) {
			PackageInfo gms = new PackageInfo();
			gms.packageName = "com.google.android.gms";
			shadowOf(app.getPackageManager()).installPackage(gms);
		}
		// Granted so that reading the device id below is allowed.
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
		// setup() runs create, start, postCreate, resume and makes the activity visible.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// The WebView only appears after the splash, so this waits for it; without Play services
		// it never appears, and waiting would fail the assertion inside waitUntil.
		if (playServices) waitUntil(() -> webView(controller.get()) != null);
		return controller;
	}

	static WebView webView(Activity activity) {
		return activity.findViewById(R.id.webView);
	}

	/**
	 * Polls at most 100 times with 100 ms sleeps, about 10 s in all, idling the main looper each
	 * round so that runnables posted from other threads run. The condition is tested before the
	 * first sleep, so an already-true one costs nothing. The final assert makes a timeout fail the
	 * test instead of returning quietly.
	 */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * The object the activity registered under the name "Android"; calling it stands in for the
	 * page's own JavaScript calls.
	 */
	static MainActivity.myJavaScriptInterface page(WebView webView) {
		return (MainActivity.myJavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android");
	}

	@Test
	public void launchShowsTheSplashThenLoadsTheSiteWithTheDeviceFigures() throws Exception {
		long start = System.currentTimeMillis();
		MainActivity activity = launch(true).get();
		// launch returns only once the WebView exists, so this shows the splash lasts at least 2
		// s.
		assertTrue(System.currentTimeMillis() - start >= 2000);
		Display display = activity.getWindowManager().getDefaultDisplay();
		// Pattern.quote makes the "?" and "." literal; "[^&]+" then requires a non-empty regid
		// with nothing after it. With the GCM stub that is the sender id, ":" and the package
		// name.
		String url = "https://android.appsite.example/?imei=" + IMEI + "&width=" + display.getWidth()
				+ "&height=" + display.getHeight() + "&versiune=1.0&regid=";
		assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().matches(Pattern.quote(url) + "[^&]+"));
	}

	@Test
	public void aFailedRegistrationSendsAnEmptyRegid() throws Exception {
		// With no active network the GCM stub's register throws, so the URL must still load, just
		// with regid empty.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertTrue(shadowOf(webView(launch(true).get())).getLastLoadedUrl().endsWith("&regid="));
	}

	@Test
	public void withoutPlayServicesTheErrorDialogShowsOverTheSplash() throws Exception {
		MainActivity activity = launch(false).get();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());
		// Sleeps past the 2 s splash and runs what was posted; the WebView must still be absent,
		// so the activity stays on the splash behind the dialog.
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(webView(activity));
	}

	@Test
	public void thePageShowsTheBannerOnlyWhileTheFacebookButtonIsHidden() throws Exception {
		MainActivity activity = launch(true).get();
		WebView webView = webView(activity);
		View button = activity.findViewById(R.id.facebookButton);
		View banner = activity.findViewById(R.id.adView);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Page start hides both the button and the banner until the page reports its choices.
		client.onPageStarted(webView, "http://android.appsite.example/", null);
		assertEquals(View.GONE, button.getVisibility());
		assertEquals(View.GONE, banner.getVisibility());
		client.onPageFinished(webView, "http://android.appsite.example/");
		// Page finish loads this JavaScript URL, which passes the page's uploadPoza value back
		// through checkFileUpload.
		assertEquals("javascript:Android.checkFileUpload(uploadPoza)", shadowOf(webView).getLastLoadedUrl());

		page(webView).checkForFacebookButton(true);
		// Order matters: a banner request made while the button is visible leaves the banner
		// hidden.
		page(webView).checkShowBanner(true);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(View.GONE, banner.getVisibility());
		page(webView).checkForFacebookButton(false);
		page(webView).checkShowBanner(true);
		assertEquals(View.GONE, button.getVisibility());
		assertEquals(View.VISIBLE, banner.getVisibility());
		page(webView).checkShowBanner(false);
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void linksOpenOutsideShowTheAdOrPickAnImage() throws Exception {
		MainActivity activity = launch(true).get();
		WebView webView = webView(activity);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		ShadowActivity shadow = shadowOf(activity);
		String video = "http://www.youtube.com/watch?v=1";
		// true means the app handled the link itself, here with an ACTION_VIEW intent carrying the
		// same URL.
		assertTrue(client.shouldOverrideUrlLoading(webView, video));
		Intent view = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(video, view.getDataString());

		// The InterstitialAd stub shows a full-screen dialog only through show(), so a showing
		// dialog means the ad was loaded and shown.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://android.appsite.example/showInterstitial"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		assertTrue(client.shouldOverrideUrlLoading(webView, "http://android.appsite.example/browseImages"));
		ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
		assertEquals(1, chooser.requestCode);
		assertEquals("image/*", chooser.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
		// From here Robolectric throws ActivityNotFoundException for intents no activity resolves,
		// so the chooser fails and the app must answer with this toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://android.appsite.example/browseImages"));
		assertEquals("Please install a File Manager.", ShadowToast.getTextOfLatestToast());

		// false hands other site URLs back to the WebView to load.
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://android.appsite.example/page"));
	}

	/**
	 * Needs a code already set through checkFileUpload and a content supplier for the image. It
	 * counts the dialogs shown so far, delivers an OK result for request 1, and waits until a new
	 * dialog has appeared and been dismissed, which marks the end of the upload. It returns that
	 * progress dialog.
	 */
	static ProgressDialog upload(MainActivity activity, Uri image) throws InterruptedException {
		int shown = ShadowDialog.getShownDialogs().size();
		activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(image));
		waitUntil(() -> ShadowDialog.getShownDialogs().size() > shown && !ShadowDialog.getLatestDialog().isShowing());
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void thePickedImageIsUploadedUnderThePagesCode() throws Exception {
		File stored = folder.newFolder();
		HttpServer server = UploadServer.start(stored);
		MainActivity activity = launch(true).get();
		WebView webView = webView(activity);
		// The code under which the server must store the file.
		page(webView).checkFileUpload("poza7");
		Uri uri = Uri.parse("content://media/images/7");
		byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3};
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(image));

		// A cancelled result must start nothing: the single dialog counted below comes from the
		// later upload.
		activity.onActivityResult(1, Activity.RESULT_CANCELED, new Intent().setData(uri));
		// Reload count before the upload; a higher count afterwards shows the page was refreshed
		// after success.
		int reloads = shadowOf(webView).getReloadInvocations();
		assertEquals("Asteptati...", shadowOf(upload(activity, uri)).getMessage());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// The stored file carries the page's code as its name and exactly the bytes of the picked
		// image.
		assertArrayEquals(image, Files.readAllBytes(new File(stored, "poza7").toPath()));
		assertEquals(1, stored.list().length);
		assertTrue(shadowOf(webView).getReloadInvocations() > reloads);
		assertEquals(0, ShadowToast.shownToastCount());

		// With an empty code the server answers 400 "no id", and the app must report it with one
		// toast.
		page(webView).checkFileUpload("");
		upload(activity, uri);
		assertEquals(1, ShadowToast.shownToastCount());
		// With the server stopped the connection fails, giving the second toast, "Upload failed.".
		server.stop(0);
		upload(activity, uri);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Upload failed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedLoadShowsTheOfflinePageWithALinkBack() throws Exception {
		WebView webView = webView(launch(true).get());
		String url = shadowOf(webView).getLastLoadedUrl();
		// The client's error callback must replace the page with data whose link leads back to the
		// URL that failed.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
		assertTrue(shadowOf(webView).getLastLoadData().data.contains("href=\"" + url + "\""));
	}

	@Test
	public void facebookLoginAndLogoutReloadThePage() throws Exception {
		MainActivity activity = launch(true).get();
		ShadowWebView webView = shadowOf(webView(activity));
		String url = webView.getLastLoadedUrl();
		View button = activity.findViewById(R.id.facebookButton);
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);

		// With no session open, a tap opens one; the flag is set, but the URL stays unchanged
		// until the stub's posted token update runs.
		button.performClick();
		assertTrue(prefs.getBoolean("publish_requested", false));
		assertEquals(url, webView.getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idle();
		// After the looper runs, the page reloads with the new access token appended as fb_token.
		assertTrue(webView.getLastLoadedUrl().matches(Pattern.quote(url + "&fb_token=") + "[^&]+"));

		button.performClick();
		// A second tap closes the session: the logout URL builds on the first URL, not on the one
		// with the token, and the flag is cleared.
		assertEquals(url + "&logout=true", webView.getLastLoadedUrl());
		assertFalse(prefs.getBoolean("publish_requested", false));
		button.performClick();
		assertTrue(prefs.getBoolean("publish_requested", false));
	}

	@Test
	public void backGoesThroughTheHistoryThenCloses() throws Exception {
		MainActivity activity = launch(true).get();
		ShadowWebView webView = shadowOf(webView(activity));
		webView.pushEntryToHistory("http://android.appsite.example/a");
		webView.pushEntryToHistory("http://android.appsite.example/b");
		// The first press must go back in the WebView's history instead of closing.
		activity.onBackPressed();
		assertEquals(1, webView.getGoBackInvocations());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lifecyclePausesResumesAndReleasesTheWebView() throws Exception {
		// Each activity lifecycle step must reach the WebView: pause, resume, then destroy at the
		// end of the usual pause, stop, destroy order.
		ActivityController<MainActivity> controller = launch(true);
		ShadowWebView webView = shadowOf(webView(controller.get()));
		controller.pause();
		assertTrue(webView.wasOnPauseCalled());
		controller.resume();
		assertTrue(webView.wasOnResumeCalled());
		controller.pause().stop().destroy();
		assertTrue(webView.wasDestroyCalled());
	}
}

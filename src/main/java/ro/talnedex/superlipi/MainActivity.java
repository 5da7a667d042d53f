/*
 * Hosts a web app in a full-screen WebView behind a splash screen, adding Facebook login, AdMob
 * banner and interstitial ads, GCM push registration and photo upload. onCreate shows the splash
 * layout, registers with GCM on a worker thread, waits at least two seconds, then switches to the
 * main layout, wires up views in initViews and loads the start URL through startBrowser. That URL
 * carries device data and the registration id, and Facebook session changes reload it with a token
 * or a logout flag. The page talks back through the WebView client, which watches for special
 * URLs, and through a JavaScript bridge that toggles the login button and banner and records the
 * upload id. Until the main layout is shown webView is null, which is why lifecycle and session
 * code check it.
 */
package ro.talnedex.superlipi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends Activity {
	
	static final String TAG = "SuperLipi";
	
	/**
	 * Request code for the Play Services error dialog shown by checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Request code for the image chooser started from shouldOverrideUrlLoading; onActivityResult
	 * matches it to start the upload.
	 */
	private static final int FILECHOOSER_RESULTCODE = 1;
	
	private WebView webView = null;
	private AdView adBanner = null;
	private InterstitialAd adInterstitial = null;
	private LoginButton facebookButton = null;
	/**
	 * Set on the init thread; it is an empty string when registration throws IOException, so the
	 * URL then carries an empty regid.
	 */
	private String gcm_reg_id;
	/**
	 * Start URL without the extra parameter, kept so onReceivedError can offer a link back to it;
	 * null until startBrowser has run.
	 */
	private String finalUrl = null;
	/**
	 * Token from an opened Facebook session; if it arrives before the web view exists, onCreate's
	 * init thread sends it with the first page load.
	 */
	private String fb_access_token = null;
	/**
	 * Upload id pushed in by the page through checkFileUpload and read by the upload thread; being
	 * static, it is shared by every instance in the process.
	 */
	private static String uploadFileCode = "";
	private UiLifecycleHelper uiHelper;
	
	/**
	 * Read permissions go on the login button; the publish permission is asked for separately once
	 * the session first opens.
	 */
	private String[] fb_read_permissions = {"public_profile", "email", "user_birthday", "user_likes"};
	private String[] fb_publish_permissions = {"publish_actions"};
	
	private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
	};
	
    /**
     * The flag lives in this activity's private preferences, so the one-time publish request is
     * remembered across launches until logout clears it.
     */
    private boolean getHasRequestedPublish() {
        return getPreferences(Context.MODE_PRIVATE).getBoolean("publish_requested", false);
    }

    private void setHasRequestedPublish(boolean value) {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("publish_requested", value);
        editor.commit();
    }	
        
    /**
     * On the first open the session asks for publish permissions and sets the flag; the next
     * opened-state callback, after that request returns, reaches the else branch and sends the
     * token to the page. Closing resets the flag, so the next login asks again, and tells the page
     * to log out.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
            Log.i(TAG, "Logged in...");
            if (!getHasRequestedPublish()) {
                Session.NewPermissionsRequest newPermissionsRequest =
                        new Session.NewPermissionsRequest(this, fb_publish_permissions);
                session.requestNewPublishPermissions(newPermissionsRequest);
                setHasRequestedPublish(true);
            } else {
            	fb_access_token = session.getAccessToken();
                // When webView is still null the token is only stored; the splash init thread
                // picks it up.
                if (webView != null)
                	startBrowser("fb_token=" + fb_access_token);
            }
        } else if (state.isClosed()) {
            Log.i(TAG, "Logged out...");
            setHasRequestedPublish(false);
            if (webView != null)
            	startBrowser("logout=true");
        }
    }
    
	/**
	 * Ads and the Facebook helper pause first, then the WebView's timers; WebView.onPause is
	 * public only from Honeycomb, hence the version check.
	 */
	@Override
    protected void onPause() {
		if (adBanner != null) adBanner.pause();
		uiHelper.onPause();
        super.onPause();
        if (webView != null) {
        	webView.pauseTimers();
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
    			webView.onPause();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        uiHelper.onResume();
        if (adBanner != null) adBanner.resume();
        if (webView != null) {
        	webView.resumeTimers();
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    			 webView.onResume();
        }
    }
    
	/**
	 * Fields are nulled after destroy so later code sees null instead of a destroyed view; a null
	 * webView also stops session changes from loading pages.
	 */
	@Override
	protected void onDestroy() {
		if (adBanner != null) {
			adBanner.destroy();
			adBanner = null;
		}
		uiHelper.onDestroy();
		uiHelper = null;
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Every result goes to the Facebook helper first, since the login flow returns through here.
	 * For the chooser, a cancel or a missing intent gives a null Uri and no upload.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == FILECHOOSER_RESULTCODE) {
	    	Uri result = null;
	        result = data == null || resultCode != RESULT_OK ? null : data.getData();
	        if (result != null) {
	        	startFileUpload(result);
	        }
	    }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	   super.onSaveInstanceState(outState);
	   uiHelper.onSaveInstanceState(outState);
	}
	
	@Override
	public void onBackPressed() {
		// Back walks the WebView's history first and leaves the activity only when there is none.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Streams the chosen file to the upload endpoint on a background thread, tagged with the id
	 * the page supplied, with a blocking dialog shown meanwhile. Failures show a toast; the
	 * response body is only logged.
	 */
	private void startFileUpload(final Uri fileUri) {
		Thread uploadTask = new Thread() {
			public void run() {
				showLoading();
				String file_upload_url = "http://www.appsite.example/i/ajax/uploadAndroid.php?id=" + URLEncoder.encode(uploadFileCode);
				HttpClient httpclient_tmp = new DefaultHttpClient();
				HttpPost httppost_tmp = new HttpPost(file_upload_url);
				String contentAsString = null;
				InputStream is = null;
				try {
					is = getContentResolver().openInputStream(fileUri);
					// Length -1 means unknown, so the body is sent chunked straight from the
					// content resolver stream.
					InputStreamEntity reqEntity = new InputStreamEntity(is, -1);
					reqEntity.setContentType("binary/octet-stream");
					reqEntity.setChunked(true); // Send in multiple parts if needed
					httppost_tmp.setEntity(reqEntity);
					HttpResponse response = httpclient_tmp.execute(httppost_tmp);
					// Integer division keeps only the status class: 201/100 is 2 and passes,
					// 404/100 is 4 and throws into the catch block.
					if (response.getStatusLine().getStatusCode() / 100 != 2) throw new IOException(response.getStatusLine().toString());
					BufferedReader stream_in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					StringBuffer buffer = new StringBuffer("");
					String buff = "";
					int buf_size = 4096;
					char[] buf = new char[buf_size];
					int read;
					while ((read = stream_in.read(buf)) != -1) {
						// A full read appends all 4096 chars; a shorter one is trimmed to read
						// chars because the rest of buf still holds data from the previous read.
						if (read == buf_size) {
							buff = new String(buf);
							buffer.append(buff);
						} else {
							buff = new String(buf);
							buffer.append(buff.substring(0, read));
						}
					}
					stream_in.close();
					contentAsString = buffer.toString();
				} catch (Exception e) {
			    	e.printStackTrace();
			    	runOnUiThread(new Runnable() {
			    		public void run() {
			    			Toast.makeText(MainActivity.this, "Upload failed.", Toast.LENGTH_SHORT).show();
			    	}});
			    } finally {
			    	// Closing the input and shutting down the connection manager run whether the
			    	// upload worked or not.
			    	try { if (is != null) is.close(); } catch (IOException e) {};
			    	httpclient_tmp.getConnectionManager().shutdown();
			    }
				Log.d(MainActivity.TAG, "post result is: " + contentAsString);
				// Runs after success or failure alike, so the dialog is always dismissed and the
				// page reloaded.
				hideLoading();
			}
		};
		uploadTask.start();
	}
	
	/**
	 * Touched only inside runnables posted to the UI thread, so the upload thread never reads it
	 * directly.
	 */
	ProgressDialog dialog = null;
	/**
	 * Callable from any thread; calling hideLoading first dismisses a dialog still open, though
	 * that call also reloads the page.
	 */
	void showLoading() {
		hideLoading();
		runOnUiThread (new Runnable() {
			public void run() {
				try {
					// Indeterminate and not cancelable, so the user can't dismiss it during the
					// upload; any exception here is swallowed.
					dialog = ProgressDialog.show(MainActivity.this, null, "Asteptati...", true, false);
					dialog.setCancelable(false);
				} catch (Exception e) {};
			}
		});
	}
	
	/**
	 * Dismisses the dialog and reloads the web view on the UI thread; each step has its own try so
	 * a failure in one doesn't skip the other.
	 */
	void hideLoading() {
		runOnUiThread (new Runnable() {
			public void run() {
				try {
					if (dialog != null) dialog.dismiss();
				} catch (Exception e) {};
				try {
					if (webView != null) webView.reload();
				} catch (Exception e) {};
			}
		});
	}
	
	/**
	 * If checkPlayServices fails, the init thread never starts and the splash layout stays, so
	 * webView and adBanner remain null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// facebook init
		uiHelper = new UiLifecycleHelper(this, callback);
	    uiHelper.onCreate(savedInstanceState);

	    // create interstitial ad
	    adInterstitial = new InterstitialAd(this);
	    // The interstitial is loaded only here; showInterstitial shows it only once that load has
	    // finished.
	    adInterstitial.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adInterstitial.loadAd(adRequest);
	    
	    // load the splash screen
		setContentView(R.layout.activity_splash);

		// start GCM
		if (checkPlayServices()) {
			Thread initTask = new Thread() {
				public void run() {
					// The start time is taken before registration, so a slow register call uses up
					// the two seconds rather than adding to them.
					long startTime = System.currentTimeMillis();
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
					try {
						gcm_reg_id = gcm.register(getString(R.string.gcm_sender_id));
					} catch (IOException e) {
						gcm_reg_id = "";
					}
					// show the splash screen for at least two seconds
					while (System.currentTimeMillis()-startTime<2000) {
						// Sleeps in 200 ms steps until 2000 ms have passed since startTime; an
						// interrupt just leads to another check.
						try { Thread.sleep(200);
						} catch (InterruptedException e1) {}
					}
					runOnUiThread(new Runnable() {
						public void run() {
							// Layout swap, view wiring and first load run on the UI thread in this
							// order because startBrowser needs adBanner and webView from
							// initViews.
							setContentView(R.layout.activity_main);
							initViews();
							if (fb_access_token != null) {
								startBrowser("fb_token="+fb_access_token);
							} else {
								startBrowser(null);
							}
						}
					});
				}
			};
			initTask.start();
		}
	}

	/**
	 * Requires the main layout to be set. Enables JavaScript and exposes myJavaScriptInterface to
	 * the page as the Android object, which onPageFinished calls into.
	 */
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" }) 
	private void initViews() {
		adBanner = (AdView)findViewById(R.id.adView);
		webView = (WebView)findViewById(R.id.webView);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// setMediaPlaybackRequiresUserGesture exists only from API 17, hence the guard.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.addJavascriptInterface(new myJavaScriptInterface(), "Android");

		webView.setWebViewClient(new myWebViewClient());

		facebookButton = (LoginButton)findViewById(R.id.facebookButton);
		facebookButton.setReadPermissions(fb_read_permissions);
	}
	
	/**
	 * Posts to the UI thread, so session callbacks or the init thread can call it, but initViews
	 * must have run first. It reloads the banner ad and loads the start URL built from IMEI,
	 * screen size, version name and registration id, plus the optional parameter.
	 */
	private void startBrowser(final String extra_param) {
		runOnUiThread(new Runnable() {
			public void run() { 
				AdRequest adRequest = new AdRequest.Builder().build();
		    	adBanner.loadAd(adRequest);
		    	
				String versiune = null;
				Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();			
				try {
					PackageManager manager = getPackageManager();
					PackageInfo info = manager.getPackageInfo(getPackageName(), 0);  
					versiune = info.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					// A missing package puts the literal text null in the URL as the version.
					versiune="null";
					e.printStackTrace();
				}
				
				// construieste URL-ul final
				finalUrl = "https://android.appsite.example/?imei="+getIMEI()+"&width="+display.getWidth()+"&height="+display.getHeight()+"&versiune="+versiune+"&regid="+gcm_reg_id;
				// With extra_param logout=true the loaded URL is finalUrl followed by
				// &logout=true, while finalUrl itself keeps no extra.
				String getParameters = extra_param!=null?"&"+extra_param:"";
				String testUrl = finalUrl + getParameters;

				// incearca sa il incarci direct
				webView.loadUrl(testUrl);
			}
		});
	}	
	
	/**
	 * Returns false on any failure: a recoverable error shows the resolution dialog and leaves the
	 * splash up, an unrecoverable one finishes the activity.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Reads an asset as UTF-8 and joins its lines without line breaks; returns null on any error,
	 * which onReceivedError treats as no offline page.
	 */
	private String readFile(String filePath) {
		try {
			StringBuilder buf = new StringBuilder();
			InputStream is = getAssets().open(filePath);
			BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String str;
			while ((str = in.readLine()) != null) buf.append(str);
			in.close();
			return buf.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Hides the login button and banner when a page starts, asks the page for their state when it
	 * finishes, and intercepts special URLs.
	 */
	class myWebViewClient extends WebViewClient {
		@Override
	    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			runOnUiThread(new Runnable() {
				public void run() { 
					facebookButton.setVisibility(View.GONE);
					adBanner.setVisibility(View.GONE);
				}
			});
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Each call passes a page global (fbShowButton, showBanner, uploadPoza) back to the
			// matching bridge method.
			view.loadUrl("javascript:Android.checkForFacebookButton(fbShowButton)");
			view.loadUrl("javascript:Android.checkShowBanner(showBanner)");
			view.loadUrl("javascript:Android.checkFileUpload(uploadPoza)");
		}

		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true keeps the WebView from loading the URL itself; anything unmatched
			// returns false and loads normally.
			boolean result = false;
			// This test is case-sensitive, unlike the two below, where a URL with showInterstitial
			// or BrowseImages in any case matches.
			if (url.contains("www.youtube.com") || url.contains("link:")) {
				result = true;
				openExternal(url);
			} else if (url.toLowerCase().contains("showinterstitial")) {
				result = true;
				showInterstitial();
			} else if (url.toLowerCase().contains("browseimages")) {
				result = true;
				try {
					Intent i = new Intent(Intent.ACTION_GET_CONTENT); 
					i.addCategory(Intent.CATEGORY_OPENABLE); 
					i.setType("image/*"); 
					// The result comes back through onActivityResult with FILECHOOSER_RESULTCODE.
					startActivityForResult( Intent.createChooser( i, "Select a file to upload" ), FILECHOOSER_RESULTCODE );
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(MainActivity.this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
				}
			}
	        return result;
		}
		
		// show the offline page from the assets, with a link back to the last URL
		@Override 
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Every #RELOAD marker in the asset becomes finalUrl; with no asset or no finalUrl
			// yet, the failed page is left as it is.
			String html = readFile("connection.html");
			if (html != null && finalUrl != null) {
				html = html.replaceAll("#RELOAD", finalUrl);
				view.loadData(html, "text/html", "UTF-8");
			}
		}
    }
	
	/**
	 * These methods are called from page JavaScript off the UI thread, so every view change is
	 * posted with runOnUiThread.
	 */
	class myJavaScriptInterface {
		@JavascriptInterface
		public void checkForFacebookButton(boolean fbShowButton) {
			if (fbShowButton) {
				runOnUiThread(new Runnable() {
					public void run() { 
						facebookButton.setVisibility(View.VISIBLE);
				}});
			} else {
				runOnUiThread(new Runnable() {
					public void run() { 
						facebookButton.setVisibility(View.GONE);
				}});
			}
		}
		
		@JavascriptInterface
		public void checkShowBanner(boolean showBanner) {
			if (showBanner) {
				runOnUiThread(new Runnable() {
					public void run() { 
						// The banner appears only if the login button is hidden when this runs, so
						// this call never shows both together.
						if (facebookButton.getVisibility()==View.GONE) adBanner.setVisibility(View.VISIBLE);
				}});
			} else {
				runOnUiThread(new Runnable() {
					public void run() { 
						adBanner.setVisibility(View.GONE);
				}});
			}
		}
		
		@JavascriptInterface
		public void checkFileUpload(String uploadPoza) {
			// A null value leaves the previous upload id in place.
			if (uploadPoza != null) {
				uploadFileCode = uploadPoza;
			}
		}
	}
	
	private void showInterstitial() {
		// Does nothing when the ad hasn't finished loading; onCreate is the only place it is
		// loaded.
		if (adInterstitial != null && adInterstitial.isLoaded()) {
			adInterstitial.show();
		}
    }
	
	/**
	 * Hands the URL to another app; any exception, such as no app able to open it, is ignored.
	 */
	private void openExternal(String url) {
		try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
		} catch (Exception e) {};
    }
	
	/**
	 * Returns an empty string instead of null when the device reports no id.
	 */
	private String getIMEI() {
		TelephonyManager deviceInfo = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String deviceID = deviceInfo.getDeviceId();
		if (deviceID == null) deviceID = "";
		return deviceID;
	}
}

/* Stand-in for the Facebook SDK's lifecycle helper: hands session state changes to the activity's
   callback while the activity is resumed. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {}

	public void onResume() {
		Session.callback = callback;
	}

	public void onPause() {
		if (Session.callback == callback) Session.callback = null;
	}

	public void onDestroy() {}

	/**
	 * Empty here; the SDK's helper passes the login activity's result on to the active session.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	public void onSaveInstanceState(Bundle outState) {}
}

/* Stand-in for the Facebook SDK's login session, no sign-in service behind it: a login opens a session
   with a newly made access token, and each state change goes to the callback of the resumed activity. */
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final String[] permissions;

		public NewPermissionsRequest(Activity activity, String[] permissions) {
			// The activity is unused here; in the SDK it is where the permission dialog is started
			// from.
			this.permissions = permissions;
		}
	}

	private static Session active = null;
	static StatusCallback callback = null;

	private final List<String> permissions = new ArrayList<String>();
	private String accessToken = UUID.randomUUID().toString();
	private SessionState state;

	Session(String[] readPermissions) {
		permissions.addAll(Arrays.asList(readPermissions));
	}

	// the login button's tap: opens a session with the read permissions, or closes the open one
	public static void toggle(String[] readPermissions) {
		if (active != null && active.state.isOpened()) {
			active.setState(SessionState.CLOSED);
		} else {
			active = new Session(readPermissions);
			active.setState(SessionState.OPENED);
		}
	}

	private void setState(SessionState state) {
		this.state = state;
		if (callback != null) callback.call(this, state, null);
	}

	// answers later on the main thread, as the login activity's result would
	public void requestNewPublishPermissions(final NewPermissionsRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				permissions.addAll(Arrays.asList(request.permissions));
				accessToken = UUID.randomUUID().toString();
				setState(SessionState.OPENED_TOKEN_UPDATED);
			}
		});
	}

	public String getAccessToken() {
		return accessToken;
	}
}

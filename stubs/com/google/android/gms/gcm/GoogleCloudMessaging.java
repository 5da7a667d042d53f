/* Stand-in for Google Cloud Messaging's registration: the id is made from the sender id and the app;
   like the service, it fails with an IOException when the device is offline or the sender id is no number. */
package com.google.android.gms.gcm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;

public class GoogleCloudMessaging {
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		// A new object on every call, whereas the services library hands out one shared instance.
		return new GoogleCloudMessaging(context);
	}

	public String register(String senderId) throws IOException {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected()) throw new IOException("SERVICE_NOT_AVAILABLE");
		if (!senderId.matches("\\d+")) throw new IOException("INVALID_SENDER");
		// The services issue an opaque id from their servers; here it is fixed, e.g. sender "123"
		// gives "123:" and the package name.
		return senderId + ":" + context.getPackageName();
	}
}

/* Stand-in for the Facebook SDK's login button: a tap opens a session with the read permissions,
   or closes the open one. */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;

public class LoginButton extends Button {
	private String[] readPermissions = {};

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Session.toggle(readPermissions);
			}
		});
	}

	public void setReadPermissions(String[] permissions) {
		readPermissions = permissions;
	}
}

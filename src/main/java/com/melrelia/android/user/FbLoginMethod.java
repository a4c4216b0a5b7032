/*
 * Turns a Facebook session status change into an asynchronous /me Graph request and reports the
 * outcome through its own ApiInterface callbacks.
 */
package com.melrelia.android.user;

import android.app.Activity;
import android.widget.Toast;

import com.melrelia.android.apis.ApiInterface;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

public class FbLoginMethod implements ApiInterface {
	Activity activity;
	FbLoginData fbLoginData;

	public FbLoginMethod(Activity activity) {
		super();
		this.activity = activity;
		fbLoginData = new FbLoginData(activity);
	}


	/**
	 * Only session.isOpened() decides the path; state and exception are not read.
	 */
	public void startLogin(Session session, SessionState state,
			Exception exception) {
		if (session.isOpened()) {
			// The request runs asynchronously, so onDataObtained fires after startLogin has
			// returned, and it receives an empty string rather than user data.
			Request.newMeRequest(session, new Request.GraphUserCallback() {

				@Override
				public void onCompleted(GraphUser user, Response response) {
					if (user != null) {
						onDataObtained("");
					} else {
						Toast.makeText(activity, "User account issue", Toast.LENGTH_LONG)
								.show();
					}
				}
			}).executeAsync();
		} else {
			// A session that is not open is reported as status 500 with an empty body.
			onErrorObtained(500, "");
		}
	}

	@Override
	public void onDataObtained(String data) {
		
	}

	@Override
	public void onErrorObtained(int statusCode, String data) {
		
	}

}

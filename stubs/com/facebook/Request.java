// Stand-in for the Facebook SDK 3.x sign-in service (not served here): the "me" request answers, on
// the main thread, with the user of an opened session.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GraphUser user = session != null && session.isOpened()
						? new GraphUser(String.valueOf(Math.abs(session.getAccessToken().hashCode())), "Facebook user") : null;
				callback.onCompleted(user, new Response());
			}
		});
	}
}

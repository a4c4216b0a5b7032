/*
 * Last page of the main intro. It creates the hidden app folder on external storage and connects
 * the sign-up button to a LoginApi request. A tap sends the request only when a network connection
 * is available. On success the user is marked logged in, VerifyController starts and the host
 * activity finishes; errors and exceptions show a toast.
 */
package com.melrelia.android.intro;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.melrelia.android.R;
import com.melrelia.android.apis.LoginApi;
import com.melrelia.android.controller.VerifyController;
import com.melrelia.android.user.UserData;
import com.melrelia.android.utils.NetworkUtils;

import java.io.File;

public class MainIntroScreenThree extends Fragment {

	Button signUp;
	LoginApi loginApi;
	private String TAG = "TAG";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.intro_screen_three_main, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The button is found among the host activity's views, which include this fragment's
		// inflated layout by the time onActivityCreated runs.
		signUp = (Button) getActivity().findViewById(R.id.signUp);   

		try {
			// DownloadImage writes its PNG files into this same path. mkdirs returns false without
			// throwing when the folder already exists, and any other failure is only printed.
			this.createPrivateFolder();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Must run before the listener is set, since onClick calls loginApi.request.
		loginController();

		signUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isLoginDataValid()) {
					if (NetworkUtils.isNetworkAvailable(getActivity())) {
						loginApi.request();
					} else {
						Toast.makeText(getActivity(),
								"Network connection required", Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(getActivity(),
							"Recheck the information provided",
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private Boolean isLoginDataValid() {
		return true;
	}

	private void loginController() {
		loginApi = new LoginApi(getActivity()) {
			@Override
			public void onDataObtained(String data) {
				super.onDataObtained(data);

				try {

					// The network is checked again here; without a connection the login is not
					// recorded and only a toast is shown.
					if (NetworkUtils.isNetworkAvailable(getActivity())) {
						// successfully logged in
						UserData userData = new UserData(getActivity());
						userData.setUserIsLoggedIn();
						Log.d(MainIntroScreenThree.this.TAG, "user id "
								+ userData.getUserId());
						Log.d(MainIntroScreenThree.this.TAG, "login success");

						startActivity(new Intent(getActivity(),
								VerifyController.class));
						// Finishing the host activity keeps the back button from returning to the
						// intro after login.
						getActivity().finish();

					} else {
						Toast.makeText(getActivity(),
								"Network connection required ",
								Toast.LENGTH_LONG).show();
					}

				} catch (Exception e) {
					Toast.makeText(getActivity(),
							"Switch to a steady internet connection",
							Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}

			@Override
			public void onErrorObtained(int statusCode, String data) {
				super.onErrorObtained(statusCode, data);
				Toast.makeText(getActivity(),
						"Switch to a steady internet connection",
						Toast.LENGTH_LONG).show();
			}
		};

	}

	private void createPrivateFolder() throws Exception {
		File storagePath = new File(Environment.getExternalStorageDirectory()
				+ "/." + getResources().getString(R.string.app_name));
		storagePath.mkdirs();
	}
}

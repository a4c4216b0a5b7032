/*
 * Shows a cancelable dialog for a blocked user with unblock, call and cancel rows, reusing
 * layout_blocked. Unblocking sends a BlockUser request to the unblock URL when the network is
 * available. On success the user is marked unblocked in DbAdapter, the dialog closes and
 * onDataObtainedAlternate receives the response, and on failure the dialog closes and
 * onErrorObtainedAlternate is called. setUserId, and unBlockOnly if wanted, must be called before
 * showDialog.
 */
package com.melrelia.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.melrelia.android.R;
import com.melrelia.android.apis.ApiAlternateInterface;
import com.melrelia.android.apis.BlockUser;
import com.melrelia.android.db.DbAdapter;
import com.melrelia.android.utils.NetworkUtils;

/**
 *
 * Options for a **blocked** user
 * 	1. Unblock user
 * 	2. call user
 *
 */
public class UnBlockDialog implements ApiAlternateInterface {
	private String TAG = "TAG";
	Dialog dialog;
	Activity activity;
	Context context;
	String userId;
	String userPhone;
	DbAdapter adapter;
	/**
	 * Read only inside showDialog, so calling unBlockOnly after the dialog is shown has no effect
	 * on it.
	 */
	Boolean unBlockOnly;

	public UnBlockDialog(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
		adapter = new DbAdapter(context, activity);
		unBlockOnly = false;
	}

	public void setUserId(String userId, String userPhone) {
		this.userId = userId;
		this.userPhone = userPhone;
	}

	/**
	 * Only show the unblock option
	 */
	public void unBlockOnly() {
		unBlockOnly = true;
	}

	public Dialog showDialog() {

		dialog = new Dialog(activity);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		dialog.setContentView(R.layout.layout_blocked);

		TextView block = (TextView) dialog.findViewById(R.id.block);
		block.setText("Unblock");
		TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView call = (TextView) dialog.findViewById(R.id.call);
		TextView delete = (TextView) dialog.findViewById(R.id.delete);

		if (userPhone.equals(""))
			call.setVisibility(View.GONE);
		else
			call.setVisibility(View.VISIBLE);

		// Runs after the phone check so unblock-only mode hides the call row even when a number
		// exists.
		if (unBlockOnly) {
			call.setVisibility(View.GONE);
			delete.setVisibility(View.GONE);
		}

		call.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// There is no empty check here, since the row is hidden when userPhone is empty.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + userPhone));
				activity.startActivity(intent);
				dialog.dismiss();
			}
		});
		block.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BlockUser blockUser = new BlockUser(activity, context) {
					@Override
					public void onDataObtained(String data) {
						super.onDataObtained(data);
						adapter.open();
						// The local block flag changes only after the server answers successfully.
						adapter.unBlockUserWithUserId(userId);
						adapter.close();
						dialog.dismiss();
						onDataObtainedAlternate(data);
					}

					@Override
					public void onErrorObtained(int statusCode, String data) {
						super.onErrorObtained(statusCode, data);
						dialog.dismiss();
						// Passes a fixed status 1000 and empty data, not the values received.
						onErrorObtainedAlternate(1000, "");
					}

				};
				// Every ":userid" in the url_unblock_user string resource is replaced by userId.
				blockUser.setSearchUrl(context.getResources()
						.getString(R.string.url_unblock_user)
						.replace(":userid", userId));
				// Without a network only a toast appears, and the dialog stays open with no
				// request made.
				if (NetworkUtils.isNetworkAvailable(activity))
					blockUser.execute();
				else
					Toast.makeText(context, "Network connection required",
							Toast.LENGTH_LONG).show();

			}
		});

		Log.i(TAG, "displaying the dialog");
		dialog.show();
		return dialog;
	}

	@Override
	public void onDataObtainedAlternate(String data) {

	}

	@Override
	public void onErrorObtainedAlternate(int statusCode, String data) {

	}

}

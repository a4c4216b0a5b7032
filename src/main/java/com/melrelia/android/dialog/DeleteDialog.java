/*
 * Offers call, delete and cancel actions for one user in a cancelable, untitled dialog. setUserId
 * must run before showDialog, which reads the phone number to decide whether the call row appears.
 * Delete trashes the user's stored data by local id through DbAdapter, dismisses, and then calls
 * onUpdateData, an empty hook that a subclass overrides to refresh its own view, while call opens
 * the dialer.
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
import com.melrelia.android.db.DbAdapter;

/**
 * Options for a particular user
 * 1. Delete user and messages
 * 2. call user
 */
public class DeleteDialog implements DataUpdated {
    private String TAG = "TAG";
    Dialog dialog;
    Activity activity;
    Context context;
    String userLocalId;
    String userPhone;
    DbAdapter dbAdapter;

    /**
     * The adapter is created once here, and each delete click opens it, runs one change and closes
     * it again.
     */
    public DeleteDialog(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        dbAdapter = new DbAdapter(context, activity);

    }


    public void setUserId(String userId, String userPhone) {
        this.userLocalId = userId;
        this.userPhone = userPhone;
    }


    public Dialog showDialog() {

        dialog = new Dialog(activity);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the layout_delete content visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.setContentView(R.layout.layout_delete);

        TextView call = (TextView) dialog.findViewById(R.id.call);
        TextView delete = (TextView) dialog.findViewById(R.id.delete);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // An empty string hides the call row, and a null phone, as when setUserId was never
        // called, throws NullPointerException here.
        if (userPhone.equals(""))
            call.setVisibility(View.GONE);
        else
            call.setVisibility(View.VISIBLE);

        delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dbAdapter.open();
                dbAdapter.trashDataForUserWithLocalId(userLocalId);
                dbAdapter.close();
                dialog.dismiss();
                // Runs only after the delete is written and the adapter closed, so an override
                // sees the updated data.
                onUpdateData();
            }
        });

        call.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the empty check even though the row is hidden for an empty number; an
                // empty value shows a toast instead of dialing.
                if (!userPhone.equals("")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL with a "tel:" URI opens the dialer with the number filled in,
                    // without placing the call.
                    intent.setData(Uri.parse("tel:" + userPhone));
                    activity.startActivity(intent);
                    dialog.dismiss();
                } else {
                    Toast.makeText(context, "User has no contact number", Toast.LENGTH_LONG).show();
                }
            }
        });
        Log.i(TAG, "displaying the dialog");
        dialog.show();
        return dialog;
    }

    @Override
    public void onUpdateData() {

    }

}

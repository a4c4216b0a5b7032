/*
 * Shows a cancelable options dialog for a user identified by web id, with block or unblock, call,
 * delete and cancel rows, reusing layout_blocked. When shown it reads the stored block state to
 * label the block row. A tap reads that state again to pick the block or unblock URL and, after
 * the server succeeds, the matching local update and toast. Delete trashes the user's data through
 * DbAdapter and then calls onUpdateData, an empty hook for subclasses. setUserId must be called
 * before showDialog because the phone and web id are read there.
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
import com.melrelia.android.apis.BlockUser;
import com.melrelia.android.db.DbAdapter;
import com.melrelia.android.utils.NetworkUtils;

/**
 * Show options dialog for a user: block or unblock, call, delete
 */
public class UnBlockedDialog implements DataUpdated {
    private String TAG = "TAG";
    Dialog dialog;
    Activity activity;
    Context context;
    /**
     * The web id is used for the database lookups, the delete and the request URL alike.
     */
    String userWebId;
    String userPhone;
    DbAdapter dbAdapter;
    Boolean deleteOnly;

    public UnBlockedDialog(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        dbAdapter = new DbAdapter(context, activity);
        deleteOnly = false;
    }

    public void setUserId(String userId, String userPhone) {
        this.userWebId = userId;
        this.userPhone = userPhone;
    }

    public void deleteOptionOnly() {
        deleteOnly = true;
    }

    public Dialog showDialog() {

        dialog = new Dialog(activity);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.setContentView(R.layout.layout_blocked);
        TextView block = (TextView) dialog.findViewById(R.id.block);
        TextView call = (TextView) dialog.findViewById(R.id.call);
        TextView delete = (TextView) dialog.findViewById(R.id.delete);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // An empty phone hides the call row, and a null one throws NullPointerException, so
        // setUserId must come first.
        if (userPhone.equals(""))
            call.setVisibility(View.GONE);
        else
            call.setVisibility(View.VISIBLE);

        delete.setOnClickListener(new OnClickListener() {

            /**
             * delete user and messages
             */
            @Override
            public void onClick(View v) {
                dbAdapter.open();
                // Deletes by web id through trashDataForUser, unlike DeleteDialog, which uses the
                // local-id variant.
                dbAdapter.trashDataForUser(userWebId);
                dbAdapter.close();
                dialog.dismiss();
                // Called after the adapter is closed and the dialog dismissed, so an override sees
                // the deleted state.
                onUpdateData();
            }
        });

        call.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!userPhone.equals("")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + userPhone));
                    activity.startActivity(intent);
                    dialog.dismiss();
                } else {
                    Toast.makeText(context, "User has no contact number", Toast.LENGTH_LONG).show();
                }
            }
        });
        // The label reflects the stored state when the dialog opens: blocked shows "Unblock",
        // otherwise "Block".
        dbAdapter.open();
        if (dbAdapter.isUserBlocked(userWebId)) {
            block.setText("Unblock");
        } else {
            block.setText("Block");
        }
        dbAdapter.close();
        block.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Local state changes only after server success, following the state read here,
                // so the branch matches the request sent even if a second tap changed it meanwhile.
                dbAdapter.open();
                final boolean blocked = dbAdapter.isUserBlocked(userWebId);
                dbAdapter.close();
                // A new request object is built for each tap, so repeated taps can send more than
                // one request.
                BlockUser blockUser = new BlockUser(activity, context) {
                    @Override
                    public void onDataObtained(String data) {
                        super.onDataObtained(data);
                        // The dialog closes before the toast and the local write.
                        dialog.dismiss();
                        dbAdapter.open();

                        // For example, a user stored as blocked had the unblock URL sent, so the
                        // toast reads "User unblocked" and unBlockUserWithUserId clears the flag;
                        // otherwise blockUserIdOnline sets it.
                        if (blocked) {
                            Toast.makeText(context, "User " + "unblocked", Toast.LENGTH_LONG).show();
                            dbAdapter.unBlockUserWithUserId(userWebId);
                        } else {
                            Toast.makeText(context, "User " + "blocked", Toast.LENGTH_LONG).show();
                            dbAdapter.blockUserIdOnline(userWebId);
                        }

                        dbAdapter.close();
                    }

                    @Override
                    public void onErrorObtained(int statusCode, String data) {
                        // On failure only the dialog closes, the stored state stays unchanged and
                        // no toast is shown here.
                        super.onErrorObtained(statusCode, data);
                        dialog.dismiss();
                    }

                };
                // The stored block state picks which URL to call, and the state read above picks
                // the matching local update inside onDataObtained.
                dbAdapter.open();
                if (dbAdapter.isUserBlocked(userWebId)) {
                    blockUser.setSearchUrl(context.getResources()
                            .getString(R.string.url_unblock_user)
                            .replace(":userid", userWebId));
                } else {
                    blockUser.setSearchUrl(context.getResources()
                            .getString(R.string.url_block_user)
                            .replace(":userid", userWebId));
                }

                dbAdapter.close();
                // Without a network only a toast appears, and the dialog stays open with the
                // request object left unexecuted.
                if (NetworkUtils.isNetworkAvailable(activity))
                    blockUser.execute();
                else
                    Toast.makeText(activity,
                            "Network connection required for this operation",
                            Toast.LENGTH_LONG).show();

            }
        });
        Log.i(TAG, "displaying the dialog");
        dialog.show();
        return dialog;
    }

    /**
     * An empty hook fired only after a delete, which a subclass overrides to react.
     */
    @Override
    public void onUpdateData() {

    }

}

/*
 * Lets the user pick one of their own numbers, primary or secondary, from UserData as the source
 * number. Each row appears only when its value differs from its marker string and the number is
 * flagged active, and hiding either row also hides the divider. A tap stores the number with
 * setSourceNumber, dismisses, and calls onNumberSelected with true for the primary row or false
 * for the secondary one. Both interface hooks are empty here for a subclass to fill.
 */
package com.melrelia.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.melrelia.android.R;
import com.melrelia.android.user.UserData;

public class SelectNumber implements SelectNumberInterface {

    private String TAG = "TAG";
    Dialog dialog;
    Activity activity;
    Context context;
    UserData userData;

    public SelectNumber(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        userData = new UserData(activity);
    }

    public Dialog showDialog() {
        dialog = new Dialog(activity);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.setContentView(R.layout.layout_select_number);

        TextView numberOne = (TextView) dialog.findViewById(R.id.numberOne);
        TextView numberTwo = (TextView) dialog.findViewById(R.id.numberTwo);

        View divider = dialog.findViewById(R.id.divider);

        // The primary number uses "NIL" as its absent marker, and a present, active value such as
        // 12345 is shown as "+12345".
        if (!userData.getPrimaryNumber().equals("NIL")) {
            if (userData.isPrimaryNumberActive()) {
                numberOne.setText("+" + userData.getPrimaryNumber());
            } else {
                numberOne.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }
        } else {
            numberOne.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        // The secondary number checks "NA" instead of "NIL", so the divider stays visible only
        // when both rows are shown.
        if (!userData.getSecondaryNumber().equals("NA")) {
            if (userData.isSecondaryNumberActive()) {
                numberTwo.setText("+" + userData.getSecondaryNumber());
            } else {
                numberTwo.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }
        } else {
            numberTwo.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        numberOne.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The source number is saved before the callback so an override of
                // onNumberSelected can already read it.
                userData.setSourceNumber(userData.getPrimaryNumber());
                dialog.dismiss();
                onNumberSelected(true);
            }
        });

        numberTwo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                userData.setSourceNumber(userData.getSecondaryNumber());
                dialog.dismiss();
                onNumberSelected(false);
            }
        });

        dialog.show();
        return dialog;
    }

    @Override
    public void onNumberSelected(Boolean isPrimaryNumber) {

    }

    @Override
    public void onNumberNotSelected() {

    }
}

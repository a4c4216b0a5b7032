package com.melrelia.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.melrelia.android.R;

/**
 * The app's alert dialog with one, two or three buttons. Configure it, then call showDialog();
 * override the button callbacks to act on a press.
 *
 * Callers override it with anonymous classes whose unqualified names must reach the enclosing
 * class, so everything here except the public API stays private.
 */
public class CustomAlertDialog {
	private static final int POSITIVE_ONLY = 1;
	private static final int DOUBLE = 2;
	private static final int TRIPLE = 3;

	private String TAG = "TAG";
	private Activity activity;
	private Dialog dialog;
	private int buttons = POSITIVE_ONLY;
	private String title = "";
	private String message = "";
	private String positiveLabel;
	private String negativeLabel;
	private String neutralLabel;
	private boolean cancellable = true;
	private boolean dismissOnClick = false;

	public CustomAlertDialog(Activity activity, Context context) {
		this.activity = activity;
	}

	public void setPositiveButtonOnly() {
		buttons = POSITIVE_ONLY;
	}

	/**
	 * Positive and negative buttons.
	 */
	public void setDoubleButton() {
		buttons = DOUBLE;
	}

	/**
	 * Positive, negative and neutral buttons.
	 */
	public void setTripleButton() {
		buttons = TRIPLE;
	}

	/**
	 * An empty title hides the title line.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setPositiveButton(String label) {
		positiveLabel = label;
	}

	public void setNegativeButton(String label) {
		negativeLabel = label;
	}

	public void setNeutralButton(String label) {
		neutralLabel = label;
	}

	/**
	 * Whether Back and a touch outside close the dialog; neither fires a callback.
	 */
	public void setDialogCancellable(boolean cancellable) {
		this.cancellable = cancellable;
	}

	/**
	 * When true, every button closes the dialog before its callback runs.
	 */
	public void dismissOnButtonClick(boolean dismiss) {
		dismissOnClick = dismiss;
	}

	public Dialog showDialog() {
		dialog = new Dialog(activity);
		dialog.setCancelable(cancellable);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		dialog.setContentView(R.layout.layout_custom_alert_dialog);

		TextView titleView = (TextView) dialog.findViewById(R.id.customAlertDialogTitle);
		if (title == null || title.equals("")) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setText(title);
		}
		TextView messageView = (TextView) dialog.findViewById(R.id.customAlertDialogMessage);
		messageView.setText(message);

		Button positive = (Button) dialog.findViewById(R.id.customAlertDialogPositiveButton);
		Button negative = (Button) dialog.findViewById(R.id.customAlertDialogNegativeButton);
		Button neutral = (Button) dialog.findViewById(R.id.customAlertDialogNeutralButton);
		if (positiveLabel != null)
			positive.setText(positiveLabel);
		if (negativeLabel != null)
			negative.setText(negativeLabel);
		if (neutralLabel != null)
			neutral.setText(neutralLabel);
		negative.setVisibility(buttons >= DOUBLE ? View.VISIBLE : View.GONE);
		neutral.setVisibility(buttons == TRIPLE ? View.VISIBLE : View.GONE);

		positive.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dismissOnClick)
					dialog.dismiss();
				onPositiveButtonClick(v, dialog);
			}
		});
		negative.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dismissOnClick)
					dialog.dismiss();
				onNegativeButtonClick(v);
			}
		});
		neutral.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dismissOnClick)
					dialog.dismiss();
				onNeutralButtonClick(v);
			}
		});

		Log.i(TAG, "displaying the dialog");
		dialog.show();
		return dialog;
	}

	/**
	 * The positive button lands here with the shown dialog; this default passes on to
	 * onPositiveButtonClick(View), so either one can be overridden.
	 */
	public void onPositiveButtonClick(View v, Dialog d) {
		onPositiveButtonClick(v);
	}

	/**
	 * Empty here; override to act on the positive button.
	 */
	public void onPositiveButtonClick(View v) {

	}

	/**
	 * Empty here; override to act on the negative button.
	 */
	public void onNegativeButtonClick(View v) {

	}

	/**
	 * Empty here; override to act on the neutral button.
	 */
	public void onNeutralButtonClick(View v) {

	}

}

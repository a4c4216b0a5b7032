/*
 * Builds a cancelable progress dialog whose bar advances one step per second on a background
 * runner thread until it reaches length minus one. createDialog does not show the dialog, so the
 * caller must call show() on the result, and setUpLength and setWaitMessage must come first.
 * onWaitingComplete("") fires at the halfway step and again at the end, on the runner thread, so
 * overrides that touch views must post to the UI thread. Cancelling fires onWaitingInterrupted(0,
 * "").
 */
package com.melrelia.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrelia.android.R;

/**
 * Progress dialog that waits while verification runs
 */
public class VerificationDialog implements VerificationInterfaceOnLogin {
	Dialog dialog;
	Activity activity;
	Context context;
	/**
	 * Volatile so the loop sees cutDialog clearing it, and the loop exits after its current sleep.
	 */
	private volatile Thread runner;

	private int length;
	TextView title;
	String message;
	ProgressBar progressBar;

	public VerificationDialog(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	public void setUpLength(int length) {
		this.length = length;
	}

	public void setWaitMessage(String message) {
		this.message = message;
	}

    /**
     * creates the dialog
     * @return - the created dialog
     */
	public Dialog createDialog() {

		dialog = new Dialog(activity);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		dialog.setContentView(R.layout.layout_verification_dialog);

		progressBar = (ProgressBar) dialog.findViewById(R.id.progress);
		progressBar.setVisibility(View.GONE);
		progressBar.setMax(length);
		title = (TextView) dialog.findViewById(R.id.title);
		title.setText(message);
		startProgressMove(progressBar);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                onWaitingInterrupted(0,"");
            }
        });

		return dialog;
	}

	public void startProgressMove(final ProgressBar bar) {
		// Progress is set to 1 only on the first start, while the bar is still hidden.
		if (bar.getVisibility() == View.GONE) {
			bar.setVisibility(View.VISIBLE);
			bar.setProgress(1);
		}
		runner = new Thread() {

			@Override
			public void run() {
				// one progress step per second until the runner is cleared
				while (runner != null) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (runner == null)
						break;
					// With length 60 the bar starts at 1, the halfway call fires at progress 30
					// and the final one at 59, after about 59 seconds.
					if (bar.getProgress() == length / 2) {
						onWaitingComplete("");
					}
					if (bar.getProgress() >= length - 1) {
						onWaitingComplete("");
						break;
					} else {
						bar.setProgress(bar.getProgress() + 1);
					}
				}
			}
		};
		runner.start();
	}

    /**
     * Stops the progress thread
     */
	public void cutDialog() {
		if (runner != null) {
			runner = null;
		}
	}

	@Override
	public void onWaitingComplete(String data) {

	}


    @Override
    public void onWaitingInterrupted(int type, String data) {

    }


    @Override
	public void onVerificationComplete() {

	}

}

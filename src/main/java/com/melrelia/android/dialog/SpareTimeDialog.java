/*
 * Shows a non-cancelable progress dialog that runs for a set number of milliseconds while it asks
 * for staged verification attempts through initiateVerificationFor: type 0 at start, 1 at a fifth
 * of the length and 2 at two fifths. setUpLengthInMilliseconds and setWaitMessage must be called
 * before createDialog, which sets the bar maximum and starts the runner thread. The runner
 * advances the bar by one after each 1 ms sleep and posts label updates to the UI thread. Near the
 * end it clears runner, dismisses and posts onWaitingComplete, and cancelDialog stops the loop the
 * same way by clearing runner.
 */
package com.melrelia.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrelia.android.R;

/**
 * Show a progress dialog and wait for set amount of time
 */
public class SpareTimeDialog implements VerificationInterface {

    Dialog dialog;

    Activity activity;
    Context context;
    private Thread runner;
    @SuppressWarnings("unused")
    private int type = 0;

    TextView progessText;
    private int length;
    TextView title, statusMessage;
    String message;
    ProgressBar progressBar;

    public SpareTimeDialog(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public void setUpLengthInMilliseconds(int length) {
        this.length = length;
    }

    public void setWaitMessage(String message) {
        this.message = message;
    }

    public Dialog createDialog() {

        dialog = new Dialog(activity);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));

        dialog.setContentView(R.layout.layout_verification_dialog);

        progressBar = (ProgressBar) dialog.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);
        progressBar.setMax(length);
        progessText = (TextView) dialog.findViewById(R.id.progessText);
        title = (TextView) dialog.findViewById(R.id.title);
        statusMessage = (TextView) dialog.findViewById(R.id.statusMessage);
        title.setText(message);
        // startProgressMove replaces the title just set from message with "Verifying...", and
        // updateWaitMessage can change it afterwards.
        startProgressMove(progressBar);

        // Because the dialog is not cancelable, back presses and outside taps do not reach this
        // listener, and cancelDialog uses dismiss, which does not fire it either.
        dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onWaitingInterrupted();
            }
        });
        dialog.show();
        return dialog;
    }

    public void updateWaitMessage(String message) {
        this.message = message;
        title.setText(message);
    }

    public void startProgressMove(final ProgressBar bar) {
        bar.setVisibility(View.VISIBLE);
        title.setText("Verifying...");
        statusMessage.setText("Incoming call");
        // Type 0 is requested synchronously on the calling thread before the runner starts.
        initiateVerificationFor(0);

        bar.setProgress(0);
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progessText.setText("0 secs");
            }
        });
        runner = new Thread() {

            @Override
            public void run() {
                // one progress step per millisecond until the runner is cleared
                while (runner != null) {
                    try {
                        Thread.sleep(1);
                        // Each check compares for equality before the increment, so it matches on
                        // exactly one pass. With length 30000, retry 1 fires at progress 6000 and
                        // retry 2 at 12000, using integer division.
                        if (bar.getProgress() == length / 5) {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    title.setText("Verifying... (retry)");
                                    statusMessage.setText("Incoming sms");
                                    initiateVerificationFor(1);
                                }
                            });
                        }
                        if (bar.getProgress() == (2 * length / 5)) {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    title.setText("Verifying... (retry 2)");
                                    statusMessage.setText("Incoming sms");
                                    initiateVerificationFor(2);
                                }
                            });

                        }
                        // The loop stops 1000 short of the maximum: with length 30000 the bar
                        // climbs to 29000, then completes. A length of 1000 or less completes on
                        // the first pass.
                        if (bar.getProgress() < (length - 1000)) {

                            bar.setProgress(bar.getProgress() + 1);
                        } else {
                            try {
                                runner = null;
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            try {
                                dialog.dismiss();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Completion is posted to the UI thread so an override can touch
                            // views.
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    onWaitingComplete();
                                }
                            });
                        }

                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                // Seconds are shown only strictly between 1000 and length minus
                                // 2000. With length 30000 the label runs from "1 secs" to "27
                                // secs" and stays there until completion.
                                if (bar.getProgress() < length - 2000
                                        && bar.getProgress() > 1000)
                                    progessText.setText((bar.getProgress() / 1000)+" secs");

                            }
                        });

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        };
        runner.start();
    }

    /**
     * Clearing runner lets the thread exit when the while condition is next checked, so the pass
     * in progress still finishes.
     */
    public void cancelDialog() {
        if (runner != null) {
            runner = null;
        }
        if (dialog != null)
            dialog.dismiss();
    }

    @Override
    public void onWaitingComplete() {

    }

    @Override
    public void onWaitingInterrupted() {

    }

    /**
     * Receives 0, 1 or 2 as described above, and types 1 and 2 are delivered on the UI thread.
     */
    @Override
    public void initiateVerificationFor(Integer type) {

    }

}

package com.melrelia.android.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.melrelia.android.AppController;
import com.melrelia.android.R;

/**
 * Shows AppController's dialogMessage as a dialog from contexts that cannot host one (started with
 * NEW_TASK by AndroidUtils.showDialog); OK closes it.
 */
public class DialogActivity extends Activity {
	private String TAG = "TAG";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dialog_activity);
		setTitle(AppController.getInstance().title);

		TextView message = (TextView) findViewById(R.id.dialogActivityMessage);
		message.setText(AppController.getInstance().dialogMessage);

		Button ok = (Button) findViewById(R.id.dialogActivityOk);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}

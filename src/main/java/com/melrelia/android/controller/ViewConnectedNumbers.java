/*
 * Shows the user's selected source number and up to two connected numbers read from `UserData`,
 * and opens the verification screen to fill an empty primary or secondary slot. `onCreate` binds
 * the views and `userData` in `initialization`, draws them once through `connectData`, then asks
 * the server for fresh user data. The fetch callback hands the reply to
 * `AndroidUtils.processUserNumbers` and calls `connectData` again, so the screen is redrawn from
 * whatever `UserData` then holds. The `AppController` singleton carries two shared flags.
 * `isPrimary` is set just before the verification screen starts and tells it which slot is meant.
 * `reloadConnectedNumbers` makes `onResume` restart this activity. `initialization` must run
 * before `connectData` and `fetchUserData`, because both read the fields it assigns.
 */
package com.melrelia.android.controller;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melrelia.android.AppController;
import com.melrelia.android.R;
import com.melrelia.android.apis.FetchUserData;
import com.melrelia.android.dialog.SelectNumber;
import com.melrelia.android.user.UserData;
import com.melrelia.android.utils.AndroidUtils;
import com.melrelia.android.utils.NetworkUtils;
import com.melrelia.android.utils.UiUtils;

import org.json.JSONObject;

public class ViewConnectedNumbers extends SherlockActivity {
    TextView selectedNumber;
    RelativeLayout changeNumber, listedNumberOne, listedNumberTwo;
    UserData userData;
    EditText numberOne, numberTwo;
    private String TAG = "TAG";


    @Override
    protected void onResume() {
        super.onResume();
        // When another screen has raised `reloadConnectedNumbers`, the flag is cleared first so
        // the new instance does not restart in turn. Then a fresh copy of this activity is started
        // and this one finished, so `onCreate` reads the numbers again.
        if (AppController.getInstance().reloadConnectedNumbers) {
            AppController.getInstance().reloadConnectedNumbers = false;
            startActivity(new Intent(ViewConnectedNumbers.this, ViewConnectedNumbers.class));
            finish();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.actionBarColor(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Mobile Number");
        setContentView(R.layout.controller_connected_numbers);
        initialization();
        // `connectData` declares `Exception`, so it is wrapped; if it fails, the views keep their
        // layout defaults and the server fetch below still runs.
        try {
            connectData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The fetch runs after the first draw, so stored numbers show at once and are redrawn when
        // the callback arrives.
        fetchUserData();
        // Tapping the first number sets the shared `isPrimary` flag to true and tapping the second
        // sets it false, each just before the verification screen starts.
        numberOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController.getInstance().isPrimary = true;
                startActivity(new Intent(ViewConnectedNumbers.this, VerifyNumberSecondController.class));
            }
        });
        numberTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController.getInstance().isPrimary = false;
                startActivity(new Intent(ViewConnectedNumbers.this, VerifyNumberSecondController.class));
            }
        });
        changeNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a selection, the source number is re-read from `userData` and shown with
                // the same rule as `connectData`: "NA" or "" shows "No number selected", anything
                // else gets a "+" prefix.
                SelectNumber selectNumber = new SelectNumber(ViewConnectedNumbers.this, getApplicationContext()) {
                    @Override
                    public void onNumberSelected(Boolean flag) {
                        if (!userData.getSourceNumber().equals("NA") && !userData.getSourceNumber().equals("")) {
                            selectedNumber.setText("+" + userData.getSourceNumber());
                        } else {
                            selectedNumber.setText("No number selected");
                        }
                    }

                    @Override
                    public void onNumberNotSelected() {

                    }
                };
                selectNumber.showDialog();
            }
        });
    }

    /**
     * An absent primary number is stored as "NIL", while absent source and secondary numbers are
     * "NA"; "No fixed number" in Dual SIM leaves the source "". Stored numbers have no "+", so it is added for display.
     */
    private void connectData() throws Exception {
        if (!userData.getSourceNumber().equals("NA") && !userData.getSourceNumber().equals("")) {
            selectedNumber.setText("+" + userData.getSourceNumber());
        } else {
            selectedNumber.setText("No number selected");
        }

        Log.i(TAG, "primary number " + userData.getPrimaryNumber());
        if (!userData.getPrimaryNumber().equals("NIL")) {
            numberOne.setText("+" + userData.getPrimaryNumber());
            // `TYPE_NULL` keeps the keyboard from editing the shown number, so the field only
            // serves as a tap target. For example, a stored "4412345" is shown as "+4412345".
            numberOne.setInputType(InputType.TYPE_NULL);
            listedNumberOne.setVisibility(View.VISIBLE);
        } else {
            // An empty slot hides its whole row with `GONE`, so the layout closes the gap instead
            // of leaving blank space.
            listedNumberOne.setVisibility(View.GONE);
        }
        Log.i(TAG, "secondary number " + userData.getSecondaryNumber());
        if (!userData.getSecondaryNumber().equals("NA")) {
            numberTwo.setText("+" + userData.getSecondaryNumber());
            numberTwo.setInputType(InputType.TYPE_NULL);
            listedNumberTwo.setVisibility(View.VISIBLE);
        } else {
            listedNumberTwo.setVisibility(View.GONE);
        }
    }

    //on back click
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home case has no `break` but is the last case, so control leaves this switch and
        // reaches the second one, which only acts on `action_add`. Every item still ends at the
        // superclass call.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        switch (item.getItemId()) {
            case R.id.action_add:
                // `action_add` fills the first empty slot. Primary "NIL" gives `isPrimary` true.
                // Otherwise secondary "NA" gives false. If both are set, only a toast is shown.
                // For example, with primary set and secondary "NA", the secondary slot is
                // verified.
                if (userData.getPrimaryNumber().equals("NIL")) {
                    AppController.getInstance().isPrimary = true;
                    startActivity(new Intent(ViewConnectedNumbers.this, VerifyNumberSecondController.class));
                } else {
                    if (userData.getSecondaryNumber().equals("NA")) {
                        AppController.getInstance().isPrimary = false;
                        startActivity(new Intent(ViewConnectedNumbers.this, VerifyNumberSecondController.class));
                    } else {
                        Toast.makeText(getApplicationContext(), "Maxmum mobile numbers connected", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.view_numbers, menu);
        // Returning true makes the menu inflated from `view_numbers` appear in the action bar.
        return true;
    }

    private void fetchUserData() {
        // Both callbacks end in `connectData`. A JSON parse or processing failure is only printed,
        // and the view is still redrawn from the stored data. A server error likewise leaves the
        // screen on the stored values.
        FetchUserData fetchUserData = new FetchUserData(this, getApplicationContext()) {
            @Override
            public void onDataObtained(String data) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    AndroidUtils.processUserNumbers(jsonObject, ViewConnectedNumbers.this, getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    connectData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorObtained(int statusCode, String data) {
                try {
                    connectData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The user id replaces the ":userid" placeholder in the configured URL. For example, a
        // template ending "/users/:userid" with id "42" becomes "/users/42".
        fetchUserData.setSearchUrl(getResources().getString(R.string.url_user_data).replace(":userid", userData.getUserId()));
        // Without a network the request is skipped silently, and the screen keeps what
        // `connectData` drew in `onCreate`.
        if (NetworkUtils.isNetworkAvailable(ViewConnectedNumbers.this)) {
            fetchUserData.execute();
        }
    }

    private void initialization() {
        // `userData` is created before the views are looked up, and `connectData`, `fetchUserData`
        // and the listeners all read it afterwards.
        userData = new UserData(this);
        selectedNumber = (TextView) findViewById(R.id.selectedNumber);
        numberOne = (EditText) findViewById(R.id.numberOne);
        numberTwo = (EditText) findViewById(R.id.numberTwo);
        listedNumberOne = (RelativeLayout) findViewById(R.id.listedNumberOne);
        listedNumberTwo = (RelativeLayout) findViewById(R.id.listedNumberTwo);
        changeNumber = (RelativeLayout) findViewById(R.id.changeNumber);
    }
}

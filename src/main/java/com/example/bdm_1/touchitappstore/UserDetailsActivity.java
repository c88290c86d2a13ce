/*
 * Profile screen that shows the stored user name, e-mail and school, and lets the user edit the
 * name, school and password through one toolbar button. The button toggles between view mode and
 * edit mode through mIsCurrentModeEdit. In edit mode it validates the fields, builds request
 * parameters and posts them with SignUpTask.updateUserDetails. Only a response with status 1 saves
 * the returned values to preferences and returns the screen to view mode, so any other outcome
 * leaves it editable. One ProgressDialog field is shown when the request starts and dismissed on
 * each handled result.
 */
package com.example.bdm_1.touchitappstore;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.bdm_1.touchitappstore.api_asynctask.SignUpTask;
import com.example.bdm_1.touchitappstore.constants.Constants;
import com.example.bdm_1.touchitappstore.utils.PreferenceHelper;
import com.example.bdm_1.touchitappstore.utils.Utils;
import com.example.bdm_1.touchitappstore.utils.ValidationUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailsActivity extends AppCompatActivity {

    private Toolbar mToolbar;

    private ProgressDialog progressDialog = null;
    /**
     * The e-mail field is only displayed; it is never enabled for editing or sent to the server.
     */
    private EditText mUsernameET, mEmailET, mSchoolNameET, mPasswordET, mConfirmPasswordET;
    private LinearLayout mChangePasswordLL;

    /**
     * True while the fields are editable. onPrepareOptionsMenu reads it to choose the done or edit
     * icon; it is set when edit mode starts and cleared again only after a successful save.
     */
    private boolean mIsCurrentModeEdit = false;

    /**
     * Rebuilt from scratch on every save that passes validation, so no values carry over from an
     * earlier attempt.
     */
    private RequestParams mParams = null;

    private static final String REQ_USER_ID = "userid";
    private static final String REQ_USER_NAME = "name";
    /**
     * The school name travels under the "address" key, both in the request and, through
     * RES_USER_SCHOOL, in the response.
     */
    private static final String REQ_USER_SCHOOL = "address";
    private static final String REQ_USER_PASSWORD = "password";

    private static final String RES_STATUS = "status";
    private static final String RES_USER_NAME = "name";
    private static final String RES_USER_SCHOOL = "address";
    private static final String RES_MSG = "msg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);

        findViewIds();

        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Fields are filled from saved preferences; when a key is missing, the hint text or a
        // fixed placeholder is set as real text rather than as a hint.
        mUsernameET.setText(PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_NAME, getResources().getString(R.string.hint_username)));
        mEmailET.setText(PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_EMAIL, "E-Mail"));
        mSchoolNameET.setText(PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_SCHOOL_NAME, "School Name"));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_user_details_activity, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem settingsItem = menu.findItem(R.id.action_edit);
        // Runs whenever the menu is rebuilt, including after invalidateOptionsMenu in
        // changeToUnEditableMode, so the icon matches the current mode.
        settingsItem.setIcon(mIsCurrentModeEdit ? R.drawable.ic_done_white_36dp : R.drawable.ic_edit_white_36dp);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.action_edit) {
            // In edit mode the tap is a save; the mode flag is not changed here but in
            // changeToUnEditableMode, once the server confirms.
            if (mIsCurrentModeEdit) {
                validateAndSaveData();
            } else {
                changeToEditableMode();
                // Flipping the flag before setting the icon makes the done icon appear at once,
                // without waiting for a menu rebuild.
                mIsCurrentModeEdit = !mIsCurrentModeEdit;
                item.setIcon(mIsCurrentModeEdit ? R.drawable.ic_done_white_36dp : R.drawable.ic_edit_white_36dp);
            }
        } else if (id == android.R.id.home) {
            finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    // Enables the editable fields and shows the change-password section
    private void changeToEditableMode() {
        mUsernameET.setEnabled(true);
        mSchoolNameET.setEnabled(true);
        mChangePasswordLL.setVisibility(View.VISIBLE);
    }

    // Validates the input and sends the changed details
    private void validateAndSaveData() {
        // Checks run in order and stop at the first failure: empty name, then empty school, then a
        // password mismatch. Values are trimmed, so text made only of spaces counts as empty.
        if (mUsernameET.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, getResources().getText(R.string.warning_username_not_empty), Toast.LENGTH_SHORT).show();
        } else if (mSchoolNameET.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, getResources().getText(R.string.warning_school_name_not_empty), Toast.LENGTH_SHORT).show();
        } else if (!mPasswordET.getText().toString().trim().isEmpty() && !ValidationUtils.isPasswordMatching(mPasswordET.getText().toString().trim(), mConfirmPasswordET.getText().toString().trim())) {
            Toast.makeText(this, getResources().getText(R.string.warning_password_no_match), Toast.LENGTH_SHORT).show();
        } else {
            mParams = new RequestParams();
            // If no user id is stored, the literal text "null" is sent as the id.
            mParams.put(REQ_USER_ID, PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_ID, "null"));    // Get UserId from SharedPreference
            mParams.put(REQ_USER_NAME, mUsernameET.getText().toString().trim());
            mParams.put(REQ_USER_SCHOOL, mSchoolNameET.getText().toString().trim());
            // A mismatch was already rejected above, so this adds the password only when one was
            // typed; a blank password sends no password field at all.
            if (!mPasswordET.getText().toString().trim().isEmpty() && ValidationUtils.isPasswordMatching(mPasswordET.getText().toString().trim(), mConfirmPasswordET.getText().toString().trim())) {
                mParams.put(REQ_USER_PASSWORD, mPasswordET.getText().toString().trim());
            }
            Log.e("name", mUsernameET.getText().toString().trim());
            Log.e("school", mSchoolNameET.getText().toString().trim());

            // The progress dialog text comes from the sign_up string resource.
            changeUserData(mParams, getResources().getString(R.string.sign_up));
        }
    }

    // Perform network call to upload the user details
    private void changeUserData(RequestParams params, final String progressMessage) {
        // Without a connection only a toast is shown; no request is made and the screen stays in
        // edit mode.
        if (!Utils.isNetworkAvailable(this)) {
            Toast.makeText(this, getResources().getText(R.string.warning_no_internet), Toast.LENGTH_SHORT).show();
        } else {
            SignUpTask.updateUserDetails(params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    showProgressDialog(progressMessage);

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.e("success", response.toString());
                    try {
                        // Status 0 shows the server's msg and leaves the screen editable with the
                        // typed values.
                        if (response.getInt(RES_STATUS) == 0) {
                            dismissProgressDialog();
                            Toast.makeText(UserDetailsActivity.this, response.getString(RES_MSG), Toast.LENGTH_SHORT).show();
                        } else if (response.getInt(RES_STATUS) == 1) {
                            Toast.makeText(UserDetailsActivity.this, response.getString(RES_MSG), Toast.LENGTH_SHORT).show();
                            // Preferences take the name and school echoed in the response, not the
                            // typed text, so the next onCreate shows what the server returned.
                            PreferenceHelper.putString(Constants.APP_PREFERENCE_KEY_USER_NAME, response.getString(RES_USER_NAME));
                            PreferenceHelper.putString(Constants.APP_PREFERENCE_KEY_USER_SCHOOL_NAME, response.getString(RES_USER_SCHOOL));
                            dismissProgressDialog();
                            // The dialog is dismissed before leaving edit mode;
                            // changeToUnEditableMode clears mIsCurrentModeEdit and refreshes the
                            // icon.
                            changeToUnEditableMode();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Routes failures with a text body into the JSON overload with a null body, so
                    // both kinds of failure share one handling path.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("fail", "" + statusCode);
                    // On any failure the dialog is closed and a generic server_error toast is
                    // shown; edit mode and the typed values are kept for a retry.
                    dismissProgressDialog();
                    Toast.makeText(UserDetailsActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    // After the editable layout is completed it brings back to un-editable mode
    private void changeToUnEditableMode() {
        // Only called from the status 1 branch, where the flag is true, so this toggle sets it to
        // false.
        mIsCurrentModeEdit = !mIsCurrentModeEdit;
        // Makes the framework call onPrepareOptionsMenu again, which swaps the done icon back to
        // the edit icon.
        invalidateOptionsMenu();

        mUsernameET.setEnabled(false);
        mSchoolNameET.setEnabled(false);
        // INVISIBLE hides the password section but keeps its space in the layout, unlike GONE.
        mChangePasswordLL.setVisibility(View.INVISIBLE);
    }

    private void findViewIds() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mUsernameET = (EditText) findViewById(R.id.usernameET);
        mEmailET = (EditText) findViewById(R.id.emailET);
        mSchoolNameET = (EditText) findViewById(R.id.schoolNameET);
        mPasswordET = (EditText) findViewById(R.id.passwordET);
        mConfirmPasswordET = (EditText) findViewById(R.id.confirmPasswordET);
        mChangePasswordLL = (LinearLayout) findViewById(R.id.changePasswordLL);
    }

    public void showProgressDialog(final String msg) {
        // Creates a new dialog on each call and overwrites the field, so dismissProgressDialog
        // only closes the most recent one.
        progressDialog = new ProgressDialog(UserDetailsActivity.this);
        progressDialog.setMessage(msg);
        // Not cancelable, so the user cannot back out while a request is running; the dialog
        // closes only through dismissProgressDialog.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        // Can be called when no dialog was ever created or the dialog is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}

/*
 * Registers a new user and signs them in at once. A click on the create card runs
 * validateInputAndSignUp, which checks the name, school, email, password, password match, network
 * and READ_PHONE_STATE in that order. If the permission is missing, it is requested, and
 * onRequestPermissionsResult resumes once it is granted. signUp reads a device id through
 * Utils.getDeviceId and posts it with the trimmed form values through SignUpTask.signUpUser. On a
 * status of 1, it stores the returned id, name, email and school plus a logged-in flag in
 * preferences, then replaces the host activity with MainActivity. The sign-in card switches back
 * to SignInFragment.
 */
package com.example.bdm_1.touchitappstore.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.example.bdm_1.touchitappstore.MainActivity;
import com.example.bdm_1.touchitappstore.R;
import com.example.bdm_1.touchitappstore.api_asynctask.SignUpTask;
import com.example.bdm_1.touchitappstore.constants.Constants;
import com.example.bdm_1.touchitappstore.utils.PermissionUtils;
import com.example.bdm_1.touchitappstore.utils.PreferenceHelper;
import com.example.bdm_1.touchitappstore.utils.Utils;
import com.example.bdm_1.touchitappstore.utils.ValidationUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/*
Functionality To Register To TouchItApp
 */

public class SignUpFragment extends Fragment implements View.OnClickListener {

    // Request parameter key
    private static final String REQ_USER_NAME = "name";
    /**
     * The school name is sent under the key "address" and read back from the reply under the same
     * key.
     */
    private static final String REQ_USER_SCHOOL = "address";
    private static final String REQ_USER_EMAIL = "email";
    private static final String REQ_USER_PASSWORD = "password";
    /**
     * Carries the value from Utils.getDeviceId, not anything the user types.
     */
    private static final String REQ_DEVICE_TOKEN = "device_token";

    // Response parameter key
    private static final String RES_STATUS = "status";


    /**
     * Keys in the reply. Every one of them is required on status 1, because getString throws when
     * a key is absent.
     */
    private static final String RES_MSG = "msg";
    private static final String RES_USER_ID = "userid";
    private static final String RES_USER_NAME = "name";
    private static final String RES_USER_EMAIL = "email";
    /**
     * Stored under APP_PREFERENCE_KEY_USER_SCHOOL_NAME, which among these screens only sign-up
     * writes.
     */
    private static final String RES_USER_SCHOOL = "address";

    // View Ids
    private EditText mUsernameET;

    private EditText mSchoolNameET;

    private EditText mEmailET;
    private EditText mPasswordET;
    private EditText mConfirmPasswordET;
    private CardView mCreateButtonCARD;
    private CardView mSignInButtonCARD;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_signup,
                container, false);
        findViewIds(rootView);
        setListeners();
        return rootView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // The create card runs validation, and the sign-in card swaps back to SignInFragment.
        // There is no default case, so any other id does nothing.
        switch (v.getId()) {
            case R.id.createButtonCARD:
                validateInputAndSignUp();
                break;
            case R.id.signInButtonCARD:
                Utils.navigateToFragment(getActivity(), new SignInFragment(),R.id.signUpMainContainerFL);
                break;
        }
    }


    /**
     * Handles the result of the request made in validateInputAndSignUp. Only a grant continues to
     * signUp, which rereads every field.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case Constants.PHONE_STATE_PERMISSION_REQUEST_CODE:
                if (PermissionUtils.isPermissionGranted(permissions,
                        grantResults, Manifest.permission.READ_PHONE_STATE)) {
                    signUp();
                }
                break;

            default:
                break;
        }

    }


    /**
     * Perform binding of Views
     *
     * @param rootView The parent layout.
     */
    private void findViewIds(View rootView) {

        mUsernameET = (EditText) rootView.findViewById(R.id.usernameET);

        mSchoolNameET = (EditText) rootView.findViewById(R.id.schoolNameET);

        mEmailET = (EditText) rootView.findViewById(R.id.emailET);
        mPasswordET = (EditText) rootView.findViewById(R.id.passwordET);
        mConfirmPasswordET = (EditText) rootView.findViewById(R.id.confirmPasswordET);
        mCreateButtonCARD = (CardView) rootView.findViewById(R.id.createButtonCARD);
        mSignInButtonCARD = (CardView) rootView.findViewById(R.id.signInButtonCARD);
    }

    /**
     * Set OnClickListener for buttons
     */
    private void setListeners() {
        mCreateButtonCARD.setOnClickListener(this);
        mSignInButtonCARD.setOnClickListener(this);
    }

    /**
     * Validate user inputs
     */
    private void validateInputAndSignUp() {

        // Checks stop at the first failure in the order shown: with the name filled, the school
        // empty and the email invalid, only warning_school_name appears. Every field is trimmed,
        // so a name of only spaces counts as empty.
        if (mUsernameET.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(),
                    getResources().getText(R.string.warning_user_name),
                    Toast.LENGTH_SHORT).show();
        } else if (mSchoolNameET.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(),
                    getResources().getText(R.string.warning_school_name),
                    Toast.LENGTH_SHORT).show();
        } else if (!ValidationUtils.isEmailValid(mEmailET.getText().toString().trim())) {
            Toast.makeText(getActivity(),
                    getResources().getText(R.string.warning_email),
                    Toast.LENGTH_SHORT).show();
        } else if (mPasswordET.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(),
                    getResources().getText(R.string.warning_password),
                    Toast.LENGTH_SHORT).show();
        } else if (!ValidationUtils.isPasswordMatching(mPasswordET.getText().toString().trim()
                , mConfirmPasswordET.getText().toString().trim())) {
            Toast.makeText(getActivity(),
                    getResources().getText(R.string.warning_password_no_match),
                    Toast.LENGTH_SHORT).show();
        } else if (!Utils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(),
                    getResources().getText(R.string.warning_no_internet),
                    Toast.LENGTH_SHORT).show();
        } else if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is asked for only after all input and network checks pass. The request
            // code ties the answer back to onRequestPermissionsResult.
            PermissionUtils.requestPermission(
                    this,
                    Constants.PHONE_STATE_PERMISSION_REQUEST_CODE,
                    Manifest.permission.READ_PHONE_STATE,
                    getResources().getText(R.string.read_phone_state_permission_message)
                            .toString(), true);
        } else {
            // The permission is already held, so sign-up proceeds at once.
            signUp();
        }
    }

    /**
     * Launch next activity
     */
    private void nextActivity() {
        // finish() removes the registration screen's activity, so Back from MainActivity does not
        // lead back to it.
        Intent intent = new Intent(getActivity(), MainActivity.class);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    /**
     * Request TouchItApp service to perform sign up
     */
    private void signUp() {
        // The device id is read here, and this point is reached only once READ_PHONE_STATE is
        // held.
        String deviceToken = Utils.getDeviceId(getActivity());
        Log.e("ID", deviceToken);

        RequestParams params = new RequestParams();
        params.put(REQ_USER_NAME, mUsernameET.getText().toString().trim());
        params.put(REQ_USER_EMAIL, mEmailET.getText().toString().trim());
        params.put(REQ_USER_SCHOOL, mSchoolNameET.getText().toString().trim());
        // The password field is sent. The confirm field was used only for the match check.
        params.put(REQ_USER_PASSWORD, mPasswordET.getText().toString().trim());
        params.put(REQ_DEVICE_TOKEN, deviceToken);


        // Asynchronous call. onStart shows the dialog, and onSuccess or onFailure closes it.
        SignUpTask.signUpUser(params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                Utils.showProgressDialog(getActivity(),
                        getActivity().getResources().getString(R.string.sign_up));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("success", "success");
                try {
                    // Status 0 shows the server's msg and keeps the form filled for correction.
                    if (response.getInt(RES_STATUS) == 0) {
                        Toast.makeText(getActivity(), response.getString(RES_MSG), Toast.LENGTH_SHORT).show();
                    }
                    else if (response.getInt(RES_STATUS) == 1) {
                        Toast.makeText(getActivity(), response.getString(RES_MSG), Toast.LENGTH_SHORT).show();
                        // User details saved to SharedPreference
                        PreferenceHelper.putString(Constants.APP_PREFERENCE_KEY_USER_ID, response.getString(RES_USER_ID));
                        PreferenceHelper.putString(Constants.APP_PREFERENCE_KEY_USER_NAME, response.getString(RES_USER_NAME));
                        PreferenceHelper.putString(Constants.APP_PREFERENCE_KEY_USER_EMAIL, response.getString(RES_USER_EMAIL));
                        // Unlike sign-in, sign-up also stores the school name returned under
                        // "address".
                        PreferenceHelper.putString(Constants.APP_PREFERENCE_KEY_USER_SCHOOL_NAME, response.getString(RES_USER_SCHOOL));
                        // The flag is written after all four strings, so a getString that throws
                        // leaves the user not marked as logged in.
                        PreferenceHelper.putBoolean(Constants.APP_PREFERENCE_KEY_IS_USER_LOGGED_IN, true);
                        // Runs before the dialog is dismissed below.
                        nextActivity();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Outside the try block, so it runs after either status and after a JSONException.
                Utils.dismissProgressDialog();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Non-JSON failure bodies are forwarded with a null JSONObject, so both failure
                // kinds show server_error.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("fail", "" + statusCode);

                // Closes the progress dialog before the error toast for every HTTP or network
                // failure.
                Utils.dismissProgressDialog();
                Toast.makeText(getActivity(),
                        getActivity().getResources().getString(R.string.server_error),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}

/*
 * Signs a user in with email and password and starts MainActivity on success. A click on the login
 * card runs validateInputAndSignIn, which checks the email, the password, the network and the
 * READ_PHONE_STATE permission in that order. If the permission is missing, it is requested, and
 * onRequestPermissionsResult continues to signIn once it is granted. signIn posts the trimmed
 * credentials through SignUpTask.signInUser. A status of 1 saves the user id, name and email plus
 * a logged-in flag to preferences, then replaces the host activity. The other two controls swap in
 * SignUpFragment or ForgetPasswordFragment in the shared container.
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
import android.widget.TextView;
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
Functionality To Perform Sign In To TouchItApp
 */
public class SignInFragment extends Fragment implements View.OnClickListener {


    // Request parameter key
    private static final String REQ_USER_EMAIL = "email";
    private static final String REQ_USER_PASSWORD = "password";

    // Response parameter key
    private static final String RES_STATUS = "status";
    /**
     * Keys in the success reply. userid, name and email are copied into preferences under the
     * app's user keys.
     */
    private static final String RES_MSG = "msg";
    private static final String RES_USER_ID = "userid";
    private static final String RES_USER_NAME = "name";
    /**
     * The email stored after sign-in is the value the server returns under this key, not the typed
     * text.
     */
    private static final String RES_USER_EMAIL = "email";


    // View Ids
    private EditText mEmailET;
    private EditText mPasswordET;
    private CardView mLoginButtonCARD;
    private CardView mSignUpButtonCARD;
    private TextView mForgetPasswordTXT;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_signin,
                container, false);
        findViewIds(rootView);
        setListeners();
        return rootView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View view) {

        // Three controls share this listener, and the view id chooses between navigating and
        // signing in.
        switch (view.getId()) {

            case R.id.signUpButtonCARD:
                Utils.navigateToFragment(getActivity(), new SignUpFragment(),R.id.signUpMainContainerFL);
                break;

            case R.id.loginButtonCARD:
                // If the phone-state permission is still missing, sign-in finishes later in
                // onRequestPermissionsResult instead of here.
                validateInputAndSignIn();

                break;

            case R.id.forgetPasswordTXT:
                Utils.navigateToFragment(getActivity(), new ForgetPasswordFragment(),R.id.signUpMainContainerFL);

        }

    }


    /**
     * Receives the outcome of the permission request made in validateInputAndSignIn, which passed
     * this fragment to PermissionUtils.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case Constants.PHONE_STATE_PERMISSION_REQUEST_CODE:
                // On a grant, signIn runs at once and reads the fields fresh. On a denial, nothing
                // further happens.
                if (PermissionUtils.isPermissionGranted(permissions,
                        grantResults, Manifest.permission.READ_PHONE_STATE)) {
                    signIn();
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
        mForgetPasswordTXT = (TextView) rootView.findViewById(R.id.forgetPasswordTXT);
        mSignUpButtonCARD = (CardView) rootView.findViewById(R.id.signUpButtonCARD);
        mLoginButtonCARD = (CardView) rootView.findViewById(R.id.loginButtonCARD);
        mEmailET = (EditText) rootView.findViewById(R.id.emailET);
        mPasswordET = (EditText) rootView.findViewById(R.id.passwordET);
    }

    /**
     * Set OnClickListener for buttons
     */
    private void setListeners() {
        mForgetPasswordTXT.setOnClickListener(this);
        mSignUpButtonCARD.setOnClickListener(this);
        mLoginButtonCARD.setOnClickListener(this);
    }

    /**
     * Validate user inputs
     */
    private void validateInputAndSignIn() {

        // The first failing check wins: with a bad email and an empty password, only warning_email
        // is shown. The permission check comes last, so the user is asked only after the inputs
        // and the network pass.
        if (!ValidationUtils.isEmailValid(mEmailET.getText().toString().trim())) {
            Toast.makeText(getActivity(),
                    getResources().getText(R.string.warning_email),
                    Toast.LENGTH_SHORT).show();
        } else if (mPasswordET.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(),
                    getResources().getText(R.string.warning_password),
                    Toast.LENGTH_SHORT).show();
        }

        else if (!Utils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(),
                    getResources().getText(R.string.warning_no_internet),
                    Toast.LENGTH_SHORT).show();
        } else if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Asks for READ_PHONE_STATE with an explanatory message. The request code matches the
            // case in onRequestPermissionsResult, which is how sign-in resumes.
            PermissionUtils.requestPermission(
                    this,
                    Constants.PHONE_STATE_PERMISSION_REQUEST_CODE,
                    Manifest.permission.READ_PHONE_STATE,
                    getResources().getText(R.string.read_phone_state_permission_message)
                            .toString(), true);
        } else {
            signIn();
        }
    }

    /**
     * Launch next activity
     */
    private void nextActivity() {
        // Starts MainActivity and finishes the host activity, so Back from the main screen does
        // not return to this form.
        Intent intent = new Intent(getActivity(), MainActivity.class);
        getActivity().startActivity(intent);
        getActivity().finish();
    }


    /**
     * Request TouchItApp service to perform sign in
     */
    private void signIn() {

        // Fields are read when signIn is called, so a call from onRequestPermissionsResult uses
        // whatever they hold then. Both values are trimmed, so " secret " is sent as "secret".
        RequestParams params = new RequestParams();
        params.put(REQ_USER_EMAIL, mEmailET.getText().toString().trim());
        params.put(REQ_USER_PASSWORD, mPasswordET.getText().toString().trim());

        // Asynchronous call. onStart shows the dialog, and onSuccess or onFailure closes it.
        SignUpTask.signInUser(params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                Utils.showProgressDialog(getActivity(),
                        getActivity().getResources().getString(R.string.sign_in));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("success", "success");
                // The screen may have been left, or turned and made anew, while the request ran
                if (getActivity() == null) {
                    // The dialog is closed even on this early return, so it is not left showing.
                    Utils.dismissProgressDialog();
                    return;
                }
                try {
                    // Status 0 shows the server's msg and leaves the form as it is for another
                    // try.
                    if (response.getInt(RES_STATUS) == 0) {
                        Toast.makeText(getActivity(), response.getString(RES_MSG), Toast.LENGTH_SHORT).show();
                    }
                    else if (response.getInt(RES_STATUS) == 1) {

                        Toast.makeText(getActivity(), response.getString(RES_MSG), Toast.LENGTH_SHORT).show();
                        // User details saved to SharedPreference
                        PreferenceHelper.putString(Constants.APP_PREFERENCE_KEY_USER_ID, response.getString(RES_USER_ID));
                        PreferenceHelper.putString(Constants.APP_PREFERENCE_KEY_USER_NAME, response.getString(RES_USER_NAME));
                        PreferenceHelper.putString(Constants.APP_PREFERENCE_KEY_USER_EMAIL, response.getString(RES_USER_EMAIL));
                        // The logged-in flag is set last. If any getString above throws, the flag
                        // stays unset and nextActivity is skipped.
                        PreferenceHelper.putBoolean(Constants.APP_PREFERENCE_KEY_IS_USER_LOGGED_IN, true);
                        // Runs before the dialog is dismissed below.
                        nextActivity();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed after the try block, so it runs after status 0, status 1 and a
                // JSONException alike.
                Utils.dismissProgressDialog();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Non-JSON failure bodies are passed on with a null JSONObject, so they share the
                // handling below.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("fail", "" + statusCode);

                // Dismissed before the attachment check, so the dialog closes even when the screen
                // has gone.
                Utils.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(),
                        getActivity().getResources().getString(R.string.server_error),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}

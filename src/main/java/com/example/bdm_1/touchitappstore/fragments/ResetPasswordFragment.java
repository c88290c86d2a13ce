/*
 * Lets a user set a new password after the one-time code step. A click on the reset card runs
 * validatePasswordAndChange, which checks the two password fields. resetPassword then posts the
 * email and the new password through SignUpTask.resetPassword. The email is not typed on this
 * screen; it comes from the APP_PREFERENCE_KEY_USER_EMAIL preference that ForgetPasswordFragment
 * writes. On a status of 1, the screen returns to SignInFragment so the user can log in with the
 * new password.
 */
package com.example.bdm_1.touchitappstore.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.example.bdm_1.touchitappstore.R;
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

/*
Functionality to reset a new password
 */
public class ResetPasswordFragment extends Fragment implements View.OnClickListener {

    // Request parameter key
    private static final String REQ_USER_EMAIL = "email";
    /**
     * The password goes under the same key name that the sign-in request uses.
     */
    private static final String REQ_USER_PASSWORD = "password";

    // Response parameter key
    private static final String RES_STATUS = "status";
    /**
     * Status 0 keeps the user here with the server's msg. Status 1 shows msg and returns to
     * sign-in.
     */
    private static final String RES_MSG = "msg";

    // View Ids
    private CardView mResetButtonCARD;
    private EditText mNewPasswordET;
    private EditText mConfirmNewPasswordET;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reset_password,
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
        // Only the reset card is registered as a listener, so any other id falls to the empty
        // default.
        switch (v.getId()) {
            case R.id.resetButtonCARD:
                validatePasswordAndChange();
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
        mResetButtonCARD = (CardView) rootView.findViewById(R.id.resetButtonCARD);
        mNewPasswordET= (EditText) rootView.findViewById(R.id.newPasswordET);
        mConfirmNewPasswordET = (EditText) rootView.findViewById(R.id.confirmNewPasswordET);
    }

    /**
     * Set OnClickListener for buttons
     */
    private void setListeners() {
        mResetButtonCARD.setOnClickListener(this);
    }

    /**
     * Validate user inputs
     */
    private void validatePasswordAndChange() {
        // Order matters: an empty new password is reported before the match check, so two empty
        // fields show warning_password. Both fields are trimmed before they are passed to
        // isPasswordMatching, so trailing spaces never reach it.
        if (mNewPasswordET.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(),
                    getResources().getText(R.string.warning_password),
                    Toast.LENGTH_SHORT).show();
        } else if (!ValidationUtils.isPasswordMatching(mNewPasswordET.getText().toString().trim()
                , mConfirmNewPasswordET.getText().toString().trim())) {
            Toast.makeText(getActivity(),
                    getResources().getText(R.string.warning_password_no_match),
                    Toast.LENGTH_SHORT).show();
        } else {
            RequestParams params = new RequestParams();
            // The email is read from preferences, not from a field on this screen, so it has to
            // have been stored by the forgot-password step.
            params.put(REQ_USER_EMAIL, PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_EMAIL,"null"));
            // The confirm field is sent; it has already passed the match check against the new
            // password field.
            params.put(REQ_USER_PASSWORD, mConfirmNewPasswordET.getText().toString().trim());
            resetPassword(params,getActivity().getResources().getString(R.string.sign_up));
        }
    }

    /**
     * Request TouchITApp to reset password
     *
     * @param params User input field params
     * @param progressMessage Message for showing messages
     */
    private void resetPassword(RequestParams params,final String progressMessage) {

        // Connectivity is checked only here, so a down network is reported only after the password
        // inputs pass.
        if (!Utils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(),
                    getResources().getText(R.string.warning_no_internet),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Asynchronous call. onStart shows the progress dialog, and the status 0 branch, the
            // status 1 branch and both failure paths close it.
            SignUpTask.resetPassword(params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    Utils.showProgressDialog(getActivity(), progressMessage);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.e("success", "success");
                    try {
                        // Status 0 closes the dialog and shows the server's msg, leaving the
                        // fields as they are for another try.
                        if (response.getInt(RES_STATUS) == 0) {
                            Utils.dismissProgressDialog();
                            Toast.makeText(getActivity(), response.getString(RES_MSG), Toast.LENGTH_SHORT).show();
                        }
                        else if (response.getInt(RES_STATUS) == 1) {
                            Toast.makeText(getActivity(), response.getString(RES_MSG), Toast.LENGTH_SHORT).show();
                            Utils.dismissProgressDialog();
                            // Returns to SignInFragment in the same container the flow started
                            // from.
                            Utils.navigateToFragment(getActivity(), new SignInFragment(),R.id.signUpMainContainerFL);
                        }
                    } catch (JSONException e) {
                        // A missing status or msg throws JSONException here, and only the stack
                        // trace is printed.
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Non-JSON failure bodies are sent on with a null JSONObject, so they get the
                    // same dismissal and server_error toast as JSON failures.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("fail", "" + statusCode);

                    Utils.dismissProgressDialog();
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.server_error),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}

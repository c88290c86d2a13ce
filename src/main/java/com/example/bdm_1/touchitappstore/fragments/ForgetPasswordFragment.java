/*
 * Lets a user ask the server to send a one-time code for a forgotten password. A click on the send
 * card runs validateEmailAndSendLink, which checks the email and the network and builds the
 * request. requestOtp then posts it through SignUpTask.forgetPassword and handles the JSON reply
 * in the callbacks. On a status of 1, the trimmed email is stored under
 * APP_PREFERENCE_KEY_USER_EMAIL, where ResetPasswordFragment later reads it, and
 * ConfirmOtpFragment replaces this screen. The back card returns to SignInFragment in the same
 * container.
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
Functionality to forget password and send OTP
 */

public class ForgetPasswordFragment extends Fragment implements View.OnClickListener {


    // Request parameter key
    private static final String REQ_USER_EMAIL = "email";

    // Response parameter key
    private static final String RES_STATUS = "status";
    /**
     * Keys in the reply. getInt and getString throw JSONException when a key is absent, and
     * onSuccess catches that exception.
     */
    private static final String RES_MSG = "msg";
    private static final String RES_ACCESS_CODE = "access_code";

    // View Ids
    private CardView mSendButtonCARD;
    private CardView mBackButtonCARD;
    private EditText mEmailET;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_forget_password,
                container, false);
        // Views must be bound before setListeners, because it dereferences the card fields.
        findViewIds(rootView);
        setListeners();
        return rootView;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // Both cards share this fragment as their listener, so the view id chooses the action.
        switch (v.getId()) {
            case R.id.requestOtpButtonCARD:
                validateEmailAndSendLink();
                break;
            case R.id.backButtonCARD:
                // Replaces this fragment inside signUpMainContainerFL, the container every screen
                // in this flow is swapped into.
                Utils.navigateToFragment(getActivity(), new SignInFragment(),R.id.signUpMainContainerFL);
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
        mSendButtonCARD = (CardView) rootView.findViewById(R.id.requestOtpButtonCARD);
        mBackButtonCARD= (CardView) rootView.findViewById(R.id.backButtonCARD);
        mEmailET = (EditText) rootView.findViewById(R.id.emailET);
    }

    /**
     * Set OnClickListener for buttons
     */
    private void setListeners() {
        mSendButtonCARD.setOnClickListener(this);
        mBackButtonCARD.setOnClickListener(this);
    }

    /**
     * Validate user inputs
     */
    private void validateEmailAndSendLink() {

        if (!ValidationUtils.isEmailValid(mEmailET.getText().toString().trim())) {
            Toast.makeText(getActivity(),
                    getResources().getText(R.string.warning_email),
                    Toast.LENGTH_SHORT).show();
        } else if (!Utils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(),
                    getResources().getText(R.string.warning_no_internet),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Only the trimmed email is sent. The same field is read again and stored once the
            // reply reports success.
            RequestParams params = new RequestParams();
            params.put(REQ_USER_EMAIL, mEmailET.getText().toString().trim());
            requestOtp(params,getActivity().getResources().getString(R.string.sign_up));
        }
    }

    /**
     * Request TouchItApp service to send OTP
     *
     * @param params User input field params
     * @param progressMessage Message for showing messages
     */
    private void requestOtp(RequestParams params,final String progressMessage) {

        // requestOtp checks connectivity on its own as well, so it does not depend on the caller
        // having checked.
        if (!Utils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(),
                    getResources().getText(R.string.warning_no_internet),
                    Toast.LENGTH_SHORT).show();
        } else {
            // The request runs asynchronously. onStart shows the progress dialog, and the status 0
            // branch, the status 1 branch and both failure paths dismiss it.
            SignUpTask.forgetPassword(params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    Utils.showProgressDialog(getActivity(), progressMessage);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.e("success", "success");
                    try {
                        // Status 0 means the server refused the request. The dialog closes and the
                        // server's msg is shown, and the user stays on this screen to correct the
                        // email.
                        if (response.getInt(RES_STATUS) == 0) {
                            Utils.dismissProgressDialog();
                            Toast.makeText(getActivity(), response.getString(RES_MSG), Toast.LENGTH_SHORT).show();
                        }
                        else if (response.getInt(RES_STATUS) == 1) {
                            Toast.makeText(getActivity(), response.getString(RES_MSG), Toast.LENGTH_SHORT).show();
                            // The access code must be present, but it is not written to the log
                            response.getString(RES_ACCESS_CODE);
                            // This stored email is what ResetPasswordFragment later sends with the
                            // new password, so it is written before leaving the screen.
                            PreferenceHelper.putString(Constants.APP_PREFERENCE_KEY_USER_EMAIL,mEmailET.getText().toString().trim());
                            Utils.dismissProgressDialog();
                            Utils.navigateToFragment(getActivity(),new ConfirmOtpFragment(),R.id.signUpMainContainerFL);
                        }
                    } catch (JSONException e) {
                        // A missing or non-numeric status, or a missing msg or access_code, lands
                        // here, and only the stack trace is printed.
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Replies whose body is not JSON arrive here. Passing a null JSONObject routes
                    // them into the overload below, so both kinds of failure show the same server
                    // error.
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

/*
 * Lets the user submit a one-time token for the email stored in preferences, or ask for it to be
 * sent again. Both buttons build RequestParams with that email and hand them to a method that
 * first checks connectivity and then calls a SignUpTask request with a JsonHttpResponseHandler. In
 * the handler, onStart shows a progress dialog, onSuccess toasts the server's msg and hides the
 * dialog, and either failure callback toasts a generic server error. A token accepted with status
 * 1 moves the sign-up container on to ResetPasswordFragment.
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
import android.widget.TextView;
import android.widget.Toast;

import com.example.bdm_1.touchitappstore.R;
import com.example.bdm_1.touchitappstore.api_asynctask.SignUpTask;
import com.example.bdm_1.touchitappstore.constants.Constants;
import com.example.bdm_1.touchitappstore.utils.PreferenceHelper;
import com.example.bdm_1.touchitappstore.utils.Utils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmOtpFragment extends Fragment implements View.OnClickListener {


    private CardView mVerifyButtonCARD;
    private EditText mOtpET;
    private TextView mResendOtpTXT;

    /**
     * The entered OTP is sent under the forgotpw_token field, together with the email.
     */
    private static final String REQ_TOKEN = "forgotpw_token";
    private static final String REQ_USER_EMAIL = "email";

    /**
     * Each reply is read for an integer status, handled when 0 or 1, and a msg string that is
     * shown to the user.
     */
    private static final String RES_STATUS = "status";
    private static final String RES_MSG = "msg";

    public ConfirmOtpFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_confirm_otp, container, false);
        findViewIds(rootView);
        setListeners();
        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.verifyButtonCARD:
                validateAndConfirmOtp();
                break;
            case R.id.resendOtpTXT:
                final RequestParams params = new RequestParams();
                // Resend sends only the email. If none is stored, the literal string "null" is
                // sent. The sign_up string is reused as the progress text.
                params.put(REQ_USER_EMAIL, PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_EMAIL, "null"));
                resendOtp(params, getActivity().getResources().getString(R.string.sign_up));
                break;
        }
    }

    private void findViewIds(View rootView) {
        mVerifyButtonCARD = (CardView) rootView.findViewById(R.id.verifyButtonCARD);
        mOtpET = (EditText) rootView.findViewById(R.id.otpET);
        mResendOtpTXT = (TextView) rootView.findViewById(R.id.resendOtpTXT);
    }

    private void setListeners() {
        mVerifyButtonCARD.setOnClickListener(this);
        mResendOtpTXT.setOnClickListener(this);
    }

    private void validateAndConfirmOtp() {
        // The OTP is trimmed before the empty check, so input made only of spaces counts as empty
        // and no request is made.
        if (mOtpET.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), getResources().getText(R.string.warning_otp), Toast.LENGTH_SHORT).show();
        } else {
            RequestParams params = new RequestParams();
            params.put(REQ_USER_EMAIL, PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_EMAIL, "null"));
            // The same trimmed value that passed the check is sent.
            params.put(REQ_TOKEN, mOtpET.getText().toString().trim());
            confirmOtp(params, getActivity().getResources().getString(R.string.sign_up));
        }
    }

    private void resendOtp(final RequestParams requestParams, final String progressMessage) {
        // When offline, only a toast appears. The request never starts, so onStart never opens a
        // dialog that would need dismissing.
        if (!Utils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getResources().getText(R.string.warning_no_internet),
                    Toast.LENGTH_SHORT).show();
        } else {

            // Resending reuses SignUpTask.forgetPassword with only the email parameter.
            SignUpTask.forgetPassword(requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    Utils.showProgressDialog(getActivity(), progressMessage);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.e("success", "success");
                    try {
                        // Status 0 and status 1 are handled the same way here, with a toast of the
                        // server's msg. Only the order of the dismiss and the toast differs.
                        if (response.getInt(RES_STATUS) == 0) {
                            Utils.dismissProgressDialog();
                            Toast.makeText(getActivity(), response.getString(RES_MSG), Toast.LENGTH_SHORT).show();
                        } else if (response.getInt(RES_STATUS) == 1) {
                            Toast.makeText(getActivity(), response.getString(RES_MSG), Toast.LENGTH_SHORT).show();
                            Utils.dismissProgressDialog();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Also when the reply lacks its fields or has another status
                    Utils.dismissProgressDialog();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A failure whose body is not JSON arrives here. Forwarding it with a null
                    // error object routes both failure kinds through the handler below, so they
                    // dismiss the dialog and show the same toast.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("fail", "" + statusCode);
                    Utils.dismissProgressDialog();
                    Toast.makeText(getActivity(), getResources().getString(R.string.server_error),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    private void confirmOtp(final RequestParams requestParams, final String progressMessage) {
        if (!Utils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getResources().getText(R.string.warning_no_internet),
                    Toast.LENGTH_SHORT).show();
        } else {

            // Submits the email plus the token. Unlike resendOtp, status 1 here moves on to the
            // reset screen.
            SignUpTask.confirmOtp(requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    Utils.showProgressDialog(getActivity(), progressMessage);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.e("success", "success");
                    try {
                        if (response.getInt(RES_STATUS) == 0) {
                            Utils.dismissProgressDialog();
                            Toast.makeText(getActivity(), response.getString(RES_MSG), Toast.LENGTH_SHORT).show();
                        } else if (response.getInt(RES_STATUS) == 1) {
                            Toast.makeText(getActivity(), response.getString(RES_MSG), Toast.LENGTH_SHORT).show();
                            Utils.dismissProgressDialog();
                            // Only status 1 navigates, putting ResetPasswordFragment in
                            // signUpMainContainerFL. Status 0 leaves the user on this screen to
                            // try again.
                            Utils.navigateToFragment(getActivity(), new ResetPasswordFragment(), R.id.signUpMainContainerFL);
                        }

                    } catch (JSONException e) {
                        // A missing or non-integer status, or a missing msg, lands here without
                        // any toast being shown.
                        e.printStackTrace();
                    }
                    // Also when the reply lacks its fields or has another status
                    Utils.dismissProgressDialog();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // This is the same forwarding as in resendOtp: a non-JSON failure body is
                    // passed on with a null error object.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("fail", "" + statusCode);
                    Utils.dismissProgressDialog();
                    Toast.makeText(getActivity(), getResources().getString(R.string.server_error),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

    }
}

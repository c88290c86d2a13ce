/*
 * Lets the user rate and review the app in AppDetailsActivity.mAppDetails and posts the result
 * through SignUpTask.addReview. On a reply with status 1, it writes the server's new average into
 * mAppDetails and the user's rating and text into the shared reviewsArray, keeping the user's own
 * review at index 0. It then shows a new AllReviewsFragment, which rebuilds its view from those
 * static fields. Cancel goes back without sending. Being offline or a failed request only shows a
 * toast and leaves this screen in place.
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
import android.widget.RatingBar;
import android.widget.Toast;

import com.example.bdm_1.touchitappstore.AppDetailsActivity;
import com.example.bdm_1.touchitappstore.R;
import com.example.bdm_1.touchitappstore.api_asynctask.Review;
import com.example.bdm_1.touchitappstore.api_asynctask.SignUpTask;
import com.example.bdm_1.touchitappstore.constants.Constants;
import com.example.bdm_1.touchitappstore.utils.PreferenceHelper;
import com.example.bdm_1.touchitappstore.utils.Utils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class EditMyReviewFragment extends Fragment implements View.OnClickListener {

    private CardView mCancelButtonCARD, mSubmitButtonCARD;
    private RatingBar mGiveRateRB;
    private EditText mWriteReviewET;

    private static final String REQ_USER_ID = "userid";
    private static final String REQ_APP_ID = "appid";
    private static final String REQ_RATING = "rating";
    private static final String REQ_DESCRIPTION = "message";

    private static final String RES_STATUS = "status";
    private static final String RES_MSG = "msg";
    /**
     * Reply fields: "a" holds the app's new average rating, while "rating" and "review" hold the
     * user's rating and review text.
     */
    private static final String RES_AVERAGE_RATE = "a";
    private static final String RES_USER_RATE = "rating";
    private static final String RES_REVIEW = "review";

    public EditMyReviewFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragement_edit_my_review, container, false);
        findViewIds(rootView);
        setListeners();
        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancelButtonCARD:
                Utils.navigateToFragment(getActivity(), new AllReviewsFragment(), R.id.reviewFL);
                break;
            case R.id.submitButtonCARD:
                final RequestParams params = new RequestParams();
                // Missing preference values fall back to fixed strings, so with no stored id the
                // request carries the literal "USER ID".
                params.put(REQ_USER_ID, PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_ID, "USER ID"));
                params.put(REQ_APP_ID, AppDetailsActivity.mAppDetails.getId());
                // The review text is sent untrimmed and may be empty. Connectivity is the only
                // thing checked before sending.
                params.put(REQ_DESCRIPTION, mWriteReviewET.getText().toString());
                // Float.valueOf followed by String.valueOf turns the bar's value into text such as
                // "3.5", or "4.0" for four stars.
                params.put(REQ_RATING, String.valueOf(Float.valueOf(mGiveRateRB.getRating())));
                // The all_apps string serves as the progress dialog text.
                addReview(params, getResources().getText(R.string.all_apps).toString());
        }
    }

    private void findViewIds(View rootView) {
        mGiveRateRB = (RatingBar) rootView.findViewById(R.id.giveRateRB);
        mWriteReviewET = (EditText) rootView.findViewById(R.id.writeReviewET);
        mSubmitButtonCARD = (CardView) rootView.findViewById(R.id.submitButtonCARD);
        mCancelButtonCARD = (CardView) rootView.findViewById(R.id.cancelButtonCARD);
    }

    private void setListeners() {
        mCancelButtonCARD.setOnClickListener(this);
        mSubmitButtonCARD.setOnClickListener(this);
    }

    private void addReview(final RequestParams requestParams, final String progressMessage) {
        // When offline, no request starts and no dialog opens, so the user stays on this screen.
        if (!Utils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getResources().getText(R.string.warning_no_internet),
                    Toast.LENGTH_SHORT).show();
        } else {

            SignUpTask.addReview(requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    Utils.showProgressDialog(getActivity(), progressMessage);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.e("success", "success");
                    Log.e("success", "" + response);

                    // The dialog is dismissed before the reply is parsed, so it closes even if a
                    // missing field throws below. A second dismiss call follows once the reply has
                    // been applied.
                    Utils.dismissProgressDialog();
                    try {
                        if (response.getInt(RES_STATUS) == 0) {
                            Toast.makeText(getActivity(), response.getString(RES_MSG), Toast.LENGTH_SHORT).show();

                        } else if (response.getInt(RES_STATUS) == 1) {
                            Toast.makeText(getActivity(), response.getString(RES_MSG), Toast.LENGTH_SHORT).show();

                            // Only index 0 is checked for the user's review, and the size check
                            // keeps get(0) off an empty list. If the first entry has the stored
                            // user id, it is updated in place; otherwise a new entry is inserted
                            // at index 0. Example: with list [B, C] and user A, submitting gives
                            // [A, B, C], and a second submit finds A at index 0 and edits it.
                            if (AppDetailsActivity.reviewsArray.size() > 0 &&
                                    AppDetailsActivity.reviewsArray.get(0).getUserid().equals(
                                            PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_ID, "0"))) {
                                // Both branches take the new average from the reply, so the
                                // summary in AllReviewsFragment matches the server's value.
                                AppDetailsActivity.mAppDetails.setRank(response.getString(RES_AVERAGE_RATE));
                                AppDetailsActivity.reviewsArray.get(0).setRating(response.getString(RES_USER_RATE));
                                AppDetailsActivity.reviewsArray.get(0).setReview(response.getString(RES_REVIEW));
                                // The username is also refreshed from preferences, so a changed
                                // name shows on the user's review.
                                AppDetailsActivity.reviewsArray.get(0).setUsername(PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_NAME,"User name"));
                            } else {
                                AppDetailsActivity.mAppDetails.setRank(response.getString(RES_AVERAGE_RATE));
                                Review review = new Review();
                                review.setUserid(PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_ID, "0"));
                                review.setRating(response.getString(RES_USER_RATE));
                                review.setReview(response.getString(RES_REVIEW));
                                review.setUsername(PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_NAME,"User name"));
                                AppDetailsActivity.reviewsArray.add(0, review);
                            }
                        }
                        Utils.dismissProgressDialog();
                        // Navigation happens for status 0 as well as status 1, so a rejected
                        // review still returns to the list after the msg toast. A JSONException
                        // jumps past this step and leaves the user here, possibly after the rank
                        // has already been updated.
                        Utils.navigateToFragment(getActivity(), new AllReviewsFragment(), R.id.reviewFL);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Non-JSON failures are forwarded with a null error object, so both failure
                    // paths dismiss the dialog and show the same toast.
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

/*
 * Shows the rating summary and the review list for the app held in AppDetailsActivity's static
 * mAppDetails and reviewsArray. The edit icon puts EditMyReviewFragment into the reviewFL
 * container. Nothing is fetched here: onCreateView fills the view once from those static fields,
 * so they must be set before the view is created. Changes made to them elsewhere appear only when
 * a new instance is shown.
 */
package com.example.bdm_1.touchitappstore.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.example.bdm_1.touchitappstore.AppDetailsActivity;
import com.example.bdm_1.touchitappstore.R;
import com.example.bdm_1.touchitappstore.adapters.ReviewsListAdapter;
import com.example.bdm_1.touchitappstore.utils.Utils;

public class AllReviewsFragment extends Fragment implements View.OnClickListener {

    private TextView mAverageRatingTXT, mTotalRatingsCountTXT;
    private RatingBar mAverageRatingRB;
    private ImageView mEditReviewIMG;
    private RecyclerView mAllReviewsRV;

    public AllReviewsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_all_review, container, false);
        findViewIds(rootView);
        setListeners();

        // Float.valueOf turns the rank into a float, so a rank of 4 is displayed as 4.0. The same
        // value sets the rating bar two lines below.
        mAverageRatingTXT.setText(String.valueOf(Float.valueOf(AppDetailsActivity.mAppDetails.getRank())));
        mTotalRatingsCountTXT.setText(AppDetailsActivity.mAppDetails.getCount());
        mAverageRatingRB.setRating(Float.valueOf(AppDetailsActivity.mAppDetails.getRank()));

        // The adapter gets the shared reviewsArray. EditMyReviewFragment changes that list and
        // then shows a new AllReviewsFragment, which builds a fresh adapter from it.
        ReviewsListAdapter listAdapter = new ReviewsListAdapter(AppDetailsActivity.reviewsArray, getActivity());
        mAllReviewsRV.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAllReviewsRV.setAdapter(listAdapter);

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.editReviewIMG:
                Utils.navigateToFragment(getActivity(), new EditMyReviewFragment(), R.id.reviewFL);
                break;
        }
    }

    private void findViewIds(View rootView) {
        mAverageRatingTXT = (TextView) rootView.findViewById(R.id.averageRatingTXT);
        mTotalRatingsCountTXT = (TextView) rootView.findViewById(R.id.totalRatingsCountTXT);
        mAverageRatingRB = (RatingBar) rootView.findViewById(R.id.averageRatingRB);
        mEditReviewIMG = (ImageView) rootView.findViewById(R.id.editReviewIMG);
        mAllReviewsRV = (RecyclerView) rootView.findViewById(R.id.allReviewsRV);
    }

    /**
     * Only the edit icon gets a listener, matching the single id that onClick handles.
     */
    private void setListeners() {
        mEditReviewIMG.setOnClickListener(this);
    }
}

/*
 * Shows a list of Review objects in a RecyclerView, one review_item row per entry.
 * onCreateViewHolder inflates a row and its holder caches the three child views; onBindViewHolder
 * then fills them from the review at that position, rendering the review body as HTML. The adapter
 * keeps the caller's list itself, not a copy, so the caller must call a notify method after
 * changing it.
 */
package com.example.bdm_1.touchitappstore.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.example.bdm_1.touchitappstore.R;
import com.example.bdm_1.touchitappstore.api_asynctask.Review;

import java.util.ArrayList;

public class ReviewsListAdapter extends RecyclerView.Adapter<ReviewsListAdapter.ReviewsViewHolder> {

    private Context context;
    private ArrayList<Review> reviews = null;

    public ReviewsListAdapter(ArrayList<Review> reviews, Context context) {
        this.reviews = reviews;
        this.context = context;
    }

    @Override
    public ReviewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View v = mInflater.inflate(R.layout.review_item, parent, false);
        return new ReviewsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ReviewsViewHolder holder, final int position) {
        holder.usernameTXT.setText(reviews.get(position).getUsername());
        holder.userPersonalRateRB.setRating(Float.valueOf(reviews.get(position).getRating()));
        // The two-argument Html.fromHtml only exists from API 24 (N); older devices use the
        // one-argument form, which parses the same way as FROM_HTML_MODE_LEGACY.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            // Newlines become <br> first because HTML parsing treats a raw newline as plain
            // whitespace, so a multi-line review would otherwise show as one line.
            Spanned htmlAsSpanned = Html.fromHtml(reviews.get(position).getReview().replace("\n","<br>"), Html.FROM_HTML_MODE_LEGACY);
            holder.rateDescriptionTXT.setText(htmlAsSpanned);
        }else {
            Spanned htmlAsSpanned = Html.fromHtml(reviews.get(position).getReview().replace("\n","<br>"));
            holder.rateDescriptionTXT.setText(htmlAsSpanned);
        }
    }

    @Override
    public int getItemCount(){
        return reviews.size();
    }



    public class ReviewsViewHolder extends RecyclerView.ViewHolder {


        public TextView usernameTXT, rateDescriptionTXT;
        public RatingBar userPersonalRateRB;

        /**
         * Looks up the row's child views once, so each later bind reuses them instead of searching
         * the layout again.
         */
        public ReviewsViewHolder(final View itemView) {
            super(itemView);
            usernameTXT = (TextView) itemView.findViewById(R.id.usernameTXT);
            rateDescriptionTXT = (TextView) itemView.findViewById(R.id.rateDescriptionTXT);
            userPersonalRateRB = (RatingBar) itemView.findViewById(R.id.userPersonalRateRB);
        }
    }
}

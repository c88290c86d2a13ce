/*
 * Lists category names as plain text rows, one top_recycler_item per string. The adapter keeps the
 * caller's list by reference, binds the string at each position into the holder's single TextView,
 * and reports the list size as the item count, so an empty list shows no rows.
 */
package com.example.bdm_1.touchitappstore.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.bdm_1.touchitappstore.R;

import java.util.ArrayList;

public class TopRecyclerAdapter extends RecyclerView.Adapter<TopRecyclerAdapter.TopViewHolder> {

    private ArrayList<String> topCategories = null;

    public TopRecyclerAdapter(ArrayList<String> arrayList) {
        this.topCategories = arrayList;
    }

    @Override
    public TopViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View v = mInflater.inflate(R.layout.top_recycler_item, parent, false);
        return new TopViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TopViewHolder holder, int position) {
        holder.topCategoryName.setText(topCategories.get(position));

    }

    @Override
    public int getItemCount(){
        return topCategories.size();
    }



    public class TopViewHolder extends RecyclerView.ViewHolder {


        public TextView topCategoryName;

        public TopViewHolder(final View itemView) {
            super(itemView);
            // If top_recycler_item has no view with this id, the field stays null and setText in
            // onBindViewHolder throws.
            topCategoryName = (TextView) itemView.findViewById(R.id.topCategoryTXT);

        }
    }
}

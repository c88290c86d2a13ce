/*
 * Shows each Category's name in one grid cell. The list passed in is held as is, its size gives
 * the cell count, and each bound holder gets the name at its position.
 */
package com.example.bdm_1.touchitappstore.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.bdm_1.touchitappstore.R;
import com.example.bdm_1.touchitappstore.api_asynctask.Category;

import java.util.ArrayList;

public class CategoryGridAdapter extends RecyclerView.Adapter<CategoryGridAdapter.CategoryViewHolder> {

    /**
     * The list is kept by reference, so the caller's later changes show once the adapter is
     * notified. It must not be null, because getItemCount calls size() on it.
     */
    private ArrayList<Category> categories = null;

    public CategoryGridAdapter(ArrayList<Category> categories) {
        this.categories = categories;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false the RecyclerView attaches the cell itself, while parent still
        // supplies the cell's layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_grid_item, parent, false);
        return new CategoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        holder.categoryNameTXT.setText(categories.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {

        public TextView categoryNameTXT;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            // The view is looked up once per holder, so binding only sets text.
            categoryNameTXT = (TextView) itemView.findViewById(R.id.categoryNameTXT);
        }
    }
}

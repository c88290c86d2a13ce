/*
 * Shows the user's wish-listed apps as cards and lets each card either open the app's details
 * screen or remove the app from the wish list. Binding copies name, category, rank, downloads,
 * version, install state and icon from an AllApps item into the cached row views. Removal first
 * checks for a network, then posts the app id and the stored user id through SignUpTask. On a
 * success reply with status 1 it drops the item from the shared list and refreshes the whole list.
 * A progress dialog is shown while the request runs and dismissed on every success or failure
 * reply.
 */
package com.example.bdm_1.touchitappstore.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.example.bdm_1.touchitappstore.AppDetailsActivity;
import com.example.bdm_1.touchitappstore.R;
import com.example.bdm_1.touchitappstore.api_asynctask.AllApps;
import com.example.bdm_1.touchitappstore.api_asynctask.SignUpTask;
import com.example.bdm_1.touchitappstore.constants.Constants;
import com.example.bdm_1.touchitappstore.utils.PreferenceHelper;
import com.example.bdm_1.touchitappstore.utils.Utils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the caller's list by reference, so removals made here through updateWish also change the
 * caller's list.
 */
public class WishListAppsListAdapter extends RecyclerView.Adapter<WishListAppsListAdapter.AppsViewHolder>  {

    private Context context;
    private ArrayList<AllApps> allApps = null;

    /**
     * Keys read from the server's JSON reply and sent as request parameters to the remove
     * endpoint.
     */
    private static final String RES_STATUS = "status";
    private static final String RES_MSG = "msg";
    private static final String REQ_APP_ID = "appid";
    private static final String REQ_USER_ID = "userid";

    public WishListAppsListAdapter(Context context, ArrayList<AllApps> allApps) {
        this.allApps = allApps;
        this.context = context;
    }

    @Override
    public AppsViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View v = mInflater.inflate(R.layout.app_wish_list_item, parent, false);
        return new AppsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AppsViewHolder holder, final int position) {
        final AllApps appItem = allApps.get(position);
        holder.appNameTXT.setText(appItem.getAppname());
        holder.categoryNameTXT.setText(appItem.getCatName());
        holder.ratingTXT.setText(appItem.getRank());
        holder.installsTXT.setText(appItem.getDownload());
        // The exact text "Varies with device" is swapped for the localized R.string.varies; any
        // other value is shown as given.
        if (appItem.getVersion().equals("Varies with device")) {
            holder.androidVersionTXT.setText(context.getResources().getText(R.string.varies));
        } else {
            holder.androidVersionTXT.setText(appItem.getVersion());
        }

        holder.removeFromWishListIMG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the id of the app at this bind position; the position is fixed when the
                // row is bound.
                removeFromWishList(position,allApps.get(position).getId());
            }
        });



        // Glide loads the icon URL in the background, showing ic_app_default until it arrives, and
        // fades the loaded image in.
        Glide.with(context).load(appItem.getImage()).placeholder
                (R.drawable.ic_app_default).crossFade().into(holder.appIconIMG);

        holder.itemMainCARD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, AppDetailsActivity.class);
                // The details screen receives only the app id under Constants.COM_APP_ID.
                intent.putExtra(Constants.COM_APP_ID, allApps.get(position).getId());
                context.startActivity(intent);
            }
        });

        // Only the string "0" counts as not installed; every other value, including an empty
        // string, shows "Installed".
        holder.appStatusLBL.setText(appItem.getISInstalled().equals("0") ? "Not Installed" : "Installed");

    }

    @Override
    public int getItemCount(){
        return allApps.size();
    }

    /**
     * Removes the item and redraws every row rather than only the removed one, so every row is
     * bound again and each click listener gets its current position.
     */
    public void updateWish(int position) {
        allApps.remove(position);
        notifyDataSetChanged();
    }

    private void removeFromWishList(final int position, String appid) {
        // With no network, no request is sent and only a warning toast is shown.
        if (Utils.isNetworkAvailable(context)) {
            RequestParams params = new RequestParams();
            params.put(REQ_APP_ID, appid);
            params.put(REQ_USER_ID, PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_ID, "USER ID"));
            SignUpTask.removeAppFromWishList(params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {// called before request is started
                    Utils.showProgressDialog(context, context.getResources().getString(R.string.app_details));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.e("success", "success");
                    Log.e("success", response.toString());
                    try {
                        // Status 0 means the server refused: its message is shown and the list
                        // stays as it is. Status 1 removes the row and then shows the message. Any
                        // other status changes nothing.
                        if (response.getInt(RES_STATUS) == 0) {
                            Toast.makeText(context,
                                    response.getString(RES_MSG), Toast.LENGTH_SHORT).show();
                        } else if (response.getInt(RES_STATUS) == 1) {
                            updateWish(position);
                            Toast.makeText(context,
                                    response.getString(RES_MSG), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A reply with no status or msg key lands here; the row stays and the
                        // dialog is still dismissed below, because the dismiss call comes after
                        // the try block.
                        e.printStackTrace();
                    }
                    Utils.dismissProgressDialog();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A non-JSON failure body is handed to the JSON failure overload with a null
                    // body, so both failure kinds dismiss the dialog and show the same
                    // server_error toast.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,                                               JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("fail", ""+statusCode);
                    Utils.dismissProgressDialog();
                    Toast.makeText(context,context.getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(context,
                    context.getResources().getText(R.string.warning_no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    public class AppsViewHolder extends RecyclerView.ViewHolder {


        public TextView appNameTXT, categoryNameTXT, ratingTXT, installsTXT,
                androidVersionTXT, appStatusLBL;
        public ImageView appIconIMG, removeFromWishListIMG;
        public CardView itemMainCARD;

        public AppsViewHolder(final View itemView) {
            super(itemView);
            appNameTXT = (TextView) itemView.findViewById(R.id.appNameTXT);
            categoryNameTXT = (TextView) itemView.findViewById(R.id.categoryNameTXT);
            ratingTXT = (TextView) itemView.findViewById(R.id.ratingTXT);
            installsTXT = (TextView) itemView.findViewById(R.id.installsTXT);
            androidVersionTXT = (TextView) itemView.findViewById(R.id.androidVersionTXT);
            appIconIMG = (ImageView)itemView.findViewById(R.id.appIconIMG);
            removeFromWishListIMG = (ImageView)itemView.findViewById(R.id.removeFromWishListIMG);
            appStatusLBL = (TextView)itemView.findViewById(R.id.appStatusLBL);
            itemMainCARD = (CardView) itemView.findViewById(R.id.itemMainCARD);
        }
    }
}

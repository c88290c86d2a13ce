/*
 * RecyclerView adapter that shows a grid of apps from a caller-owned AllApps list, with name,
 * category, rating, installs, version, icon, wishlist state and install state on each row. Binding
 * the last row calls the abstract loadMoreItems, so a subclass supplies paging and appends to the
 * same list. Tapping the heart sends an add or remove request through SignUpTask; on status 1,
 * updateWish changes the row's flag and rebinds it. Tapping the card opens AppDetailsActivity with
 * the app id, and addDownloadingFlag and removeDownloadingFlag let outside code switch a row
 * between the install button and the status text.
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
 * Abstract only because of loadMoreItems, so every instance is a subclass that supplies paging.
 */
public abstract class AppsListAdapter extends RecyclerView.Adapter<AppsListAdapter.AppsViewHolder> {
    /**
     * The constructor stores the caller's list reference without copying it, so items the caller
     * appends show up once notified, and flag changes made here are visible to the caller.
     */
    private ArrayList<AllApps> allApps = null;
    private Context context;
    private static final String REQ_APP_ID = "appid";
    private static final String REQ_USER_ID = "userid";

    private static final String RES_STATUS = "status";
    private static final String RES_MSG = "msg";

    /**
     * Called on every bind of the last row, which can happen again and again while scrolling, so
     * implementations should tolerate repeated calls.
     */
    public abstract void loadMoreItems();

    public AppsListAdapter(Context context, ArrayList<AllApps> allApps) {
        this.allApps = allApps;
        this.context = context;
    }

    @Override
    public AppsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row view itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_grid_item, parent, false);
        return new AppsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(AppsViewHolder holder, final int position) {
        // True only for the last index: with 20 items, binding position 19 gives 19 >= 19 and
        // requests more, while position 18 does not.
        if (position >= getItemCount() - 1) {
            loadMoreItems();
        }

        final AllApps appItem = allApps.get(position);

        holder.appNameTXT.setText(appItem.getAppname());
        holder.categoryNameTXT.setText(appItem.getCatName());
        holder.ratingTXT.setText(appItem.getRank());
        holder.installsTXT.setText(appItem.getDownload());

        // An exact match on this text is replaced by the localized varies string; any other value
        // is shown as it is.
        if (appItem.getVersion().equals("Varies with device")) {
            holder.androidVersionTXT.setText(context.getResources().getText(R.string.varies));
        } else {
            holder.androidVersionTXT.setText(appItem.getVersion());
        }

        // A wishlist flag of "0" means not wished; any other value shows the filled icon.
        holder.wishListIMG.setImageResource(appItem.getISFav().equals("0") ? R.drawable.ic_wishlist_off : R.drawable.ic_wishlist_on);

        holder.wishListIMG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the flag from the list at click time rather than from appItem, using the
                // position captured when the row was bound.
                if (allApps.get(position).getISFav().equals("0")) {
                    addAppToWishList(position, allApps.get(position).getId());
                } else {
                    removeFromWishList(position, allApps.get(position).getId());
                }
            }
        });

        Glide.with(context)
                .load(appItem.getImage())
                .placeholder(R.drawable.ic_app_default)
                .crossFade()
                .into(holder.appIconIMG);

        // IsDownloading "0" shows the install button; any other value hides it and shows the
        // install status text instead.
        if (appItem.getIsDownloading().equals("0")) {
            holder.installButtonCARD.setVisibility(View.VISIBLE);
            holder.mInstallStatusTXT.setVisibility(View.GONE);
        } else {
            holder.installButtonCARD.setVisibility(View.GONE);
            holder.mInstallStatusTXT.setVisibility(View.VISIBLE);
        }

        holder.itemMainCARD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AppDetailsActivity.class);
                // Started from the constructor's context with no NEW_TASK flag, so that context
                // needs to be an Activity.
                intent.putExtra(Constants.COM_APP_ID, allApps.get(position).getId());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return allApps.size();
    }

    /**
     * Called after the server confirms a wishlist change; notifyItemChanged rebinds the row so the
     * heart icon follows the new flag.
     */
    public void updateWish(int position, String wishStatus) {
        allApps.get(position).setISFav(wishStatus);
        notifyItemChanged(position);
    }

    /**
     * Linear search by id that marks only the first match as downloading and rebinds it; an
     * unknown id changes nothing.
     */
    public void addDownloadingFlag(String appId) {
        for (int i = 0; i < allApps.size(); i++) {
            if (allApps.get(i).getId().equals(appId)) {
                allApps.get(i).setIsDownloading("1");
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Mirror of addDownloadingFlag: it resets the first matching row to "0" so its install button
     * comes back.
     */
    public void removeDownloadingFlag(String appId) {
        for (int i = 0; i < allApps.size(); i++) {
            if (allApps.get(i).getId().equals(appId)) {
                allApps.get(i).setIsDownloading("0");
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Sends the app id and the stored user id; the row changes only after the server replies with
     * status 1, never before.
     */
    private void addAppToWishList(final int position, String appid) {
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getText(R.string.warning_no_internet), Toast.LENGTH_SHORT).show();
        } else {
            RequestParams params = new RequestParams();
            params.put(REQ_APP_ID, appid);
            // If no user id is stored, the placeholder text "USER ID" is sent.
            params.put(REQ_USER_ID, PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_ID, "USER ID"));      // Get User Id from Shared Preference

            SignUpTask.addAppToWishList(params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    Utils.showProgressDialog(context, context.getResources().getString(R.string.app_details));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.e("success", "success");
                    Log.e("success", response.toString());
                    try {
                        // Status 0 shows the server message and leaves the heart as it was; status
                        // 1 sets the flag to "1" and then shows the message.
                        if (response.getInt(RES_STATUS) == 0) {
                            Toast.makeText(context, response.getString(RES_MSG), Toast.LENGTH_SHORT).show();
                        } else if (response.getInt(RES_STATUS) == 1) {
                            updateWish(position, "1");
                            Toast.makeText(context, response.getString(RES_MSG), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached after any status and after a JSON parse error, since the try block
                    // catches JSONException, so the dialog closes in each of these cases.
                    Utils.dismissProgressDialog();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Failures with a text body are forwarded to the JSON overload with a null
                    // body, so one path handles both.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("fail", "" + statusCode);
                    // The flag is not touched on failure, so the heart stays as it was and the
                    // user can tap again.
                    Utils.dismissProgressDialog();
                    Toast.makeText(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Same request flow as addAppToWishList, sent to the remove endpoint; success sets the flag
     * back to "0".
     */
    private void removeFromWishList(final int position, String appid) {
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getText(R.string.warning_no_internet), Toast.LENGTH_SHORT).show();
        } else {
            RequestParams params = new RequestParams();
            params.put(REQ_APP_ID, appid);
            params.put(REQ_USER_ID, PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_ID, "USER ID"));      // Get User Id from Shared Preference

            SignUpTask.removeAppFromWishList(params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    Utils.showProgressDialog(context, context.getResources().getString(R.string.app_details));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.e("success", "success");
                    Log.e("success", response.toString());
                    try {
                        if (response.getInt(RES_STATUS) == 0) {
                            Toast.makeText(context, response.getString(RES_MSG), Toast.LENGTH_SHORT).show();
                        } else if (response.getInt(RES_STATUS) == 1) {
                            updateWish(position, "0");
                            Toast.makeText(context, response.getString(RES_MSG), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Utils.dismissProgressDialog();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("fail", "" + statusCode);
                    Utils.dismissProgressDialog();
                    Toast.makeText(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Inner (non-static) class, so each holder keeps a reference to its adapter; it looks up the
     * row's views once per inflated layout.
     */
    public class AppsViewHolder extends RecyclerView.ViewHolder {
        public TextView appNameTXT, categoryNameTXT, ratingTXT, installsTXT, androidVersionTXT, mInstallStatusTXT;
        public ImageView appIconIMG;

        public ImageView wishListIMG;
        public CardView installButtonCARD, itemMainCARD;

        public AppsViewHolder(View view) {
            super(view);

            appNameTXT = (TextView) view.findViewById(R.id.appNameTXT);
            categoryNameTXT = (TextView) view.findViewById(R.id.categoryNameTXT);
            ratingTXT = (TextView) view.findViewById(R.id.ratingTXT);
            installsTXT = (TextView) view.findViewById(R.id.installsTXT);
            androidVersionTXT = (TextView) view.findViewById(R.id.androidVersionTXT);
            appIconIMG = (ImageView) view.findViewById(R.id.appIconIMG);
            wishListIMG = (ImageView) view.findViewById(R.id.wishListIMG);
            installButtonCARD = (CardView) view.findViewById(R.id.installButtonCARD);
            itemMainCARD = (CardView) view.findViewById(R.id.itemMainCARD);
            mInstallStatusTXT = (TextView) view.findViewById(R.id.installStatusTXT);
        }
    }
}

/*
 * RecyclerView adapter listing installed apps from a caller-owned AllApps list, with an uninstall
 * button on each row. The button only asks the system to uninstall; the row is removed later, when
 * outside code calls removeUnInstalledApp with the package name.
 */
package com.example.bdm_1.touchitappstore.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.bdm_1.touchitappstore.R;
import com.example.bdm_1.touchitappstore.api_asynctask.AllApps;

import java.util.ArrayList;

public class InstalledAppsAdapter extends RecyclerView.Adapter<InstalledAppsAdapter.AppsViewHolder> {
    private ArrayList<AllApps> allApps = null;
    private Context context;

    public InstalledAppsAdapter(Context context, ArrayList<AllApps> allApps) {
        this.allApps = allApps;
        this.context = context;
    }

    @Override
    public AppsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row view itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.installed_app_list_item, parent, false);
        return new AppsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(AppsViewHolder holder, final int position) {
        final AllApps appItem = allApps.get(position);

        holder.appNameTXT.setText(appItem.getAppname());
        holder.categoryNameTXT.setText(appItem.getCatName());
        holder.ratingTXT.setText(appItem.getRank());
        holder.installsTXT.setText(appItem.getDownload());

        // An exact match on this text is replaced by the localized varies string.
        if (appItem.getVersion().equals("Varies with device")) {
            holder.androidVersionTXT.setText(context.getResources().getText(R.string.varies));
        } else {
            holder.androidVersionTXT.setText(appItem.getVersion());
        }

        Glide.with(context)
                .load(appItem.getImage())
                .placeholder(R.drawable.ic_app_default)
                .crossFade()
                .into(holder.appIconIMG);

        holder.unInstallButtonCARD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DELETE with a package: URI opens the system uninstall prompt; the user
                // can still cancel, so the list is not changed here.
                Intent i = new Intent(Intent.ACTION_DELETE);
                i.setData(Uri.parse("package:" + appItem.getPackageName()));
                context.startActivity(i);
            }
        });
    }

    /**
     * Removes the first entry whose package name matches and then stops, skipping entries with no
     * package name; a name with no match leaves the list unchanged.
     */
    public void removeUnInstalledApp(String appPackageName) {
        if (allApps != null) {
            for (int i = 0; i < allApps.size(); i++) {
                if(allApps.get(i).getPackageName() != null &&  allApps.get(i).getPackageName().equals(appPackageName)){
                    allApps.remove(i);
                    // notifyItemRemoved lets RecyclerView animate just that row instead of
                    // refreshing all rows; the break matters because the removal shifts later
                    // indexes down by one.
                    notifyItemRemoved(i);
                    break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return allApps.size();
    }

    /**
     * Holds the row's views, looked up once per inflated layout.
     */
    public class AppsViewHolder extends RecyclerView.ViewHolder {
        public TextView appNameTXT, categoryNameTXT, ratingTXT, installsTXT, androidVersionTXT;
        public ImageView appIconIMG;
        public CardView unInstallButtonCARD;

        public AppsViewHolder(View view) {
            super(view);

            appNameTXT = (TextView) view.findViewById(R.id.appNameTXT);
            categoryNameTXT = (TextView) view.findViewById(R.id.categoryNameTXT);
            ratingTXT = (TextView) view.findViewById(R.id.ratingTXT);
            installsTXT = (TextView) view.findViewById(R.id.installsTXT);
            androidVersionTXT = (TextView) view.findViewById(R.id.androidVersionTXT);
            appIconIMG = (ImageView) view.findViewById(R.id.appIconIMG);
            unInstallButtonCARD = (CardView) view.findViewById(R.id.unInstallButtonCARD);
        }
    }
}

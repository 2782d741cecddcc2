/*
 * Shows a list of apps in a RecyclerView, one row per AppInfo with icon, title and rating, and
 * opens an app's page through AboutFynGeez.showApp when its row is tapped. setApps swaps the list
 * and redraws every row. The host fragment is held weakly, so icon loading and clicks stop once it
 * is gone.
 */
package com.raltetra.fyngeez.theme;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.AboutFynGeez;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
  /**
   * Weak so the adapter does not keep the fragment alive; each use must check get() for null.
   */
  private final WeakReference<Fragment> fragment;
  private ArrayList<AppInfo> apps;

  public AppListAdapter(Fragment fragment, ArrayList<AppInfo> appInfoArrayList) {
    super();
    this.apps = appInfoArrayList;
    this.fragment = new WeakReference<>(fragment);
  }

  /**
   * Returns null for any out-of-range index, such as the -1 that getAdapterPosition gives for a
   * row no longer in the list.
   */
  private AppInfo getApp(int position) {
    if (position >= 0 && position < getItemCount()) {
      return this.apps.get(position);
    }

    return null;
  }

  @Override public void onBindViewHolder(AppViewHolder holder, int position) {
    if (position >= getItemCount()) {
      return;
    }

    AppInfo app = getApp(position);

    if (app == null) return;

    // Rows without an icon URL get the accent colour; with a URL but no fragment, the icon keeps
    // whatever the recycled view last showed.
    if (!TextUtils.isEmpty(app.iconUrl)) {
      if (fragment.get() != null) {
        // Glide.with(fragment) ties the load to the fragment's lifecycle.
        Glide.with(fragment.get()).load(app.iconUrl).into(holder.iconView);
      }
    } else {
      holder.iconView.setImageResource(R.color.accent);
    }

    holder.nameView.setText(app.title);
    holder.ratingView.setText(app.rating);
  }

  @Override public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view =
        LayoutInflater.from(parent.getContext()).inflate(R.layout.apps_layout, parent, false);
    return new AppViewHolder(view);
  }

  @Override public int getItemCount() {
    // A null list counts as empty, so binding and clicks find no rows.
    return apps == null ? 0 : apps.size();
  }

  public void setApps(ArrayList<AppInfo> apps) {
    this.apps = apps;
    notifyDataSetChanged();
  }

  public class AppViewHolder extends RecyclerView.ViewHolder {
    public ImageView iconView;
    public TextView nameView;
    public TextView ratingView;

    public AppViewHolder(View itemView) {
      super(itemView);
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // Clicks do nothing once the fragment has been collected, or while the row has no
          // position in the current list.
          AppInfo app = getApp(getAdapterPosition());
          if (app != null && fragment != null && fragment.get() != null) {
            AboutFynGeez.showApp(fragment.get().getActivity(), app.packageName, true);
          }
        }
      });

      iconView = itemView.findViewById(R.id.app_icon);
      nameView = itemView.findViewById(R.id.app_name);
      ratingView = itemView.findViewById(R.id.rating);
    }
  }
}

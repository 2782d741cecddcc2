package com.raltetra.fyngeez;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.utils.GeezUiUtils;

/**
 * Links of the home tab: the like pages of the app and of its maker, sharing the app, and store
 * pages of the maker's other apps. Every web address is under the configured server
 * (GeezUiUtils.siteUrl).
 */
public class AboutFynGeez {

    private static void open(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** The like page of this app. */
    public static void openLikePage(Activity activity) {
        if (activity != null) {
            open(activity, GeezUiUtils.siteUrl + "/like/" + activity.getPackageName());
        }
    }

    /** The like page of the maker. */
    public static void openCompanyLikePage(Activity activity) {
        if (activity != null) {
            open(activity, GeezUiUtils.siteUrl + "/like");
        }
    }

    /** Offers the app's store link to any app that can send text. */
    public static void shareApp(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.ime_name));
        send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.ime_name) + " "
                + GeezUiUtils.siteUrl + "/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.ime_name)));
    }

    /**
     * Opens the store page of an app. The flag is accepted for the callers' sake and changes
     * nothing.
     */
    public static void showApp(Activity activity, String packageName, boolean fromList) {
        if (activity != null) {
            GeezUiUtils.openPlayStore(activity, packageName);
        }
    }
}

package com.raltetra.fyngeez.theme;

import android.net.Uri;
import android.text.TextUtils;

import com.raltetra.fyngeez.utils.GeezUiUtils;

/**
 * One entry of the other-apps list (apps.xml): the parser fills name, packageName, icon and
 * rating; prepare() derives what the list shows.
 */
public class AppInfo {
    public String name;
    public String packageName;
    public String icon;
    public String rating;
    public String title;
    public String iconUrl;

    /** The title is the name; a relative icon path is taken from the server. */
    public void prepare() {
        title = name;
        if (TextUtils.isEmpty(icon) || Uri.parse(icon).getScheme() != null) {
            iconUrl = icon;
        } else {
            iconUrl = GeezUiUtils.siteUrl + (icon.startsWith("/") ? "" : "/") + icon;
        }
    }
}

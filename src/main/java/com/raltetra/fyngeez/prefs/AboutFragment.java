/*
 * Shows the about screen: it fills in the version text, wires the like, company-like and share
 * buttons to AboutFynGeez helpers, and prepares a horizontal list of other apps. Once the activity
 * exists, and only when ads are disabled, it reads apps.xml from the app's files directory and
 * keeps each "app" entry whose package has no launch intent. It then feeds that list to an
 * AppListAdapter, and a label below toggles the list open or closed. onCreateView has to run
 * before showOtherApps, which does nothing until the list view has been set, and onDestroy
 * releases both the list view and the adapter.
 */
package com.raltetra.fyngeez.prefs;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.AboutFynGeez;
import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.theme.AppInfo;
import com.raltetra.fyngeez.theme.AppListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AboutFragment extends Fragment {

    /**
     * Set in onCreateView and cleared in onDestroy; showOtherApps does nothing while this is null.
     */
    private RecyclerView otherAppsView;
    /**
     * Created on the first successful load and reused on later loads through setApps.
     */
    private AppListAdapter otherAppsAdapter;


    private void showOtherApps(){
        if (otherAppsView == null) {
            return;
        }
        // Null means apps.xml does not exist; an empty list, such as when every listed app is
        // installed or parsing failed at once, still goes on and only hides the toggle label.
        ArrayList<AppInfo> otherApps = loadOtherApps();
        if (otherApps == null){
            return;
        }
        if (otherAppsAdapter == null) {
            otherAppsAdapter = new AppListAdapter(this, otherApps);
            otherAppsView.setAdapter(otherAppsAdapter);
        } else {
            otherAppsAdapter.setApps(otherApps);
        }
        // The label lives in the fragment's root view, which getView returns only once
        // onCreateView has produced it.
        if (getView() != null) {
            final TextView toggle = getView().findViewById(R.id.textView7);
            if (toggle != null){
                // The label names the action the next tap performs, so it reads "[close]" while
                // the list is visible.
                toggle.setText(getString(R.string.other_apps_by_us)+"   [close]");
                // An empty list hides the label, so the user gets no control for a list with
                // nothing in it.
                toggle.setVisibility(otherApps == null || otherApps.size() == 0 ? View.GONE : View.VISIBLE);
                toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isShown also checks the ancestors' visibility, so a list inside a hidden
                        // parent counts as closed and the tap reopens it.
                        if (otherAppsView.isShown()) {
                            toggle.setText(getString(R.string.other_apps_by_us)+"   [open]");
                            otherAppsView.setVisibility(View.GONE);
                        } else {
                            toggle.setText(getString(R.string.other_apps_by_us)+"   [close]");
                            otherAppsView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The other-apps list is filled only when ads are turned off; otherwise the list stays
        // without an adapter.
        if(!FynGeezApp.getInstance().isAdsEnabled()) {
            showOtherApps();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        TextView tv = v.findViewById(R.id.version);
        // The version "1.0.0" is substituted into the about_decr format string, and
        // LinkMovementMethod makes any links in that text respond to taps.
        tv.setText(String.format(getString(R.string.about_decr), "1.0.0"));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        v.findViewById(R.id.likebtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutFynGeez.openLikePage(getActivity());
            }
        });
        v.findViewById(R.id.likebtnFS).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutFynGeez.openCompanyLikePage(getActivity());
            }
        });
        v.findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutFynGeez.shareApp(getActivity());
            }
        });

        // showOtherApps and onDestroy rely on this reference, which is why it is stored in a
        // field.
        otherAppsView = v.findViewById(R.id.other_apps_rv);
        otherAppsView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        return v;
    }

    @Override
    public void onDestroy() {
        // Detaching the adapter and layout manager and dropping both references lets the list view
        // and the loaded app entries be released with the fragment.
        if (otherAppsView != null) {
            otherAppsView.setAdapter(null);
            otherAppsView.setLayoutManager(null);
            otherAppsView = null;
        }
        if (otherAppsAdapter != null) {
            otherAppsAdapter.setApps(null);
            otherAppsAdapter = null;
        }
        super.onDestroy();
    }

    /**
     * Returns null when apps.xml is missing from the files directory; otherwise it returns the
     * parsed list, which is never null but may be empty.
     */
    public ArrayList<AppInfo> loadOtherApps(){
        ArrayList<AppInfo> apps = null;
        File data = new File(FynGeezApp.getInstance().getFilesDir(), "apps.xml");
        if (data.exists()) {
            apps = parseAppsFile(data);
        }
        return apps;
    }

    /**
     * Walks the pull-parser events to the end of the document and builds one AppInfo from the
     * attributes of each "app" start tag. An XML or I/O error is printed and the entries collected
     * before it are still returned, so a damaged file yields a partial list.
     */
    private ArrayList<AppInfo> parseAppsFile(File source) {
        FileInputStream fInputStream = null;
        InputStreamReader iReader = null;
        ArrayList<AppInfo> apps = new ArrayList<>();

        try {
            fInputStream = new FileInputStream(source);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            iReader = new InputStreamReader(fInputStream);
            xpp.setInput(iReader);

            int eventType = xpp.getEventType();
            xpp.getName();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG && "app".equals(xpp.getName())) {
                    AppInfo aInfo = new AppInfo();
                    aInfo.name = xpp.getAttributeValue(null, "name");
                    aInfo.packageName = xpp.getAttributeValue(null, "package");
                    // The package manager returns no launch intent for a package that is not
                    // installed or has no launcher activity; only those entries are kept, so apps
                    // the user can already open are never promoted.
                    if (FynGeezApp.getInstance().getPackageManager().getLaunchIntentForPackage(aInfo.packageName) == null) {
                        // non installed app
                        aInfo.icon = xpp.getAttributeValue(null, "icon");
                        aInfo.rating = xpp.getAttributeValue(null, "rating");
                        xpp.getAttributeValue(null, "description");
                        xpp.getAttributeValue(null, "screen1");
                        xpp.getAttributeValue(null, "screen2");
                        xpp.getAttributeValue(null, "screen3");
                        aInfo.prepare();
                        apps.add(aInfo);
                    } // else, ignore apps that are already installed
                }
                // Advancing at the end of the loop also skips the text and end tags, because only
                // "app" start tags are acted on.
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(fInputStream != null){
                try {
                    fInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return apps;
    }


}

/*
 * Application object that keeps a static reference to itself for getInstance and holds
 * process-wide settings: text scale, whether ads are on and when the last ad was shown. onCreate
 * prepares the skin thumbnail folder, reads the server URL from default preferences, and starts
 * the source check and the app-list refresh. It then requests previews for the built-in skins and
 * initializes the ads library. Memory callbacks are forwarded to Glide. getInstance returns null
 * until onCreate assigns it, and refreshAppList relies on that assignment coming first.
 */
package com.raltetra.fyngeez;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.google.gson.Gson;
import com.raltetra.fyngeez.permission.Ask;
import com.raltetra.fyngeez.prefs.TypefaceCache;
import com.raltetra.fyngeez.theme.PreviewManager;
import com.raltetra.fyngeez.ui.CheckSourcesTask;
import com.raltetra.fyngeez.ui.Skin;
import com.raltetra.fyngeez.ui.SkinManager;
import com.raltetra.fyngeez.utils.FileDownloadTask;
import com.raltetra.fyngeez.utils.GeezUiUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FynGeezApp extends MultiDexApplication
{

    /**
     * Skin thumbnail folder under the app's files directory; null until onCreate runs.
     */
    public static File skinThumbsDir;
    private boolean adsEnabled;
    private float textScale;
    private static FynGeezApp instance;
    private Ask permissionAsker;
    private Gson gson;
    /**
     * Milliseconds since the epoch; the initial 0 makes isAdDue true right away.
     */
    private long lastAdTime=0;
    private FileDownloadTask.DownloadListener appListListener;

    public FynGeezApp()
    {

    }

    public static Typeface getTypeface(Context context, String file)
    {
        return TypefaceCache.getInstance().getTypeface(context, file);
    }

    private void refreshAppList()
    {
        final File listTempFile=new File(FynGeezApp.getInstance().getFilesDir(), "apps_temp.xml");
        final File listFile=new File(FynGeezApp.getInstance().getFilesDir(), "apps.xml");
        final SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getInstance());
        // Downloads when apps.xml is missing or the last recorded check is at least 30 minutes old
        // (1000*60*30 = 1,800,000 ms). A missing timestamp reads as 0, so a first check always
        // downloads.
        if (!listFile.exists()
            ||System.currentTimeMillis()-prefs.getLong("last_apps_chacked", 0)
            >=(1000*60*30))
        {
            // The download goes to a temp file. Only a non-empty result is copied over apps.xml,
            // so an empty download leaves the old list in place.
            final FileDownloadTask downloadTask=new FileDownloadTask(GeezUiUtils.siteUrl+"/uc?export=download&id" +
                "=YOUR_FILE_ID", GeezUiUtils.siteUrl+"/apps.xml",
                listTempFile, appListListener=new FileDownloadTask.DownloadListener()
            {
                @Override public void onSuccess(File localFile)
                {
                    if (localFile==null||localFile.length()==0)
                    {
                        return;
                    }
                    try
                    {
                        // The timestamp is written before the copy, so an IOException from
                        // copyFile still postpones the next check by 30 minutes.
                        prefs.edit().putLong("last_apps_chacked", System.currentTimeMillis()).apply();
                        GeezUiUtils.copyFile(localFile, listFile);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                // A failed download leaves the timestamp unchanged, so the next call tries again.
                @Override public void onFailure(int responseCode)
                {

                }
            });
            downloadTask.execute();
        }
    }

    public static FynGeezApp getInstance()
    {
        return instance;
    }

    /**
     * Created on first use and reused; createAsk returns a new instance on every call.
     */
    public Ask getPermissionAsker()
    {
        if (permissionAsker==null)
        {
            permissionAsker=Ask.create(getApplicationContext());
        }
        return permissionAsker;
    }

    public Ask createAsk()
    {
        return Ask.create(getApplicationContext());
    }

    public static void applyFont(Context context, String fontName)
    {
        TypefaceCache.getInstance().getTypeface(context, fontName);
    }

    public Gson getGson()
    {
        if (gson==null)
        {
            gson=new Gson();
        }
        return gson;
    }

    public float getTextScale()
    {
        return textScale;
    }

    public boolean isAdsEnabled()
    {
        return adsEnabled;
    }


    public boolean isAdDue()
    {
        final long now=System.currentTimeMillis();
        // True once 15 minutes (900*1000 = 900,000 ms) have passed since the last setLastAdTime;
        // callers must record each shown ad themselves.
        return now-lastAdTime>=(900*1000);//min every quarter hour
    }

    @Override public void onCreate()
    {
        super.onCreate();
        skinThumbsDir=new File(getFilesDir().getAbsoluteFile(), "skinThumbs");
        if (!skinThumbsDir.exists())
        {
            skinThumbsDir.mkdir();
        }
        FynGeezApp.instance=this;
        // The stored server_url replaces the default before the tasks below build their URLs from
        // it.
        GeezUiUtils.siteUrl=PreferenceManager.getDefaultSharedPreferences(this).getString("server_url", GeezUiUtils.siteUrl);
        (new CheckSourcesTask())
            .execute();
        refreshAppList();
        TypefaceCache.getInstance();
        SkinManager skinMngr=SkinManager.getInstance(instance);
        List<Skin> allSkins=skinMngr.buildBuiltinSkins();
        for (Skin skin : allSkins)
        {
            // Queues a preview for each built-in skin, with -1 passed as the third argument.
            PreviewManager.getInstance().requestPreview(skin, skin.previewFile(), -1);
        }
        AudienceNetworkAds.initialize(this);
        AudienceNetworkAds.isInAdsProcess(this);
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH_1");
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH_2");
    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
        Glide.get(this)
            .onLowMemory();
    }

    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        Glide.get(this)
            .trimMemory(level);
    }

    public void setTextScale(float scale)
    {
        this.textScale=scale;
    }

    public void setAdsEnabled(boolean adsEnabled)
    {
        this.adsEnabled=adsEnabled;
    }

    public Skin getCurrentSkin()
    {
        return SkinManager.getInstance(this)
            .getSelectedSkin();
    }

    public void setLastAdTime(long lastAdTime)
    {
        this.lastAdTime=lastAdTime;
    }
}

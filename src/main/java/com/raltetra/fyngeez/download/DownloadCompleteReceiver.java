/*
 * Handles the download manager's completion broadcast for downloads recorded in DownloadRegistry.
 * On a background thread it checks that the download really succeeded and has a "download_type"
 * attribute. For the "dictionary" type, it unpacks the downloaded archive into the folder named by
 * the "download_locale" attribute. After a successful unpack, the main thread removes the registry
 * entry, shows a toast and calls CandidateHelper.onDictionaryInstalled. After an I/O error the
 * entry is removed without any notice. Any other type is left in the registry untouched.
 */
package com.raltetra.fyngeez.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.CandidateHelper;
import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.utils.BackgroundExecutor;
import com.raltetra.fyngeez.utils.MainThreadExecutor;
import com.raltetra.fyngeez.utils.DictionaryFiles;
import com.raltetra.fyngeez.utils.ZipExtractor;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipInputStream;

public class DownloadCompleteReceiver extends BroadcastReceiver {

    private static final String TAG = DownloadCompleteReceiver.class.getSimpleName();

    static String getTag() {
        return TAG;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Every other action returns at once, so the work below only runs for completion
        // broadcasts.
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }
        // The status query and the zip extraction both block on I/O, so they run on
        // BackgroundExecutor rather than on the thread that delivers onReceive.
        BackgroundExecutor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        // A broadcast without the extra yields -1, which is treated as "nothing to
                        // do".
                        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        if (downloadId == -1) {
                            return;
                        }
                        // getStatus returns 0 for ids the registry has no entry for, or whose
                        // download the manager no longer knows. Such downloads therefore stop at
                        // the check below, along with failed or still running ones.
                        int status = DownloadRegistry.instance.getStatus(downloadId);

                        if (status != DownloadManager.STATUS_SUCCESSFUL) {
                            Log.w(TAG, "ACTION_DOWNLOAD_COMPLETE reported for " + downloadId
                                    + " but actual status is " + status);
                            return;
                        }
                        // The status check above only passes when the registry already found an
                        // entry for this id, so getAttributes has an entry to read here.
                        Map<String, String> attrs = DownloadRegistry.instance.getAttributes(downloadId);
                        if (attrs == null) {
                            Log.w(TAG, "No download attrs");
                            return;
                        }
                        if (!attrs.containsKey("download_type")) {
                            Log.w(TAG, "download_type attr not found for " + downloadId);
                            return;
                        }
                        // download_locale picks the dictionary folder that the archive is unpacked
                        // into.
                        String type = attrs.get("download_type");
                        String name = attrs.get("download_locale");

                        // Only "dictionary" downloads are processed; other types keep their
                        // registry entry and their file in the download manager.
                        if ("dictionary".equals(type)) {
                            DownloadManager dm = (DownloadManager) FynGeezApp.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
                            // The file may be a gzip-wrapped zip or a plain zip. GzipAwareInputStream
                            // unwraps the first case, so ZipInputStream gets zip bytes either way. The
                            // descriptor and the streams are closed on every path.
                            try (ParcelFileDescriptor pfd = dm.openDownloadedFile(downloadId);
                                 ZipInputStream zipIn = new ZipInputStream(new GzipAwareInputStream(
                                         new FileInputStream(pfd.getFileDescriptor())))) {
                                // Extraction finishes before anything is announced, so the
                                // completion notice below only follows a fully written folder.
                                ZipExtractor.extract(zipIn, DictionaryFiles.getDictionaryFolder(name));
                            } catch (IOException e) {
                                Log.e(TAG, "I/O error when saving downloaded item", e);
                                // Nothing is reported installed; the download is dropped.
                                DownloadRegistry.instance.remove(downloadId);
                                // Returning here skips the main-thread block, so no toast or
                                // install notice follows a failed extraction.
                                return;
                            }
                            // Removal also deletes the download from the download manager. The
                            // running IME then loads the new files.
                            MainThreadExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Only this path and the I/O error path remove the entry, so
                                    // the registry forgets a dictionary download only after it has
                                    // been handled.
                                    DownloadRegistry.instance.remove(downloadId);
                                    // Toast.makeText needs a thread with a Looper, which is one
                                    // reason this block is posted to the main thread.
                                    Toast.makeText(FynGeezApp.getInstance(), R.string.download_complete, Toast.LENGTH_LONG).show();
                                    CandidateHelper.onDictionaryInstalled();
                                }
                            });
                        }
                    }
                }
        );
    }
}

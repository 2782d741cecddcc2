/*
 * An AsyncTask that streams one HTTP response body into a local file on a worker thread and
 * reports back on the main thread. doInBackground stores the last response code in a field that
 * onPostExecute later reads. Its Boolean result picks which listener method runs.
 */
package com.raltetra.fyngeez.utils;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads one file, trying a fallback URL when the primary one answers with an error code.
 *
 * The listener is notified of the downloaded file, or of the last response code on failure.
 */
public class FileDownloadTask extends AsyncTask {

    private final String primaryUrl, fallbackUrl;
    private final File destination;
    /**
     * Held weakly so a pending download does not keep the listener alive. If the listener has been
     * collected, onPostExecute notifies nobody.
     */
    WeakReference<DownloadListener> listener = null;
    /**
     * Written in doInBackground and read in onPostExecute. It stays 0 when no response code was
     * received, for example when the primary URL is malformed.
     */
    private int responseCode;


    public FileDownloadTask(String primaryUrl, String fallbackUrl, File destination, DownloadListener listener) {
        this.primaryUrl = primaryUrl;
        this.fallbackUrl = fallbackUrl;
        this.destination = destination;
        this.listener = new WeakReference<>(listener);
    }

    @Override
    protected void onPostExecute(Object o) {
        if(listener != null && listener.get() != null) {
            // o is the Boolean returned by doInBackground, unboxed here.
            if((boolean) o) {
                listener.get().onSuccess(destination);
            } else {
                listener.get().onFailure(responseCode);
            }
        }
    }

    @Override
    protected Boolean doInBackground(Object[] objects) {
        HttpURLConnection urlConnection = null;
        FileOutputStream stream = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(primaryUrl);
            urlConnection = (HttpURLConnection) url.openConnection();

            responseCode = urlConnection.getResponseCode();
            // Any code from 200 to 399 counts as usable. For example, 302 passes, while 404 or 500
            // sends the request to the fallback URL.
            boolean ok = responseCode >= 200 && responseCode < 400;
            if(!ok) { // try fall back url
                urlConnection.disconnect();
                urlConnection = (HttpURLConnection) new URL(fallbackUrl).openConnection();
                responseCode = urlConnection.getResponseCode();
                ok = responseCode >= 200 && responseCode < 400;
                // Both URLs failed, so onFailure gets the fallback's code. The finally block still
                // disconnects.
                if (!ok) return false;
            }

            // download from address now
            stream = new FileOutputStream(destination);
            byte[] buffer = new byte[4096];

            int read;
            inputStream = urlConnection.getInputStream();
            // read returns -1 at the end of the stream, which ends the loop.
            while ((read = inputStream.read(buffer)) > 0) {
                stream.write(buffer, 0, read);
            }

            inputStream.close();
            stream.flush();
            stream.close();

            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            // responseCode keeps the last code received before the error.
            return false;
        } finally {
            // Streams and connection are released on every path, the failing ones included.
            try {
                if (stream != null) stream.close();
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (urlConnection != null) urlConnection.disconnect();
        }
        return true;
    }

    public interface DownloadListener {
        void onSuccess(File downloadedFile);

        void onFailure(int code);
    }
}

/*
 * Decides in the background whether ads are enabled. It compares the device's manufacturer, model,
 * brand and product against up to three decoded strings, and on the main thread passes the outcome
 * to FynGeezApp.setAdsEnabled.
 */
package com.raltetra.fyngeez.ui;

import android.os.AsyncTask;

import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.utils.GeezUiUtils;

import core.util.text.TextNormalizer;

public class CheckSourcesTask extends AsyncTask<String, Void, Void> {
    /**
     * Starts true, but doInBackground overwrites it on every path before onPostExecute reads it.
     */
    private boolean found = true;

    @Override
    protected Void doInBackground(String... arg0) {
        if (matchesSource("")) {
            found = true;
        } else if (matchesSource("")) {
            found = true;
        } else if (matchesSource("")) {
            found = true;
        } else {
            found = false;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        FynGeezApp.getInstance().setAdsEnabled(found);
    }

    private boolean matchesSource(String src) {
        try {
            src = TextNormalizer.normalize(GeezUiUtils.getEncodedValue(), src);

            // The device values are lowercased but src is not. Any exception, including one from a
            // null Build field, counts as no match.
            if (GeezUiUtils.getManufacturer().toLowerCase().contains(src) || GeezUiUtils.getModel().toLowerCase().contains(src) || GeezUiUtils.getBrand().toLowerCase().contains(src) || GeezUiUtils.getProduct().toLowerCase().contains(src)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}

/*
 * Generates missing skin preview images in the background and tells the SkinAdapter to redraw a
 * row once its preview is ready. A lazily created singleton holds the adapter given to setAdapter
 * and one shared off-screen keyboard view. requestPreview either refreshes the row at once when
 * the preview file exists, or queues a SkinPreviewSaver for that skin and row. setAdapter must be
 * called first, since requests are dropped while no adapter is set.
 */
package com.raltetra.fyngeez.theme;

import android.view.ViewGroup;

import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.layout.GeezKeyboard;
import com.raltetra.fyngeez.ui.ResizableKeyboardView;
import com.raltetra.fyngeez.ui.Skin;
import com.raltetra.fyngeez.utils.SkinPreviewSaver;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PreviewManager {
    /**
     * A single worker thread, so queued previews are built one after another.
     */
    private static final Executor executor = Executors.newFixedThreadPool(1);
    private static PreviewManager instance;
    private SkinAdapter adapter;
    private HashMap<String,Boolean> pendingPreviews = new HashMap<>();
    private ResizableKeyboardView previewKeyboard;

    private PreviewManager() {

    }

    private void notifyAdapter(int position) {
        if (this.adapter != null) {
            adapter.refreshItemLater(null,position);
        }
    }

    public static PreviewManager getInstance() {
        if (instance == null) {
            instance = new PreviewManager();
        }

        return instance;
    }

    public void setAdapter(SkinAdapter adapter) {
        this.adapter = adapter;
    }

    private void createPreviewKeyboard() {
        if (previewKeyboard == null) {
            previewKeyboard = new ResizableKeyboardView(FynGeezApp.getInstance());
            // The fixed 720x480 size and the "am" GeezKeyboard are handed to SkinPreviewSaver
            // through its static previewView field, and every queued preview draws with this one
            // view.
            previewKeyboard.setLayoutParams(new ViewGroup.LayoutParams(720,480));
            previewKeyboard.setKeyBoard(new GeezKeyboard("am", false));
            SkinPreviewSaver.previewView = previewKeyboard;
        }

    }

    public void requestPreview(Skin skin, File previewFile,int position) {
        if (skin != null && this.adapter != null) {
            if (skin.previewFile().getAbsoluteFile().exists()) {
                notifyItem(skin,position);
            } else {
                Boolean pending = pendingPreviews.get(skin.gid());
                if (pending != null && pending) {
                    // found pending. so let it finish first
                } else {
                    createPreviewKeyboard();
                    executor.execute(new SkinPreviewSaver(skin,position));
                }
            }
        }
    }

    public void notifyItem(Skin skin,int position) {
        notifyAdapter(position);
    }
}

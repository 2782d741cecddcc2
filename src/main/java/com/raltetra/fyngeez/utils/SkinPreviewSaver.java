/*
 * Renders a skin through a shared static preview view into a JPEG at quality 75 and writes it to
 * the skin's preview file. It then tells PreviewManager which slot changed.
 */
package com.raltetra.fyngeez.utils;

import android.graphics.Bitmap;

import com.raltetra.fyngeez.theme.PreviewManager;
import com.raltetra.fyngeez.ui.KeyboardViewBase;
import com.raltetra.fyngeez.ui.Skin;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SkinPreviewSaver implements Runnable {

    private final int slot;
    private final Skin skin;

    /**
     * Must be set before run. While it is null, run does nothing.
     */
    public static KeyboardViewBase previewView;

    public SkinPreviewSaver(Skin skin, int slot) {
        this.slot = slot;
        this.skin = skin;
    }

    @Override
    public void run() {
        if(skin == null || previewView == null) return;

        // This changes the shared view's skin for every later user of previewView.
        previewView.setSkin(skin);

        Bitmap bm = GeezUiUtils.renderSkinBitmap(previewView, skin);
        FileOutputStream fout;
        try {
            fout = new FileOutputStream(skin.previewFile().getAbsoluteFile());
            bm.compress(Bitmap.CompressFormat.JPEG, 75, fout);
            fout.flush();
            fout.close();
            // Reached only when the write succeeded. On errors the stack trace is printed and no
            // notification is sent.
            PreviewManager.getInstance().notifyItem(skin, slot);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(bm != null) bm.recycle();
        }
    }

}

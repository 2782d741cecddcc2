/*
 * Finds the launch activity of the editor's app package and applies the given skin's theme to that
 * component. It then hands a SkinLaunchCallback to BackgroundExecutor.runOnMainThread to finish
 * applying the skin on the main thread. It stops early when the editor has no package name or the
 * package has no launch intent.
 */
package com.raltetra.fyngeez;

import android.content.ComponentName;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;

import com.raltetra.fyngeez.ui.Skin;
import com.raltetra.fyngeez.ui.SkinManager;
import com.raltetra.fyngeez.utils.BackgroundExecutor;

class AppLaunchTask implements Runnable {
    final EditorInfo info;
    final EthiopicIME ime;
    final Skin skin;

    AppLaunchTask(EthiopicIME ime, EditorInfo info, Skin skin) {
        this.ime = ime;
        this.info = info;
        this.skin = skin;
    }

    @Override
    public void run() {

        Intent appIntent = null;
        if (info.packageName != null) {
           appIntent = ime.getPackageManager().getLaunchIntentForPackage(info.packageName);
        }else {
            return;
        }
        if (appIntent == null) {
            return;
        }

        ComponentName componentName = appIntent.getComponent();
        SkinManager.applyActivityTheme(skin, componentName);
        BackgroundExecutor.runOnMainThread(new SkinLaunchCallback(this));
    }
}

/*
 * Main-thread half of AppLaunchTask. It sets the task's skin on the keyboard switcher when one
 * exists, applies it through EthiopicIME.applyLaunchSkin and records it as SkinManager's active
 * skin.
 */
package com.raltetra.fyngeez;

import com.raltetra.fyngeez.ui.SkinManager;

class SkinLaunchCallback implements Runnable {
    final AppLaunchTask appLaunchTask;

    SkinLaunchCallback(AppLaunchTask appLaunchTask) {
        this.appLaunchTask = appLaunchTask;
    }

    @Override
    public void run() {

        if (appLaunchTask.ime.keyboardSwitcher != null) {//apply skin to keyboard too
            appLaunchTask.ime.keyboardSwitcher.setSkin(appLaunchTask.skin);
        }
        EthiopicIME.applyLaunchSkin(appLaunchTask.ime, appLaunchTask.skin);
        SkinManager.getInstance(appLaunchTask.ime.getApplicationContext()).setActiveSkin(appLaunchTask.skin);
    }
}

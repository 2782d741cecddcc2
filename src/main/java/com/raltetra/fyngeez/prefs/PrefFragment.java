/*
 * One fragment class serves several settings screens. newInstance stores a screen type under
 * "prefIs", and onCreatePreferences loads the matching XML: no type gives the main list, four
 * named types give their own screens, and any other type gives the about screen. The fragment
 * listens to shared-preference changes. Every change requests a backup, and a change to
 * "vibration_intensity" plays a sample vibration or tap. While resumed it shows the action bar's
 * up arrow, which opens SettingsActivity.
 */
package com.raltetra.fyngeez.prefs;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.SettingsActivity;
import com.raltetra.fyngeez.utils.GeezUiUtils;

public class PrefFragment extends PreferenceFragmentCompat
  implements SharedPreferences.OnSharedPreferenceChangeListener, DialogInterface.OnDismissListener
{

  private Vibrator vibrator;
  private int vibrationIntensity;
  private SeekBarPreference intensityPref;
  private String vibrateKey = "vibrate_on";

  /**
   * A null prefis makes loadPreferences show the main preference list.
   */
  public static PrefFragment newInstance(String prefis)
  {
    Bundle args = new Bundle();
    args.putString("prefIs", prefis);

    PrefFragment f = new PrefFragment();
    f.setArguments(args);

    return f;
  }

  public void loadPreferences(Bundle bundle, String rootKey) {
    // Needs the arguments Bundle set by newInstance.
    String prefType = getArguments().getString("prefIs");
    if (prefType == null) {
      addPreferencesFromResource(R.xml.prefs);
      Preference aboutPref = findPreference("about");
      if (aboutPref != null) {
        aboutPref.setSummary(" v 1.0.0\n Developed by Jane Doe\n ©2013-2019 Example Labs");
      }
    }
    else if (prefType.equals("sound")) {
      addPreferencesFromResource(R.xml.pref_sound_vibration);
    }
    else if (prefType.equals("appearance")) {
      addPreferencesFromResource(R.xml.appearance_prefs);
    }
    else if (prefType.equals("ethiopic")) {
      addPreferencesFromResource(R.xml.pref_ethipic);
    }
    else if (prefType.equals("prediction")) {
      addPreferencesFromResource(R.xml.pref_prediction);
    }
    else {
      addPreferencesFromResource(R.xml.pref_about);
    }
    SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
    vibrator = ((Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE));
    prefs.registerOnSharedPreferenceChangeListener(this);
    vibrationIntensity = prefs.getInt("vibration_intensity", 0);
    boolean vibrate = prefs.getBoolean(vibrateKey, false);
    // The intensity is reset to 0 when it is already 0, or when it is above 6 with vibration off.
    // For example, 10 with "vibrate_on" false is stored as 0. This happens only if the loaded
    // screen contains the intensity preference.
    if ((vibrationIntensity == 0) || ((vibrationIntensity > 6) && (!vibrate))) {
      intensityPref = findPreference("vibration_intensity");
      if (intensityPref != null) {
        vibrationIntensity = 0;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("vibration_intensity", vibrationIntensity);
        // setValue also persists through the preference, so both writes store the same value under
        // the same key.
        intensityPref.setValue(vibrationIntensity);
        ed.apply();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // the action bar's home/up item reaches onOptionsItemSelected
    setHasOptionsMenu(true);
  }

  @Override
  public void onDestroy()
  {
    // Undoes the registration made in loadPreferences.
    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    vibrator = null;

    if (intensityPref != null) {
      intensityPref.setChangeListener(null);
      intensityPref = null;
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      startActivity(new Intent(getActivity(), SettingsActivity.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The up arrow is shown only between onResume and onPause.
    showUpItem(true);
  }

  @Override
  public void onPause() {
    super.onPause();
    showUpItem(false);
  }

  private void showUpItem(boolean show) {
    ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (bar != null) {
      bar.setDisplayHomeAsUpEnabled(show);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
    // Every preference change, whatever its key, tells the system that backup data changed.
    new BackupManager(getActivity()).dataChanged();

    if (key.equals("vibration_intensity")) {
      // A missing value reads as 1, and values above 50 are capped, so 80 vibrates at 50. A value
      // of 0 gives a keyboard-tap haptic instead, which ignores the global haptic setting.
      int i = preferences.getInt(key, 1);
      if (i > 50) i = 50;
      if (i == 0) {
        View view = getView();
        if (view != null)
          view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
      }
      else
      {
        GeezUiUtils.vibrate(vibrator, i);
      }
    }
  }

  @Override
  public void onCreatePreferences(Bundle bundle, String s) {
    loadPreferences(bundle, s);
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface) {
  }
}

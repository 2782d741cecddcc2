/*
 * Lets the user choose the keyboard size with a seek bar and previews it on a demo keyboard drawn
 * with the selected theme. The seek bar position is the stored size; it is converted to a scale
 * with sizeToScale and saved under "keyboard_size_20.6.0" when the user drags the bar or taps the
 * default button.
 */
package com.raltetra.fyngeez;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.layout.GeezLayoutKeyboard;
import com.raltetra.fyngeez.ui.FGKeyboardView;
import com.raltetra.fyngeez.ui.Skin;
import com.raltetra.fyngeez.ui.SkinManager;

public class KeyboardSizePreference extends AppCompatActivity {
    /**
     * Seek bar position; 30 is both the fallback when nothing is stored and the value setDefault
     * restores.
     */
    int keyboardSize = 1;
    private FGKeyboardView keyboardView;
    SeekBar sizeSeekBar;
    SharedPreferences prefs;



    private  Skin loadSkin(String selectedTheme) {
        return SkinManager.getInstance(FynGeezApp.getInstance()).findSkinByGid(selectedTheme);
    }

    private void saveKeyboardSize() {
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("keyboard_size_20.6.0", keyboardSize);
            ed.apply();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyboard_size_preference);
        prefs = PreferenceManager.getDefaultSharedPreferences(KeyboardSizePreference.this);
        // Without a saved theme, the "iLike" skin from this package is used.
        String selectedTheme = prefs.getString("selected_theme", Skin.getGid("iLike", this.getPackageName()));
        keyboardSize = prefs.getInt("keyboard_size_20.6.0", 30);
        sizeSeekBar = findViewById(R.id.kb_size_seekBar);

        keyboardView = findViewById(R.id.demo_keyboard);
         keyboardView.setKeyBoard(new GeezLayoutKeyboard("am", true));
        keyboardView.setSkin(loadSkin(selectedTheme));
        ThemeActivity.applySkinBackground(keyboardView,loadSkin(selectedTheme));
        keyboardView.setShowSubKeys(true);
        // Set before the listener is attached, so no callback fires here;
        // updateKeyboardSize(false) then applies the scale without saving.
        sizeSeekBar.setProgress(keyboardSize);

        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int p,
                                          boolean fromUser) {
                // Only user drags save; programmatic changes just update the preview.
                keyboardSize = p;
                updateKeyboardSize(fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        });
        updateKeyboardSize(false);
    }

    public void setDefault(View v) {
        int appDefaltSize = 30;
        // Moving the bar here is not from the user, so the listener updates keyboardSize without
        // saving; the explicit save below stores 30.
        sizeSeekBar.setProgress(appDefaltSize);
        saveKeyboardSize();
    }

    private void updateKeyboardSize(boolean manual) {
        if (keyboardView == null) {
            return;
        }

        float scale = sizeToScale(
                keyboardSize,
                getResources().getInteger(R.integer.keyboard_size_variable_max));
        keyboardView.setSizeVariable(scale);

        if (manual) {
            saveKeyboardSize();
        }
    }

    /**
     * A size of 30 gives a scale of 1.0, 50 gives 1.2 and 0 gives 0.7; each step of 1 changes the
     * scale by 0.01.
     */
    public static float sizeToScale(int size, float scaleValueRange) {
        return (size - 30) / 100f + 1;
    }


}

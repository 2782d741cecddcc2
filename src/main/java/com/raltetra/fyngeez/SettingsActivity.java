/*
 * Settings screen for key sound, vibration, Ge'ez layout and keyboard theme. onCreate reads the
 * stored values from SharedPreferences into fields, sets up the widgets from them, and adds
 * listeners that update only the fields. Nothing is stored until save, which writes every field
 * and closes the screen. A theme that differs from the stored one must first be confirmed in a
 * warning dialog.
 */
package com.raltetra.fyngeez;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fs.tigrigna.keyboard.R;

public class SettingsActivity extends Activity {
    /**
     * Theme id read at startup; compared with selectedTheme to decide whether to warn.
     */
    int savedTheme;
    int selectedTheme;
    protected boolean themeChanged;
    protected int geezLayout;
    /**
     * Radio button ids are themeBase + row index, e.g. row 3 gets id 6003.
     */
    private int themeBase = 6000;
    private SharedPreferences prefs;
    private int soundStatus;
    private int vibrationStatus;
    /**
     * Each row holds a label, a 0, and the theme id at index 2. onCreate checks themeBase +
     * savedTheme, so each theme id must equal its row index.
     */
    Object[][] themeTable = {

            {"Elegant", 0, 0},
            {"Blue", 0, 1},
            {"iLike", 0, 2},
            {"Grey", 0, 3},
            {"Blue2", 0, 4},
            {"Wood", 0, 5},
            {"Red", 0, 6},
            {"Blue3", 0, 7},
            {"white", 0, 8},
    };
    PlaceholderHolder keyboardTheme = null;
    float soundVolume = 0;
    /**
     * Placeholder until onCreate reads the stored duration.
     */
    int vibrationDuration = -1;
    protected String[] layoutNames;

    /**
     * Lists layoutNames through FontAdapter. A choice stores its row index in geezLayout and
     * relabels the button, but it is saved only by savePreferences.
     */
    private Dialog createLayoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose Geez layout");

        builder.setAdapter(new FontAdapter(getApplicationContext(), layoutNames), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                geezLayout = which;
                Button chooseButton = findViewById(R.id.chooseGeezLayoutBtn);
                chooseButton.setText(layoutNames[which]);

            }

        });

        return builder.create();
    }

    /**
     * Continue saves everything and finishes; Cancel only closes the dialog, keeping the selection
     * and leaving the screen open.
     */
    private Dialog createThemeWarningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warrning");
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage("Changing theme requires restarting the application. Do you want to continue? this may take around 10 seconds");
        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int arg1) {
                savePreferences();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int arg1) {
                di.dismiss();
            }
        });
        return builder.create();
    }

    protected void updateRestartNote() {
        TextView restartTextView = findViewById(R.id.textView2);
        // INVISIBLE rather than GONE keeps the note's space in the layout.
        if (themeChanged) {
            restartTextView.setVisibility(TextView.VISIBLE);
        } else {
            restartTextView.setVisibility(TextView.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, as Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);
        // The order of these names fixes the index stored under geez_layout.
        layoutNames = new String[]{"LAYOUT_QWERTY (\u134e\u1294\u1272\u12ad)",
                "\u12a8\u1200-\u1350 (\u1201\u1209\u121d \u134a\u12f0\u120b\u1275)"};

        prefs = getSharedPreferences("fynGeez", MODE_PRIVATE);
        Button bt = findViewById(R.id.saveBtn);
        LinearLayout adView = findViewById(R.id.adview);

        ImageButton aboutBtn = findViewById(R.id.ibtn_about);

        aboutBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // show the about dialog
                final Dialog dialog = new Dialog(SettingsActivity.this);
                dialog.setTitle("About");
                TextView aboutTV = new TextView(SettingsActivity.this);
                aboutTV.setText(Html.fromHtml("<h5>fynGeez keyboard</h5>"
                        + "<h6><u>Developer</u></h6>"
                        + "   Alex Sample<br>"
                        + "   developer@mail.example<br>"));
                aboutTV.setPadding(20, 20, 20, 20);
                dialog.setContentView(aboutTV);
                dialog.show();
            }
        });
        bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmSave();
            }
        });
        TextView restartTextView = findViewById(R.id.textView2);
        TextView GeezLaoutTitle = findViewById(R.id.GeezLaoutTitle);
        Typeface amharicTypeface = Typeface.createFromAsset(getAssets(), "DroidSansEthiopic-Regular.ttf");
        GeezLaoutTitle.setTypeface(amharicTypeface, Typeface.BOLD);
        TextView KBthemeTitle = findViewById(R.id.KBthemeTitle);
        KBthemeTitle.setTypeface(amharicTypeface, Typeface.BOLD);

        final SeekBar volumeBar = findViewById(R.id.volumeSbar);
        // Defaults are 0.5 volume and 30 ms vibration when nothing is stored yet.
        soundVolume = prefs.getFloat("sound_volume", 0.5f);
        vibrationDuration = prefs.getInt("vibration_duration", 30);
        // Volume 0–1 maps to progress 0–100, so 0.5 → 50.
        volumeBar.setProgress((int) (soundVolume * 100.0f));

        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                soundVolume = progress / 100.0f;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        });
        final SeekBar vibrationBar = findViewById(R.id.vibrationSBar);

        // Progress is (duration - 10) × 3, so 30 ms → 60. The listener inverts it with integer
        // division: progress 61 → 10 + 20 = 30.
        vibrationBar.setProgress((vibrationDuration - 10) * 3);
        vibrationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                vibrationDuration = 10 + (progress / 3);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        final CheckBox soundChk = findViewById(R.id.soundChekBox);
        soundChk.setTypeface(amharicTypeface);
        // 0 means off and any other stored value means on; an off setting also disables its bar.
        int t = prefs.getInt("sound_status", 0);
        if (t == 0) {
            soundStatus = 0;
            volumeBar.setEnabled(false);
        } else {
            soundChk.setChecked(true);
            soundStatus = 1;
        }
        soundChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                volumeBar.setEnabled(isChecked);
                setSoundStatus(isChecked);
            }
        });
        final CheckBox vibrChk = findViewById(R.id.vibCheckBox);
        vibrChk.setTypeface(amharicTypeface);
        t = prefs.getInt("vibration_status", 0);
        if (t == 0) {
            vibrationStatus = 0;
            vibrationBar.setEnabled(false);
        } else {
            vibrChk.setChecked(true);
            vibrationStatus = 1;
        }
        vibrChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                vibrationBar.setEnabled(isChecked);
                setVibrationStatus(isChecked);

            }
        });

        final Button layoutChooserButton = findViewById(R.id.chooseGeezLayoutBtn);
        layoutChooserButton.setTypeface(amharicTypeface);
        // Used directly as an index into layoutNames, so the stored value must be 0 or 1.
        geezLayout = prefs.getInt("geez_layout", 0);
        layoutChooserButton.setText(layoutNames[geezLayout]);

        layoutChooserButton.setOnClickListener(new View.OnClickListener() {
            // Built once when the listener is created and shown again on each click.
            final Dialog layoutDialog = createLayoutDialog();

            @Override
            public void onClick(View v) {
                layoutDialog.show();
            }
        });

        // Theme 2 is the default when no theme has been stored.
        savedTheme = prefs.getInt("themeid", 2);

        RadioGroup ThemeRadios = findViewById(R.id.radioGroup1);
        // One radio button per themeTable row, with the id themeBase + row.
        for (int i = 0; i < themeTable.length; i++) {
            RadioButton themeRadio = new RadioButton(this);
            themeRadio.setId(themeBase + i);
            themeRadio.setText((String) themeTable[i][0]);
            ThemeRadios.addView(themeRadio);
        }
        ThemeRadios.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // This listener records the theme that has been chosen at the moment
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId - themeBase recovers the row; the theme id comes from index 2.
                selectedTheme = (int) themeTable[checkedId - themeBase][2];
                themeChanged = (selectedTheme != savedTheme);
                updateRestartNote();
            }
        });
        // The listener is already set, so this check fires it: selectedTheme becomes savedTheme
        // and the restart note is hidden. Without it selectedTheme would stay 0.
        ThemeRadios.check(themeBase + savedTheme);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void setSoundStatus(boolean status) {
        soundStatus = 0;
        if (status) {
            soundStatus = 1;
        }

    }

    protected void setVibrationStatus(boolean status) {
        vibrationStatus = 0;
        if (status) {
            vibrationStatus = 1;
        }
    }

    /**
     * Writes every field, even unchanged ones, then closes the screen.
     */
    protected void savePreferences() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("sound_volume", soundVolume);
        editor.putInt("vibration_duration", vibrationDuration);
        editor.putInt("geez_layout", geezLayout);
        editor.putInt("sound_status", soundStatus);
        editor.putInt("vibration_status", vibrationStatus);
        editor.putInt("themeid", selectedTheme);
        // commit writes synchronously, so the values are stored before finish runs.
        editor.commit();
        finish();
    }

    protected void confirmSave() {
        // Only a theme change needs confirmation; other changes save at once.
        if (selectedTheme != savedTheme) {
            createThemeWarningDialog().show();
        } else {
            savePreferences();
        }
    }
}

/*
 * Shows a privacy notice whose content depends on an int step read from the launching intent, with
 * 0 as the default. onCreate and onNewIntent both read the step and redraw. Step 0 animates a demo
 * switch, and any other step animates a radio button instead. Both animations share the blinkCount
 * field.
 */
package com.raltetra.fyngeez.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.fs.tigrigna.keyboard.R;

/**
 * Shows the privacy notice for a keyboard activation step, with an animated demo toggle.
 */

public class SetupPrivacyNotification extends Activity {

    int blinkCount = 0;
    int activationStep = 0;

    @Override
    public void finish() {
        super.finish();
        // Pairs with the fade_in set in onCreate, so the screen fades out when it closes.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, 0);

        setContentView(R.layout.activity_setup_privacy_notification);

        readStep(getIntent());
        showStep(activationStep);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, so readStep sees its step rather than
        // the one the activity was created with.
        setIntent(intent);
        readStep(getIntent());
        showStep(activationStep);
    }

    private void showStep(int step) {

        final Switch demoSwitch = findViewById(R.id.demo_switch);
        final RadioButton radioButton = findViewById(R.id.radioButton);

        if(step == 0) {
            radioButton.setVisibility(View.GONE);
            demoSwitch.setVisibility(View.VISIBLE);

            // blinkCount is never reset. Once it has reached 6, a later showStep toggles the view
            // just once and stops.
            demoSwitch.postDelayed(new Runnable() {
                @Override
                public void run() {
                    demoSwitch.setChecked(!demoSwitch.isChecked());
                    // Each toggle waits 2000 ms when the switch is checked and 400 ms when it is
                    // not. The count rises only on checked, so the loop stops after the sixth
                    // check with the switch left on.
                    if (demoSwitch.isChecked()) blinkCount++;
                    if (blinkCount < 6) {
                        demoSwitch.postDelayed(this, demoSwitch.isChecked() ? 2000L : 400L);
                    }
                }
            }, 1000L);

            TextView tv = findViewById(R.id.description_tv);
            findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            tv.setText(HtmlCompat.fromHtml(getString(R.string.privacy_info_description), HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH));
        } else {
            // Any nonzero step calls dismiss() first, before the radio button is shown and
            // animated.
            dismiss();
            demoSwitch.setVisibility(View.GONE);
            radioButton.setVisibility(View.VISIBLE);

            radioButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    radioButton.setChecked(!radioButton.isChecked());
                    if (radioButton.isChecked()) blinkCount++;
                    if (blinkCount < 6) {
                        radioButton.postDelayed(this, radioButton.isChecked() ? 2000L : 400L);
                    }
                }
            }, 1000L);
        }
    }

    private void dismiss() {
        finish();
    }

    private void readStep(Intent intent) {
        if(intent == null) return;
        activationStep = intent.getIntExtra("extra.ethiopic.activation.step", 0);
    }
}

/*
 * Shows the privacy policy by reading an HTML asset as text, converting it to styled text and
 * putting it in a TextView with clickable links.
 */
package com.raltetra.fyngeez;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.utils.GeezUiUtils;

public class PrivacyPolicy extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.license_dialog);
        TextView tv = findViewById(R.id.webView1);
        tv.setLinksClickable(true);
        // Linkify.ALL also turns plain web addresses, emails and phone numbers into links.
        tv.setAutoLinkMask(Linkify.ALL);
        // Without this movement method, taps on links in the TextView would not open them.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(Html.fromHtml(GeezUiUtils.readAssetAsText(getApplication(),
                "licenses/pp.html")));
    }
}

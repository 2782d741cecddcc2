package com.raltetra.fyngeez;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.fs.tigrigna.keyboard.R;
import com.google.android.material.tabs.TabLayout;
import com.raltetra.fyngeez.resources.ResourceKeys;
import com.raltetra.fyngeez.ui.Skin;
import com.raltetra.fyngeez.utils.GeezUiUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The theme screen: installed themes and the online store in two tabs, a button that creates a new
 * theme in ThemeEditor, and a field to try the keyboard in.
 */
public class ThemeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);

        ViewPager pager = findViewById(R.id.theme_pager);
        pager.setAdapter(new StorePagerAdapter(getSupportFragmentManager()));
        TabLayout tabs = findViewById(R.id.theme_tabs);
        tabs.setupWithViewPager(pager);

        findViewById(R.id.create_theme_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ThemeActivity.this, ThemeEditor.class));
            }
        });
    }

    /**
     * Sets the keyboard background of a skin on a view, chosen as the keyboard chooses it: for an
     * external skin its background drawable, then its GIF (first frame), then a gradient or flat
     * colour; otherwise the image under files/skins, then the background resource (a raw one is a
     * GIF), then a gradient or flat colour.
     */
    public static void applySkinBackground(View kbView, Skin skin) {
        if (kbView == null || skin == null)
            return;
        FynGeezApp app = FynGeezApp.getInstance();
        Drawable background = null;
        if (skin.external) {
            skin.createResource();
            if (skin.idMap != null && skin.idMap.get(ResourceKeys.KEYBOARD_BACKGROUND) != 0) {
                background = skin.getDrawable(ResourceKeys.KEYBOARD_BACKGROUND);
            } else if (skin.idMap != null && skin.idMap.get(ResourceKeys.KEYBOARD_BACKGROUND_GIF) != 0) {
                background = firstFrame(skin.openExternalRawResource(ResourceKeys.KEYBOARD_BACKGROUND_GIF));
            } else {
                float level = 0f;
                String t = skin.getString(ResourceKeys.GRADIENT_LEVEL);
                if (t != null)
                    level = Float.parseFloat(t);
                if (skin.gradientLevel > 0f)
                    background = GeezUiUtils.createGradientBackground(skin.backgroundColor, level);
                else
                    background = new ColorDrawable(skin.backgroundColor);
            }
        } else if (!TextUtils.isEmpty(skin.backgroundImagePath)) {
            File file = new File(app.getFilesDir(), "skins" + File.separator + skin.backgroundImagePath);
            background = new BitmapDrawable(app.getResources(), BitmapFactory.decodeFile(file.getPath()));
        } else if (skin.backgroundResId != -1) {
            if (app.getResources().getResourceTypeName(skin.backgroundResId).equals("raw"))
                background = firstFrame(app.getResources().openRawResource(skin.backgroundResId));
            else
                background = ContextCompat.getDrawable(app, skin.backgroundResId);
        } else if (skin.gradientLevel > 0f) {
            background = GeezUiUtils.createSkinBackground(skin);
        } else {
            background = new ColorDrawable(skin.backgroundColor);
        }
        kbView.setBackground(background);
    }

    private static Drawable firstFrame(InputStream in) {
        if (in == null)
            return null;
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return new BitmapDrawable(FynGeezApp.getInstance().getResources(), bitmap);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

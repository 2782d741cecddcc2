/*
 * Drives ThemeEditor activities under Robolectric and checks each control's effect on the Skin
 * held by the preview keyboard view, then checks saving, listing and applying. pickImage follows
 * the two-step image flow. The editor starts the cropper for a result, and the cropper starts a
 * content pick. The test answers that pick with a JPEG it writes, and the cropper's result goes
 * back to the editor. setUp resets shared singletons through ThemesScreenTest before each test,
 * and the save test reuses that class's helpers to read the theme list.
 */
package com.raltetra.fyngeez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.ui.KeyboardViewBase;
import com.raltetra.fyngeez.ui.Skin;
import com.raltetra.fyngeez.ui.SkinFiles;
import com.raltetra.fyngeez.ui.SkinManager;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The theme editor: swatches and seek bars shown live, a cropped background image, save and apply. */
@RunWith(RobolectricTestRunner.class)
public class ThemesEditorTest {

    @Before
    public void setUp() {
        // Each test starts from the state that ThemesScreenTest.resetSingletons leaves.
        ThemesScreenTest.resetSingletons();
    }

    /** Picks a w x h picture through the cropper and returns the background file the editor made of it. */
    private static File pickImage(ThemeEditor e, int w, int h) throws Exception {
        e.findViewById(R.id.pick_bg).performClick();
        // The editor must launch the cropper for a result with request code 203.
        ShadowActivity.IntentForResult crop = shadowOf(e).getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // The cropper in turn asks for a picture with ACTION_GET_CONTENT.
        ShadowActivity.IntentForResult pick = shadowOf(cropper).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picked = new File(e.getCacheDir(), "picked.jpg");
        Bitmap source = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        source.eraseColor(0xffff8800);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            source.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Answers the cropper's pick with the JPEG just written, then hands the cropper's result
        // back to the editor.
        shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(e).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        // The returned file is the skin's background image path under filesDir/skins.
        return new File(e.getFilesDir(), "skins/" + ((KeyboardViewBase) e.findViewById(R.id.kb_view)).getSkin().backgroundImagePath);
    }

    private static String size(File image) {
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the header is decoded, so width and height are read without loading pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), size);
        return size.outWidth + "x" + size.outHeight;
    }

    @Test
    public void editsShowLiveAndACroppedImageSetsTheBackgroundAndTheSavedThemeIsListedAndApplied() throws Exception {
        ThemeEditor e = Robolectric.buildActivity(ThemeEditor.class).setup().visible().get();
        KeyboardViewBase kb = e.findViewById(R.id.kb_view);
        Skin skin = kb.getSkin();

        ((LinearLayout) e.findViewById(R.id.bgColorContainer)).getChildAt(0).performClick();
        // The first background swatch sets red_800 on both the skin and the view's ColorDrawable.
        int red = ContextCompat.getColor(e, R.color.red_800);
        assertEquals(red, skin.backgroundColor);
        assertEquals(red, ((ColorDrawable) kb.getBackground()).getColor());

        LinearLayout keys = e.findViewById(R.id.buttonContainer);
        // This swatch changes the key border to white but must leave the key text colour alone.
        keys.getChildAt(3).performClick();  // the white key swatch
        assertEquals(Color.WHITE, skin.normalKeyBorderColor);
        assertNotEquals(Color.WHITE, skin.normalKeyTextColor);
        SeekBar transparency = e.findViewById(R.id.btn_transparency_seekbar);
        // Calls the listener directly as a user drag would. Progress 50 gives border alpha 127,
        // which is half of 255 rounded down.
        shadowOf(transparency).getOnSeekBarChangeListener().onProgressChanged(transparency, 50, true);
        assertEquals(127, Color.alpha(skin.normalKeyBorderColor));

        ((SeekBar) e.findViewById(R.id.grad_seekBar)).setProgress(5);
        assertEquals(0.5f, skin.gradientLevel, 0);
        assertTrue(kb.getBackground() instanceof GradientDrawable);
        ((SeekBar) e.findViewById(R.id.brightness_seekBar)).setProgress(60);
        assertEquals(102, Color.alpha(skin.backgroundMask));

        // Transparent keys turn keyboarderOn on, clear the border colour to 0 and use the grey key
        // background.
        keys.getChildAt(0).performClick();  // transparent keys
        assertTrue(skin.keyboarderOn);
        assertEquals(0, skin.normalKeyBorderColor);
        assertEquals(R.drawable.grey_normal_xml, skin.normalKeyBGResId);

        // background image through the cropper: picked 120x40, cropped to 6:4
        File image = pickImage(e, 120, 40);
        assertTrue(skin.backgroundImagePath.endsWith(".jpg"));
        assertEquals("60x40", size(image));
        assertTrue(kb.getBackground() instanceof BitmapDrawable);
        // a large picture picked next is scaled down and replaces the first
        Thread.sleep(2);
        File second = pickImage(e, 1200, 600);
        // A 6:4 crop of 1200x600 is 900x600, and scaling it to 640 wide gives 600 * 640 / 900 =
        // 426.7 high, stored as 427.
        assertEquals("640x427", size(second));
        // The new background replaces the first, whose file is removed.
        assertFalse(image.exists());

        ((EditText) e.findViewById(R.id.theme_name_et)).setText("Red/Sunset");  // no such folder
        e.findViewById(R.id.btn_save).performClick();
        // A name with a slash cannot be saved and shows the error toast.
        assertEquals("Error....!!!!", ShadowToast.getTextOfLatestToast());
        ((EditText) e.findViewById(R.id.theme_name_et)).setText("Sunset");
        e.findViewById(R.id.btn_save).performClick();
        assertTrue(new File(e.getFilesDir(), "skins/Sunset.skn").exists());
        ThemeActivity list = ThemesScreenTest.open();
        // The saved skin must appear as a row named "Sunset" in the first theme list.
        assertNotNull(ThemesScreenTest.row(ThemesScreenTest.list(list, 0), "Sunset"));

        e.findViewById(R.id.btn_apply).performClick();
        // Applying stores the skin's gid under "selected_theme" in the default preferences.
        assertEquals(Skin.getGid("Sunset", e.getPackageName()),
                PreferenceManager.getDefaultSharedPreferences(e).getString("selected_theme", null));
    }

    @Test
    public void brightnessBarShowsTheMaskOfTheSkinOpenedAndKeepsIt() throws Exception {
        File clear = ThemesScreenTest.userSkin("Clear", "");  // mask alpha 0
        Skin dim = new Skin("Dim");
        // The skin is marked editable and saved next to Clear, so the editor can open it by gid.
        dim.skinEditable = true;
        dim.backgroundMask = Color.argb(100, 0, 0, 0);
        SkinFiles.saveSkin(dim, new File(clear.getParentFile(), "Dim.skn"));
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        ActivityController<ThemeEditor> c = Robolectric.buildActivity(ThemeEditor.class,
                new Intent().putExtra("extra_skin_name", Skin.getGid("Dim", pkg))).setup();
        SeekBar brightness = c.get().findViewById(R.id.brightness_seekBar);
        // Mask alpha 100 shows as brightness 60, which is the reverse of the 60 to 102 mapping
        // above.
        assertEquals(60, brightness.getProgress());

        c.newIntent(new Intent().putExtra("extra_skin_name", Skin.getGid("Clear", pkg)));
        // Switching skins through a new intent moves the bar to 100 for mask alpha 0.
        assertEquals(100, brightness.getProgress());
        // Opening Clear and reading its mask into the bar must not change the stored mask.
        assertEquals(0, SkinManager.getInstance(c.get()).getSkin(Skin.getGid("Clear", pkg)).backgroundMask);
    }
}

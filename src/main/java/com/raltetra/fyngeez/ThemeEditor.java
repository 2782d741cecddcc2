/*
 * Runs the screen where a user builds or edits a keyboard skin and watches it change live.
 * onCreate loads a named skin from the intent or makes a new one, then wires three seek bars and
 * two generated swatch rows. Control handlers change the shared skin field in place, then pass it
 * to keyboardView and to ThemeActivity.applySkinBackground. Picking an image opens a cropper fixed
 * at 6:4. onActivityResult scales the crop, takes colors from it with Palette targets and stores a
 * JPEG under files/skins. The static apply helpers chain: a background or border change recomputes
 * the key base color, adjusts the text color for contrast against it, then derives the special,
 * candidate and stripe colors from that text color.
 */
package com.raltetra.fyngeez;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import androidx.palette.graphics.Palette;
import androidx.palette.graphics.Target;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.layout.GeezLayoutKeyboard;
import com.raltetra.fyngeez.permission.Ask;
import com.raltetra.fyngeez.theme.SkinAdapter;
import com.raltetra.fyngeez.ui.ResizableKeyboardView;
import com.raltetra.fyngeez.ui.SkinFiles;
import com.raltetra.fyngeez.ui.SkinManager;
import com.raltetra.fyngeez.ui.Skin;
import com.raltetra.fyngeez.utils.GeezUiUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Holds one Skin that every handler edits in place. The views and seek bars are looked up in
 * onCreate, and the handlers use them without null checks in several places, so they assume
 * onCreate has run. Clicks on the apply, save and pick-background buttons all arrive at onClick.
 */
public class ThemeEditor extends Activity implements View.OnClickListener {

  /**
   * Palette target that ranks swatches mostly by saturation, with weight 1.0 against 0.2 each for
   * lightness and population. Its lightness and saturation ranges stay at the builder defaults. It
   * is not exclusive, so a swatch it takes can still match the other targets. onActivityResult
   * tries it first.
   */
  public static final Target presetDefault;

  static {
      Target.Builder builder = new Target.Builder();
      builder.setSaturationWeight(1.0f);
      builder.setLightnessWeight(0.2f);
      builder.setPopulationWeight(0.2f);
      builder.setExclusive(false);
      presetDefault = builder.build();
  }

  /**
   * Dark target with lightness from 0 to 0.5, aiming at 0.26, and saturation from 0.1 to 1, aiming
   * at 0.6. Population has the largest weight (0.6), so a large darker area can beat a small vivid
   * one. It is tried fourth, after presetMuted.
   */
  public static final Target presetSoft;

  static {
      Target.Builder builder = new Target.Builder();

      builder.setMinimumLightness(0.0f);
      builder.setTargetLightness(0.26f);
      builder.setMaximumLightness(0.5f);

      builder.setMinimumSaturation(0.1f);
      builder.setTargetSaturation(0.6f);
      builder.setMaximumSaturation(1.0f);

      builder.setSaturationWeight(0.18f);
      builder.setLightnessWeight(0.22f);
      builder.setPopulationWeight(0.6f);

      builder.setExclusive(false);
      presetSoft = builder.build();
  }

  /**
   * Light counterpart of presetSoft, with lightness from 0.5 to 1 around 0.74, target saturation
   * 0.7 and the same weights. It is tried second, when presetDefault yields nothing.
   */
  public static final Target presetBright;

  static {
      Target.Builder builder = new Target.Builder();

      builder.setMinimumLightness(0.5f);
      builder.setTargetLightness(0.74f);
      builder.setMaximumLightness(1.0f);

      builder.setMinimumSaturation(0.1f);
      builder.setTargetSaturation(0.7f);
      builder.setMaximumSaturation(1.0f);

      builder.setSaturationWeight(0.18f);
      builder.setLightnessWeight(0.22f);
      builder.setPopulationWeight(0.6f);

      builder.setExclusive(false);

      presetBright = builder.build();
  }


  /**
   * Mid-lightness target from 0.2 to 0.8 around 0.5, with the same saturation band and weights as
   * presetSoft. Its range overlaps both the soft and bright ranges, and it is tried third.
   */
  public static final Target presetMuted;

  static {
      Target.Builder builder = new Target.Builder();

      builder.setMinimumLightness(0.2f);
      builder.setTargetLightness(0.5f);
      builder.setMaximumLightness(0.8f);

      builder.setMinimumSaturation(0.1f);
      builder.setTargetSaturation(0.6f);
      builder.setMaximumSaturation(1.0f);

      builder.setSaturationWeight(0.18f);
      builder.setLightnessWeight(0.22f);
      builder.setPopulationWeight(0.6f);
      builder.setExclusive(false);

      presetMuted = builder.build();
  }

  /**
   * The one skin being edited. onCreate and onNewIntent replace it, every handler and static
   * helper changes it in place, and saveTheme writes it out.
   */
  private Skin skin;

  private EditText themeNameField;
  private ResizableKeyboardView keyboardView;

  /**
   * initColorLists fills these before the populate methods read them. Each entry becomes one
   * swatch view whose tag carries the color back to the shared click listener.
   */
  private ArrayList<Integer> bgColors, buttonColors;
  private View saveButton;
  private AppCompatSeekBar brightnessSeekBar;
  private ImageButton pickBgButton;
  /**
   * Shows the key border alpha as 0 to 100 percent. alphaToPercent and withAlphaPercent convert in
   * each direction.
   */
  private AppCompatSeekBar transparencySeekBar;
  /**
   * Shows gradientLevel times ten. applyBackgroundState sets it to 0 and disables it while the
   * skin uses a background drawable resource.
   */
  private AppCompatSeekBar gradientSeekBar;


  /**
   * Static so that the static color helpers can call it. It reads the color through the FynGeezApp
   * instance, so it needs no activity.
   */
  public static int resolveColor(int resId) {
    Context context = FynGeezApp.getInstance();
    return ContextCompat.getColor(context, resId);
  }

  /**
   * Adds one 40dp-wide, full-height view for each entry of bgColors to bgColorContainer, all
   * sharing one listener that reads the color from the tag. It must run after initColorLists and
   * after brightnessSeekBar and keyboardView are set, because the listener uses them.
   */
  private void populateBgColors() {
    final LinearLayout cont = findViewById(R.id.bgColorContainer);
    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Picking a plain color drops any background image and clears the mask. If the brightness
        // bar was not already at 100, setting it there also runs its listener, which rebuilds the
        // mask with alpha 0 and refreshes the key colors.
        if(v!=null && v.getTag() !=null) {
          int bgColor = (Integer) v.getTag();
          applyBackgroundState(bgColor);
          removeBackgroundImage(skin);
          skin.backgroundMask = 0;
          brightnessSeekBar.setProgress(100);
          keyboardView.setSkin(skin);
          ThemeActivity.applySkinBackground(keyboardView, skin);
        }
      }
    };
    int w = GeezUiUtils.dpToPx(40f, getResources());
    LayoutParams p = new LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
    for (int i = 0; i < bgColors.size(); i++) {
      View v = new View(getApplicationContext());
      v.setBackgroundColor(bgColors.get(i));
      v.setTag(bgColors.get(i));
      v.setOnClickListener(listener);
      cont.addView(v, p);
    }
  }

  /**
   * Fills buttonContainer with three action buttons (keyboarder on, stripe, clear), then one
   * key-shaped swatch for each buttonColors entry. All are 40dp wide with 2dp margins on each
   * side.
   */
  private void populateButtons() {
    final LinearLayout buttonContainer = findViewById(R.id.buttonContainer);
    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A swatch turns the stripe off and makes its color the key border. The transparency bar
        // then moves to that color's alpha: #33ffffff has alpha 0x33 = 51, and 51 * 100 / 255 =
        // 20. That setProgress reaches the bar's listener with fromUser false, so the border is
        // not applied a second time.
        if(v!=null && v.getTag() !=null) {
          int color = (Integer) v.getTag();
          setStripeEnabled(false);
          applyBorderColor(color, skin);
          transparencySeekBar.setProgress(alphaToPercent(color));
          keyboardView.setSkin(skin);
          ThemeActivity.applySkinBackground(keyboardView, skin);
        }
      }
    };
    int w = GeezUiUtils.dpToPx(40f, getResources());
    LayoutParams p = new LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
    p.leftMargin = GeezUiUtils.dpToPx(2f, getResources());
    p.rightMargin = p.leftMargin;
    /* 1st transparent */
    ImageButton transparentButton = new ImageButton(getApplicationContext());
    // Turns the keyboarder style on, which also sets the border color to 0 and turns the stripe
    // off.
    transparentButton.setImageResource(R.drawable.transparent_normal);
    transparentButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setKeyboarderOn(true);
      }
    }
    );
    buttonContainer.addView(transparentButton, p);
    // stripe
    ImageButton stripeBtn = new ImageButton(getApplicationContext());
    // Turns keyboarder off first, then colors a stripe from the key text at alpha 60.
    stripeBtn.setImageResource(R.drawable.ic_action_stripe);
    stripeBtn.setScaleType(ImageView.ScaleType.CENTER_CROP);
    stripeBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setStripeEnabled(true);
      }
    });
    buttonContainer.addView(stripeBtn, p);
    // clear
    ImageButton clearBtn = new ImageButton(getApplicationContext());
    // Turning keyboarder off also switches the key backgrounds to the lolli drawables and sets
    // both border colors to 0.
    clearBtn.setImageResource(R.drawable.ic_action_clear);
    clearBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        setStripeEnabled(false);

        setKeyboarderOn(false);
      }
    });
    buttonContainer.addView(clearBtn, p);
    // buttons
    for (int i = 0; i < buttonColors.size(); i++) {
      View v = new View(getApplicationContext());
      // setBackground exists only from API 16, so older releases use setBackgroundDrawable.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        v.setBackground(GeezUiUtils.createButtonDrawable(buttonColors.get(i), false, getApplicationContext()));
      } else {
        v.setBackgroundDrawable(GeezUiUtils.createButtonDrawable(buttonColors.get(i), false, getApplicationContext()));
      }
      v.setTag(buttonColors.get(i));
      v.setOnClickListener(listener);
      buttonContainer.addView(v, p);
    }
  }

  /**
   * Returns false and marks the field with an error when the name is empty, returns false after an
   * IOException, and returns true once the skin file is written. The name becomes the file name
   * under files/skins, so two themes with the same name map to the same .skn path. The category is
   * always set to User, and the skin's preview file is deleted after a successful save.
   */
  private boolean saveTheme() {
    if (themeNameField != null && TextUtils.isEmpty(themeNameField.getText())) {
      themeNameField.setError("Please write theme name here...");
      return false;
    }
    skin.name = themeNameField.getText().toString();
    skin.category = "User";
    try {
      File skinFile = new File(getFilesDir(), "skins" + File.separator + skin.name + ".skn");
      SkinFiles.saveSkin(skin, skinFile);
      Toast.makeText(this, "Successfully saved!", Toast.LENGTH_SHORT).show();
      SkinAdapter.deletePreviewFile(skin);
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      Toast.makeText(this, "Error....!!!!", Toast.LENGTH_SHORT).show();
      return false;
    }
  }

  /**
   * Clears and then refills both lists, so repeated calls never add duplicates. The order of the
   * add calls is the order the swatches appear: 57 background colors and 25 button colors.
   */
  public void initColorLists() {
    if (bgColors == null) {
      bgColors = new ArrayList<>();
    } else {
      bgColors.clear();
    }
    bgColors.add(resolveColor(R.color.red_800));
    bgColors.add(resolveColor(R.color.red_700));
    bgColors.add(resolveColor(R.color.md_red_600));
    bgColors.add(resolveColor(R.color.red_500));
    bgColors.add(resolveColor(R.color.red_400));
    bgColors.add(resolveColor(R.color.md_orange_800));
    bgColors.add(resolveColor(R.color.md_orange_700));
    bgColors.add(resolveColor(R.color.md_orange_600));
    bgColors.add(resolveColor(R.color.md_orange_500));
    bgColors.add(resolveColor(R.color.md_orange_400));
    bgColors.add(resolveColor(R.color.md_green_800));
    bgColors.add(resolveColor(R.color.md_green_700));
    bgColors.add(resolveColor(R.color.md_green_600));
    bgColors.add(resolveColor(R.color.md_green_500));
    bgColors.add(resolveColor(R.color.md_green_400));
    bgColors.add(resolveColor(R.color.md_teal_800));
    bgColors.add(resolveColor(R.color.md_teal_700));
    bgColors.add(resolveColor(R.color.md_teal_600));
    bgColors.add(resolveColor(R.color.md_teal_500));
    bgColors.add(resolveColor(R.color.md_cyan_800));
    bgColors.add(resolveColor(R.color.md_cyan_700));
    bgColors.add(resolveColor(R.color.md_cyan_600));
    bgColors.add(resolveColor(R.color.md_cyan_500));
    bgColors.add(resolveColor(R.color.md_blue_800));
    bgColors.add(resolveColor(R.color.md_blue_700));
    bgColors.add(resolveColor(R.color.md_blue_600));
    bgColors.add(resolveColor(R.color.md_blue_500));
    bgColors.add(resolveColor(R.color.md_blue_400));
    bgColors.add(resolveColor(R.color.md_indigo_800));
    bgColors.add(resolveColor(R.color.md_indigo_700));
    bgColors.add(resolveColor(R.color.md_indigo_600));
    bgColors.add(resolveColor(R.color.md_indigo_500));
    bgColors.add(resolveColor(R.color.md_pink_800));
    bgColors.add(resolveColor(R.color.md_pink_700));
    bgColors.add(resolveColor(R.color.md_pink_600));
    bgColors.add(resolveColor(R.color.md_pink_500));
    bgColors.add(resolveColor(R.color.md_brown_800));
    bgColors.add(resolveColor(R.color.md_brown_700));
    bgColors.add(resolveColor(R.color.md_brown_600));
    bgColors.add(resolveColor(R.color.md_brown_500));
    bgColors.add(resolveColor(R.color.md_brown_400));
    bgColors.add(resolveColor(R.color.md_blue_grey_800));
    bgColors.add(resolveColor(R.color.md_blue_grey_700));
    bgColors.add(resolveColor(R.color.md_blue_grey_600));
    bgColors.add(resolveColor(R.color.md_blue_grey_500));
    bgColors.add(resolveColor(R.color.md_blue_grey_400));
    bgColors.add(resolveColor(R.color.md_blue_grey_300));
    bgColors.add(resolveColor(R.color.md_black_1000));
    bgColors.add(resolveColor(R.color.md_grey_900));
    bgColors.add(resolveColor(R.color.md_grey_800));
    bgColors.add(resolveColor(R.color.md_grey_700));
    bgColors.add(resolveColor(R.color.md_grey_600));
    bgColors.add(resolveColor(R.color.md_grey_500));
    bgColors.add(resolveColor(R.color.md_grey_400));
    bgColors.add(resolveColor(R.color.md_grey_300));
    bgColors.add(resolveColor(R.color.md_grey_200));
    bgColors.add(resolveColor(R.color.md_white_1000));

    if (buttonColors == null) {
      buttonColors = new ArrayList<>();
    } else {
      buttonColors.clear();
    }
    // Entries whose alpha byte is below ff, such as #33ffffff or #33000000, give semi-transparent
    // borders. Their alpha also sets the transparency bar when clicked.
    buttonColors.add(Color.parseColor("#ffffff"));
    buttonColors.add(Color.parseColor("#33ffffff"));
    buttonColors.add(Color.parseColor("#33000000"));
    buttonColors.add(Color.parseColor("#FFF1EEE9"));
    buttonColors.add(Color.parseColor("#FFEBF1E2"));

    buttonColors.add(resolveColor(R.color.md_blue_grey_500));
    buttonColors.add(resolveColor(R.color.md_teal_400));
    buttonColors.add(resolveColor(R.color.md_teal_900));
    buttonColors.add(resolveColor(R.color.md_cyan_900));
    buttonColors.add(resolveColor(R.color.md_pink_900));

    buttonColors.add(resolveColor(R.color.md_green_500));
    buttonColors.add(resolveColor(R.color.md_green_900));
    buttonColors.add(resolveColor(R.color.md_lime_900));
    buttonColors.add(resolveColor(R.color.md_red_900));
    buttonColors.add(resolveColor(R.color.md_blue_900));

    buttonColors.add(resolveColor(R.color.md_indigo_500));
    buttonColors.add(resolveColor(R.color.md_indigo_900));
    buttonColors.add(resolveColor(R.color.md_light_blue_900));
    buttonColors.add(resolveColor(R.color.md_blue_grey_400));
    buttonColors.add(resolveColor(R.color.md_blue_grey_500));
    buttonColors.add(resolveColor(R.color.md_blue_grey_600));
    buttonColors.add(resolveColor(R.color.md_blue_grey_900));

    buttonColors.add(resolveColor(R.color.md_grey_900));
    buttonColors.add(resolveColor(R.color.md_grey_500));
    buttonColors.add(resolveColor(R.color.md_grey_400));
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The cropper activity reports back with its request code. Any other result is ignored.
    if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
      // A cancelled or failed crop gives a resultCode other than RESULT_OK or a null result, and
      // then the skin is left unchanged.
      CropImageView.CropResult result = CropImage.getActivityResult(data);
      if (resultCode == RESULT_OK && result != null) {
        Uri resultUri = result.getUri();
        if (resultUri == null) {
          return;
        }
        // The stored name is the current time in milliseconds followed by the extension taken from
        // the cropper's URI, for example <millis>.jpg. It names the copy kept under files/skins.
        String fileName = System.currentTimeMillis() + resultUri.toString().substring(resultUri.toString().lastIndexOf("."));
        File file = new File(resultUri.getPath());
        if (!file.exists()) {
          return;
        }
        Bitmap source = BitmapFactory.decodeFile(file.getPath());
        Bitmap temp = null;
        // The crop is requested at 6:4, so a width of 640 gives a height of about 427 (640 * 4 / 6
        // = 426.7). Anything larger is scaled to 640x427. Smaller crops keep their own size.
        if (source.getWidth() > 640 || source.getHeight() > 430) {
          // Scaling is done without filtering. The original bitmap is recycled at once, because
          // only the scaled copy is used from here on.
          temp = Bitmap.createScaledBitmap(source, 640, 427, false);
          source.recycle();
          source = null;
        } else {
          temp = source;
        }
        int dominantColor;
        if (temp != null) {
          // derive background and key text colors from the picked image
          final Palette.Builder builder = Palette.from(temp);
          // clearTargets removes Palette's built-in targets, so only the four presets declared
          // above are scored.
          builder.clearTargets();
          builder.addTarget(presetDefault);
          builder.addTarget(presetSoft);
          builder.addTarget(presetBright);
          builder.addTarget(presetMuted);
          final Palette palette = builder.generate();

          // Candidates are tried in a fixed order: presetDefault, presetBright, presetMuted,
          // presetSoft, then the dominant swatch. If none yields a swatch, the background stays black with
          // white key text.
          Palette.Swatch swatch = palette.getSwatchForTarget(presetDefault);
          if (swatch == null)
            swatch = palette.getSwatchForTarget(presetBright);
          if (swatch == null)
            swatch = palette.getSwatchForTarget(presetMuted);
          if (swatch == null)
            swatch = palette.getSwatchForTarget(presetSoft);
          if (swatch == null)
            swatch = palette.getDominantSwatch();
          // These are the fallbacks. A swatch that is found replaces both: the background with its
          // RGB and the key text with its body text color.
          dominantColor = Color.BLACK;
          skin.normalKeyTextColor = Color.WHITE;
          if (swatch != null) {
            dominantColor = swatch.getRgb();
            skin.normalKeyTextColor = swatch.getBodyTextColor();
          }
          // Makes the swatch color fully opaque while keeping its red, green and blue values.
          if (Color.alpha(dominantColor) < 255) {
            dominantColor = Color.argb(255, Color.red(dominantColor), Color.green(dominantColor), Color.blue(dominantColor));
          }
          // applyBackgroundState stores the color and derives the text colors against it. The next
          // two lines then replace the special-key and icon colors with the adjusted text color,
          // darkened by 15 in the special-key case.
          applyBackgroundState(dominantColor);
          skin.specialKeyTextColor = GeezUiUtils.darkenColor(skin.normalKeyTextColor, 15);
          skin.func_key_icon_color = skin.normalKeyTextColor;
        }

        File filesDir = getFilesDir();
        if (filesDir != null) {
          if (filesDir.exists()) {
            // Creates the skins directory under the app's files directory on first use.
            File skinsDir = new File(filesDir, "skins");
            if (!skinsDir.exists()) {
              skinsDir.mkdir();
            }
            File bgFile = new File(skinsDir, fileName);
            try {
              saveBitmap(temp, bgFile);
            } catch (IOException e) {
              e.printStackTrace();
              // The skin keeps its old image, and the cropper's output is left in place.
              Toast.makeText(this, "Error....!!!!", Toast.LENGTH_SHORT).show();
              return;
            }
            // The cropper's output file is deleted once the copy under files/skins is written.
            // Only fileName is kept as a reference.
            if (file.exists()) {
              file.delete();
            }
          }
        }

        temp.recycle();
        // the image picked before is replaced
        removeBackgroundImage(skin);
        // Applies the current background color again, so the text colors are derived once more
        // after the old image path is cleared.
        applyBackgroundState(skin.backgroundColor);
        skin.backgroundImagePath = fileName;
        // The new image gets a black mask with alpha 40 out of 255. Setting the bar to 70 runs its
        // listener if the value changes, and the listener rewrites the mask alpha as (int) (255 *
        // 30 / 100) = 76. If the bar was already at 70, the mask stays at 40.
        skin.backgroundMask = Color.argb(40, 0, 0, 0);
        brightnessSeekBar.setProgress(70);

        if (keyboardView != null) {
          keyboardView.setSkin(skin);
          ThemeActivity.applySkinBackground(keyboardView, skin);
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the three buttons registered in onCreate. Any other id falls through to the empty
   * default.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      // Apply saves first and writes selected_theme only when saving succeeds. It writes
      // dummy_theme and then this skin's gid, each with its own apply(), so the stored value ends
      // at the gid.
      case R.id.btn_apply: {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(FynGeezApp.getInstance());
        boolean applyNow = false;
        if (saveTheme()) {
          applyNow = true;
          pref.edit().putString("selected_theme", "dummy_theme").apply();
        }
        if (applyNow) {
          pref.edit().putString("selected_theme", skin.gid()).apply();
        }
        break;
      }
      case R.id.btn_save: {
        saveTheme();
        break;
      }
      // Opens the cropper locked to a 6:4 frame with guidelines shown. The result arrives in
      // onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
      case R.id.pick_bg: {
        CropImage.ActivityBuilder builder = CropImage.activity();
        builder.setAspectRatio(6, 4);
        builder.setFixAspectRatio(true);
        builder.setGuidelines(CropImageView.Guidelines.ON);
        builder.start(this);
        break;
      }
      default:
    }
  }

  /**
   * Order matters here. The color lists must be filled before populateBgColors and populateButtons
   * run at the end, and skin must exist before the seek bars read their starting positions from
   * it.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_theme_editor);

    initColorLists();

    // Asks for external storage write access when it is not granted. Setup continues right after
    // the request, and nothing below in this method depends on the answer.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      Ask ask = Ask.on(this);
      ask.forPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
      ask.withRationales("FynGeez needs permission to access your external storage in order to create custom theme.");
      ask.request(false);
    }
    themeNameField = findViewById(R.id.theme_name_et);
    Intent intent = getIntent();
    // Loads a named skin from SkinManager. An unknown name falls back to a new editable skin
    // called Custom1.
    if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("extra_skin_name"))) {
      skin = SkinManager.getInstance(FynGeezApp.getInstance()).getSkin(intent.getStringExtra("extra_skin_name"));
      if (skin == null) {
        skin = new Skin();
        skin.name = "Custom1";
        skin.skinEditable = true;
      }
      themeNameField.setText(skin.name);
    } else {
      // A new skin scales its spacing by the screen density plus a quarter of the screen diagonal.
      // For density 2.0 and diagonal 6 the scale is 2.0 + 1.5 = 3.5, which gives keySpace 1.05 and
      // rowSpace 3.85.
      int diagonal = GeezUiUtils.getScreenDiagonal(this);
      float scale = getResources().getDisplayMetrics().density + diagonal / 4f;
      skin = new Skin();
      skin.buttonGradient = false;
      skin.name = "Custom1";
      skin.keySpace = scale * .3f;
      skin.rowSpace = scale * 1.1f;
      skin.skinEditable = true;
    }
    keyboardView = findViewById(R.id.kb_view);
    keyboardView.setKeyBoard(new GeezLayoutKeyboard());
    keyboardView.setSkin(skin);
    ThemeActivity.applySkinBackground(keyboardView, skin);
    pickBgButton = findViewById(R.id.pick_bg);
    findViewById(R.id.btn_apply).setOnClickListener(this);
    saveButton = findViewById(R.id.btn_save);
    saveButton.setOnClickListener(this);

    gradientSeekBar = findViewById(R.id.grad_seekBar);
    // A gradientLevel of 0.5 shows as 5, and the listener divides by ten again, so the bar works
    // in tenths.
    gradientSeekBar.setProgress((int) (skin.gradientLevel * 10));
    gradientSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Each move applies the background color again, so the text colors are recomputed for the
        // gradient. The gradient only affects the key base color when neither the border nor the
        // mask is opaque.
        if (skin != null) {
          skin.gradientLevel = progress / 10f;
          applyBackgroundState(skin.backgroundColor);
          if (keyboardView != null) {
            keyboardView.setSkin(skin);
            ThemeActivity.applySkinBackground(keyboardView, skin);
          }
        }
      }
    });
    transparencySeekBar = findViewById(R.id.btn_transparency_seekbar);
    int progress = 0;
    // A border color of 0 leaves the bar at 0. Any other border color shows its alpha in percent.
    if (skin != null && skin.normalKeyBorderColor != 0) {
      progress = alphaToPercent(skin.normalKeyBorderColor);
    }
    transparencySeekBar.setProgress(progress);
    transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags change the alpha; calls to setProgress from code, such as from a border
        // swatch, are ignored here. For example, progress 20 gives alpha 20 * 255 / 100 = 51, and
        // the border's RGB is kept.
        if (fromUser) {
          skin.normalKeyBorderColor = withAlphaPercent(progress, skin.normalKeyBorderColor);
          applyBorderColor(skin.normalKeyBorderColor, skin);
          keyboardView.setSkin(skin);
          ThemeActivity.applySkinBackground(keyboardView, skin);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });

    brightnessSeekBar = findViewById(R.id.brightness_seekBar);
    // The bar shows 100 minus the mask alpha in percent, the inverse of its listener.
    brightnessSeekBar.setProgress((int) (100 - (Color.alpha(skin.backgroundMask) / 255f) * 100));
    brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (skin != null) {
          // Progress p gives a black mask with alpha 255 * (100 - p) / 100: 100 clears the mask, 0
          // makes it opaque black and 70 gives 76. The key text is then adjusted for contrast
          // against the new key base color.
          skin.backgroundMask = GeezUiUtils.withAlpha(Color.BLACK, (int) (255f * (100 - progress) / 100));
          refreshKeyColors(androidx.core.graphics.ColorUtils.compositeColors(skin.backgroundMask, skin.backgroundColor));
          if (keyboardView != null) {
            keyboardView.setSkin(skin);
            ThemeActivity.applySkinBackground(keyboardView, skin);
          }
        }
      }
    });
    // Registering the pick-background click and building the swatch rows come last, because their
    // listeners use every field set above.
    pickBgButton.setOnClickListener(this);
    populateBgColors();
    populateButtons();
  }

  /**
   * Reloads the skin when a new skin name arrives while this activity is reused, and updates the
   * name field and the brightness bar. An empty or missing name keeps the current skin.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("extra_skin_name"))) {
      skin = SkinManager.getInstance(FynGeezApp.getInstance()).getSkin(intent.getStringExtra("extra_skin_name"));
      if (skin == null) {
        skin = new Skin();
        skin.name = "Custom1";
        skin.skinEditable = true;
      }
      themeNameField.setText(skin.name);
      if (brightnessSeekBar != null) {
        // If the value changes, setProgress runs the bar's listener, which rebuilds the mask from
        // the rounded percent and passes the skin to the keyboard view.
        brightnessSeekBar.setProgress((int) (100 - Color.alpha(skin.backgroundMask) / 255f * 100f));
      }
    }
  }

  /**
   * Integer division truncates: alpha 255 gives 100, 51 gives 20 and 128 gives 50.
   */
  private int alphaToPercent(int color) {
    return Color.alpha(color) * 100 / 255;
  }

  /**
   * Stores the given text color and derives the rest from it and from the mask composited over the
   * background color. The candidate colors are adjusted for contrast against that composite. When
   * called from applyBackgroundColor, the subTextColor and candidate colors set here are
   * overwritten afterwards.
   */
  public static void applyTextColors(int normalKeyTextColor, Skin skin) {
    int effectiveBg = androidx.core.graphics.ColorUtils.compositeColors(skin.backgroundMask, skin.backgroundColor);

    skin.normalKeyTextColor = normalKeyTextColor;
    // The text color's luminance, compared against 0.5, selects red_900 or yellow_600 for
    // special keys and function icons.
    skin.specialKeyTextColor = androidx.core.graphics.ColorUtils.calculateLuminance(skin.normalKeyTextColor) < 0.5 ? resolveColor(R.color.red_900) : resolveColor(R.color.yellow_600);
    skin.func_key_icon_color = skin.specialKeyTextColor;
    skin.subTextColor = GeezUiUtils.dimColor(skin.normalKeyTextColor, 20);
    skin.candidateUserColor = skin.candidateOtherColor = GeezUiUtils.ensureContrast(skin.normalKeyTextColor, effectiveBg);
    skin.candidateRecommendColor = GeezUiUtils.ensureContrast(skin.specialKeyTextColor, effectiveBg);

  }

  private void applyCurrentTextColor(int textColor) {
    applyTextColors(textColor, skin);
  }

  /**
   * Also resets the row and key spacing to 2.8 and 1.4, replacing any spacing set in onCreate or
   * setKeyboarderOn. The text color is adjusted for contrast against the key base color computed
   * with the new border before the other colors are derived.
   */
  public static void applyBorderColor(int color, Skin skin) {
    skin.normalKeyBorderColor = color;
    skin.specilKeyBorderColor = GeezUiUtils.dimColor(skin.normalKeyBorderColor, 16);
    skin.normalKeyTextColor = GeezUiUtils.ensureContrast(skin.normalKeyTextColor, computeKeyBaseColor(skin, skin.gradientLevel > 0));
    skin.rowSpace = 2.8f;
    skin.keySpace = 1.4f;
    applyTextColors(skin.normalKeyTextColor, skin);
  }

  /**
   * Picks the color a key face shows. An opaque border wins first, then an opaque mask. Otherwise
   * the result is the border over the mask over the background, where the background is the
   * midpoint between backgroundColor and its brightened form when the gradient is on. With border
   * 0, mask 0 and no gradient, the result is backgroundColor itself.
   */
  private static int computeKeyBaseColor(Skin sk, boolean isGradient) {
    int base = 0;
    if (Color.alpha(sk.normalKeyBorderColor) == 255) {
      base = sk.normalKeyBorderColor;
    } else if (Color.alpha(sk.backgroundMask) == 255) {
      base = sk.backgroundMask;
    } else if (isGradient) {
      int startColor = sk.backgroundColor;
      int endColor = GeezUiUtils.brighten(startColor, 0.3f);
      // midpoint of the gradient, then mask and border composited on top
      base = androidx.core.graphics.ColorUtils.blendARGB(startColor, endColor, 0.5f);
      base = androidx.core.graphics.ColorUtils.compositeColors(sk.normalKeyBorderColor, androidx.core.graphics.ColorUtils.compositeColors(sk.backgroundMask, base));
    } else
      base = androidx.core.graphics.ColorUtils.compositeColors(sk.normalKeyBorderColor, androidx.core.graphics.ColorUtils.compositeColors(sk.backgroundMask, sk.backgroundColor));
    return base;
  }

  /**
   * Derives the key text colors again after the mask changes. Unlike applyBackgroundColor, the
   * candidate colors end as the plain text and special-key colors, and an active stripe is
   * recolored at alpha 20 instead of 60.
   */
  private void refreshKeyColors(int effectiveBg) {
    skin.normalKeyTextColor = GeezUiUtils.ensureContrast(skin.normalKeyTextColor, computeKeyBaseColor(skin, skin.gradientLevel > 0));
    applyCurrentTextColor(skin.normalKeyTextColor);
    skin.func_key_icon_color = skin.specialKeyTextColor;
    skin.candidateUserColor = skin.candidateOtherColor = skin.normalKeyTextColor;
    skin.candidateRecommendColor = skin.func_key_icon_color;
    if (skin.stripeColor != 0) {
      skin.stripeColor = GeezUiUtils.withAlpha(skin.normalKeyTextColor, 20);
    }
  }

  /**
   * Does nothing for non-editable skins. Enabling first turns keyboarder off, so the stripe is
   * colored from the key text at alpha 60. Disabling stores 0, which the other helpers read as no
   * stripe. setKeyboarderOn(true) calls this with false, and that path does not call back, so the
   * two methods never loop.
   */
  public void setStripeEnabled(boolean stripeEnabled) {
    if (this.skin.skinEditable) {
      if (stripeEnabled)
        setKeyboarderOn(false);
      skin.stripeColor = stripeEnabled && !skin.keyboarderOn ? GeezUiUtils.withAlpha(skin.normalKeyTextColor, 60) : 0;
      if (keyboardView != null) {
        keyboardView.setSkin(skin);
        ThemeActivity.applySkinBackground(keyboardView, skin);
      }
    }
  }

  /**
   * Stores the color, adjusts the text color for contrast against the resulting key base color,
   * then derives the other colors. subTextColor ends at alpha 200 of the text color, and an active
   * stripe is recolored at alpha 60. isGrad chooses the gradient branch of computeKeyBaseColor.
   */
  public static void applyBackgroundColor(int color, Skin skin, boolean isGrad) {
    skin.backgroundColor = color;
    skin.normalKeyTextColor = GeezUiUtils.ensureContrast(skin.normalKeyTextColor, computeKeyBaseColor(skin, isGrad));
    applyTextColors(skin.normalKeyTextColor, skin);
    skin.func_key_icon_color = skin.specialKeyTextColor;
    skin.subTextColor = GeezUiUtils.withAlpha(skin.normalKeyTextColor, 200);

    skin.candidateUserColor = skin.candidateOtherColor = skin.normalKeyTextColor;
    skin.candidateRecommendColor = skin.specialKeyTextColor;
    if (skin.stripeColor != 0) {
      skin.stripeColor = GeezUiUtils.withAlpha(skin.normalKeyTextColor, 60);
    }
  }

  /**
   * Keeps the RGB of base and replaces its alpha: 50 percent gives 127 and 100 percent gives 255.
   */
  private int withAlphaPercent(int alphaPercent, int base) {
    int a = alphaPercent * 255 / 100;
    return Color.argb(a, Color.red(base), Color.green(base), Color.blue(base));
  }

  /**
   * Deletes the image file only when no built-in skin other than this one uses the same path, so
   * shared images are kept. The path is cleared in every case. backgroundResId is set to -1 only
   * when a path was present, which lets applyBackgroundState enable the gradient bar again.
   */
  private void removeBackgroundImage(Skin skin) {
    if (skin == null)
      return;
    boolean used = false;
    for (Skin sk : SkinManager.getInstance(FynGeezApp.getInstance()).buildBuiltinSkins()) {
      if (sk.backgroundImagePath.equals(skin.backgroundImagePath) && sk != skin) {
        used = true;
        break;
      }
    }
    if (!used && !TextUtils.isEmpty(skin.backgroundImagePath)) {
      skin.backgroundResId = -1;
      File img = new File(getFilesDir(), "skins" + File.separator + skin.backgroundImagePath);
      if (img.exists()) {
        img.delete();
      }
    }
    skin.backgroundImagePath = "";
  }

  /**
   * Always writes a JPEG at quality 95, whatever extension the file name carries. For a null
   * bitmap or file it returns false and writes nothing.
   */
  private boolean saveBitmap(Bitmap bitmap, File file) throws IOException {
    if (bitmap == null || file == null)
      return false;
    OutputStream os = new FileOutputStream(file);
    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
    os.close();
    return true;
  }

  /**
   * A background drawable resource (id > 0) sets the gradient bar to 0 and disables it. If the
   * bar's value changes, its listener sets gradientLevel to 0 and applies the old background color
   * through this method again. That nested call finds the bar already at 0 and goes no deeper, and
   * then the new color is applied here.
   */
  private void applyBackgroundState(final int color) {
    if (skin.backgroundResId > 0)
      gradientSeekBar.setProgress(0);
    gradientSeekBar.setEnabled(skin.backgroundResId <= 0);
    applyBackgroundColor(color, skin, skin.gradientLevel > 0);
  }

  /**
   * Does nothing for non-editable skins. On means grey key drawables, popup type 1, spacing 1.6
   * and 0.6, border 0 and no stripe. Off means lolli drawables, popup type 0, spacing 1.6 and
   * 0.46, and both border colors 0. Both cases then apply the background color again, so the text
   * colors follow the cleared border.
   */
  public void setKeyboarderOn(boolean keyboarderOn) {
    if (this.skin.skinEditable) {
      skin.keyboarderOn = keyboarderOn;
      if (keyboarderOn) {
        skin.normalKeyBGResId = R.drawable.grey_normal_xml;
        skin.specialKeyBGResId = R.drawable.grey_special_xml;
        skin.popuptype = 1;
        skin.rowSpace = 1.6f;
        skin.keySpace = 0.6f;
        skin.keyboarderOn = true;
        skin.normalKeyBorderColor = 0;
        // This only sets the stripe to 0 and updates the view; it does not call back into this
        // method.
        setStripeEnabled(false);
      } else {
        skin.normalKeyBGResId = R.drawable.lolli_normal;
        skin.specialKeyBGResId = R.drawable.lolli_special;
        skin.normalKeyBorderColor = skin.specilKeyBorderColor = 0;
        skin.popuptype = 0;
        skin.rowSpace = 1.6f;
        skin.keySpace = 0.46f;
      }
      applyBackgroundState(skin.backgroundColor);
      if (keyboardView != null) {
        keyboardView.setSkin(skin);
        ThemeActivity.applySkinBackground(keyboardView, skin);
      }
    }
  }
}

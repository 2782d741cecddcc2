/*
 * Builds and owns the input method's view tree: it inflates one layout that holds the key grid,
 * the candidate strip and an emoji panel, then switches between the emoji panel and the key grid
 * by mode. Keyboard layouts are built on demand by createKeyboard and cached under soft references
 * keyed by language plus layout name, so the garbage collector can drop them and getKeyboard
 * rebuilds them. Setters for skin, number row, char offset and scale push their state into the key
 * view, the cached layouts and the candidate views. Emoji and menu events go to the service
 * through a weak reference, and setKeyboardMode is the single path that picks a layout through
 * getLayoutName and getKeyboard.
 */
package com.raltetra.fyngeez.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.core.content.ContextCompat;

import com.felipecsl.gifimageview.library.GifImageView;
import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.CandidateMenu;
import com.raltetra.fyngeez.CandidateView;
import com.raltetra.fyngeez.EthiopicIME;
import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.LanguageSelector;
import com.raltetra.fyngeez.LayoutVariant;
import com.raltetra.fyngeez.emoji.picker.EmojiPagerView;
import com.raltetra.fyngeez.emoji.rv.temp.Gif;
import com.raltetra.fyngeez.emojidata.RecentCharStore;
import com.raltetra.fyngeez.listener.EmojiActionListener;
import com.raltetra.fyngeez.emojidata.model.EmojiItem;
import com.raltetra.fyngeez.exception.Logger;
import com.raltetra.fyngeez.resources.ResourceKeys;
import com.raltetra.fyngeez.ui.FGKeyboardView;
import com.raltetra.fyngeez.ui.SuggestionCountListener;
import com.raltetra.fyngeez.ui.KeyboardLayout;
import com.raltetra.fyngeez.ui.Skin;
import com.raltetra.fyngeez.utils.GeezUiUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class KeyboardManager {
    /**
     * Used only as the Logger tag in createKeyboard.
     */
    private static final String tag = "e";
    private final FrameLayout emojiView;
    private final ImageView emojiBackground;
    /**
     * Both animators rotate the more-suggestions button over 200 ms, between 0 and -90 degrees;
     * the hide one leaves it invisible at the end, and the show one makes it visible before it
     * turns back to 0.
     */
    private final Animator hideMoreAnimator;
    private final Animator showMoreAnimator;
    private final CandidateMenu candidateMenu;
    private final LinearLayout inputView;
    /**
     * Weak, so this manager does not keep the service alive; each use checks get() before calling
     * it.
     */
    private WeakReference<EthiopicIME> imeRef;
    private ViewAnimator keyboardSwitcher;
    private FGKeyboardView keyboardView;
    private ImageButton moreSuggestionsButton;
    private ViewAnimator candidateSwitcher;
    /**
     * Keys look like "<language>_<layoutName>", for example "am_geez". A cleared soft reference
     * counts as a miss in getKeyboard, which then builds the layout again and stores a new
     * reference.
     */
    private HashMap<String, SoftReference<KeyboardLayout>> keyboardCache;
    /**
     * Set only by setKeyboardMode for non-emoji modes, so it stays null until the first such call
     * finds a layout.
     */
    private KeyboardLayout currentKeyboard;
    /**
     * Read by getLayoutName only for "am" and "ti" languages: 1, 2 and 3 pick the Geez variants,
     * and any other value picks "geez".
     */
    private int layoutVariant;
    /**
     * Refreshed from the language selector in getKeyboard, setKeyboardMode and
     * setLanguageSelector; it is the device default until a selector is set.
     */
    private Locale locale = Locale.getDefault();
    private LanguageSelector language;
    /**
     * Mode codes, as the log labels in setKeyboardMode name them: 110 alphabet, 111 symbol, 112
     * emoji, 113 phone.
     */
    private int mode = 110;
    private EmojiPagerView emojiPanel;
    private Skin skin;
    /**
     * New layouts receive it through their constructors, and setNumberRowShown pushes changes into
     * the cached ones.
     */
    private boolean numberRowEnabled;
    /**
     * Fetched lazily on the first getKeyboard(String) call.
     */
    private SharedPreferences preferences;
    private int charOffset = 0;
    /**
     * Starts at 0, and setKeyboardScale skips equal values, so a first call with 0 does not reach
     * the key view.
     */
    private float sizeVariable = 0;
    private View rootView;
    /**
     * Starts false, so a first setCandidateBottom(false) returns early and leaves the switcher
     * where the layout placed it.
     */
    private boolean candidatesAtBottom = false;
    private boolean adsEnabled;


    /**
     * Wires every child view and listener, then loads the alphabet layout; the weak reference is
     * created first because the emoji callbacks and setKeyboardMode read it.
     */
    public KeyboardManager(EthiopicIME ime) {
        imeRef = new WeakReference<>(ime);

        keyboardCache = new HashMap<>();

        // Inflates with the application context, not the service, so the views do not hold the
        // service through their context.
        LayoutInflater inflater = LayoutInflater.from(FynGeezApp.getInstance());

        rootView = inflater.inflate(R.layout.both_input_emoji, null);

        keyboardSwitcher = (ViewAnimator) rootView.findViewById(R.id.mainKeyboardFrame);
        this.emojiView = (FrameLayout) rootView.findViewById(R.id.emoji_vw);
        this.emojiBackground = (ImageView) rootView.findViewById(R.id.emoji_bg);
        inputView = (LinearLayout) rootView.findViewById(R.id.input_view);

        keyboardView = (FGKeyboardView) rootView.findViewById(R.id.keyboard);

        // The button and the candidate view are looked up inside inputView; the listeners below
        // capture both.
        moreSuggestionsButton = inputView.findViewById(R.id.more_suggestions_btn);
        CandidateView candidates = inputView.findViewById(R.id.candidates);

        moreSuggestionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click passes the candidate view's current suggestions to the key view to show.
                keyboardView.showSuggestions(candidates.getSuggestions());
            }
        });

        // Setup more button animations
        AnimatorListenerAdapter hideAtEnd = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                moreSuggestionsButton.setVisibility(View.INVISIBLE);
            }
        };

        AnimatorListenerAdapter showAtStart = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
                moreSuggestionsButton.setVisibility(View.VISIBLE);
            }
        };

        hideMoreAnimator = GeezUiUtils.createPropertyAnimator(moreSuggestionsButton, "rotation","float",200L, hideAtEnd, 0f, -90f);
        showMoreAnimator = GeezUiUtils.createPropertyAnimator(moreSuggestionsButton, "rotation","float",200L, showAtStart, -90f, 0f);



        candidates.setOnCandidateListener(new SuggestionCountListener() {
            @Override
            public void onSuggestionCount(int count) {
                if (moreSuggestionsButton == null)
                    return;
                // Counts at or below the configured column count run hideMoreAnimator only if the
                // button is shown and that animator has not started, so repeated calls do not
                // restart it. Other counts run showMoreAnimator only while the button is not shown.
                if (count - 1 <= moreSuggestionsButton.getResources().getInteger(R.integer.more_suggestions_column) - 1) {
                    // For example, with a column count of 4, a count of 4 hides the button and a
                    // count of 5 shows it.
                    if (moreSuggestionsButton.isShown() && !hideMoreAnimator.isStarted()) {

                        hideMoreAnimator.start();
                    }
                } else {
                    if (!moreSuggestionsButton.isShown()) {
                        showMoreAnimator.start();
                    }
                }
            }
        });


        candidateSwitcher = (ViewAnimator) inputView.findViewById(R.id.candidateSwitcher);
        // Child 1 is shown at start; setLanguageSelector treats that same child as the
        // CandidateMenu.
        candidateSwitcher.setDisplayedChild(1);
        candidateMenu = (CandidateMenu) inputView.findViewById(R.id.candidate_menu);
        candidateMenu.setCandidateActionListner(new CandidateMenu.CandidateActionListener() {
            @Override
            public void onAction() {
                if (currentKeyboard != null) {
                    // After a menu action, the current layout's rows are reset with a null
                    // interceptor.
                    currentKeyboard.setRowsWithInterceptor(null, null);
                }
            }
        });
        // Key events from the menu go straight to the service, not through this manager.
        candidateMenu.setOnKeyboardActionListener(ime);

        // Create an emoji pager view
        emojiPanel = new EmojiPagerView(emojiView, new EmojiActionListener() {
            @Override
            public void onItemClicked(EmojiItem item, boolean isShort) {
                // imeRef is weak, so every callback checks it, and nothing happens once the
                // service is gone. Only short items (a single emoji) are added to the recent characters.
                if (imeRef != null && imeRef.get() != null) {

                    // A press with code -1 is reported before the item's text is sent, so the
                    // service gets a press for each emoji as it does for keys.
                    imeRef.get().onPress(-1);
                    imeRef.get().onText(item.getText());

                    if (isShort)
                        RecentCharStore.getInstance(FynGeezApp.getInstance()).add(item);
                }
            }


            @Override
            public void onToggleKeyboardClicked(View view) {
                if (imeRef != null && imeRef.get() != null) {

                    // The toggle reports code -42 as both a press and a key, and then empties the
                    // recent-character store.
                    imeRef.get().onPress(-42);
                    imeRef.get().onKey(-42, null, 0, 0, false);
                    RecentCharStore.getInstance(FynGeezApp.getInstance()).clear();
                }
            }

            @Override
            public void onViewClicked(View view) {
                if (imeRef != null && imeRef.get() != null) {
                    // A view click is reported as code -5, press first and key second.
                    imeRef.get().onPress(-5);
                    imeRef.get().onKey(-5, null, 0, 0, false);
                }
            }

            @Override
            public void onKeyClicked(int categoryId) {
                if (imeRef != null && imeRef.get() != null) {

                    // The category id is forwarded as the key code unchanged, with no press event
                    // before it.
                    imeRef.get().onKey(categoryId, null, 0, 0, false);
                }
            }

            @Override
            public void onGifSelected(Gif gif) {
                // A null gif is ignored; otherwise the content URL is committed as an "image/gif"
                // with an empty description and the link URL as the second Uri.
                if (gif != null && imeRef != null && imeRef.get() != null) {
                    imeRef.get().commitImage(Uri.parse(gif.getContentUrl()), "",
                            "image/gif",
                            Uri.parse(gif.getLinkUrl()));
                }
            }
        });

        // An empty EditorInfo lets the alphabet layout load before any editor is known; the
        // language is still null here, so getLayoutName returns "qwerty" and the device-default
        // locale picks the layout.
        setKeyboardMode(110, new EditorInfo(), false);
        // The key listener is attached after the first layout is set, and it is null if the
        // service is already gone.
        keyboardView.setOnGeezKeyListener(imeRef == null || imeRef.get() == null ? null : imeRef.get());

        if (skin != null) {
            if (keyboardView != null)
                keyboardView.setSkin(skin);

        }
    }


    /**
     * Builds a new list on each call; its order follows HashMap iteration, which is unspecified.
     */
    public List<KeyboardLayout> getCachedKeyboards() {
        ArrayList<KeyboardLayout> keyboards = new ArrayList<>();
        for (SoftReference<KeyboardLayout> reference : keyboardCache.values()) {
            if (reference.get() != null) {
                // Only layouts whose keyboard mode is 602, 401, 603 or 429451 (a layout showing its
                // picker) are returned, and cleared soft references are skipped. setLayoutOffset
                // uses this list, so other cached layouts do not get a new char offset.
                if (reference.get().getKeyboardMode() == 602 || reference.get().getKeyboardMode() == 401 || reference.get().getKeyboardMode() == 603 || reference.get().getKeyboardMode() == 429451) {
                    keyboards.add(reference.get());
                }
            }
        }
        return keyboards;
    }

    public FGKeyboardView getKeyboardView() {
        return keyboardView;
    }

    public ImageView getEmojiBackground() {
        return emojiBackground;
    }

    public int getKeyboardMode() {
        return mode;
    }

    public View getInputView() {
        return rootView;
    }

    /**
     * Returns the emoji frame while it is visible, otherwise the key view.
     */
    public View getKeyboardContainer() {
        if (isEmojiViewShown()) return emojiView;
        return keyboardView;
    }

    public boolean isAlphabetMode() {
        return mode == 110;
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both report false.
     */
    public boolean isEmojiViewShown() {
        if (emojiView.getVisibility() == View.VISIBLE) return true;
        return false;
    }

    /**
     * True only when a key view exists and its mini keyboard is showing.
     */
    public boolean isExtendedTouchArea() {
        return keyboardView != null && keyboardView.isMiniKeyboardShown();
    }

    /**
     * Applies a skin whose resources live outside the app: it calls createResource to fill idMap
     * first, then styles the key view, the more button, the emoji panel, the emoji background and
     * the candidate views, in that order.
     */
    private void applyExternalSkin(Skin externalSkin) {
        if (externalSkin == null)
            return;

        externalSkin.createResource();

        if (externalSkin == null || externalSkin.idMap == null) {
            // A toast anchored at the top, 100 px down, reports a skin that has no idMap after
            // createResource; the method then goes on.
            Toast toast = Toast.makeText(FynGeezApp.getInstance(), "UnExpected Error", Toast.LENGTH_LONG);
            toast.getView().setBackgroundResource(R.drawable.red_normal_xml);
            toast.setGravity(Gravity.TOP, 0, 100);
            toast.show();
        }

        if (keyboardView != null)
            keyboardView.setSkin(externalSkin);

        if (moreSuggestionsButton != null)
            moreSuggestionsButton.setColorFilter(externalSkin.candidateUserColor, PorterDuff.Mode.SRC_ATOP);

        if (emojiPanel != null)
            emojiPanel.applySkin(externalSkin);

        GifImageView emojiBackground = (GifImageView) getEmojiBackground();

        if (externalSkin.idMap == null)
            externalSkin.createResource();

        // The background is chosen in this order: a drawable id that is not 0, then a raw GIF id
        // that is not 0, then a gradient or a flat color.
        if (externalSkin.idMap.get(ResourceKeys.KEYBOARD_BACKGROUND) != 0) {
            emojiBackground.setImageDrawable(externalSkin.getDrawable(ResourceKeys.KEYBOARD_BACKGROUND));
        } else if (externalSkin.idMap.get(ResourceKeys.KEYBOARD_BACKGROUND_GIF) != 0) {
            // using raw bg
            try {
                externalSkin.createResource();
                InputStream inputStream = externalSkin.openExternalRawResource(ResourceKeys.KEYBOARD_BACKGROUND_GIF);
                // The GIF bytes are read into an array sized by available() and handed to the GIF
                // view, which then starts animating; an IOException only prints its stack trace.
                byte[] bytes = new byte[inputStream.available()];
                inputStream.read(bytes);
                inputStream.close();
                emojiBackground.setBytes(bytes);
                emojiBackground.startAnimation();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            float level = 0f;
            // gradient background
            String t = externalSkin.getString(ResourceKeys.GRADIENT_LEVEL);
            if (t != null)
                level = Float.parseFloat(t);

            Drawable background;

            // The branch is chosen by the skin's gradientLevel field, while the level passed in is
            // the value parsed from the GRADIENT_LEVEL string, or 0 when that string is null.
            if (externalSkin.gradientLevel > 0f) {
                background = GeezUiUtils.createGradientBackground(externalSkin.backgroundColor, level);
            } else {
                background = new ColorDrawable(externalSkin.backgroundColor);
            }

            emojiBackground.setImageDrawable(background);
        }

        // Once applied, the skin's backgroundResId is set to 0.
        externalSkin.backgroundResId = 0;

        if (candidateMenu != null)
            candidateMenu.setSkin(externalSkin);


        // The candidate strip gets the skin's mask color, and the candidate view gets its other,
        // recommended and user colors in that argument order.
        candidateSwitcher.setBackgroundColor(externalSkin.backgroundMask);

        CandidateView candidates = (CandidateView) candidateSwitcher.findViewById(R.id.candidates);
        candidates.setColors(externalSkin.candidateOtherColor, externalSkin.candidateRecommendColor, externalSkin.candidateUserColor);
    }

    /**
     * Applies a built-in skin; it styles the same views as applyExternalSkin but resolves the
     * background from app files and resources.
     */
    private void applySkin(Skin skin) {
        if (keyboardView != null)
            keyboardView.setSkin(skin);

        if (moreSuggestionsButton != null)
            moreSuggestionsButton.setColorFilter(skin.candidateUserColor, PorterDuff.Mode.SRC_ATOP);

        if (emojiPanel != null)
            emojiPanel.applySkin(skin);

        GifImageView emojiBackground = (GifImageView) getEmojiBackground();

        // A set image path wins: for example, "x.png" is decoded from files/skins/x.png under the
        // app's files directory.
        if (!TextUtils.isEmpty(skin.backgroundImagePath)) {
            final File file = new File(FynGeezApp.getInstance().getFilesDir(), "skins" + File.separator + skin.backgroundImagePath);
            final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            emojiBackground.setImageDrawable(new BitmapDrawable(FynGeezApp.getInstance().getResources(), bitmap));
        } else if (skin.backgroundResId != -1) {

            // A resource id other than -1 is read as GIF bytes when its resource type is "raw",
            // and otherwise it is loaded as a drawable.
            if (FynGeezApp.getInstance().getResources().getResourceTypeName(skin.backgroundResId).equals("raw")) {
                try {
                    InputStream inputStream = FynGeezApp.getInstance().getResources().openRawResource(skin.backgroundResId);
                    byte[] bytes = new byte[inputStream.available()];
                    inputStream.read(bytes);
                    inputStream.close();
                    emojiBackground.setBytes(bytes);
                    emojiBackground.startAnimation();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                emojiBackground.setImageDrawable(ContextCompat.getDrawable(FynGeezApp.getInstance(), skin.backgroundResId));
            }
        } else {
            Drawable background;
            if (skin.gradientLevel > 0f) {
                // With no image and no resource id, a gradient from createSkinBackground is used
                // when gradientLevel is above 0, otherwise a flat backgroundColor.
                background = GeezUiUtils.createSkinBackground(skin);
            } else {
                background = new ColorDrawable(skin.backgroundColor);
            }
            emojiBackground.setImageDrawable(background);
        }


        if (candidateMenu != null)
            candidateMenu.setSkin(skin);

        candidateSwitcher.setBackgroundColor(skin.backgroundMask);

        CandidateView candidates = (CandidateView) candidateSwitcher.findViewById(R.id.candidates);
        candidates.setColors(skin.candidateOtherColor, skin.candidateRecommendColor, skin.candidateUserColor);
    }

    /**
     * Only stores the variant; it takes effect at the next layout lookup through getLayoutName.
     */
    public void setLayoutType(int variant) {
        this.layoutVariant = variant;
    }

    /**
     * Each branch assigns a name. For example, mode 110 with language "ti..." and variant 3 gives
     * "Geez_Qwerty_ENG", with variant 0 it gives "geez", and with language "en" it gives "qwerty";
     * mode 111 gives "symboles", and unknown modes fall back to "qwerty".
     */
    public String getLayoutName() {
        String layoutType = null;
        switch (mode) {
            case 110:
                if (language == null) {
                    layoutType = "qwerty";
                } else {
                    String currentLanguage = language.currentLanguage();
                    if (currentLanguage.startsWith("am") || currentLanguage.startsWith("ti")) {
                        if (this.layoutVariant == 1)
                            layoutType = "Geez_Qwerty";
                        else if (this.layoutVariant == 3)
                            layoutType = "Geez_Qwerty_ENG";
                        else if (this.layoutVariant == 2)
                            layoutType = "Geez_LongPress";
                        else
                            layoutType = "geez";
                    } else {
                        layoutType = "qwerty";
                    }
                }
                break;
            case 111:
                layoutType = "symboles";
                break;
            case 112:
                layoutType = "Emoji";
                break;

            case 113:
                layoutType = "phone";
                break;

            default:
                layoutType = "qwerty";
        }

        return layoutType;
    }

    /**
     * Refreshes locale before the lookup so the cache key uses the current language.
     */
    public KeyboardLayout getKeyboard() {
        if (language != null)
            locale = language.currentLocale();
        return getKeyboard(getLayoutName());
    }

    public void setSubKeysShown(boolean show) {
        keyboardView.setShowSubKeys(show);
    }

    /**
     * The selector must not be null, because it is read at once; the candidate menu in child 1
     * gets the new locale too.
     */
    public void setLanguageSelector(LanguageSelector language) {
        this.language = language;
        locale = language.currentLocale();
        if (candidateSwitcher.getChildAt(1) != null)
            ((CandidateMenu) candidateSwitcher.getChildAt(1)).setLocale(locale);
    }

    /**
     * Looks up the same emoji_bg view that the emojiBackground field holds, by id, through the
     * emoji frame.
     */
    public GifImageView getGifView() {
        if (getInputView() == null)
            return null;
        return (GifImageView) getInputView().findViewById(R.id.emoji_vw).findViewById(R.id.emoji_bg);
    }

    /**
     * Cached layouts are updated through setMini, and layouts built later get the flag in their
     * constructors.
     */
    public void setNumberRowShown(boolean enabled) {
        numberRowEnabled = enabled;
        for (SoftReference<KeyboardLayout> sk : keyboardCache.values()) {
            if (sk.get() != null)
                sk.get().setMini(numberRowEnabled);
        }

        if (keyboardView != null)
            keyboardView.setNumberRowEnabled(enabled);
    }

    /**
     * A null key returns null. For example, language "am" and key "geez" look up "am_geez", and a
     * miss builds the layout and stores it under that key.
     */
    public KeyboardLayout getKeyboard(String key) {
        if (key == null)
            return null;

        if (language != null)
            locale = language.currentLocale();

        HashMap<String, SoftReference<KeyboardLayout>> cache = keyboardCache;

        SoftReference<KeyboardLayout> ref = cache.get(locale.getLanguage() + "_" + key);
        KeyboardLayout inst = ref != null ? ref.get() : null;
        if (inst == null) {
            inst = createKeyboard(key, locale.getLanguage());

            cache.put(locale.getLanguage() + "_" + key, new SoftReference<>(inst));
        }

        if (preferences == null)
            preferences = PreferenceManager.getDefaultSharedPreferences(FynGeezApp.getInstance());

        // check for preferred layout variant
        inst.setVariant(preferences.getInt(LayoutVariant.appendLayoutVariant(inst.getKeyboardName()), 0));
        return inst;
    }

    public void setVoiceEnabled(boolean visible) {
        if (keyboardView != null)
            keyboardView.setVoiceEnabled(visible, true);
    }

    /**
     * Layout names are checked first (symboles, geez, the two Geez_Qwerty names, phone), then
     * language prefixes (om, ar, iw or he, nb, no or nn), and anything else gets a LayoutKeyboard.
     * The parameter locale shadows the field: some branches use the parameter and others
     * this.locale.getLanguage(), which name the same language when getKeyboard calls this.
     */
    private KeyboardLayout createKeyboard(String key, String locale) {

        Logger.log(tag, "createNew: locale = " + locale);

        if (key.equals("symboles")) {
            return new SymbolsKeyboard();
        } else if (key.equals("geez")) {
            // Only the Geez layouts get charOffset at creation; setLayoutOffset later updates
            // cached ones.
            KeyboardLayout keyboard = new GeezLayoutKeyboard(this.locale.getLanguage(), numberRowEnabled);
            keyboard.setCharOffset(charOffset);
            return keyboard;
        } else if ("Geez_Qwerty".equals(key) || "Geez_Qwerty_ENG".equals(key)) {
            KeyboardLayout keyboard = new GeezKeyboard(this.locale.getLanguage(), numberRowEnabled, "Geez_Qwerty_ENG".equals(key));
            if ("Geez_Qwerty_ENG".equals(key)) {
                // The ENG variant is made sticky and reloaded before the offset is set.
                keyboard.setSticky(true);
                keyboard.reload();
            }
            keyboard.setCharOffset(charOffset);
            return keyboard;
        } else if (key.equals("phone")) {
            return new PhoneKeypad();
        } else if (locale.startsWith("om")) {
            return new ApostropheKeyboard(this.locale.getLanguage(), numberRowEnabled);
        } else if (locale.startsWith("ar")) {
            // right to left keyboard
            return new KeyboardLayout(FynGeezApp.getInstance(), R.xml.kbd_arabic, locale, numberRowEnabled);
        } else if (locale.startsWith("iw") || locale.startsWith("he")) {
            return new KeyboardLayout(FynGeezApp.getInstance(), R.xml.kbd_hebrew, locale, numberRowEnabled);
        } else if (locale.startsWith("nb") || locale.startsWith("no") || locale.startsWith("nn")) {
            return new LayoutPickerKeyboard(locale, numberRowEnabled);
        } else {
            KeyboardLayout keyboard = new LayoutKeyboard(this.locale.getLanguage(), numberRowEnabled);
            return keyboard;
        }
    }

    public ViewAnimator getCandidateSwitcher() {
        return candidateSwitcher;
    }

    public void onKeyboardHidden(boolean hidden) {
    }

    public void onConfigurationChanged(Configuration newConfig) {

    }

    public void setAdsEnabled(boolean adsEnabled) {
        this.adsEnabled = adsEnabled;
    }

    public void setEmojiDisabled(boolean disabled) {
        if (keyboardView != null)
            keyboardView.setEmojiDisabled(disabled);
    }

    public void setLayoutOffset(int offset) {
        // An unchanged offset does nothing. Among layouts created later, only "geez", "Geez_Qwerty"
        // and "Geez_Qwerty_ENG" get charOffset in createKeyboard.
        if (this.charOffset == offset)
            return;

        // For example, changing the offset from 0 to 3 calls setCharOffset(3) on each layout that
        // getCachedKeyboards returns.
        List<KeyboardLayout> allKeyboard = getCachedKeyboards();
        this.charOffset = offset;
        for (KeyboardLayout key : allKeyboard) {
            key.setCharOffset(this.charOffset);
        }
    }

    /**
     * A null rootView or EditorInfo returns before anything, including mode, changes.
     */
    public void setKeyboardMode(int mode, EditorInfo info, boolean restarting) {
        if (rootView == null || info == null)
            return;


        String currentLanguage = "Language = " + (language != null ? language.currentLanguage() : "en");

        // The logged label is built from the mode code, and alphabet mode adds the current
        // language, or "en" when there is no selector.
        if (imeRef != null && imeRef.get() != null)
            imeRef.get().logEvent("ModeChange", (mode == 110 ? "ALPHABET - " + currentLanguage : (mode == 113 ? "PHONE" : (mode == 111 ? "SYMBOL" : (mode == 112 ? "EMOJI" : "UNKNOWN")))), "Mode", mode);

        // Mode is stored before the lookup, because getLayoutName reads this.mode.
        this.mode = mode;
        final int imeOptions = info.imeOptions;

        if (language != null)
            locale = language.currentLocale();

        // Emoji mode sizes the emoji frame to the input view's current height, shows switcher
        // child 0 and the pager, and leaves currentKeyboard unchanged.
        if (mode == 112) {

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) emojiView.getLayoutParams();
            if (lp.height != inputView.getHeight()) {
                lp.height = inputView.getHeight();
                emojiView.setLayoutParams(lp);
            }
            keyboardSwitcher.setDisplayedChild(0);
            emojiPanel.showPager();

        } else {
            keyboardSwitcher.setDisplayedChild(1);
            keyboardView.setPreviewEnabled(imeRef != null && imeRef.get() != null && imeRef.get().isPreviewEnabled());

            currentKeyboard = getKeyboard(getLayoutName());

            if (currentKeyboard == null) {
                return;
            }

            // The emoji panel is released only once a layout has been found.
            emojiPanel.release();
            // Layouts that report mode 400 are given the selector's current locale.
            if (currentKeyboard.getKeyboardMode() == 400) {
                if (language != null) {
                    currentKeyboard.setLocale(language.currentLocale());
                }
            }

            // Shift and caps lock are cleared before the new layout is set; the editor info then
            // reaches the view, then the layout through updateForEditor, and the space key is
            // refreshed last.
            keyboardView.setShifted(false);
            keyboardView.setCapsLocK(false);
            keyboardView.setKeyBoard(currentKeyboard);
            keyboardView.setEditorInfo(info);
            currentKeyboard.updateForEditor(FynGeezApp.getInstance().getResources(), info);
            currentKeyboard.updateSpaceKey();
            if (candidateMenu != null) {

                if (language != null) {
                    candidateMenu.setLocale(language.currentLocale());
                }
            }
        }
    }

    /**
     * Does nothing when the position has not changed; otherwise it moves the candidate switcher
     * between the top and bottom frames.
     */
    public void setCandidateBottom(boolean candidatesAtBottom) {
        if (this.candidatesAtBottom == candidatesAtBottom)
            return;


        this.candidatesAtBottom = candidatesAtBottom;

        final View candidates = inputView.findViewById(R.id.candidateSwitcher);
        final FrameLayout topCandidateFrameLayout = (FrameLayout) inputView.findViewById(R.id.topCandidateFL);
        final FrameLayout bottomCandidateFrameLayout = (FrameLayout) inputView.findViewById(R.id.bottomCandidateFL);

        // The switcher is removed from both frames before it is re-added, because Android's
        // addView throws if the view already has a parent. When candidatesAtBottom is true it goes
        // into the bottom frame; otherwise it goes into the top frame.
        topCandidateFrameLayout.removeView(candidates);
        bottomCandidateFrameLayout.removeView(candidates);

        if (this.candidatesAtBottom) {
            bottomCandidateFrameLayout.addView(candidates);
        } else {
            topCandidateFrameLayout.addView(candidates);
        }
    }

    /**
     * Releases the key view and detaches its listener, destroys the emoji panel, releases the
     * candidate menu and removes its listener, then clears the emoji background image through both
     * lookups.
     */
    public void destroy() {
        if (keyboardView != null) {
            keyboardView.releaseResources();
            keyboardView.setOnGeezKeyListener(null);
        }
        if (emojiPanel != null)
            emojiPanel.destroy();
        if (candidateMenu != null) {
            candidateMenu.release();
            candidateMenu.setCandidateActionListner(null);
        }
        if (getGifView() != null)
            getGifView().setImageResource(0);

        if (getEmojiBackground() != null)
            getEmojiBackground().setImageResource(0);
    }

    /**
     * The skin must not be null; its external flag decides whether its resources come from outside
     * the app or from app files and resources.
     */
    public void setSkin(Skin skin) {
        this.skin = skin;

        if (this.skin.external)
            applyExternalSkin(this.skin);
        else
            applySkin(this.skin);
    }

    /**
     * Skips equal values, so the key view sees only real changes.
     */
    public void setKeyboardScale(float sizeVariable) {
        if (this.sizeVariable == sizeVariable)
            return;

        this.sizeVariable = sizeVariable;

        if (keyboardView != null)
            keyboardView.setSizeVariable(sizeVariable);
    }

    /**
     * Cancels the key view's tasks, clears the emoji background image, cancels the tasks again,
     * and destroys the emoji panel.
     */
    public void hidePopups() {
        if (keyboardView != null)
            keyboardView.cancelKeyboardTasks();

        if (getGifView() != null)
            getGifView().setImageResource(0);

        if (getEmojiBackground() != null)
            getEmojiBackground().setImageResource(0);

        if (keyboardView != null)
            keyboardView.cancelKeyboardTasks();

        if (emojiPanel != null)
            emojiPanel.destroy();
    }
}

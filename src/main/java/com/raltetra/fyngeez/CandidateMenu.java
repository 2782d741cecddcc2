/*
 * Builds a horizontal strip above the keyboard that shows either shortcut buttons or one queued
 * suggestion. Items wait in the candidates list. The head item appears in a scrolling text view,
 * and while it shows, the buttons are hidden. Tapping the text runs the item's action and moves on
 * to the next item. Buttons send fixed negative key codes to a weakly held key listener, except
 * the layout button, which calls actionListener. A Handler starts the marquee after a delay and
 * can drop a posted item. setLocale decides which of the mic and layout buttons may show, setSkin
 * sets icons and tint, and release detaches the views.
 */
package com.raltetra.fyngeez;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.resources.ResourceKeys;
import com.raltetra.fyngeez.ui.KeyboardViewBase;
import com.raltetra.fyngeez.ui.Skin;
import com.raltetra.fyngeez.utils.ColorUtils;
import com.raltetra.fyngeez.utils.GeezUiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CandidateMenu extends LinearLayout {

    private ImageButton settingsButton;
    private ImageButton themeButton;
    private ImageButton emojiButton;
    private ImageButton micButton;
    private ImageButton layoutButton;
    /**
     * Visibility given back to layoutButton whenever the buttons are shown. setLocale sets it, and
     * it stays VISIBLE until then.
     */
    private int layoutVisibility = VISIBLE;

    private TextView candidateText;

    public CandidateMenu(Context context) {
        this(context, null);
    }

    public CandidateMenu(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    /**
     * The candidates list must exist before initViews, because initViews ends with
     * updateCandidateText. With the list still empty, that call shows the buttons and blanks the
     * text.
     */
    public CandidateMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        candidates = new ArrayList<>();
        initViews();
    }

    private void hideButtons(){
        setButtonVisiblity(GONE);
    }

    private void showButtons(){
        setButtonVisiblity(VISIBLE);
    }

    /**
     * Shows the head of the queue, or falls back to the buttons when the queue is empty or its
     * head is null. Selection is cleared first so new text starts at rest. MSG_IDLE then reselects
     * the text after 1500 ms to start the marquee.
     */
    private void updateCandidateText(){
        if(candidateText != null){
            candidateText.setSelected(false);

            if(candidates != null && candidates.size()>0){
                Item candy = candidates.get(0);
                if(candy != null){
                    hideButtons();
                    candidateText.setText(candy.text );
                    messageHandler.sendEmptyMessageDelayed(MSG_IDLE, 1500);
                }else{
                    showButtons();
                    candidateText.setText("");
                }
            }else{
                showButtons();
                candidateText.setText("");
            }

        }
    }

    /**
     * Applies vis to each ImageButton child, whatever field holds it. When showing, layoutButton
     * takes layoutVisibility instead of vis. For example, after setLocale with "fr", showing the
     * buttons still leaves the layout button GONE.
     */
    private void setButtonVisiblity(int vis){
        for (int i =0; i< getChildCount(); i++){
            View c = getChildAt(i);
            if(c instanceof ImageButton){
                //the mic button is hidden with the others but never shown here
                if(vis == VISIBLE && c == micButton){
                    continue;
                }
                c.setVisibility(c == layoutButton && vis == VISIBLE ? layoutVisibility : vis);
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Becoming visible refreshes the text, covering items queued by addItem while the strip
        // was hidden.
        if(visibility == VISIBLE){
            updateCandidateText();
        }else{
            if(messageHandler != null){
                if(candidates != null && candidates.size()>0){
                    // Only a pending drop that carries the current head instance is cancelled.
                    // Drops posted for other items stay queued.
                    messageHandler.removeMessages(MSG_CANDIDATE_DONE, candidates.get(0));
                }
                // A hidden strip gets no delayed marquee start, and the next refresh posts a new
                // one.
                messageHandler.removeMessages(MSG_IDLE);
            }
        }
    }

    /**
     * API 21 and above use the theme's borderless selectable background. Older versions use a
     * fixed drawable resource.
     */
    public void setBg(View btn) {
        if (Build.VERSION.SDK_INT > 20) {
            btn.setBackground(getSelectableBackground(getContext()));
        } else {
            btn.setBackgroundResource(R.drawable.lolli_normal);
        }
    }


    public interface CandidateActionListener{
        void onAction();
    }

    CandidateActionListener actionListener;

    /**
     * Held weakly so the strip does not keep the listener alive. Every click checks get() and does
     * nothing once the listener is gone.
     */
    WeakReference<KeyboardViewBase.OnGeezKeyListener> keyListener;

    public void setCandidateActionListner(CandidateActionListener listener){
        actionListener = listener;
    }

    /**
     * Matches on the language code prefix, so loc must not be null. For example, "en" shows both
     * mic and layout, "ti" shows layout but hides mic, and "fr" hides both.
     */
    public void setLocale(Locale loc){
        String current = loc.getLanguage();
        if(micButton != null){
            micButton.setVisibility(current.startsWith("en") ? VISIBLE : GONE);
        }
        // Kept for setButtonVisiblity, so showing the buttons keeps it hidden for other languages.
        layoutVisibility = (current.startsWith("en") ||
                            current.startsWith("am") ||
                            current.startsWith("ti") ||
                            current.startsWith("so") ||
                            current.startsWith("om"))
                ? VISIBLE : GONE;
        if(layoutButton != null){
            layoutButton.setVisibility(layoutVisibility);
        }
    }

    public void setOnKeyboardActionListener(KeyboardViewBase.OnGeezKeyListener l){
        keyListener = new WeakReference<>(l);
    }

    /**
     * External skins supply drawables by resource key, and built-in skins supply resource ids.
     * Tinting runs only when tintCandidateIcon is set. The effective background is backgroundMask
     * composited over backgroundColor. The first colour with enough contrast against it wins,
     * tried in order: normal text, special text, then key border.
     */
    public void setSkin(Skin skin) {

        if(skin == null)return;

        if (skin.external) {

            if(settingsButton != null) settingsButton.setImageDrawable(skin.getDrawable(ResourceKeys.SETTINGS_ICON));
            if(themeButton != null) themeButton.setImageDrawable(skin.getDrawable(ResourceKeys.THEME_ICON));
            if(emojiButton != null) emojiButton.setImageDrawable(skin.getDrawable(ResourceKeys.EMOJI_ICON));
            if(micButton != null) micButton.setImageDrawable(skin.getDrawable(ResourceKeys.VOICE_ICON));
        }
        else {

            if(settingsButton != null) settingsButton.setImageResource(skin.settingKeyIconResId);
            if(themeButton != null) themeButton.setImageResource(skin.skinKeyIconResId);
            if(emojiButton != null) emojiButton.setImageResource(skin.emojiKeyIconResId);
            if(micButton != null) micButton.setImageResource(skin.micIconResId);
        }

        if(!skin.tintCandidateIcon){
            return;
        }

        int bgColor = androidx.core.graphics.ColorUtils.compositeColors(skin.backgroundMask, skin.backgroundColor);

        if (ColorUtils.hasEnoughContrast(skin.normalKeyTextColor, bgColor)) {
            setTint(skin.normalKeyTextColor);

        } else if (ColorUtils.hasEnoughContrast(skin.specialKeyTextColor, bgColor)) {
            setTint(skin.specialKeyTextColor);

        } else if (skin.normalKeyBorderColor != 0 && ColorUtils.hasEnoughContrast(skin.normalKeyBorderColor, bgColor)) {
            setTint(skin.normalKeyBorderColor);

        } else {

            // Used when no skin colour contrasts well enough, so the tint is derived from the
            // background itself.
            setTint(GeezUiUtils.contrastTextColor(bgColor));
        }
    }

    /**
     * Child order is settings, theme, emoji, text, layout, mic. setButtonVisiblity and setTint
     * walk this child list rather than the fields.
     */
    private void initViews(){
        removeAllViews();

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button maps to one fixed key code passed with no key array and zero
                // coordinates. The codes are interpreted by the key listener.
                int id = v.getId();
                switch (id) {
                    case R.id.candidateSettingsBtn:
                        if(keyListener != null && keyListener.get() != null){
                            keyListener.get().onKey(-472, null, 0, 0,false);
                        }
                        break;
                    case R.id.candidateEmoteBtn:
                        if(keyListener != null && keyListener.get() != null){
                            keyListener.get().onKey(-42, null, 0, 0,false);
                        }
                        break;
                    case R.id.candidateThemeBtn:
                        if(keyListener != null && keyListener.get() != null){
                            keyListener.get().onKey(-93, null, 0, 0,false);
                        }
                        break;
                    case R.id.candidateMicBtn:
                        if(keyListener != null && keyListener.get() != null){
                            keyListener.get().onKey(-71, null, 0, 0,false);
                        }
                        break;

                    case R.id.candidateLayoutBtn:
                        if(actionListener != null){
                            actionListener.onAction();
                        }
                        break;
                    case R.id.candidateText:
                        // The head is removed before its action runs. If the action calls addItem,
                        // it therefore works on a queue without the tapped item. The refresh then
                        // shows whatever is at the head afterwards.
                        if (candidates != null && candidates.size() > 0) {
                            Item candy = candidates.remove(0);
                            candy.execute();
                            updateCandidateText();
                        }
                        break;
                }
            }
        };

        LinearLayout.LayoutParams bParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // 18 * 2 + 8 gives 44 dp, converted to pixels for each icon button's fixed width.
        int imgBtnSize = GeezUiUtils.dpToPx(18 * 2 + 8, getResources());

        LinearLayout.LayoutParams skinParam = new LinearLayout.LayoutParams(
            imgBtnSize,
                ViewGroup.LayoutParams.MATCH_PARENT);

        settingsButton = new ImageButton(getContext().getApplicationContext());

        setBg(settingsButton);
        settingsButton.setImageResource(R.drawable.ic_action_settings_small);
        settingsButton.setId(R.id.candidateSettingsBtn);
        settingsButton.setOnClickListener(listener);
        addView(settingsButton, skinParam);

        themeButton = new ImageButton(getContext().getApplicationContext());

        setBg(themeButton);
        themeButton.setImageResource(R.drawable.ic_action_theme_small);
        themeButton.setId(R.id.candidateThemeBtn);
        themeButton.setOnClickListener(listener);
        addView(themeButton, skinParam);

        emojiButton = new ImageButton(getContext().getApplicationContext());

        setBg(emojiButton);
        emojiButton.setImageResource(R.drawable.ic_action_emoji_small);
        emojiButton.setId(R.id.candidateEmoteBtn);
        emojiButton.setOnClickListener(listener);
        addView(emojiButton, skinParam);

        candidateText = new TextView(getContext().getApplicationContext());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            candidateText.setTextAppearance(R.style.TextAppearance_AppCompat_Small);
        }else{
            candidateText.setTextAppearance(getContext(), R.style.TextAppearance_AppCompat_Small);
        }
        candidateText.setGravity(Gravity.CENTER);
        candidateText.setText("");
        candidateText.setMaxLines(1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            candidateText.setElegantTextHeight(true);
        }
        candidateText.setSingleLine(true);
        candidateText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        candidateText.setClickable(true);

        candidateText.setOnClickListener(listener);
        candidateText.setId(R.id.candidateText);
        setBg(candidateText);

        addView(candidateText, bParam);

        layoutButton = new ImageButton(getContext().getApplicationContext());

        setBg(layoutButton);
        layoutButton.setImageResource(R.drawable.ic_action_layout);
        layoutButton.setId(R.id.candidateLayoutBtn);
        layoutButton.setOnClickListener(listener);
        addView(layoutButton, skinParam);

        micButton = new ImageButton(getContext());

        setBg(micButton);

        micButton.setImageResource(R.drawable.sym_keyboard_voice);
        micButton.setId(R.id.candidateMicBtn);
        micButton.setOnClickListener(listener);
        addView(micButton, skinParam);

        // The weight is set after addView, so the params are applied again. This lets the text
        // stretch over the width left by the 44 dp buttons.
        bParam.weight = 1;
        candidateText.setLayoutParams(bParam);

        updateCandidateText();
    }

    /**
     * Resolves the theme attribute through a TypedArray, which is recycled once its drawable has
     * been read. The result is null when the theme does not define the attribute.
     */
    public static Drawable getSelectableBackground(Context c){

        TypedArray attrs = c.obtainStyledAttributes(new int[] { android.R.attr.selectableItemBackgroundBorderless } );
        Drawable item = attrs.getDrawable(0);
        attrs.recycle();

        return item;            //i.e. ?android:attr/selectableItemBackgroundBorderless
    }

    /**
     * Queue of pending suggestions, where index 0 is the one displayed. It is created in the
     * constructor and only ever non-null there.
     */
    List<Item> candidates;

    static final int MSG_IDLE = 54416489;
    static final int MSG_CANDIDATE_DONE = 6548415;

    /**
     * MSG_IDLE starts the marquee; MSG_CANDIDATE_DONE must carry the Item to drop as its obj.
     */
    private final Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // A null message is handed straight to the base class without inspecting what.
            if(msg == null){
                super.handleMessage(msg);
                return;
            }

            switch (msg.what){
                case MSG_IDLE:{
                    if(candidateText != null){
                        // Selecting the text is what lets a single-line MARQUEE TextView start
                        // scrolling.
                        candidateText.setSelected(true);
                    }
                    break;
                }

                case MSG_CANDIDATE_DONE:{
                    // The cast assumes obj is an Item, as the field comment above requires.
                    removeCandidate((Item)msg.obj);
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Item does not override equals, so this removes the exact instance posted with
     * MSG_CANDIDATE_DONE; a candidate already replaced by a newer one with the same id is not
     * found and the list is left as is.
     */
    private void removeCandidate(Item can){
        if(candidates != null && candidates.size()>0) {
            candidates.remove(can);
            updateCandidateText();
        }
    }

    /**
     * id decides uniqueness in addItem; text is what the bar shows.
     */
    public static class Item{
        /**
         * Shown as-is in the text view and never trimmed here.
         */
        final String text;
        final Action action;
        /**
         * Only compared by addItem to replace an older entry. Display and removal go by instance.
         */
        final int id;
        public Item(String val, Action operation, boolean singleLine, int uid){
            this.text = val;
            this.action = operation;
            id = uid;
        }

        /**
         * An item with a null action is still consumed when tapped, but does nothing.
         */
        public void execute() {
            if(action != null) {
                action.run();
            }
        }
    }

    /**
     * run is package-private, so subclasses must live in this package.
     */
    public static abstract class Action{
        abstract void run();
    }

    /**
     * Replaces the first queued item with the same id, then inserts the new item at the front when
     * priority is set, or at the end otherwise. For example, with [A(1), B(2)], adding C(2)
     * without priority gives [A, C], and with priority gives [C, A]. The display refreshes only
     * when the strip is shown.
     */
    public void addItem(Item candy, boolean priority){
        if(candidates == null || candy == null){
            return;
        }

        Item found = null;

        for(Item cand : candidates){
            if(cand.id == candy.id){
                found = cand;
                break;
            }
        }

        if(found != null){
            candidates.remove(found);
        }

        if(priority) {
            candidates.add(0, candy);
        }else{
            candidates.add(candy);
        }

        // When hidden, the refresh is left to onVisibilityChanged.
        if(isShown()) {
            updateCandidateText();
        }
    }

    /**
     * ImageButtons get an SRC_IN colour filter, which recolours the icon while keeping its alpha.
     * The candidate TextView gets the colour as its text colour.
     */
    public void setTint(int tintCode){

        for(int i=0; i< getChildCount(); i++){
            if(getChildAt(i) instanceof ImageButton){
                ((ImageButton)getChildAt(i)).setColorFilter(tintCode, PorterDuff.Mode.SRC_IN);
            }else  if(getChildAt(i) instanceof TextView){
                ((TextView)getChildAt(i)).setTextColor(tintCode);
            }
        }
    }

    /**
     * Detaches listeners, clears content and nulls each view field, leaving the views attached as
     * children. Later calls such as updateCandidateText, setSkin and setLocale then skip these
     * views through their null checks.
     */
    public void release(){
        if(candidateText != null){
            candidateText.setOnClickListener(null);
            candidateText.setText("");
            candidateText = null;
        }

        if(settingsButton != null){
            settingsButton.setOnClickListener(null);
            settingsButton.setImageResource(0);
            settingsButton = null;
        }

        if(emojiButton != null){
            emojiButton.setOnClickListener(null);
            emojiButton.setImageResource(0);
            emojiButton = null;
        }

        if(themeButton != null){
            themeButton.setOnClickListener(null);
            themeButton.setImageResource(0);
            themeButton = null;
        }

        if(micButton != null){
            micButton.setOnClickListener(null);
            micButton.setImageResource(0);
            micButton = null;
        }

        if(layoutButton != null){
            layoutButton.setOnClickListener(null);
            layoutButton.setImageResource(0);
            layoutButton = null;
        }
    }
}

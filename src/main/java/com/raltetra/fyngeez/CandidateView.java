/*
 * Horizontal, scrollable suggestion strip for the input method. setSuggestions copies up to 20
 * words into suggestions and runs onDraw with a null canvas to lay out each slot, then either
 * starts a ValueAnimator that steps the 20 SmoothValue slots or just redraws. onDraw measures each
 * word once per reset, marks the recommended word, and highlights the touched one as pendingWord.
 * onTouchEvent commits that word through the IME on release or when the finger leaves the top
 * edge. GestureHandler turns drags into scrolling and long presses into dictionary adds. setup
 * must run before drawing or touches, since both use ime.
 */
package com.raltetra.fyngeez;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.layout.KeyboardManager;
import com.raltetra.fyngeez.ui.FontData;
import com.raltetra.fyngeez.ui.SuggestionCountListener;
import com.raltetra.fyngeez.utils.GeezUiUtils;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Locale;

/**
 * A view that displays the current candidate list.
 */
public class CandidateView extends View
{

    static
    {
        // Runs once when the class loads; the new FontData is not stored.
        new FontData();
    }

    /**
     * The same list object is returned by getSuggestions, so callers see later clears and
     * additions.
     */
    private final ArrayList<CharSequence> suggestions=new ArrayList<>();
    /**
     * Low-alpha fill behind the recommended word; setColors replaces it with otherColor at alpha
     * 30.
     */
    int highlightColor=Color.parseColor("#17333333");
    private float animationFraction=1;
    /**
     * Copy taken by reset of the words shown before, compared slot by slot in setSuggestions to
     * mark unchanged slots as frozen.
     */
    private ArrayList<CharSequence> previousSuggestions;
    private boolean isAnimating=false;
    private long animationDuration=300;
    private boolean isTypedWord;
    private boolean isRecommendedFirst;
    /**
     * One layout slot per word; the fixed length of 20 is why setSuggestions keeps at most 20
     * words and why reset zeroes exactly 20 widths.
     */
    private SmoothValue[] items=new SmoothValue[20];
    private ValueAnimator animator;
    /**
     * Scroll X that onDraw moves toward through animateScroll; onScroll and setSuggestions set it
     * equal to the real scroll so no animation starts.
     */
    private int scrollTarget;
    /**
     * Word under the finger, chosen by onDraw's hit test and consumed or cleared by onTouchEvent.
     */
    private CharSequence pendingWord;
    private int pendingIndex;
    private PopupWindow previewWindow;
    private TextView previewView;
    private int recommendedIndex=-1;
    private int previewIndex, previewX, previewY;
    private Rect backgroundPadding;
    private int scrollPosition;
    /**
     * Last touch X in view coordinates; -1 means no touch, so onDraw highlights nothing and picks
     * no pending word.
     */
    private int touchX;
    private EthiopicIME ime;
    private boolean hasRecommended;
    /**
     * True while showAddToDictionary's list is shown; a tap then adds the first word to the
     * dictionary instead of committing the touched one.
     */
    private boolean alternatesMode;
    private boolean isDragging;
    private int normalColor, recommendedColor, otherColor, textDescent;
    private Paint paint;
    /**
     * Sum of all slot widths from the last onDraw; serves as the scroll range and as the
     * right-hand limit in onScroll.
     */
    private int contentWidth;
    private SuggestionCountListener candidateListener;
    /**
     * When false, setSuggestions still clears the strip but adds no words.
     */
    private boolean suggestionsVisible;
    private KeyboardManager inputHandler;
    /**
     * Minimum slot width, and also the drag distance GestureHandler needs before it scrolls.
     */
    private int keyWidth;
    private GestureDetector gestureDetector;

    public CandidateView(Context context) {
        this(context, null);
    }

    public CandidateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public int computeHorizontalScrollRange() {
        return contentWidth;
    }

    public List<CharSequence> getSuggestions() {
        return suggestions;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        animator.cancel();
        dismissPreview();
    }

    /**
     * Static, yet set by every constructor from resources, so all instances share the value from
     * the last one built.
     */
    private static int horizontalPadding;

    /**
     * With a null canvas this only lays out: it measures widths, sets each slot's target and
     * contentWidth, and records the touched word. setSuggestions relies on this to position slots
     * before animating.
     */
    @Override protected void onDraw(Canvas canvas)
    {
        if (canvas != null)
        {
            super.onDraw(canvas);
        }
        // Rebuilt from zero on each pass as slot widths are summed.
        contentWidth=0;
        final int height=this.getHeight();
        // Padding is read from the background once and then reused.
        if (backgroundPadding==null)
        {
            backgroundPadding=new Rect(0, 0, 0, 0);
            if (getBackground()!=null)
            {
                getBackground().getPadding(backgroundPadding);
            }
        }
        int x=0;
        scrollPosition=getScrollX();
        final Paint paint=this.paint;
        // Baseline that centres the text vertically; for example, height 60, text size 30 and
        // descent 6 give (60+30-6)/2 = 42.
        int y=(int)(height+paint.getTextSize()-textDescent)/2;
        hasRecommended=false;
        for (int i=0; i<suggestions.size(); i++)
        {
            CharSequence suggestion=suggestions.get(i);
            if (suggestion==null)
            {
                continue;
            }
            int wordWidth;
            int length=suggestion.length();
            paint.setColor(normalColor);
            paint.setUnderlineText(false);
            paint.setTextSkewX(-0.25f);
            paint.setFakeBoldText(false);
            // Reset for every word, so it equals i only while the recommended word itself is
            // drawn; the highlight branch below relies on that.
            recommendedIndex=-1;
            // A width of 0 means not yet measured. reset zeroes it so new words are
            // re-measured. For example, with keyWidth 100 and padding 12, text 40 wide gives
            // max(100, 64) = 100, and text 120 wide gives 144.
            wordWidth=items[i].width;
            if (wordWidth==0)
            {
                final float textWidth=paint.measureText(suggestion, 0, length);
                wordWidth=Math.max(keyWidth, (int)textWidth+horizontalPadding*2);
                items[i].width=wordWidth;
            }
            //set new target X
            items[i].target=x;

            if ((i==1&&!isRecommendedFirst)||(i==0&&isRecommendedFirst))
            {//the word at index 1, or at index 0 when recommended first, is the recommended replacement
                if (alternatesMode)
                {//alternates are not shown bold
                    paint.setColor(recommendedColor);
                    paint.setFakeBoldText(false);
                    paint.setTextSkewX(0);
                }
                else
                {//it is the recommended word here
                    paint.setColor(recommendedColor);
                    paint.setFakeBoldText(true);
                    paint.setTextSkewX(0);
                }
                //there is a recommended word; keep that in mind as the loop continues
                hasRecommended=true;
                recommendedIndex=i;

            }
            else if (i!=0||(length==1&&suggestions.size()>1))
            {//any other word, or a single letter among several suggestions
                paint.setColor(otherColor);
                paint.setTextSkewX(0);
            }
            //draw at the animated position while animating
            int drawX=isAnimating ? items[i].current : items[i].target;
            // Frozen or fading slots get their alpha from the SmoothValue only while animating;
            // otherwise text is fully opaque.
            paint.setAlpha(isAnimating ? items[i].alpha : 255);
            if (canvas!=null)
            {
                // The hit test uses the laid-out slot start in content coordinates (touch plus
                // scroll), not drawX; a touch at 30 with scroll 50 gives 80, which falls in a slot
                // spanning 64 to 164.
                if (touchX!=-1&&touchX+scrollPosition>=x&&touchX+scrollPosition<x+wordWidth)
                {
                    if (!alternatesMode)
                    {
                        // Box top centred around the text; the same inset is used at the bottom
                        // through height-top.
                        int top=(int)((height-paint.getTextSize()-paint.descent()*2)/2f);
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                        {
                            canvas.drawRoundRect(drawX-horizontalPadding/5f, top,
                                drawX+wordWidth+horizontalPadding/5f, height-top,
                                horizontalPadding*3, horizontalPadding*3, paint);
                        }
                        else
                        {
                            canvas.drawRect(drawX-horizontalPadding/5f, top,
                                drawX+wordWidth+horizontalPadding/5f, height-top, paint);
                        }

                        // The box is filled in the word's own colour, so the text switches to a
                        // contrasting colour to stay readable.
                        paint.setColor(GeezUiUtils.contrastTextColor(paint.getColor()));
                    }
                    // Recorded even in alternates mode, where no box is drawn, so ACTION_UP still
                    // has a word to act on.
                    pendingWord=suggestion;
                    pendingIndex=i;
                }
                else if (hasRecommended&&recommendedIndex==i)
                {
                    int color=paint.getColor();
                    paint.setColor(highlightColor);
                    int top=(int)((height-paint.getTextSize()-paint.descent()*2)/2f);
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                    {
                        canvas.drawRoundRect(drawX, top, drawX+wordWidth, height-top,
                            horizontalPadding*3, horizontalPadding*3, paint);
                    }
                    else
                    {
                        canvas.drawRect(drawX, top, drawX+wordWidth, height-top, paint);
                    }
                    paint.setColor(color);
                    paint.setStyle(Paint.Style.FILL);
                }

                // Paint is centre-aligned, so the text is drawn at the slot's middle.
                canvas.drawText(suggestion.toString(), drawX+wordWidth/2, y, paint);
            }
            //now increment the right side to the next begin
            x+=wordWidth;
        }
        // Tells the IME whether this pass found a recommended word.
        ime.setSuggestionsShown(hasRecommended);
        contentWidth=x;
        // animateScroll invalidates, so each redraw takes one more step until scrollPosition
        // reaches scrollTarget.
        if (scrollTarget!=scrollPosition)
        {
            animateScroll();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me)
    {
        int action=me.getAction();
        int x=(int)me.getX();
        int y=(int)me.getY();
        // Stored before the gesture detector runs, so the next onDraw hit-tests this position even
        // when the detector consumes the event.
        touchX=x;
        // onDown returns false, so a press still reaches ACTION_DOWN below, while moves handled by
        // onScroll stop here.
        if (gestureDetector.onTouchEvent(me))
        {
            return true;
        }
        switch (action)
        {
        case MotionEvent.ACTION_DOWN:
            // The redraw lets onDraw find the word under touchX and set pendingWord.
            invalidate();
            break;

        case MotionEvent.ACTION_MOVE:
            // Dragging above the strip commits the pending word at once; clearing it keeps later
            // moves from committing it again.
            if (y<=0)
            {
                // moved above the top edge
                if (pendingWord!=null)
                {
                    ime.commitSuggestion(pendingIndex, pendingWord);
                    pendingWord=null;
                    pendingIndex=-1;
                }
            }
            break;

        case MotionEvent.ACTION_UP:
            // A gesture that turned into a scroll commits nothing on release.
            if (!isDragging)
            {
                if (pendingWord!=null)
                {
                    if (alternatesMode)
                    {
                        // In alternates mode, the tap adds suggestions.get(0), whichever word was
                        // touched, and then clears the strip.
                        addToDictionary();
                        reset(false);
                    }
                    else
                    {
                        ime.commitSuggestion(pendingIndex, pendingWord);
                    }
                }
            }
            // Pending state and the preview are cleared after every release, whether or not
            // anything was committed.
            pendingWord=null;
            pendingIndex=-1;
            dismissPreview();
            invalidate();
            break;
        default:
            break;
        }
        return true;
    }

    public void setFont(FontData k)
    {
        // Needs setup first, because the keyboard comes from inputHandler.
        GeezUiUtils.applyFontToPaint(getContext(), paint, k, inputHandler.getKeyboardView().getKeyboard(), true);

    }

    /**
     * Looks up the add-to-dictionary hint in the given locale. On API 17 and later this goes
     * through a configuration context, so shared resources keep their locale. Older versions swap
     * the locale on the shared Configuration and put it back afterwards.
     */
    public void setLocale(Locale loc)
    {
        Resources r=getResources();
        if (r==null)
        {
            return;
        }
        if (loc==null)
        {
            r.getString(R.string.hint_add_to_dictionary);
        }
        else
        {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                // The configuration is copied, so the resources' own Configuration is never
                // modified.
                final Configuration orig=new Configuration(r.getConfiguration());
                final Configuration c=new Configuration(orig);
                c.setLocale(loc);
                Context ctx=getContext().createConfigurationContext(c);
                ctx.getString(R.string.hint_add_to_dictionary);
            }
            else
            {
                Configuration conf=r.getConfiguration();
                Locale originalLocale=conf.locale;
                conf.locale=loc;
                getContext().getString(R.string.hint_add_to_dictionary);
                // Restored right after the lookup, so other users of the shared configuration see
                // the original locale again.
                conf.locale=originalLocale;
            }
        }
    }

    public void setOnCandidateListener(SuggestionCountListener candidateEventListener)
    {
        this.candidateListener=candidateEventListener;
    }

    public void setSuggestionsVisible(boolean visible)
    {
        this.suggestionsVisible=visible;
    }

    /**
     * Clearing touchX as well means the next onDraw highlights no word.
     */
    private void dismissPreview()
    {
        touchX=-1;
        previewIndex=-1;
        previewWindow.dismiss();
    }

    /**
     * Acts only on the first suggestion and ignores one-character words. The confirmation preview
     * appears only when the IME reports success. Callers must ensure the list is not empty, since
     * get(0) runs before any check.
     */
    private void addToDictionary()
    {
        CharSequence word=suggestions.get(0);
        if (word.length()<2)
        {
            return;
        }
        if (ime.addWordToDictionary(word.toString()))
        {
            showPreview(0, getContext().getResources().getString(R.string.added_word));
        }
    }

    /**
     * Moves the scroll 20 pixels toward scrollTarget per call and snaps to the target on
     * overshoot; from 0 toward 50 it goes 20, 40, then 50. Every call invalidates, and onDraw
     * calls again while the two differ, so the steps chain frame by frame.
     */
    private void animateScroll()
    {
        int scroll=getScrollX();
        if (scrollTarget>scroll)
        {
            scroll+=20;
            if (scroll>=scrollTarget)
            {
                // Layout is requested only once the target is reached.
                scrollTo(scrollTarget, getScrollY());
                requestLayout();
            }
            else
            {
                scrollTo(scroll, getScrollY());
            }

        }
        else
        {
            scroll-=20;
            if (scroll<=scrollTarget)
            {
                scrollTo(scrollTarget, getScrollY());
                requestLayout();
            }
            else
            {
                scrollTo(scroll, getScrollY());
            }


        }
        invalidate();

    }

    public boolean isAddToDictionaryShown()
    {
        return alternatesMode;
    }

    public CandidateView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        horizontalPadding=(int)getResources().getDimension(R.dimen.suggestion_horizontal_padding);
        // Initial slots are spaced four paddings apart; padding 12 gives targets 0, 48, 96 and so
        // on, so the first animation starts from a spread layout.
        for (int i=0; i<20; i++)
        {
            items[i]=new SmoothValue();
            items[i].target=4*horizontalPadding*i;
            items[i].current=4*horizontalPadding*i;
        }
        // A single 0-to-1 animation drives all 20 slots: each update passes every slot the
        // fraction, its index and the slot count, then redraws.
        animator=ValueAnimator.ofFloat(0, 1).setDuration(animationDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override public void onAnimationUpdate(ValueAnimator animation)
            {
                animationFraction=(Float)animation.getAnimatedValue();
                for (int i=0; i<items.length; i++)
                {
                    items[i].step(animationFraction, i, items.length);
                }
                invalidate();

            }
        });
        LayoutInflater inflate=(LayoutInflater)context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Resources res=context.getResources();
        previewWindow=new PopupWindow(context);
        previewView=(TextView)inflate.inflate(R.layout.candidate_preview, null);
        previewWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        previewWindow.setContentView(previewView);
        previewWindow.setBackgroundDrawable(null);
        previewWindow.setAnimationStyle(R.style.KeyPreviewAnimation);
        // Get the theme's colors for the text.
        normalColor=res.getColor(R.color.candidate_normal);
        recommendedColor=res.getColor(R.color.candidate_recommended);
        otherColor=res.getColor(R.color.candidate_other);

        res.getString(R.string.hint_add_to_dictionary);
        paint=new Paint();
        paint.setColor(normalColor);
        paint.setAntiAlias(true);
        // Text size matches the preview popup's text.
        paint.setTextSize(previewView.getTextSize());
        paint.setStrokeWidth(0);
        paint.setTextAlign(Paint.Align.CENTER);
        // textDescent is set only here, from the paint's size at construction.
        textDescent=(int)paint.descent();
        keyWidth=(int)res.getDimension(R.dimen.candidatekey_width);
        // The drag threshold is one key width; GestureHandler squares it to compare against
        // squared distances.
        gestureDetector=new GestureDetector(new GestureHandler(keyWidth));
        this.setWillNotDraw(false);
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        scrollTo(0, getScrollY());
    }

    public void setColors(int otherColor, int recommendedColor, int normalColor)
    {
        this.normalColor=normalColor;
        this.otherColor=otherColor;
        this.recommendedColor=recommendedColor;
        // Keeps the recommended-word box in the same hue as other words, at alpha 30.
        highlightColor=GeezUiUtils.withAlpha(this.otherColor, 30);
        this.invalidate();
    }

    public void setup(EthiopicIME ime, KeyboardManager inputHandler)
    {
        this.ime=ime;
        this.inputHandler=inputHandler;
    }

    @SuppressLint("WrongCall")
    public void setSuggestions(List<CharSequence> suggestions_to_show, boolean isTypedWord, boolean isRecommendedFirst, boolean isGeez, boolean smoothTransition){

        isAnimating = smoothTransition;

        // report the number of suggestions to the listener
        if(candidateListener!=null){
            // The full count is reported, even when the strip is hidden or the list is cut to 20.
            candidateListener.onSuggestionCount(suggestions_to_show != null ? suggestions_to_show.size() : 0);
        }

        // Without a smooth transition, a running animation is cancelled. reset runs either way and
        // clears the list, the widths and alternatesMode.
        boolean isToReset = !isAnimating;
        if(isToReset) animator.cancel();

        try {
            reset(isToReset);

            if(!suggestionsVisible){
                return;
            }

            if(suggestions_to_show!=null){
                // at most 20 suggestions are kept
                int mylength = Math.min(suggestions_to_show.size(), 20);

                // The loop stops when mylength reaches 0: with 25 inputs it starts at 20 and
                // breaks after the 20th add, keeping indices 0 to 19; an empty list adds nothing.
                for(int i=0;i<suggestions_to_show.size();i++){
                    // unchanged entries are marked so the animation stays smooth
                    this.items[i].frozen = isSameSuggestionAt(i, suggestions_to_show, previousSuggestions);
                    suggestions.add(suggestions_to_show.get(i));
                    mylength--;
                    if(mylength==0) break;
                }
            }

            this.isTypedWord = isTypedWord;
            this.isRecommendedFirst = isRecommendedFirst;

            // Scroll returns to the start and scrollTarget matches it, so onDraw starts no scroll
            // animation.
            scrollTo(0, getScrollY());
            scrollTarget = 0;
            // Called directly with a null canvas to compute widths and targets before the animator
            // reads them.
            onDraw(null);

            // If an animation is already running, it carries on toward the new targets and only a
            // redraw is requested.
            if(isAnimating && !animator.isStarted()){
                animator.start();
            } else {
                invalidate();
            }

        } catch (ArrayIndexOutOfBoundsException eiob){
            eiob.printStackTrace();
        } catch (ConcurrentModificationException cme){
            cme.printStackTrace();
        }
    }

    /**
     * Checks whether both lists hold an equal suggestion at the given index.
     * @param index the index to check
     * @param suggestions_to_show the new suggestions
     * @param previousSuggestions the suggestions shown before
     * @return true if the suggestions at the index are equal, false otherwise or when out of range
     */
    private boolean isSameSuggestionAt(int index, List<CharSequence> suggestions_to_show, ArrayList<CharSequence> previousSuggestions) {
        if (index < 0 || previousSuggestions == null || suggestions_to_show == null ||
            index >= previousSuggestions.size() || index > suggestions_to_show.size()) {
            return false;
        }

        // Uses CharSequence equals, so entries of different CharSequence types with the same text
        // may not count as equal.
        return previousSuggestions.get(index).equals(suggestions_to_show.get(index));
    }

    public void showAddToDictionary(ArrayList<CharSequence> alternates)
    {
        setSuggestions(alternates, false, false, false, true);
        // Set after setSuggestions, because the reset inside it clears alternatesMode.
        alternatesMode=true;
    }

    /**
     * Does nothing and returns false unless alternates are shown; otherwise it clears the strip
     * and returns true.
     */
    public boolean dismissHint()
    {
        if (!alternatesMode)
        {
            return false;
        }
        reset(false);
        invalidate();
        return true;
    }

    /**
     * Saves the shown words as previousSuggestions, empties the list, drops touch and pending
     * state, leaves alternates mode and zeroes all 20 widths so onDraw measures again. It does not
     * redraw; callers invalidate or go through setSuggestions.
     */
    public void reset(boolean animationReset)
    {
        previousSuggestions=new ArrayList<>(suggestions);
        this.suggestions.clear();
        touchX=-1;
        pendingWord=null;
        pendingIndex=-1;
        alternatesMode=false;
        for (int i=0; i<20; i++)
        {
            items[i].width=0;
        }
    }

    /**
     * Shows a popup above the given slot, holding altText or that slot's word. Without altText it
     * acts only when the index changes, and index -1 dismisses it.
     */
    private void showPreview(int wordIndex, String altText)
    {

        int oldIndex=previewIndex;
        previewIndex=wordIndex;
        // If the index changed or there is text to show.
        if (oldIndex!=previewIndex||altText!=null)
        {
            if (wordIndex==-1)
            {
                dismissPreview();
            }
            else
            {
                CharSequence word;
                if (altText!=null)
                {
                    word=altText;
                }
                else
                {
                    word=suggestions.get(wordIndex);
                }
                previewView.setText(word);
                previewView.setTextColor(Color.WHITE);
                previewView.setBackgroundColor(Color.DKGRAY);
                previewView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int wordWidth=previewView.getMeasuredWidth()+previewView.getPaddingLeft()+previewView.getPaddingRight();
                int wordHeight=previewView.getMeasuredHeight();
                // Centres the popup on the slot: slot at 100, width 144, popup 80 wide, left
                // padding 8 and scroll 0 give 100-8+(144-80)/2 = 124.
                previewX=items[wordIndex].target-previewView.getPaddingLeft()-getScrollX()+(items[wordIndex].width-previewView.getMeasuredWidth())/2;
                // Negative Y places the popup directly above the strip; the window offset is added
                // below.
                previewY=-wordHeight;
                int[] offsetInWindow=new int[2];
                getLocationInWindow(offsetInWindow);
                // A popup already showing is moved and resized instead of being shown again.
                if (previewWindow.isShowing())
                {
                    previewWindow.update(previewX, previewY+offsetInWindow[1], wordWidth, wordHeight);
                }
                else
                {
                    previewWindow.setWidth(wordWidth);
                    previewWindow.setHeight(wordHeight);
                    previewWindow.showAtLocation(this, Gravity.NO_GRAVITY, previewX, previewY+offsetInWindow[1]);
                }
                previewView.setVisibility(VISIBLE);
            }
        }
    }


    /**
     * A picked word needs nothing more here: the IME commits it and clears the list.
     */
    public void onWordPicked(String word)
    {
    }

    public void removeSuggestion(String str)
    {
        // ArrayList.remove calls str.equals, so only the first String entry with the same text is
        // removed.
        suggestions.remove(str);
        // Later words move up a slot, so each slot's width is measured again.
        for (int i=0; i<20; i++)
        {
            items[i].width=0;
        }
        invalidate();
    }

    /**
     * Turns drags into horizontal scrolling of the strip and long presses on the first word into
     * dictionary adds.
     */
    private class GestureHandler extends GestureDetector.SimpleOnGestureListener
    {

        private final int touchSlopSquared;

        public GestureHandler(int keyWidth)
        {
            // With keyWidth 100, the finger must move 100 pixels from the press before scrolling
            // starts.
            touchSlopSquared=keyWidth*keyWidth;
        }

        @Override public boolean onDown(MotionEvent e)
        {
            // Each new press starts as a possible tap; returning false lets onTouchEvent handle
            // ACTION_DOWN.
            isDragging=false;
            return false;
        }

        /**
         * Only a long press inside the first slot, while the strip is scrolled less than 10
         * pixels, adds that word.
         */
        @Override public void onLongPress(MotionEvent me)
        {
            if (suggestions.size()>0)
            {
                if (me.getX()+getScrollX()<items[0].width)
                {
                    if (getScrollX()>=10)
                    {
                        // long press is not at the beginning
                    }
                    else
                    {
                        addToDictionary();
                    }
                }
            }
        }

        @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            if (!isDragging)
            {
                // Distance is measured from the start of the gesture, not from the last move.
                int deltaX=(int)(e2.getX()-e1.getX());
                int deltaY=(int)(e2.getY()-e1.getY());
                int distance=deltaX*deltaX+deltaY*deltaY;
                if (distance<touchSlopSquared)
                {
                    return true;
                }
                isDragging=true;
            }
            int viewWidth=getWidth();
            isDragging=true;
            int scrollX=getScrollX();
            // distanceX is positive when the finger moves left, which scrolls toward later words.
            scrollX+=(int)distanceX;
            if (scrollX<0)
            {
                scrollX=0;
            }
            // A forward move past the content end is undone; with width 400, content 500 and
            // scroll 90, a step of 20 gives 110, and 400+110 = 510 > 500, so scroll stays at 90.
            if (distanceX>0&&viewWidth+scrollX>contentWidth)
            {
                scrollX-=(int)distanceX;
            }
            // Matching scrollTarget to the new position keeps onDraw from animating back.
            scrollTarget=scrollX;
            scrollTo(scrollX, getScrollY());


            dismissPreview();
            invalidate();
            return true;
        }

    }

}

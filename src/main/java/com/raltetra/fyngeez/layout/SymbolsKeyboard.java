/*
 * Builds a symbols keyboard with two pages and an Ethiopic numeral layout. Each change clears the
 * rows, adds freshly built ones, then notifies the listener. layoutState records the page showing,
 * and a key with code -1 swaps pages. The first page's top row merges recent characters from
 * RecentCharStore into recentChars. onKey stores keys typed from that row, so the row reorders on
 * every rebuild. buildLayout must run first, because it creates the recentChars list that
 * buildFirstPage reads.
 */
package com.raltetra.fyngeez.layout;

import android.content.res.Resources;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.emojidata.RecentCharStore;
import com.raltetra.fyngeez.emojidata.model.EmojiItem;
import com.raltetra.fyngeez.ui.KeyboardKey;
import com.raltetra.fyngeez.ui.KeyboardLayout;
import com.raltetra.fyngeez.ui.KeyboardRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Keyboard layout with a row of recently used characters, two switchable
 * symbol pages and an alternate Ethiopic numeral layout.
 */
public class SymbolsKeyboard extends KeyboardLayout {

	/**
	 * 1 while the first page shows, 2 for the second; onKey flips it on the toggle key, and
	 * showLayoutChoices leaves it unchanged.
	 */
	private int layoutState = 1;

	/**
	 * buildFirstPage tags the recent row with this label, and onKey recognises the row by
	 * comparing with it, so both must keep using this one constant.
	 */
	private static final String recentRowLabel = "";
	/**
	 * Ten labels for the recent row. Every insert in the buildFirstPage merge is paired with a
	 * removal, so the size stays ten and key 9 always exists.
	 */
	private ArrayList<String> recentChars;

	private Locale locale;
	
	private void buildFirstPage() {
		setUnlocked(false);
		KeyboardRow keyboardRow0 ;

		// move the most recently used characters to the front of the recent row
		List<EmojiItem> emoji = RecentCharStore.getInstance(FynGeezApp.getInstance()).getRecent(recentChars.size() - 1);
		// Each merged text is inserted at index 0, so reversing first keeps the store's order: [A,
		// B, C] becomes [C, B, A], and inserting C, B, A in turn leaves [A, B, C, ...] at the
		// front.
		Collections.reverse(emoji);
		// Only size - 1 = 9 entries were asked for, so merged texts fill at most keys 0–8; the min
		// also covers a store that returns fewer.
		int size = Math.min(recentChars.size(), emoji.size());
		for (int i = 0; i < size; i++) {
			// A text already in the row moves to the front instead of being duplicated; otherwise
			// the last label is dropped, so the list keeps ten entries.
			if (!recentChars.remove(emoji.get(i).getText()))
				recentChars.remove(recentChars.size() - 1);
			recentChars.add(0,emoji.get(i).getText());
		}

		keyboardRow0 = KeyboardLayout.createRowFromList(recentChars, null
						, false, KeyboardRow.RowType.ROW_TYPE_NORMAL);
		keyboardRow0.alignment=KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
		// The tenth key becomes the emoji key with code -42 and sendsLabel cleared; onKey skips
		// code -42 when recording recent characters.
		keyboardRow0.keys[9].keyCode = -42; // emoji key
		keyboardRow0.keys[9].iconResId = R.drawable.ic_action_emoji_small;
		keyboardRow0.keys[9].repeatable = true;
		keyboardRow0.keys[9].sendsLabel = false;

		keyboardRow0.setLabel(recentRowLabel);

		// Nine keys: five escaped characters at 0–4, the digits 7, 8, 9 at 5–7 and '+' at 8. Rows
		// 2 and 3 also put their digits at 5–7.
		final KeyboardRow keyboardRow1 = createRowFromChars("\u1362\u1363\u1364\u1365\u1366789+", null, false, KeyboardRow.RowType.ROW_TYPE_NORMAL);
		keyboardRow1.alignment=KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;


		// Keys 1–4 shrink to 0.75 and keys 5–8 grow to 1.1, while key 0 keeps its default scale.
		// Only the digit keys 5–7 become repeatable, so '+' at 8 does not.
		int i = 0;
		for (KeyboardKey key : keyboardRow1.keys) {
			if (i == 1 || i == 2 || i == 3 || i == 4) {
				key.setScale(0.75f);
			} else if (i == 5 || i == 6 || i == 7 || i == 8) {
				if (i == 5 || i == 6 || i == 7)
					key.repeatable = true;
				key.setScale(1.1f);
			}
			i++;
		}
		keyboardRow1.keys[0].setOutputWithPopup(".", false);
		keyboardRow1.keys[1].setOutputWithPopup(",", false);
		keyboardRow1.keys[2].setOutputWithPopup(";", false);
		keyboardRow1.keys[3].setOutputWithPopup(":", false);
		keyboardRow1.keys[4].setOutputWithPopup(":-", false);
		keyboardRow1.keys[5].setOutputWithPopup("\u136F", false);
		keyboardRow1.keys[6].setOutputWithPopup("\u1370", false);
		keyboardRow1.keys[7].setOutputWithPopup("\u1371", false);
		keyboardRow1.keys[8].setOutputWithPopup("\u00B1", false);

		final KeyboardRow keyboardRow2 = createRowFromChars("\u1361\u1367!@\u1368456-", null, false, KeyboardRow.RowType.ROW_TYPE_NORMAL);
		keyboardRow2.alignment=KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;

		i = 0;
		for (KeyboardKey key : keyboardRow2.keys) {
			if (i == 1 || i == 2 || i == 3 || i == 4) {
				key.setScale(0.75f);
			} else if (i == 5 || i == 6 || i == 7 || i == 8) {
				if (i == 5 || i == 6 || i == 7)
					key.repeatable = true;
				key.setScale(1.1f);
			}
			i++;
		}
		keyboardRow2.keys[0].setOutputWithPopup(":", false);
		keyboardRow2.keys[8].setOutputWithPopup("_\u2013\u2014", false);

		keyboardRow2.keys[2].setOutputWithPopup("\u00A1", false);
		keyboardRow2.keys[1].setOutputWithPopup("?\u00BF", false);
		keyboardRow2.keys[3].setOutputWithPopup("#", false);
		keyboardRow2.keys[5].setOutputWithPopup("\u136C", false);
		keyboardRow2.keys[6].setOutputWithPopup("\u136D", false);
		keyboardRow2.keys[7].setOutputWithPopup("\u136E", false);

		// The leading and trailing spaces are placeholders: key 0 becomes the page toggle and key
		// 8 the delete key below.
		final KeyboardRow keyboardRow3 = KeyboardLayout.createRow(" ()\"'123 ", null);
		keyboardRow3.alignment=KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;


		i = 0;
		for (KeyboardKey key : keyboardRow3.keys) {
			if (i == 1 || i == 2 || i == 3 || i == 4) {
				key.setScale(0.75f);
			} else if (i == 5 || i == 6 || i == 7 || i == 8) {
				// Unlike rows 1 and 2, key 8 is included here, so the delete key is repeatable
				// too.
				if (i == 5 || i == 6 || i == 7 || i == 8)
					key.repeatable = true;
				key.setScale(1.1f);
			}
			i++;
		}
		// onKey intercepts code -1 to build the second page; the label shows the current page out
		// of two.
		keyboardRow3.keys[0].label = "1/2";
		keyboardRow3.keys[0].outputText = "";
		keyboardRow3.keys[0].repeatable = true;
		keyboardRow3.keys[0].keyCode = -1; // layout toggle
		keyboardRow3.keys[keyboardRow3.keys.length - 1].label = null;
		keyboardRow3.keys[keyboardRow3.keys.length - 1].outputText = "";
		keyboardRow3.keys[keyboardRow3.keys.length - 1].repeatable = true;
		keyboardRow3.keys[keyboardRow3.keys.length - 1].setActive(true);
		keyboardRow3.keys[keyboardRow3.keys.length - 1].iconResId = R.drawable.sym_keyboard_delete;
		keyboardRow3.keys[keyboardRow3.keys.length - 1].keyCode = Keyboard.KEYCODE_DELETE;

		keyboardRow3.keys[1].setOutputWithPopup("[{<", false);
		keyboardRow3.keys[5].setOutputWithPopup("\u1369", false);
		keyboardRow3.keys[6].setOutputWithPopup("\u136A", false);
		keyboardRow3.keys[7].setOutputWithPopup("\u136B", false);


		// Eight keys: 0 is a placeholder for the switch key, then 1 '/', 2 the space key, 3 '.', 4
		// '%', 5 '0', 6 '*', and 7 the newline, which becomes the return key.
		final KeyboardRow keyboardRow4 = createRowFromChars(" / .%0*\n", null,false, KeyboardRow.RowType.ROW_TYPE_NORMAL);
		keyboardRow4.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;

		i = 0;
		for (final KeyboardKey key : keyboardRow4.keys) {
			// The space key is widened to 1.5, made sticky and registered through setSpaceKey;
			// keys 1 and 3 shrink to 0.75.
			if (i == 2) {
				key.setScale(1.5f);
				key.sticky = true;
				key.iconResId = R.drawable.sym_keyboard_space;

				setSpaceKey(key);
			} else if (i == 1 || i == 3) {
				key.setScale(0.75f);
			} else if (i == 0 || i == 4 || i == 5 || i == 6 || i == 7) {
				key.repeatable = true;
				key.setScale(1.1f);
			}
			i++;
		}
		keyboardRow4.keys[1].setOutputWithPopup("\\|", false);
		keyboardRow4.keys[5].setOutputWithPopup("\u1372", false);
		keyboardRow4.keys[0].label = "\u1200\u1208\u1210";
		keyboardRow4.keys[0].outputText = "";
		keyboardRow4.keys[0].keyCode = -17;


		keyboardRow4.keys[keyboardRow4.keys.length - 1].label = "";
		keyboardRow4.keys[keyboardRow4.keys.length - 1].iconResId = R.drawable.sym_keyboard_return;
		keyboardRow4.keys[keyboardRow4.keys.length - 1].outputText = "";
		keyboardRow4.keys[keyboardRow4.keys.length - 1].repeatable=true;

		// 10 is the newline's character code, matching the '\n' the row was built from.
		keyboardRow4.keys[keyboardRow4.keys.length - 1].keyCode = 10; // return
		setActionKey(keyboardRow4.keys[keyboardRow4.keys.length-1]);

		addRow(keyboardRow0);
		addRow(keyboardRow1);
		addRow(keyboardRow2);
		addRow(keyboardRow3);
		addRow(keyboardRow4);
	}
	
	private void buildGeezNumberLayout() {
		setUnlocked(true);

		KeyboardRow keyboardRow1;
		// The outputText of these keys is overridden below with ASCII numbers: row 1 key 0 types
		// "1" and row 2 key 8 types "100". Only row 1 key 9 and every row 2 key get hasPopup.
		keyboardRow1 = createRowFromChars("\u1369\u136A\u136B\u136C\u136D\u136E\u136F\u1370\u1371\u1372"
						, null, false, KeyboardRow.RowType.ROW_TYPE_NORMAL);

		KeyboardRow keyboardRow2;
		keyboardRow2 = createRowFromChars("\u1373\u1374\u1375\u1376\u1377\u1378\u1379\u137A\u137B\u137C"
						, null, false, KeyboardRow.RowType.ROW_TYPE_NORMAL);

		final KeyboardRow keyboardRow3 = createRowFromChars("\u1362\u1361\u1363\u1364\u1365\u1366\u1367\u1368"
						, null, false, KeyboardRow.RowType.ROW_TYPE_NORMAL);

		
		// The trailing space is a placeholder that becomes a 1.5-wide delete key below.
		final KeyboardRow keyboardRow4 = createRowFromChars("\u1360\u00AB\u00BB ", null,false, KeyboardRow.RowType.ROW_TYPE_NORMAL);

		final KeyboardRow keyboardRow5 = createRowFromChars("  \n", null,false, KeyboardRow.RowType.ROW_TYPE_NORMAL);

		// Key 0 becomes the back key with code -46 and a popup. Key 2 only gets the return icon
		// and, unlike on the pages, is not passed to setActionKey.
		keyboardRow5.keys[0].keyCode = -46;
		keyboardRow5.keys[0].iconResId = R.drawable.ic_action_back;
		keyboardRow5.keys[0].repeatable=true;
		keyboardRow5.keys[0].outputText = "";

		keyboardRow5.keys[0].hasPopup = true;
		keyboardRow5.keys[1].scale = -1.0f;
		keyboardRow5.keys[2].iconResId =R.drawable.sym_keyboard_return;
		keyboardRow4.keys[keyboardRow4.keys.length-1].iconResId = R.drawable.sym_keyboard_delete;
		keyboardRow4.keys[keyboardRow4.keys.length-1].keyCode = Keyboard.KEYCODE_DELETE;
		keyboardRow4.keys[keyboardRow4.keys.length-1].scale = 1.5f;

		keyboardRow1.keys[0].outputText = "1";
		keyboardRow1.keys[1].outputText = "2";
		keyboardRow1.keys[2].outputText = "3";
		keyboardRow1.keys[3].outputText = "4";
		keyboardRow1.keys[4].outputText = "5";
		
		keyboardRow1.keys[5].outputText = "6";
		keyboardRow1.keys[6].outputText = "7";
		keyboardRow1.keys[7].outputText = "8";
		keyboardRow1.keys[8].outputText = "9";
		keyboardRow1.keys[9].outputText = "10";
		keyboardRow1.keys[9].hasPopup = true;

		keyboardRow2.keys[0].outputText = "20";
		keyboardRow2.keys[0].hasPopup=true;
		keyboardRow2.keys[1].outputText = "30";
		keyboardRow2.keys[1].hasPopup=true;
		keyboardRow2.keys[2].outputText = "40";
		keyboardRow2.keys[2].hasPopup=true;
		keyboardRow2.keys[3].outputText = "50";
		keyboardRow2.keys[3].hasPopup=true;
		keyboardRow2.keys[4].outputText = "60";
		keyboardRow2.keys[4].hasPopup=true;
		keyboardRow2.keys[5].outputText = "70";
		keyboardRow2.keys[5].hasPopup=true;
		keyboardRow2.keys[6].outputText = "80";
		keyboardRow2.keys[6].hasPopup=true;
		keyboardRow2.keys[7].outputText = "90";
		keyboardRow2.keys[7].hasPopup=true;
		keyboardRow2.keys[8].outputText = "100";
		keyboardRow2.keys[8].hasPopup=true;
		keyboardRow2.keys[9].outputText = "10000";
		keyboardRow2.keys[9].hasPopup=true;

		// Only rows 3–5 get FIT alignment; rows 1 and 2 keep the default.
		keyboardRow5.alignment= KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
		keyboardRow3.alignment= KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
		keyboardRow4.alignment= KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
		addRow(keyboardRow1);
		addRow(keyboardRow2);
		addRow(keyboardRow3);
		addRow(keyboardRow4);
		addRow(keyboardRow5);
	}
	
	private void buildSecondPage() {
		setUnlocked(false);
		
		// getTopRowChars returns null in this class, so the default row below is used unless a
		// subclass supplies its own characters.
		final CharSequence letters = getTopRowChars();
		KeyboardRow keyboardRow0;
		
		if(letters != null)
		{
			keyboardRow0 = createRowFromChars(letters, null, false, KeyboardRow.RowType.ROW_TYPE_MINI);
		}
		else 
		{
			keyboardRow0 = createRowFromChars("\u1369\u136A\u136B\u136C\u136D\u136E\u136F\u1370\u1371\u1372"
					,"\u1373\u1374\u1375\u1376\u1377\u1378\u1379\u137A\u137B\u137C"
					,false, KeyboardRow.RowType.ROW_TYPE_MINI);
		}
		keyboardRow0.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
		
		final KeyboardRow keyboardRow1 = KeyboardLayout.createRow("~`|\u2022\u221A\u03C0\u00F7\u00D7\u00B6\u2206", null);
		keyboardRow1.alignment=KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;

		final KeyboardRow keyboardRow2 = KeyboardLayout.createRow("\u00A3\u20AC\u00A5$\u00A2^\u00B0={}", null);
		keyboardRow2.alignment=KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
		
		final KeyboardRow keyboardRow3 = KeyboardLayout.createRow(" \\\u00A9\u00AE\u2122\u2713[] ", null);
		// This row alone uses WIDE_EXTREMES; its end keys become the toggle and delete keys.
		keyboardRow3.alignment=KeyboardRow.RowAlignment.ROW_ALIGNMENT_WIDE_EXTREMES;

		keyboardRow3.keys[0].label = "2/2";
		keyboardRow3.keys[0].outputText = "";
		keyboardRow3.keys[0].repeatable = true;
		keyboardRow3.keys[0].keyCode = -1; // layout toggle
		keyboardRow3.keys[keyboardRow3.keys.length - 1].label = null;
		keyboardRow3.keys[keyboardRow3.keys.length - 1].outputText = "";
		keyboardRow3.keys[keyboardRow3.keys.length - 1].setActive(true);
		keyboardRow3.keys[keyboardRow3.keys.length - 1].repeatable = true;
		keyboardRow3.keys[keyboardRow3.keys.length - 1].iconResId = R.drawable.sym_keyboard_delete;
		keyboardRow3.keys[keyboardRow3.keys.length - 1].keyCode = Keyboard.KEYCODE_DELETE;

		// Six keys: 0 the switch key, 1 '<', 2 '>', 3 the space key, 4 the escaped character and 5
		// the return key. Unlike the other rows, this one passes true as the third argument.
		final KeyboardRow keyboardRow4 = createRowFromChars(" <> \u2026\n", null,true, KeyboardRow.RowType.ROW_TYPE_NORMAL);
		keyboardRow4.alignment=KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
		keyboardRow4.keys[0].label = "\u1200\u1208\u1210";
		keyboardRow4.keys[0].outputText = "";
		keyboardRow4.keys[0].keyCode = -17;

		keyboardRow4.keys[keyboardRow4.keys.length - 1].label = "";
		keyboardRow4.keys[keyboardRow4.keys.length - 1].iconResId = R.drawable.sym_keyboard_return;
		keyboardRow4.keys[keyboardRow4.keys.length - 1].scale = 1.5f;
		keyboardRow4.keys[keyboardRow4.keys.length - 1].outputText = "";
		keyboardRow4.keys[keyboardRow4.keys.length - 1].keyCode = 10; // return
		setActionKey(keyboardRow4.keys[keyboardRow4.keys.length-1]);

		// The space key of this page gets scale -1, is inactive and is not repeatable, unlike the
		// sticky 1.5-wide space key of the first page.
		KeyboardKey kk = keyboardRow4.keys[3];
		kk.setScale(-1);
		kk.setActive(false);
		kk.repeatable=false;
		kk.iconResId = R.drawable.sym_keyboard_space;
		setSpaceKey(kk);
		addRow(keyboardRow0);
		addRow(keyboardRow1);
		addRow(keyboardRow2);
		addRow(keyboardRow3);
		addRow(keyboardRow4);
	}

	
	/**
	 * Hook for subclasses: a non-null result replaces the default top row of the second page with
	 * a mini row of these characters.
	 */
	public CharSequence getTopRowChars() {return null;}

	@Override
	public void clearSavedState() {
		super.clearSavedState();

		// Rebuilding page 1 re-reads RecentCharStore, so the recent row reflects what was typed
		// since the last build; the listener is told only after the rows are complete.
		clearRows();
		buildFirstPage();
		layoutState = 1;
		notifyListener();
	}
	
	@Override
	protected boolean showLayoutChoices() {
		// Replaces the rows with the numeral layout and returns true; layoutState keeps its old
		// value.
		getRows().clear();
		buildGeezNumberLayout();

		notifyListener();
		return true;
	}
	
	@Override
	public void dispatchKey(KeyboardKey key, int[] nearestKeys, boolean replacePrevious, float x, float y) {
		// nearestKeys moves to the last position, and x, y become the hit point.
		onKey(key, replacePrevious, x, y, null);
	}
	@Override
	public void onKey(KeyboardKey key, boolean replacePrevious, float hitX, float hitY, int[] nearestKeys) {
		int primaryCode = key.getCode();
		// the toggle key switches between the two symbol pages
		if (primaryCode == -1) {
			clearRows();
			if (layoutState == 1) {
				layoutState = 2;
				buildSecondPage();
			} else {
				layoutState = 1;
				buildFirstPage();
			}
			notifyListener();
		} else {
			// The superclass always receives false for replacePrevious. Afterwards, a key whose
			// row carries recentRowLabel and that is not the emoji key has its label saved to
			// RecentCharStore. The next buildFirstPage merges that label into the row.
			super.onKey(key, false, hitX, hitY, nearestKeys);
			KeyboardRow row = key.owner;
			if (row != null && recentRowLabel.equals(row.getLabel()) && key.keyCode != -42) {
				RecentCharStore.getInstance(FynGeezApp.getInstance()).add(new EmojiItem(key.label));
			}
		}
	}
	@Override
	public Locale getLocale()
	{
		return this.locale;
	}

	@Override
	public void buildLayout() {
		super.buildLayout();

		setKeyboardName("symboles");
		setKeyboardMode(400);
		this.locale = new Locale("","");

		// One entry per recent-row key; buildFirstPage needs ten entries because it configures key
		// index 9.
		recentChars = new ArrayList<String>(Arrays.asList(
				"","","","","","","","","",""));
		layoutState = 1;
		buildFirstPage();
	}

	// Shown again for an editor: the recent row is rebuilt from the store.
	@Override
	public void updateForEditor(Resources res, EditorInfo editor) {
		// Rows return to page 1 with fresh recents before the superclass update runs.
		clearSavedState();
		super.updateForEditor(res, editor);
	}

	/**
	 * No body and no super call, so the space keys keep what the page builders set.
	 */
	@Override
	public void updateSpaceKey() {
	}
}

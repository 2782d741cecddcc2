/*
 * Builds a KeyboardLayout from a keyboard XML resource by walking it with a pull parser and
 * turning Row, Key and Spacer elements into KeyboardRow and KeyboardKey objects. Callers go
 * through inflateKeyboard or loadKeyboard, which fix the target layout in the keyboard field and
 * hand the parser to parseKeyboardElement. That method reads the root element's attributes and
 * passes each Row to parseRows. The keyboard, currentRow and keys fields hold the parse state
 * these methods share. An include element opens another resource whose merge root is parsed into
 * the same layout: as whole rows when no row is open, or as keys of the open row when one is.
 */
package com.raltetra.fyngeez.layout;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.util.AttributeSet;
import android.util.Xml;

import com.raltetra.fyngeez.AttrIds;
import com.raltetra.fyngeez.exception.Logger;
import com.raltetra.fyngeez.ui.KeyboardKey;
import com.raltetra.fyngeez.ui.KeyboardLayout;
import com.raltetra.fyngeez.ui.KeyboardRow;
import com.raltetra.fyngeez.ui.XmlParsing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * xml-deserialize custom keyboard XML files to get KeyboardKeys, KeyboardRows, and KeyboardLayouts
 */

public class KeyboardLayoutInflater {


    private final static String TAG = "d";

    public static String TAG_ROW = "Row";
    public static String TAG_KEY = "Key";
    public static String TAG_KEYBOARD = "FGKeyboardView";

    public static String ATTR_LOCALE = "locale";
    public static String ATTR_SCRIPT = "script";
    public static String ATTR_RTL = "rtl";
    public static String ATTR_ADDITIONAL_SYMBOLS = "additionalSymbols";

    /**
     * Keys collected for the row being parsed. The list is cleared when a Row opens and copied
     * into that row when it closes, and keys from an include inside a row are added here too.
     */
    ArrayList<KeyboardKey> keys = new ArrayList<>();
    private KeyboardKey currentKey;

    /**
     * Layout that every parse method writes into; loadKeyboard sets it before parsing starts.
     */
    private KeyboardLayout keyboard = null;
    /**
     * Row being filled, or null between rows. parseRows creates a row only while this is null, and
     * includes receive it as their parent, so a non-null value makes an included file add keys to
     * this row instead of new rows.
     */
    private KeyboardRow currentRow = null;
    private final Resources resources;


    /**
     * Uses a new inflater for each call, so parse state never carries over between calls.
     */
    public static void inflateKeyboard(Context context, int resource, KeyboardLayout root) {

        new KeyboardLayoutInflater(context).loadKeyboardInto(resource, root);
    }
    /**
     * Create a new instance
     *
     * @param context
     *            Context to use to access {@link android.content.res.Resources}.
     */
    public KeyboardLayoutInflater(Context context) {
        resources = context.getResources();
    }

    /**
     * Parse value of the &lt;merge&gt; root element.
     *
     * @param parser
     *            {@link XmlPullParser} instance to use for parsing.
     * @param parentRow
     *            parent KeyboardRow
     * @throws IOException
     * @throws XmlParsing.XmlElementException
     *             if current XML element is not &lt;merge&gt;.
     * @throws XmlPullParserException
     */
    private void parseMergeRoot(XmlResourceParser parser, KeyboardRow parentRow,boolean landscape)
            throws IOException, XmlPullParserException {
        // Advances to the first start tag; if the document ends first, nothing is parsed.
        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.next() == XmlPullParser.START_TAG) {
                if (!"merge".equals(parser.getName()))
                    throw new XmlParsing.XmlElementException("Included keyboard layout must have <merge> root element", parser);

                // With no open row the included file is read like a whole keyboard, so its Row
                // elements become new rows; inside a row, its Key elements join the open row.
                if (parentRow == null)
                    parseKeyboardElement(parser,landscape);
                else
                    parseRows(parser, parentRow, landscape);
                // Stops after the root element, because the called method has already read up to
                // its end.
                return;
            }
        }
    }

    /**
     * Starts at the current event, a Row start tag or an included merge start, and runs to the
     * matching Row or merge end tag. It leaves the parser on that end tag, so the caller's next()
     * moves past it.
     */
    private void parseRows(XmlResourceParser parser, KeyboardRow parentRow, boolean landscape)
            throws IOException, XmlPullParserException {

        int event = parser.getEventType();

        while (event != XmlPullParser.END_DOCUMENT) {

            String tagName = parser.getName();

            if (event == XmlPullParser.START_TAG) {
                if (tagName.equals(TAG_KEY)) {
                    currentKey = new KeyboardKey(resources, parser);

                    keys.add(currentKey);
                    // Special keys are registered on the layout by code: the shift constant sets
                    // the shift key, code 10 sets the action key and scales it by 1.5, and code 32
                    // sets the space key.
                    if (currentKey.getCode() == Keyboard.KEYCODE_SHIFT) {
                        keyboard.setShiftKey(currentKey);
                    } else if (currentKey.getCode() == 10) {
                        currentKey.setScale(1.5f);
                        keyboard.setActionKey(currentKey);
                    } else if (currentKey.getCode() == 32) {
                        keyboard.setSpaceKey(currentKey);
                    }
                    // Each Key is read up to its end tag here, so its end event never reaches the
                    // END_TAG branch below.
                    XmlParsing.expectEndTag(tagName, parser);
                } else if ("Spacer".equals(tagName)) {
                    // Spacers are added as plain keys with no special role; their end tag is left
                    // to the loop, which ignores it.
                    currentKey = new KeyboardKey(resources, parser);
                    keys.add(currentKey);

                } else if ("include".equals(tagName)) {
                    parseInclude(parser, currentRow, false);
                } else if (TAG_ROW.equals(tagName)) {
                    // A Row starts a row only when none is open, so a Row met while a row is
                    // already open does not replace it.
                    if (currentRow == null) {
                        currentRow = new KeyboardRow(resources, parser);
                        keys.clear();
                    }
                }

            } else if (event == XmlPullParser.END_TAG) {
                if (TAG_ROW.equals(tagName)) {
                    // Copies the buffer into an array before currentRow is cleared, because the
                    // buffer is reused for the next row. For example, a Row with three Keys and
                    // one Spacer yields a four-element array.
                    KeyboardKey[] temp = new KeyboardKey[keys.size()];
                    keys.toArray(temp);
                    currentRow.setKeys(temp);
                    keyboard.addRow(currentRow);
                    currentRow = null;
                    break;

                } else if ("merge".equals(tagName)) {
                    // An included file ends at its merge end tag, which returns control to
                    // parseInclude.
                    break;
                }
            }

            event = parser.next();
        }

    }
    /**
     * Parses the resource and returns the filled layout; the parser is closed even if parsing
     * throws.
     */
    public KeyboardLayout loadKeyboard(int resource, KeyboardLayout root) {

        final XmlResourceParser parser = resources.getXml(resource);


        // A null root yields a new, empty layout.
        keyboard = root == null ? createKeyboard(parser):root;

        try {
            parseKeyboardElement(parser,false);
        } finally {
            parser.close();
        }
        return keyboard;
    }

    private KeyboardLayout createKeyboard(final XmlResourceParser parser) {

        return new KeyboardLayout();
    }


    /**
     * Parse and IO errors are printed and not rethrown, so the caller gets whatever was built
     * before the failure.
     */
    private void parseKeyboardElement(XmlResourceParser parser, boolean landscape) {
        final String startTag = TAG_KEYBOARD;

        try {

            int event = parser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {

                String tagName = parser.getName();

                if (event == XmlPullParser.START_TAG) {

                    if (startTag.equals(tagName)) {
                        if (keyboard == null)
                            keyboard = new KeyboardLayout();

                        // Each root attribute is optional; rtl becomes true only for the text
                        // true, in any letter case.
                        if(parser.getAttributeValue(null, ATTR_LOCALE)!= null)
                            keyboard.setLocale(new Locale(parser.getAttributeValue(null, ATTR_LOCALE)));

                        if(parser.getAttributeValue(null, ATTR_SCRIPT)!= null)
                            keyboard.setKeyboardName(parser.getAttributeValue(null, ATTR_SCRIPT));

                        if(parser.getAttributeValue(null, ATTR_ADDITIONAL_SYMBOLS)!= null)
                            keyboard.additionalSymbols = parser.getAttributeValue(null, ATTR_ADDITIONAL_SYMBOLS);

                        if(parser.getAttributeValue(null, ATTR_RTL)!= null)
                            keyboard.rtl = Boolean.parseBoolean(parser.getAttributeValue(null, ATTR_RTL));



                    } else if (TAG_ROW.equals(tagName)) {
                        Logger.log(TAG, "new row stated");
                        // currentRow is null once any earlier row has closed, so parseRows opens a
                        // new row from this tag.
                        parseRows(parser, currentRow, false);
                    } else if ("include".equals(tagName)) {
                        // With no row open, the parent is null, so the included file's rows are
                        // added as whole rows.
                        parseInclude(parser, currentRow, false);
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if (startTag.equals(tagName)) {
                        // updateSpaceKey runs only after every row has been added.
                        keyboard.updateSpaceKey();
                    }
                }

                event = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }



    /**
     * Load the specified keyboard into the provided {@link KeyboardLayout} object.
     *
     * @param resource
     *            XML resource contents of which to use to configure the keyboard.
     * @param root
     *            object to fill, or <code>null</code> to create a new one.
     */
    private void loadKeyboardInto(final int resource, KeyboardLayout root) {

        this.keyboard = root;
        loadKeyboard(resource,this.keyboard);
    }

    private void parseInclude(XmlResourceParser parser, KeyboardRow parentRow, boolean landscape)
            throws IOException, XmlPullParserException {

            // In landscape mode the include is skipped: only the parser's position advances to its
            // end tag.
            if (landscape) {
                XmlParsing.expectEndTag("include", parser);
                return;
            }

            final AttributeSet attributes = Xml.asAttributeSet(parser);
            // Both typed arrays are recycled in the finally block, even when requireAttribute
            // throws because the keyboardLayout attribute is missing.
            final TypedArray styled = resources.obtainAttributes(attributes, AttrIds.Keyboard_Include);
            final TypedArray attrs = resources.obtainAttributes(attributes, AttrIds.Key);

            final int layout;
            try {
                XmlParsing.requireAttribute(styled, 0,
                        "keyboardLayout", "include", parser);
                // Index 0 of the Keyboard_Include attributes holds the layout resource id; 0 is
                // returned when it is absent.
                layout = styled.getResourceId(0, 0);
            } finally {
                styled.recycle();
                attrs.recycle();
            }

            // Skip next until </include> tag.
            XmlParsing.expectEndTag("include", parser);

            // The nested resource gets its own parser, closed in the finally block, while the
            // outer parser stays on the include end tag for the caller to advance.
            final XmlResourceParser nested = resources.getXml(layout);
            try {
                parseMergeRoot(nested, parentRow, landscape);
            } finally {
                nested.close();
            }

    }

}

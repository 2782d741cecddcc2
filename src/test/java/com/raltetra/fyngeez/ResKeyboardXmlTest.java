/*
 * Builds two keyboard layouts from XML resources and checks that parsed attributes land in the
 * KeyboardRow and KeyboardKey fields. These fields are row type and alignment, key labels, popup
 * keys, codes, icon, repeat and active flags, and width scale. The Arabic layout is loaded with
 * true as the last constructor argument and is checked in detail. The Hebrew layout is loaded with
 * false, and only its row count and one label are checked.
 */
package com.raltetra.fyngeez;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.ui.KeyboardKey;
import com.raltetra.fyngeez.ui.KeyboardLayout;
import com.raltetra.fyngeez.ui.KeyboardRow;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResKeyboardXmlTest {

    /** Each XML attribute reaches the key or row field at the index AttrIds gives it. */
    @Test
    public void xmlKeyboardAttributesReachTheirKeyAndRowFields() {
        KeyboardLayout arabic = new KeyboardLayout(RuntimeEnvironment.getApplication(), R.xml.kbd_arabic, "ar", true);
        List<KeyboardRow> rows = arabic.getRows();
        assertEquals(5, rows.size());
        assertEquals(KeyboardRow.RowType.ROW_TYPE_MINI, rows.get(0).rowType);
        assertEquals(KeyboardRow.RowAlignment.ROW_ALIGNMENT_CENTER, rows.get(2).alignment);
        assertEquals(KeyboardRow.RowAlignment.ROW_ALIGNMENT_WIDE_EXTREMES, rows.get(3).alignment);

        KeyboardKey alef = rows.get(2).keys[5];
        assertEquals("ا", alef.label);
        assertEquals(3, alef.popupKeys.length);

        KeyboardKey[] edges = rows.get(3).keys;
        KeyboardKey shift = edges[0], delete = edges[edges.length - 1];
        assertEquals(-1, shift.getCode());
        assertEquals(R.drawable.sym_keyboard_shift, shift.iconResId);
        assertTrue(shift.repeatable);
        assertEquals(-5, delete.getCode());
        assertTrue(delete.isActive());

        // Bottom row: the first and sixth keys have scale 1.5 and the space key in between has -1;
        // comparing the three as one float array with zero delta requires exact values.
        KeyboardKey[] bottom = rows.get(4).keys;
        assertEquals("?12", bottom[0].label);
        assertEquals(-17, bottom[0].getCode());
        assertArrayEquals(new float[]{1.5f, -1f, 1.5f},
                new float[]{bottom[0].scale, bottom[3].scale, bottom[5].scale}, 0f);
        assertEquals(32, bottom[3].getCode());
        assertEquals(10, bottom[5].getCode());

        KeyboardLayout hebrew = new KeyboardLayout(RuntimeEnvironment.getApplication(), R.xml.kbd_hebrew, "iw", false);
        assertEquals(4, hebrew.getRows().size());
        assertEquals("ק", hebrew.getRows().get(0).keys[1].label);
    }
}

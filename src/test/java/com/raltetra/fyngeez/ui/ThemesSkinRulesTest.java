/*
 * Robolectric tests for the skin rules: how SkinManager names, finds and falls back between skins,
 * how it parses the online skin list file, and how SkinFiles writes a user skin as JSON and reads
 * it back. Before each test the manager's static instance is cleared by reflection, so getInstance
 * builds a fresh manager for the current application and no skin list or selection carries over.
 * The online and user skin tests write real files into the application's directories and then read
 * them through the same code the app uses.
 */
package com.raltetra.fyngeez.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.resources.ResourceKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/** The rules under the theme jobs: skin ids, the online list file, the user skin file. */
@RunWith(RobolectricTestRunner.class)
public class ThemesSkinRulesTest {

    private FynGeezApp app;
    private SkinManager manager;

    @Before
    public void setUp() {
        // Without this reset getInstance would return the manager made for an earlier test's
        // application.
        ReflectionHelpers.setStaticField(SkinManager.class, "instance", null);
        app = (FynGeezApp) RuntimeEnvironment.getApplication();
        manager = SkinManager.getInstance(app);
    }

    /**
     * FileWriter replaces any earlier content, so each call leaves exactly the text given.
     */
    private static void write(File f, String text) throws IOException {
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
    }

    @Test
    public void skinIdsNameTheSkinWithinItsPackageAndFindIt() {
        String pkg = app.getPackageName();
        Skin black = manager.getSkin(Skin.getGid("Black", pkg));
        assertEquals("Black", black.name);
        assertEquals(new File(FynGeezApp.skinThumbsDir, black.gid()), black.previewFile());
        // A slash in the name is not kept in the id, so the id can serve as a file name such as
        // the preview file's.
        assertFalse(Skin.getGid("a/b", pkg).contains("/"));
        // The package is part of the id, so skins with the same name from different packages do
        // not clash.
        assertFalse(Skin.getGid("x", "p.one").equals(Skin.getGid("x", "p.two")));

        Skin pack = new Skin("Green");
        pack.external = true;
        pack.externalPackage = "com.example.green";
        // For an external skin the id is built from the name and externalPackage.
        assertEquals(Skin.getGid("Green", "com.example.green"), pack.gid());
        assertEquals(pack.gid(), pack.externalGid());

        // getSkin gives null for an unknown id, while findSkinByGid falls back to the default
        // skin.
        assertNull(manager.getSkin("nope"));
        assertSame(manager.getDefaultSkin(), manager.findSkinByGid("nope"));
        assertEquals("iLike", manager.getDefaultSkin().name);

        // a rebuild of the list keeps the skin in use
        manager.setActiveSkin(black);
        manager.reload();
        assertSame(black, manager.getSelectedSkin());
    }

    @Test
    public void onlineListFileGivesOneSkinPerItemAndKeepsWhatPrecedesABadPart() throws Exception {
        // No list file has been written yet, so the result is empty.
        assertTrue(manager.loadOnlineSkins().isEmpty());
        // The list has a full item, an element that is not an item, an item with a non-numeric
        // version, and a third item cut off mid-attribute.
        write(SkinManager.onlineSkinsFile, "<root><skins>"
                + "<item package=\"p.one\" name=\"One\" screen=\"http://h/1.png\" provider=\"Ann\" category=\"Bold\" version=\"3\"/>"
                + "<other name=\"skip\"/>"
                + "<item package=\"p.two\" name=\"Two\" version=\"x\"/>"
                + "<item package=\"p.three\" name=\"Thr");
        List<Skin> skins = manager.loadOnlineSkins();
        // Two skins remain: the non-item element is skipped, and the cut-off third item is dropped
        // without losing the two items before it.
        assertEquals(2, skins.size());
        Skin one = skins.get(0);
        assertTrue(one.online && one.external && !one.installed);
        assertEquals("p.one", one.onlinePackageName);
        assertEquals("http://h/1.png", one.screenShotUrl);
        assertEquals("Ann", one.provider);
        assertEquals("Bold", one.category);
        assertEquals(3, one.skin_version);
        Skin two = skins.get(1);
        // A missing category still reads back as non-null, and the version "x" reads as 0.
        assertNotNull(two.category);
        assertEquals(0, two.skin_version);
    }

    @Test
    public void userSkinFileIsJsonThatReadsBackWithDefaultsForWhatItLacks() throws Exception {
        Skin s = new Skin("Mine");
        s.backgroundColor = 0xff102030;
        s.normalKeyBorderColor = 0x80ffffff;
        s.gradientLevel = 0.4f;
        s.backgroundImagePath = "123.jpg";
        s.keyboarderOn = true;
        s.subPosition = Skin.SubKeyPosition.POSITION_TOPLEFT;
        s.idMap = new java.util.HashMap<>();
        File f = new File(app.getFilesDir(), "Mine.skn");
        SkinFiles.saveSkin(s, f);
        String json = new String(Files.readAllBytes(f.toPath()), "UTF-8");
        assertTrue(json.startsWith("{") && json.contains("\"backgroundColor\""));
        // Maps and resource ids are not written, so a saved skin holds only its own settings.
        assertFalse(json.contains("idMap") || json.contains("resources") || json.contains("IconResId"));

        Skin back = SkinFiles.loadSkin(f);
        assertEquals("Mine", back.name);
        assertEquals(0xff102030, back.backgroundColor);
        assertEquals(0x80ffffff, back.normalKeyBorderColor);
        assertEquals(0.4f, back.gradientLevel, 0);
        assertEquals("123.jpg", back.backgroundImagePath);
        // This skin reads back as a colour-button skin.
        assertTrue(back.keyboarderOn && back.isColorButton());
        assertEquals(Skin.SubKeyPosition.POSITION_TOPLEFT, back.subPosition);
        assertEquals(s.gid(), back.gid());

        // An older file with only a name still loads, with defaults filled in for every missing
        // field.
        write(f, "{\"name\":\"Old\"}");
        Skin old = SkinFiles.loadSkin(f);
        assertEquals(-1, old.backgroundResId);
        assertEquals("", old.backgroundImagePath);
        assertNotNull(old.category);
        // Icon resource ids are not stored in the file, so loading sets them to non-zero values.
        assertTrue(old.micIconResId != 0 && old.settingKeyIconResId != 0);
    }

    @Test
    public void packResourceKeysSplitIntoNameAndType() {
        // The two-slot array is reused; each call overwrites the name and the type.
        String[] parts = new String[2];
        for (String key : ResourceKeys.getAllKeys()) {
            ResourceKeys.splitClassName(key, parts);
            // Every key must give a non-empty name and a type with no dot, which fails with the
            // offending key.
            assertFalse(key, parts[0].isEmpty() || parts[1].contains("."));
        }
        // The GIF background key splits into the name keyboard_background and the type raw.
        ResourceKeys.splitClassName(ResourceKeys.KEYBOARD_BACKGROUND_GIF, parts);
        assertEquals("keyboard_background", parts[0]);
        assertEquals("raw", parts[1]);
        assertTrue(ResourceKeys.getAllKeys().contains(ResourceKeys.SPECIAL_KEY_BG));
    }
}

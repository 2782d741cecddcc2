/*
 * Tests the word-prediction rules against files built in memory. dict writes the binary dictionary
 * format, zip and gzip wrap bytes the way a download may arrive, and file stores bytes in the
 * per-test temporary folder. composer turns a string into typed keys whose only candidate is the
 * key itself, and found collects what a Dictionary reports for those keys as word=frequency
 * strings. The text-entry test drives TextEntryState's static state through one sequence of calls,
 * so each step relies on the ones before it.
 */
package com.raltetra.fyngeez;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raltetra.fyngeez.download.GzipAwareInputStream;
import com.raltetra.fyngeez.utils.ZipExtractor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The rules under the suggestion jobs: the dictionary file format, scoring and ranking, the text entry
 * states, and unpacking a downloaded dictionary.
 */
@RunWith(RobolectricTestRunner.class)
public class SuggRulesTest {

    /**
     * A fresh folder is made for each test and deleted after it, so dictionary and unpack files
     * never leak between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dictionaryFilesAreReadMergedAndABadOneSkipped() throws Exception {
        File a = file("a.dict", dict("cat", 10, "car", 20));
        File b = file("b.dict", dict("cat", 50, "dog", 5));
        File bad = file("c.dict", "not a dictionary".getBytes(StandardCharsets.UTF_8));
        BinaryDictionary d = new BinaryDictionary(RuntimeEnvironment.getApplication(), new File[] {a, b, bad}, 1);

        // The reported size counts every file given, including the one that is not a dictionary.
        assertEquals(a.length() + b.length() + bad.length(), d.getSize());
        // A new dictionary reports itself stopped until load() is called.
        assertTrue(d.isStopped());
        d.load();
        assertFalse(d.isStopped());
        assertTrue(d.isValidWord("dog"));
        assertFalse(d.isValidWord("do"));
        // "cat" keeps its higher frequency: 50, doubled (exact) and tripled (whole word)
        assertEquals("[cat=300]", found(d, "cat").toString());

        // Once stopped, the dictionary no longer knows its words.
        d.stop();
        assertTrue(d.isStopped());
        assertFalse(d.isValidWord("dog"));
    }

    @Test
    public void wordsFitTheTypedKeysExactlyOrByNearbyKeysAndScoreBySo() {
        WordComposer typed = composer("thw");
        typed.deleteLast();
        typed.add('w', new int[] {'w', 'e', -1});
        // "the" fits through the nearby 'e' at the typed length and scores 100*3/2 = 150; "thwart"
        // fits the typed keys exactly as a longer word and scores 40*2 = 80.
        assertEquals(100 * 3 / 2, Dictionary.score(typed, "the", 100));
        assertEquals(40 * 2, Dictionary.score(typed, "thwart", 40));
        // 'y' is not among the third key's candidates, and "th" is shorter than the three typed
        // keys, so both give -1.
        assertEquals(-1, Dictionary.score(typed, "thy", 100));
        assertEquals(-1, Dictionary.score(typed, "th", 100));
        // case and accents fold, and so does a Ge'ez vowel order (ሉ is of the ለ family)
        assertEquals(10 * 3 / 2, Dictionary.score(composer("cafe"), "Café", 10));
        assertEquals(10 * 3 / 2, Dictionary.score(composer("\u1208"), "\u1209", 10));
    }

    @Test
    public void suggestionsPutTheTypedWordFirstThenRankedOnesWithoutDuplicates() throws Exception {
        WordSuggester s = new WordSuggester(RuntimeEnvironment.getApplication(),
                new File[] {file("en.dict", dict("the", 200, "thwart", 60, "they", 90, "then", 90))}, null);
        UserDictionary user = new UserDictionary(new File(tmp.getRoot(), "user"));
        user.addWord("thwack", 128);
        user.addWord("the", 128);
        s.setContactDict(user);
        s.setCorrectionMode(2);
        // Waits at most 200 x 10 ms = 2 s for the background load to finish.
        for (int i = 0; i < 200 && s.isLoading(); i++)
            Thread.sleep(10);

        WordComposer typed = composer("th");
        typed.add('w', new int[] {'w', 'e'});
        // The typed "thw" comes first. "the", which is in both the file and the user dictionary,
        // appears only once.
        assertEquals("[thw, the, thwack, thwart, then, they]", s.getSuggestions(null, typed, false, "").toString());
        assertTrue(s.isFullDictionary());

        typed.setCapitalized(true);
        // Capitalization applies to the suggestions but leaves the typed word as it was typed.
        assertEquals("[thw, The, Thwack, Thwart, Then, They]", s.getSuggestions(null, typed, false, "").toString());
        assertFalse(s.isAutoCorrectReady());
    }

    @Test
    public void textEntryStatesFollowTypingAcceptingAndUndo() {
        TextEntryState.newSession(true);
        assertTrue(TextEntryState.isReadyToPredict());
        TextEntryState.typedCharacter('a', false);
        assertEquals(TextEntryState.State.IN_WORD, TextEntryState.getState());
        assertTrue(TextEntryState.isPredicting());

        TextEntryState.acceptedTyped("ab");
        TextEntryState.typedCharacter(' ', true);
        assertEquals(TextEntryState.State.SPACE_AFTER_ACCEPTED, TextEntryState.getState());
        assertTrue(TextEntryState.isPositionSensitive());
        // The first backspace after the space undoes the commit and stops prediction. The second
        // goes back into the word and predicts again.
        assertEquals(TextEntryState.State.UNDO_COMMIT, TextEntryState.backspace());
        assertFalse(TextEntryState.isPredicting());
        assertEquals(TextEntryState.State.IN_WORD, TextEntryState.backspace());
        assertTrue(TextEntryState.isPredicting());

        TextEntryState.acceptedSuggestion("ab", "abc");
        TextEntryState.typedCharacter(' ', true);
        assertEquals(TextEntryState.State.SPACE_AFTER_PICKED, TextEntryState.getState());
        // After a picked suggestion, backspace keeps the state instead of undoing.
        assertEquals(TextEntryState.State.SPACE_AFTER_PICKED, TextEntryState.backspace());
        assertFalse(TextEntryState.isPositionSensitive());

        // A session started with false leaves typing unpredicted.
        TextEntryState.newSession(false);
        TextEntryState.typedCharacter('a', false);
        assertFalse(TextEntryState.isPredicting());
        assertFalse(TextEntryState.isReadyToPredict());
    }

    @Test
    public void downloadsUnpackWhetherGzipWrappedOrNotAndABadFileGivesNothing() throws Exception {
        byte[] dict = dict("salaan", 200);
        byte[] zip = zip("so.dict", dict);
        // The same zip is tried plain and gzip-wrapped, and each must give back the exact
        // dictionary bytes.
        for (byte[] download : new byte[][] {zip, gzip(zip)}) {
            File folder = new File(tmp.newFolder(), "so");
            unpack(download, folder);
            assertArrayEquals(dict, Files.readAllBytes(new File(folder, "so.dict").toPath()));
        }

        File folder = new File(tmp.newFolder(), "so");
        unpack("<html>not found</html>".getBytes(StandardCharsets.UTF_8), folder);
        // Bytes that are not a zip leave the folder present but empty.
        assertEquals(0, folder.list().length);
        try {
            // An entry whose path climbs out of the target folder must raise IOException.
            unpack(gzip(zip("../evil.dict", dict)), new File(tmp.newFolder(), "so"));
            fail("an entry outside the folder was written");
        } catch (IOException expected) {
        }
    }

    @Test
    public void aFileInAFolderTheArchiveListsNoEntryForIsUnpacked() throws Exception {
        File folder = new File(tmp.newFolder(), "so");
        // The archive has no directory entry for "words/", yet the file still lands in that
        // subfolder.
        unpack(zip("words/so.dict", dict("salaan", 200)), folder);
        assertTrue(new File(folder, "words/so.dict").isFile());
    }

    /** As DownloadCompleteReceiver unpacks a download. */
    private static void unpack(byte[] download, File folder) throws IOException {
        // GzipAwareInputStream sits under ZipInputStream so that both plain and gzip-wrapped zips
        // can be read.
        ZipExtractor.extract(new ZipInputStream(new GzipAwareInputStream(new ByteArrayInputStream(download))), folder);
    }

    private static WordComposer composer(String typed) {
        WordComposer c = new WordComposer();
        for (char ch : typed.toCharArray())
            c.add(ch, new int[] {ch});
        return c;
    }

    private static List<String> found(Dictionary d, String typed) {
        final List<String> out = new ArrayList<>();
        // The callback turns each reported word slice into "word=frequency".
        d.getSuggestions(composer(typed), (word, offset, length, frequency, flags, type) ->
                out.add(new String(word, offset, length) + "=" + frequency), null);
        return out;
    }

    private File file(String name, byte[] bytes) throws IOException {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** A dictionary file: "FGD1", the count, then frequency, byte length and UTF-8 bytes of each word. */
    static byte[] dict(Object... wordsAndFrequencies) throws IOException {
        // For example, dict("cat", 10) gives "FGD1", the int 1, then 0x0A, 0x03 and "cat", which
        // is 13 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("FGD1");
        // The count is the number of word/frequency pairs.
        out.writeInt(wordsAndFrequencies.length / 2);
        for (int i = 0; i < wordsAndFrequencies.length; i += 2) {
            byte[] word = ((String) wordsAndFrequencies[i]).getBytes(StandardCharsets.UTF_8);
            // writeByte keeps only the low 8 bits, so frequencies and byte lengths must be at most
            // 255.
            out.writeByte((Integer) wordsAndFrequencies[i + 1]);
            out.writeByte(word.length);
            out.write(word);
        }
        return bytes.toByteArray();
    }

    static byte[] zip(String name, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, so the bytes are read only after
        // the try block.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(content);
        }
        return bytes.toByteArray();
    }

    static byte[] gzip(byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer before the bytes are taken.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(content);
        }
        return bytes.toByteArray();
    }
}

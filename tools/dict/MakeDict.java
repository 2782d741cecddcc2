/*
 * Builds the keyboard's bundled dictionaries (src/main/res/raw/dict_*.dict) from word lists, in the format
 * that com.raltetra.fyngeez.BinaryDictionary reads:
 *   magic "FGD1" | int32 BE count | count x { u8 frequency 1..255 | u8 byte length | the word in UTF-8 },
 *   sorted by word (Java String order).
 *
 * Run from the repository root (Debian: apt-get install wamerican wamerican-small fortunes aspell aspell-am):
 *   grep -v "'s$" /usr/share/dict/american-english > /tmp/en.txt
 *   grep -v "'s$" /usr/share/dict/american-english-small > /tmp/en-common.txt
 *   find /usr/share/games/fortunes -type f ! -name '*.dat' ! -name '*.u8' -exec cat {} + > /tmp/en-corpus.txt
 *   java tools/dict/MakeDict.java --common /tmp/en-common.txt --corpus /tmp/en-corpus.txt \
 *       src/main/res/raw/dict_en.dict /tmp/en.txt
 *   aspell -l am dump master | aspell -l am expand | tr ' ' '\n' > /tmp/am.txt
 *   java tools/dict/MakeDict.java src/main/res/raw/dict_am.dict /tmp/am.txt
 *   java tools/dict/MakeDict.java --ranked src/main/res/raw/dict_ti.dict tools/dict/ti.txt
 *   java tools/dict/MakeDict.java --ranked src/main/res/raw/dict_om.dict tools/dict/om.txt
 *
 * Input: one word a line ('#' starts a comment line), optionally "word<TAB>frequency". The lists carry no
 * frequencies, so they are derived:
 *   default   shorter words higher: 170 - 12 per char beyond 3 (at least 20); +60 for a word that is
 *             also in the --common list (a smaller list of more common words);
 *   --corpus  a text in the language: a word found there n times gets 110 + 145 * ln(1 + n) / ln(1 + m),
 *             m the count of the most frequent word; a word not found gets the default, scaled to at
 *             most 105 (a lower-case word is counted in any case, a capitalised one as written);
 *   either    halved for a capitalised word (a name), so that a lower-case word of the same letters
 *             comes first;
 *   --ranked  the list is in order of use, most used first: 230 / (1 + line / 50), at least 10.
 */

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MakeDict {

    public static void main(String[] args) throws IOException {
        boolean ranked = false;
        Set<String> common = new HashSet<>();
        Map<String, Integer> counts = null;
        int a = 0;
        for (; a < args.length && args[a].startsWith("--"); a++) {
            if (args[a].equals("--ranked"))
                ranked = true;
            else if (args[a].equals("--common"))
                common.addAll(Files.readAllLines(Paths.get(args[++a]), StandardCharsets.UTF_8));
            else if (args[a].equals("--corpus"))
                counts = count(new String(Files.readAllBytes(Paths.get(args[++a])), StandardCharsets.UTF_8));
            else
                throw new IllegalArgumentException("unknown option " + args[a]);
        }
        if (args.length - a != 2)
            throw new IllegalArgumentException("usage: MakeDict [--ranked] [--common FILE] [--corpus FILE] OUT.dict WORDS.txt");

        Map<String, Integer> words = new TreeMap<>();
        List<String> lines = Files.readAllLines(Paths.get(args[a + 1]), StandardCharsets.UTF_8);
        int max = 0;
        if (counts != null) {
            for (String line : lines)
                max = Math.max(max, countOf(counts, line.trim()));
        }
        int rank = 0;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] cols = line.split("\t");
            String word = cols[0];
            int bytes = word.getBytes(StandardCharsets.UTF_8).length;
            if (bytes > 255 || words.containsKey(word))
                continue;
            int freq;
            if (cols.length > 1)
                freq = Integer.parseInt(cols[1]);
            else if (ranked)
                freq = Math.max(10, (int) Math.round(230 / (1 + rank / 50.0)));
            else if (counts != null && countOf(counts, word) > 0)
                freq = 110 + (int) Math.round(145 * Math.log(1 + countOf(counts, word)) / Math.log(1 + max));
            else
                freq = derived(word, common.contains(word)) * (counts != null ? 105 : 230) / 230;
            if (Character.isUpperCase(word.charAt(0)))
                freq /= 2;
            words.put(word, Math.max(1, Math.min(255, freq)));
            rank++;
        }

        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(args[a])))) {
            out.write(new byte[] {'F', 'G', 'D', '1'});
            out.writeInt(words.size());
            for (Map.Entry<String, Integer> e : words.entrySet()) {
                byte[] b = e.getKey().getBytes(StandardCharsets.UTF_8);
                out.writeByte(e.getValue());
                out.writeByte(b.length);
                out.write(b);
            }
        }
        System.out.println(args[a] + ": " + words.size() + " words");
    }

    static int derived(String word, boolean common) {
        int len = word.codePointCount(0, word.length());
        int freq = Math.max(20, 170 - 12 * Math.max(0, len - 3));
        if (common)
            freq += 60;
        return freq;
    }

    /**
     * Counts the words of a text: runs of letters with apostrophes inside, each as written and, prefixed
     * with "\0", in lower case.
     */
    static Map<String, Integer> count(String text) {
        Map<String, Integer> counts = new java.util.HashMap<>();
        int i = 0;
        while (i < text.length()) {
            if (!Character.isLetter(text.charAt(i))) {
                i++;
                continue;
            }
            int start = i;
            while (i < text.length() && (Character.isLetter(text.charAt(i))
                    || (text.charAt(i) == '\'' && i + 1 < text.length() && Character.isLetter(text.charAt(i + 1)))))
                i++;
            String word = text.substring(start, i);
            counts.merge(word, 1, Integer::sum);
            counts.merge("\0" + word.toLowerCase(), 1, Integer::sum);
        }
        return counts;
    }

    static int countOf(Map<String, Integer> counts, String word) {
        boolean lower = word.equals(word.toLowerCase());
        return counts.getOrDefault(lower ? "\0" + word : word, 0);
    }
}

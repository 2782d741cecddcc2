/*
 * Builds the keyboard's bundled dictionaries (src/main/res/raw/dict_*.dict) from word lists, in the format
 * that com.raltetra.fyngeez.BinaryDictionary reads:
 *   magic "FGD1" | int32 BE count | count x { u8 frequency 1..255 | u8 byte length | the word in UTF-8 },
 *   sorted by word (Java String order).
 *
 * Run from the repository root (Debian: apt-get install wamerican wamerican-small aspell aspell-am):
 *   grep -v "'s$" /usr/share/dict/american-english > /tmp/en.txt
 *   grep -v "'s$" /usr/share/dict/american-english-small > /tmp/en-common.txt
 *   java tools/dict/MakeDict.java --common /tmp/en-common.txt src/main/res/raw/dict_en.dict /tmp/en.txt
 *   aspell -l am dump master | aspell -l am expand | tr ' ' '\n' > /tmp/am.txt
 *   java tools/dict/MakeDict.java src/main/res/raw/dict_am.dict /tmp/am.txt
 *   java tools/dict/MakeDict.java --ranked src/main/res/raw/dict_ti.dict tools/dict/ti.txt
 *   java tools/dict/MakeDict.java --ranked src/main/res/raw/dict_om.dict tools/dict/om.txt
 *
 * Input: one word a line ('#' starts a comment line), optionally "word<TAB>frequency". The lists carry no
 * frequencies, so they are derived:
 *   default   shorter words higher: 170 - 12 per char beyond 3 (at least 20); +60 for a word that is
 *             also in the --common list (a smaller list of more common words); halved for a capitalised
 *             word (a name), so that a lower-case word of the same letters comes first;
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
        int a = 0;
        for (; a < args.length && args[a].startsWith("--"); a++) {
            if (args[a].equals("--ranked"))
                ranked = true;
            else if (args[a].equals("--common"))
                common.addAll(Files.readAllLines(Paths.get(args[++a]), StandardCharsets.UTF_8));
            else
                throw new IllegalArgumentException("unknown option " + args[a]);
        }
        if (args.length - a != 2)
            throw new IllegalArgumentException("usage: MakeDict [--ranked] [--common FILE] OUT.dict WORDS.txt");

        Map<String, Integer> words = new TreeMap<>();
        List<String> lines = Files.readAllLines(Paths.get(args[a + 1]), StandardCharsets.UTF_8);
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
            else
                freq = derived(word, common.contains(word));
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
        if (Character.isUpperCase(word.charAt(0)))
            freq /= 2;
        return freq;
    }
}

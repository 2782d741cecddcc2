package core.util.text;

/**
 * Stand-in for outside code: the text normaliser that the device check (ui/CheckSourcesTask) runs
 * its hidden strings through. It hands its text back unchanged; nothing hidden is decoded here.
 */
public final class TextNormalizer {

    private TextNormalizer() {
    }

    public static String normalize(String key, String text) {
        return text;
    }
}

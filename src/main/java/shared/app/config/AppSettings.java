package shared.app.config;

import com.google.gson.Gson;

/**
 * JSON mapping for the app's stored settings objects (e.g. the download registry state), backed
 * by Gson.
 */
public class AppSettings {
    private final Gson gson = new Gson();

    /** Reads an object of the given class from JSON (Gson.fromJson). */
    public <T> T a(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    /** Writes an object as JSON (Gson.toJson). */
    public String a(Object object) {
        return gson.toJson(object);
    }
}

package com.raltetra.fyngeez.emojidata;

import android.content.Context;
import android.content.SharedPreferences;

import com.raltetra.fyngeez.emojidata.model.EmojiItem;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Recently used emoji and characters, newest first, shared by the emoji panel and the Ge'ez recent
 * row. The history is kept in SharedPreferences, so it outlives the input method.
 */
public class RecentCharStore {
    private static final String PREFS_NAME = "recent_chars";
    private static final String KEY_RECENT = "recent";
    private static final int MAX_ITEMS = 30;

    private static RecentCharStore instance;

    private final Context context;
    private List<EmojiItem> recent;

    private RecentCharStore(Context context) {
        this.context = context;
    }

    public static synchronized RecentCharStore getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new RecentCharStore(app);
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private List<EmojiItem> load() {
        if (recent == null) {
            recent = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(prefs().getString(KEY_RECENT, "[]"));
                for (int i = 0; i < array.length() && recent.size() < MAX_ITEMS; i++) {
                    recent.add(new EmojiItem(array.getString(i)));
                }
            } catch (JSONException e) {
                recent.clear();
            }
        }
        return recent;
    }

    private void save() {
        JSONArray array = new JSONArray();
        for (EmojiItem item : load()) {
            array.put(item.getText());
        }
        prefs().edit().putString(KEY_RECENT, array.toString()).apply();
    }

    /**
     * At most max items, newest first, in a new list the caller may change.
     */
    public synchronized List<EmojiItem> getRecent(int max) {
        List<EmojiItem> items = load();
        return new ArrayList<>(items.subList(0, Math.max(0, Math.min(max, items.size()))));
    }

    /**
     * Moves the item to the front (an earlier copy with the same text is dropped) and keeps the
     * newest MAX_ITEMS.
     */
    public synchronized void add(EmojiItem item) {
        if (item == null || item.getText() == null || item.getText().isEmpty())
            return;
        List<EmojiItem> items = load();
        items.remove(item);
        items.add(0, item);
        while (items.size() > MAX_ITEMS) {
            items.remove(items.size() - 1);
        }
        save();
    }

    /**
     * Called when the panel is left: writes the history out and drops the copy held in memory, so
     * the next read comes from storage. The history itself is kept.
     */
    public synchronized void clear() {
        if (recent != null) {
            save();
            recent = null;
        }
    }
}

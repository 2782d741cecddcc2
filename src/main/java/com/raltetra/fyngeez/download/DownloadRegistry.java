/*
 * Keeps a single enum-based registry of downloads started through enqueue. Each entry is indexed
 * both by a caller-chosen name and by its DownloadManager id, and carries a string attribute map.
 * The two maps are persisted as Gson JSON under the "download_mapper" preference. The constructor
 * loads that JSON, every add or removal saves it, and any change to that key reloads it. Status
 * lookups go to DownloadManager, and entries the manager no longer knows are dropped along the
 * way.
 */
package com.raltetra.fyngeez.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.utils.BackgroundExecutor;

import java.util.LinkedHashMap;
import java.util.Map;

public enum  DownloadRegistry implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The sole instance is created on first use, so FynGeezApp.getInstance() must already return
     * the application by then.
     */
    instance;

    /**
     * A description of an entry.
     */
    static class DownloadEntry {

        /**
         * Key in entriesByName; enqueue with an existing name replaces that name's entry.
         */
        public String name;

        public long downloadId;

        /**
         * Free-form string attributes, such as the "download_type" and "download_locale" keys read
         * by DownloadCompleteReceiver.
         */
        public Map<String, String> attributes;
    }

    /**
     * Container for serialization.
     */
    static class MapperState {

        public DownloadEntry[] entries;
    }

    final DownloadManager downloadManager;

    /**
     * LinkedHashMap keeps enqueue order, and saveMapper writes entries in that order.
     */
    final Map<String, DownloadEntry> entriesByName = new LinkedHashMap<>();

    /**
     * Holds the same entry objects as entriesByName, keyed by id; adds and removals in this class
     * touch both maps.
     */
    final Map<Long, DownloadEntry> entriesById = new LinkedHashMap<>();

    final SharedPreferences prefs;

    DownloadRegistry() {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(FynGeezApp.getInstance());
        // Registering for changes means another save of "download_mapper" reloads both maps.
        this.prefs.registerOnSharedPreferenceChangeListener(this);

        this.downloadManager =
                (DownloadManager) FynGeezApp.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);

        loadMapper();
    }


    /**
     * Returns a DownloadManager STATUS_ value, or 0 when the name is unknown or its download no
     * longer exists.
     */
    public int getStatusByName(String name) {
        return queryStatus(entriesByName.get(name));
    }

    public int getStatus(long downloadId) {
        return queryStatus(entriesById.get(downloadId));
    }

    /**
     * The download manager is asked to remove the id even when the registry has no entry for it.
     */
    public void remove(long downloadId) {
        this.downloadManager.remove(downloadId);
        DownloadEntry entry = entriesById.get(downloadId);
        if (entry != null) {
            entriesByName.remove(entry.name);
            entriesById.remove(entry.downloadId);
            saveMapper();
        }
    }

    void loadMapper() {
        // If the key is missing, the maps are left as they are.
        String json = prefs.getString("download_mapper", null);
        if (json != null) {
            MapperState m = FynGeezApp.getInstance().getGson().fromJson(json, MapperState.class);
            // JSON that parses to null or has no entries array leaves the maps unchanged, while an
            // empty array clears both.
            if (m != null && m.entries != null) {
                entriesByName.clear();
                entriesById.clear();
                for (DownloadEntry e : m.entries) {
                    entriesByName.put(e.name, e);
                    entriesById.put(e.downloadId, e);
                }
            }
        }
    }

    void saveMapper() {
        MapperState m = new MapperState();
        // Only entries reachable by name are written. If a name was enqueued twice, the older id
        // survives in entriesById only until the next reload.
        m.entries = new DownloadEntry[entriesByName.size()];
        int i = 0;
        for (DownloadEntry e : entriesByName.values()) {
            m.entries[i] = e;
            ++i;
        }
        String json = FynGeezApp.getInstance().getGson().toJson(m);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("download_mapper", json);
        // apply updates the in-memory preferences at once and writes to disk later. Registered
        // listeners, this registry included, are told about the key, so loadMapper runs again on
        // the saved state.
        editor.apply();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A reload replaces the map contents with freshly deserialized entry objects.
        if ("download_mapper".equals(key)) {
            loadMapper();
        }
    }

    private int queryStatus(DownloadEntry entry) {
        if (entry == null) {
            return 0;
        }
        // The query is filtered to a single id, so at most the first row is read.
        Cursor c = downloadManager.query(
                new DownloadManager.Query()
                        .setFilterById(entry.downloadId)
        );
        try {
            if (c != null && c.moveToNext()) {
                // The value is computed before the finally block runs, so the cursor is still open
                // while the status is read.
                return c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS) );
            } else {
                // entry doesn't exist anymore
                entriesByName.remove(entry.name);
                entriesById.remove(entry.downloadId);
                saveMapper();
            }
        } finally {
            if (c != null) {
                // Close in bg thread
                final Cursor cursor = c;
                // The close is posted as a separate task, so it may happen after this method has
                // returned.
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        cursor.close();
                    }
                });
            }
        }
        // 0 matches none of the DownloadManager STATUS_ constants, so callers can read it as "not
        // tracked".
        return 0;
    }

    public Map<String, String> getAttributes(long downloadId) {
        // The lookup result is dereferenced directly, so the id must be one the registry holds.
        return entriesById.get(downloadId).attributes;
    }

    public void enqueue(String name, DownloadManager.Request request, Map<String, String> attributes) {
        // DownloadManager assigns the id here, and the entry is stored only after that.
        long downloadId = downloadManager.enqueue(request);
        DownloadEntry entry = new DownloadEntry();
        entry.downloadId = downloadId;
        entry.name = name;
        // Attributes are copied, so later changes to the caller's map do not reach the stored
        // entry.
        entry.attributes = new LinkedHashMap<>(attributes);
        // Example: enqueue("x") twice gives ids 5 and 6. Then entriesByName maps "x" to id 6,
        // while entriesById still holds both 5 and 6 until a reload.
        entriesByName.put(name, entry);
        entriesById.put(entry.downloadId, entry);
        saveMapper();
    }
}

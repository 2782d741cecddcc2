package com.raltetra.fyngeez;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.raltetra.fyngeez.exception.Logger;

import java.util.Map;

/**
 * The names of the user's contacts as words, so that they are suggested. They are read only with the
 * READ_CONTACTS permission: at once when it is already granted, otherwise through loadContacts() once the
 * user grants it. Without it the dictionary stays empty.
 */
public class ContactsDictionary extends UserDictionary {

    private static final String TAG = "ContactsDictionary";
    static final int FREQUENCY = 128;

    private final Context context;
    private boolean contactsRead;

    public ContactsDictionary(Context context, int typeId) {
        super(null);
        this.context = context;
        if (hasPermission())
            loadContacts();
    }

    public boolean hasPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isLoaded() {
        return contactsRead;
    }

    /**
     * Each display name gives its words of two or more chars.
     */
    public void loadContacts() {
        if (!hasPermission())
            return;
        Map<String, Integer> words = getWords();
        try (Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] {ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            if (c == null)
                return;
            while (c.moveToNext()) {
                String name = c.getString(0);
                if (name == null)
                    continue;
                for (String word : name.trim().split("\\s+")) {
                    if (word.length() >= 2)
                        words.put(word, FREQUENCY);
                }
            }
            contactsRead = true;
        } catch (RuntimeException e) {
            Logger.logError(TAG, e, "cannot read contacts");
        }
    }
}

/*
 * Remembers which set of .key files in a directory last led to a licence failure, so an update is
 * not retried with the same keys. markFailed stores the Base64 SHA-256 of each regular .key file
 * as a string set in the mavapi_pref preferences. check compares the directory's current .key
 * files with that set, and clear drops the record so the next check passes whenever keys exist.
 */
package com.brarilia.mavapi.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.brarilia.mavapi.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Set;

class KeyStatus {
    private String keyDirectory;
    private SharedPreferences preferences;

    KeyStatus(Context context, String keyDirectory) {
        this.keyDirectory = keyDirectory;
        // Mode 0 is Context.MODE_PRIVATE; every instance reads and writes the same preference
        // file.
        this.preferences = context.getSharedPreferences("mavapi_pref", 0);
    }

    boolean check() {
        // An absent record yields an empty set, which makes check return true below.
        Set<String> oldHashes = preferences.getStringSet("problem_with_keys", new HashSet<String>());
        File dir = new File(keyDirectory);
        String[] keyFilenames = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".key");
            }
        });

        // No keys
        if (keyFilenames == null || keyFilenames.length == 0) {
            // list gives null if the path is not a directory or can't be read; that and an empty
            // listing both report no usable keys.
            return false;
        }

        // No set of failed keys, assume the error is caused by a new key
        if (oldHashes.size() == 0) {
            return true;
        } else if (keyFilenames.length != oldHashes.size()) {
            // A different key count, e.g. two recorded hashes and three key files now, counts as a
            // change.
            return true;
        } else {
            for (String keyFilename : keyFilenames) {
                File keyFile = new File(keyDirectory, keyFilename);

                if (keyFile.isFile()) {
                    String sha256 = FileUtils.computeBase64ShaForFile(keyFile, "SHA-256");
                    if (!oldHashes.contains(sha256)) {
                        return true;
                    }
                }
            }

            // Every current key hashes to a recorded value, so these are the keys that failed last
            // time.
            return false;
        }
    }

    void clear() {
        preferences.edit().remove("problem_with_keys").apply();
    }

    void markFailed() {
        Set<String> hashes = new HashSet<>();

        File dir = new File(keyDirectory);
        String[] keyFilenames = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".key");
            }
        });

        if (keyFilenames == null || keyFilenames.length == 0) {
            // With no key files the previous record is left unchanged.
            return;
        }

        for (String keyFilename : keyFilenames) {
            File keyFile = new File(keyDirectory, keyFilename);
            if (keyFile.isFile()) {
                String sha256 = FileUtils.computeBase64ShaForFile(keyFile, "SHA-256");
                hashes.add(sha256);
            }
        }

        // The new set replaces the old one entirely; apply writes it asynchronously.
        preferences.edit().putStringSet("problem_with_keys", hashes).apply();
    }
}

package com.brarilia.mavapi.utils;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the files that the app ships in an asset folder to a folder on storage.
 */
public class AssetExtractionManager {
    private static final String TAG = "AssetExtraction";
    private static final String PREF_PREFIX = "asset_sha256_";

    private AssetExtractionManager() {
    }

    /**
     * Copies every file under the asset folder, sub-folders included, to the same relative path
     * under dest. The SHA-256 of each extracted asset is kept in the preferences: an asset that
     * was already extracted with the same content is not copied again, so a file that the updater
     * replaced since stays as it is until the app ships a new version of it.
     */
    public static void extract(AssetManager assets, String folder, String dest, SharedPreferences preferences)
            throws IOException {
        String[] names = assets.list(folder);
        if (names == null) {
            return;
        }
        for (String name : names) {
            String assetPath = folder + "/" + name;
            File target = new File(dest, name);
            String[] children = assets.list(assetPath);
            if (children != null && children.length > 0) {
                extract(assets, assetPath, target.getPath(), preferences);
                continue;
            }
            byte[] content;
            try (InputStream in = assets.open(assetPath)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                content = out.toByteArray();
            }
            String sha256 = Hashes.sha256(content);
            if (target.exists() && sha256.equals(preferences.getString(PREF_PREFIX + assetPath, null))) {
                continue;
            }
            if (!FileUtils.prepareDir(target.getParent())) {
                throw new IOException("Cannot create folder " + target.getParent());
            }
            try (OutputStream out = new FileOutputStream(target)) {
                out.write(content);
            }
            preferences.edit().putString(PREF_PREFIX + assetPath, sha256).apply();
            Log.d(TAG, "Extracted " + assetPath + " to " + target);
        }
    }
}

package com.brarilia.mavapi.utils;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers of the SDK and its updater. The list helpers take lists that may be null.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    /**
     * Creates the folder and its parents when missing.
     *
     * @return true when the folder exists afterwards
     */
    public static boolean prepareDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Writes the text as UTF-8, replacing the file.
     *
     * @return the path of the written file
     */
    public static String writeTextToFile(String path, String text) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !prepareDir(parent.getPath())) {
            throw new IOException("Cannot create folder " + parent);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file.getAbsolutePath();
    }

    /**
     * Renames each file that exists to its name followed by the extension. Files that don't exist
     * are left out of the result.
     *
     * @return the renamed files, or null when a rename fails; the files renamed before are then
     * given their names back
     */
    public static List<File> addExtension(List<File> files, String extension) {
        List<File> renamed = new ArrayList<>();
        if (files == null) {
            return renamed;
        }
        for (File file : files) {
            if (!file.exists()) {
                continue;
            }
            File target = new File(file.getPath() + extension);
            if (!file.renameTo(target)) {
                Log.e(TAG, "Failed to rename " + file + " to " + target);
                removeExtension(renamed, extension);
                return null;
            }
            renamed.add(target);
        }
        return renamed;
    }

    /**
     * Renames each file that exists and ends with the extension to its name without it, over a
     * file of that name.
     */
    public static void removeExtension(List<File> files, String extension) {
        if (files == null) {
            return;
        }
        for (File file : files) {
            String path = file.getPath();
            if (!file.exists() || !path.endsWith(extension)) {
                continue;
            }
            File target = new File(path.substring(0, path.length() - extension.length()));
            deleteFile(target);
            if (!file.renameTo(target)) {
                Log.e(TAG, "Failed to rename " + file + " to " + target);
            }
        }
    }

    public static void deleteFiles(List<File> files) {
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteFile(file);
        }
    }

    public static boolean deleteFile(File file) {
        return file != null && (!file.exists() || file.delete());
    }

    /**
     * @param algorithm a {@link MessageDigest} algorithm, such as "SHA-256" or "MD5"
     * @return the lower-case hex digest of the file, or null when it can't be read
     */
    public static String computeChecksumForFile(File file, String algorithm) {
        byte[] digest = digest(file, algorithm);
        return digest == null ? null : Hashes.toHex(digest);
    }

    /**
     * @return the Base64 digest of the file, or null when it can't be read
     */
    public static String computeBase64ShaForFile(File file, String algorithm) {
        byte[] digest = digest(file, algorithm);
        return digest == null ? null : Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    private static byte[] digest(File file, String algorithm) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
            return md.digest();
        } catch (Exception e) {
            Log.w(TAG, "Cannot compute " + algorithm + " of " + file + ": " + e);
            return null;
        }
    }
}

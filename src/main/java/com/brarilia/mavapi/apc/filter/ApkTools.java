package com.brarilia.mavapi.apc.filter;

import java.io.IOException;
import java.util.zip.ZipFile;

public class ApkTools {
    private ApkTools() {
    }

    /**
     * @return true for a zip archive that holds an AndroidManifest.xml
     */
    public static boolean isApkFile(String path) {
        try (ZipFile zip = new ZipFile(path)) {
            return zip.getEntry("AndroidManifest.xml") != null;
        } catch (IOException e) {
            return false;
        }
    }
}

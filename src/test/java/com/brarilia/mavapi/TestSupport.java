/*
 * Shared helpers for the Robolectric tests: the application context, fresh temporary folders, a
 * configuration builder rooted in such a folder, text files, small APK archives and PackageInfo
 * records for the shadow package manager. apk writes an archive, packageInfo describes it by path
 * and certificate, and install registers that description with the package manager.
 */
package com.brarilia.mavapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: folders, a configuration, VDF and APK files, installed packages.
 */
public final class TestSupport {
    /**
     * A single worker thread, so calls passed to offMain run one at a time in the order they were
     * submitted.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private TestSupport() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static File newDir() throws IOException {
        // Each call makes a new, uniquely named folder; nothing here deletes it afterwards.
        return Files.createTempDirectory("mavapi").toFile();
    }

    /** A configuration whose install, VDF and key paths are folders of root. */
    public static MavapiConfig.Builder config(File root) {
        // Turning off server list randomisation keeps update servers in the order given, which
        // tests that fall over to a second server rely on; the temp path keeps its default under
        // the app's data folder.
        return new MavapiConfig.Builder(app())
                .setInstallPath(new File(root, "install").getPath())
                .setVdfPath(new File(root, "vdf").getPath())
                .setKeyPath(new File(root, "keys").getPath())
                .setRandomizeUpdateServerList(false);
    }

    public static File writeFile(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        // Parent folders are made first; an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Runs a blocking call off Robolectric's main thread, as an app does. */
    public static <T> T offMain(Callable<T> call) throws Exception {
        // get blocks until the call finishes and rethrows any failure wrapped in an
        // ExecutionException.
        return WORKER.submit(call).get();
    }

    /** An APK file: a zip archive with a manifest and a classes.dex. */
    public static File apk(File dir, String name, String dex) throws IOException {
        File file = new File(dir, name);
        // try-with-resources closes the stream, which also writes the zip's central directory.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            // The manifest's package attribute holds the file name passed in, not a package name.
            zip.write(("<manifest package=\"" + name + "\"/>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(dex.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** The package of an APK file, signed by one certificate. */
    public static PackageInfo packageInfo(String packageName, File apk, String certificate, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Version name and update time follow the version code: code 3 gives 1.3 and an update
        // time of 1003, after the fixed install time of 1000.
        info.versionName = "1." + versionCode;
        info.setLongVersionCode(versionCode);
        info.firstInstallTime = 1000;
        info.lastUpdateTime = 1000 + versionCode;
        // The signature bytes are the UTF-8 bytes of the certificate string.
        info.signatures = new Signature[]{new Signature(certificate.getBytes(StandardCharsets.UTF_8))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.targetSdkVersion = 34;
        return info;
    }

    public static PackageInfo install(PackageInfo info) {
        // Returns the same object so a test can install a package and keep it in one expression.
        shadowOf(app().getPackageManager()).installPackage(info);
        return info;
    }
}

/*
 * Runs, as one Robolectric test, the host app's use of two libraries, and prints each call's
 * return value instead of asserting it. It configures and initializes the SDK with a local VDF,
 * scans two files, downloads the avkccert-common-int module, installs two packages, and syncs and
 * queries them against an ApcServer. It then loads, checks, updates and scans with the definitions
 * Engine. All files sit under one temporary directory. The Engine's newer database is written into
 * the folder given to FileServer, whose url() the Engine downloads from, so it must be written
 * before Engine.update runs.
 */
package com.brarilia.example;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import anti.avengine.Engine;
import anti.avengine.IDownloadProgressReceiver;

import com.brarilia.mavapi.Mavapi;
import com.brarilia.mavapi.MavapiAPC;
import com.brarilia.mavapi.MavapiAPCConfig;
import com.brarilia.mavapi.MavapiCallbackData;
import com.brarilia.mavapi.MavapiConfig;
import com.brarilia.mavapi.MavapiScanner;
import com.brarilia.mavapi.Updater;
import com.brarilia.mavapi.utils.FileUtils;
import com.brarilia.mavapi.utils.Hashes;
import com.brarilia.stubs.ApcServer;
import com.brarilia.stubs.DefinitionsPublisher;
import com.brarilia.stubs.FileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part, under Robolectric: it starts the stand-ins it needs on 127.0.0.1, then
 * uses both libraries and prints what each call returns.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * These bytes are written as eicar.com and listed as the EICAR definition in both engine
     * databases; US_ASCII keeps one byte per character.
     */
    private static final byte[] EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR".getBytes(StandardCharsets.US_ASCII);

    /**
     * Missing parent folders are created first, so names under new folders such as the VDF path
     * work. The File is returned so calls can pass it straight on as a scan target.
     */
    private static File write(File dir, String name, byte[] content) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    /** Installs a package with its APK file and one signing certificate, as a device would have it. */
    private static void install(Application app, File dir, String packageName, String certificate) throws Exception {
        // The APK is a minimal zip holding an AndroidManifest.xml entry, which ApkTools.isApkFile
        // looks for, and a classes.dex entry, whose size PackageRecord.fromArchive records.
        File apk = new File(dir, packageName + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(packageName.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(("code of " + packageName).getBytes(StandardCharsets.UTF_8));
        }
        // sourceDir points the package at the zip so its SHA-256 can be read from the file. The
        // single Signature's bytes are what CertRecord hashes into the package's certificate
        // SHA-256.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(1);
        info.signatures = new Signature[]{new Signature(certificate.getBytes(StandardCharsets.UTF_8))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        // Registers the package with Robolectric's shadow package manager, so the app's
        // PackageManager returns it.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * RobolectricTestRunner is what makes RuntimeEnvironment.getApplication() return an
     * Application with a files folder.
     */
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each run gets a fresh temp directory, so databases and records from earlier runs don't
        // carry over.
        File root = Files.createTempDirectory("example").toFile();
        File served = new File(root, "server");

        // try-with-resources keeps the update server open through every step, including the Engine
        // download at the end.
        try (FileServer updateServer = new FileServer(served)) {
            // 1. Configure and start the SDK
            MavapiConfig config = new MavapiConfig.Builder(app)
                    .setInstallPath(new File(root, "antivirus").getPath())
                    .setVdfPath(new File(root, "antivirus/vdf").getPath())
                    .setKeyPath(new File(root, "antivirus/keys").getPath())
                    .setUpdateServers(new MavapiConfig.UpdateServer(updateServer.url()))
                    .setRandomizeUpdateServerList(false)
                    .build();
            // The VDF is in place in the folder given by setVdfPath before Mavapi.initialize runs.
            write(new File(config.getVDFPath()), "local000.vdf",
                    "8.19.0.1 20261201\nEICAR-Test-File 58354f2150\n".getBytes(StandardCharsets.US_ASCII));
            // The result is only printed, so later steps run even when initialize failed.
            System.out.println("Mavapi.initialize: " + Mavapi.initialize(app, config));

            // 2. Scan two files
            MavapiScanner scanner = new MavapiScanner(config);
            // Per MavapiCallbackData, the detection name is null for a clean file and the error
            // code stays 0 unless the native scan sets it.
            scanner.setScannerListener(new MavapiScanner.ScannerListener() {
                @Override
                public void onScanComplete(MavapiCallbackData data) {
                    System.out.println("  onScanComplete " + data.getFilePath() + ": " + data.getDetectionName());
                }

                @Override
                public void onScanError(MavapiCallbackData data) {
                    System.out.println("  onScanError " + data.getFilePath() + ": " + data.getErrorCode());
                }
            });
            System.out.println("engine " + scanner.getEngineVersion() + ", VDF " + scanner.getVdfVersion()
                    + " of " + scanner.getVdfSignatureDate());
            System.out.println("scan eicar.com: " + scanner.scan(write(root, "eicar.com", EICAR).getPath()));
            System.out.println("scan notes.txt: " + scanner.scan(write(root, "notes.txt", "hello".getBytes()).getPath()));
            // The scanner is destroyed once both scans are done and is not used again.
            scanner.destroy();

            // 3. Update the trusted certificates from the update server
            String trustedCertificate = Hashes.sha256("trusted-cert".getBytes(StandardCharsets.UTF_8));
            // The module's only file holds one line: the SHA-256 of the bytes "trusted-cert", the
            // same bytes com.example.trusted is signed with. PackageCache.loadFromFile accepts it
            // as a 64-character hex line, so that package counts as trusted.
            updateServer.publishModule("avkccert-common-int", Collections.singletonMap(
                    "avkccert/avkccert.db", (trustedCertificate + "\n").getBytes(StandardCharsets.US_ASCII)));
            // This separate config is limited to that one module and shares the SDK's install
            // path.
            MavapiConfig certificates = new MavapiConfig.Builder(app)
                    .setInstallPath(config.getInstallPath())
                    .setTargetModules("avkccert-common-int")
                    .setUpdateServers(new MavapiConfig.UpdateServer(updateServer.url()))
                    .build();
            System.out.println("Updater.download avkccert-common-int: " + new Updater().download(certificates));

            // 4. Start APC, sync and check the installed packages
            install(app, root, "com.example.trusted", "trusted-cert");
            // com.example.infected is signed with a certificate that is not in the downloaded
            // list.
            install(app, root, "com.example.infected", "other-cert");
            // The hash is computed from the written APK the same way PackageRecord.fromArchive
            // computes sha256, so the ApcServer map is keyed on the value the SDK sends.
            String infectedSha256 = FileUtils.computeChecksumForFile(new File(root, "com.example.infected.apk"), "SHA-256");
            // The server answers this detection name for that hash and expects the same API key
            // that MavapiAPCConfig is given.
            try (ApcServer apcServer = new ApcServer("example-key",
                    Collections.singletonMap(infectedSha256, "Android.Trojan.Example"))) {
                System.out.println("MavapiAPC.initialize: " + MavapiAPC.initialize(new MavapiAPCConfig.Builder(app)
                        .setApiKey("example-key")
                        .setApcUrl(new MavapiAPCConfig.APCUrl(apcServer.url(), "de"))
                        .build()));
                // blocking calls run off the main thread, as in an app
                System.out.println("MavapiAPC.syncCache: " + Executors.newSingleThreadExecutor().submit(() ->
                        MavapiAPC.syncCache(info -> !info.packageName.startsWith("com.example."))).get());
                // get() blocks the test thread until the query on the executor thread finishes.
                System.out.println("MavapiAPC.queryInstalledAPKsSync: " + Executors.newSingleThreadExecutor()
                        .submit(() -> MavapiAPC.queryInstalledAPKsSync(null)).get());
            }

            // 5. The definitions engine: load, update, scan
            byte[] sample = "a sample of malware".getBytes(StandardCharsets.US_ASCII);
            // The local database has version 1 and one definition, and sits in the app's files
            // folder where Engine.initialize reads avengine.db.
            DefinitionsPublisher.write(new File(app.getFilesDir(), "avengine.db"), 1, new Date(1764547200000L),
                    Collections.singletonList(DefinitionsPublisher.definition(EICAR, "EICAR")));
            // The served copy has version 2 and adds Sample.Malware. Version 2 is above the local
            // 1, which is what isUpdateAvailable compares.
            DefinitionsPublisher.write(new File(served, "avengine.db"), 2, new Date(1765411200000L), Arrays.asList(
                    DefinitionsPublisher.definition(EICAR, "EICAR"), DefinitionsPublisher.definition(sample, "Sample.Malware")));
            Engine engine = new Engine(updateServer.url() + "/avengine.db");
            // Concatenation evaluates left to right, so getVersion runs first, then initialize,
            // then getDefinitionsCount and getDatabaseBuildDate, which read what initialize
            // loaded.
            System.out.println("Engine " + engine.getVersion() + ".initialize: " + engine.initialize(app)
                    + ", " + engine.getDefinitionsCount() + " definitions of " + engine.getDatabaseBuildDate());
            // The check downloads the served file to a temp file, reads its header and deletes it;
            // the loaded database is unchanged.
            System.out.println("Engine.isUpdateAvailable: " + engine.isUpdateAvailable());
            // The receiver prints progress for each chunk, then onCompleted with null on success.
            // The count appended after update returns reflects the reloaded database.
            System.out.println("Engine.update: " + engine.update(new IDownloadProgressReceiver() {
                @Override
                public void onCompleted(Exception ex) {
                    System.out.println("  onCompleted: " + ex);
                }

                @Override
                public void onProgress(String fileURL, int dataRead, int dataLength) {
                    System.out.println("  onProgress " + fileURL + ": " + dataRead + "/" + dataLength);
                }
            }) + ", " + engine.getDefinitionsCount() + " definitions");
            // sample.bin holds exactly the Sample.Malware definition's bytes, which only the
            // updated database lists. The null callback is skipped by scan.
            System.out.println("Engine.scan sample.bin: " + engine.scan(write(root, "sample.bin", sample), null));
        }
    }
}

/*
 * Exercises SDK start-up and file scanning on temporary folders: Mavapi.initialize prepares
 * folders, extracts assets and finishes an interrupted update, and MavapiScanner loads definition
 * files from the VDF path and reports results through its listener. Scanners are collected in a
 * list so that the @After method destroys each one even when an assertion fails first. The count
 * read through the static getScannerCount spans all instances, so a scanner left alive would skew
 * the counts other tests expect.
 */
package com.brarilia.mavapi;

import android.content.Context;
import android.content.SharedPreferences;

import com.brarilia.mavapi.update.SecurityCheck;
import com.brarilia.mavapi.utils.AssetExtractionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.brarilia.mavapi.TestSupport.app;
import static com.brarilia.mavapi.TestSupport.config;
import static com.brarilia.mavapi.TestSupport.newDir;
import static com.brarilia.mavapi.TestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * J2 (start the SDK) and J3 (scan files) over the native engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MavapiTest {
    private final List<MavapiScanner> scanners = new ArrayList<>();

    @After
    public void destroyScanners() {
        for (MavapiScanner scanner : scanners) {
            scanner.destroy();
        }
    }

    @Test
    public void initializeLoadsEngineExtractsAssetsAndRecoversBrokenUpdate() throws Exception {
        File root = newDir();
        MavapiConfig config = config(root).build();
        File install = new File(config.getInstallPath());
        // A half-updated live file next to its .bak copy, plus the UpdaterRollbackAvailable flag,
        // set up the state an update leaves when it stops before finishing.
        File live = writeFile(install, "avkccert.db", "half updated");
        writeFile(install, "avkccert.db.bak", "before the update");
        app().getSharedPreferences(Mavapi.mavapi_prefs, Context.MODE_PRIVATE).edit()
                .putBoolean("UpdaterRollbackAvailable", true).commit();

        // Start-up must copy the backup over the live file, delete the .bak, clear the flag and
        // create the temp folder.
        assertTrue(Mavapi.initialize(app(), config));

        assertTrue(new File(config.getTempPath()).isDirectory());
        assertTrue(SecurityCheck.checkIntegrity(live.getPath()));
        assertEquals("before the update", new String(Files.readAllBytes(live.toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(install, "avkccert.db.bak").exists());
        assertFalse(app().getSharedPreferences(Mavapi.mavapi_prefs, Context.MODE_PRIVATE)
                .contains("UpdaterRollbackAvailable"));
    }

    @Test
    public void extractionCopiesAssetsOnceAndKeepsFileThatUpdaterReplaced() throws Exception {
        // The SDK ships no asset: the framework's "images" asset folder stands for one.
        File dest = newDir();
        SharedPreferences prefs = app().getSharedPreferences(Mavapi.mavapi_prefs, Context.MODE_PRIVATE);
        AssetExtractionManager.extract(app().getAssets(), "images", dest.getPath(), prefs);
        File extracted = new File(dest, "clock_font.png");
        assertTrue(extracted.length() > 0);
        // After the first extraction one file is overwritten, as an update would do, and another
        // is deleted; the second extraction must keep the overwritten content yet restore the
        // deleted asset.
        Files.write(extracted.toPath(), "updated".getBytes(StandardCharsets.UTF_8));
        new File(dest, "progress_font.png").delete();

        AssetExtractionManager.extract(app().getAssets(), "images", dest.getPath(), prefs);

        assertEquals("updated", new String(Files.readAllBytes(extracted.toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(dest, "progress_font.png").length() > 0);
    }

    @Test
    public void initializeRefusesNullArguments() {
        // A null context or a null configuration gives false instead of an exception.
        assertFalse(Mavapi.initialize(null, config(new File("x")).build()));
        assertFalse(Mavapi.initialize(app(), null));
    }

    @Test
    public void scannerReportsDetectionCleanFileAndError() throws Exception {
        File root = newDir();
        MavapiConfig config = config(root).build();
        // Each definition file starts with a version and date line followed by name and pattern
        // lines; the scanner is expected to report the header of local001, the higher of the two
        // versions.
        writeFile(new File(config.getVDFPath()), "local000.vdf", "8.19.0.1 20261201\nEICAR.Test 58354f2150\n");
        writeFile(new File(config.getVDFPath()), "local001.vdf", "8.19.0.2 20261210\nTrojan.Demo 6576696c\n");
        assertTrue(Mavapi.initialize(app(), config));
        File infected = writeFile(root, "infected.bin", "header X5O!P trailer");
        File clean = writeFile(root, "clean.txt", "nothing to see");

        // Added to the list at once so that @After destroys it even if an assertion below fails.
        MavapiScanner scanner = new MavapiScanner(config);
        scanners.add(scanner);
        final List<MavapiCallbackData> complete = new ArrayList<>();
        final List<MavapiCallbackData> errors = new ArrayList<>();
        // The assertions straight after each scan call expect the listener to have run by the time
        // scan returns.
        scanner.setScannerListener(new MavapiScanner.ScannerListener() {
            @Override
            public void onScanComplete(MavapiCallbackData data) {
                complete.add(data);
            }

            @Override
            public void onScanError(MavapiCallbackData data) {
                errors.add(data);
            }
        });

        assertEquals(1, MavapiScanner.getScannerCount());
        assertEquals("8.19.0.2", scanner.getVdfVersion());
        assertEquals("20261210", scanner.getVdfSignatureDate());
        assertFalse(scanner.getEngineVersion().isEmpty());
        // No key file was written, so there is no expiration date.
        assertNull(scanner.getKeyExpirationDate());

        // The path form and the MavapiCallbackData form both return 0 and end in onScanComplete;
        // the infected file carries a detection name and the clean one has none.
        assertEquals(0, scanner.scan(infected.getPath()));
        assertEquals(0, scanner.scan(new MavapiCallbackData(clean.getPath())));
        assertEquals(2, complete.size());
        assertEquals("EICAR.Test", complete.get(0).getDetectionName());
        assertNull(complete.get(1).getDetectionName());

        // A missing file gives a nonzero code that is both returned and passed to onScanError.
        int code = scanner.scan(new File(root, "missing").getPath());
        assertTrue(code != 0);
        assertEquals(1, errors.size());
        assertEquals(code, errors.get(0).getErrorCode());

        // After destroy, scan and stop return 3, the version reads empty and the shared count
        // drops to 0.
        scanner.destroy();
        assertEquals(3, scanner.scan(clean.getPath()));
        assertEquals(3, scanner.stop());
        assertEquals("", scanner.getVdfVersion());
        assertEquals(0, MavapiScanner.getScannerCount());
    }

    @Test
    public void scannerWithoutDefinitionsFailsWithInvalidVdf() throws Exception {
        MavapiConfig config = config(newDir()).build();
        assertTrue(Mavapi.initialize(app(), config));

        try {
            // The constructor throws, so nothing reaches the list and there is nothing to destroy;
            // the count must stay 0, and the expected code is 10.
            scanners.add(new MavapiScanner(config));
            fail("no VDF");
        } catch (MavapiException e) {
            assertEquals(10, e.code);
        }
        assertEquals(0, MavapiScanner.getScannerCount());
    }
}

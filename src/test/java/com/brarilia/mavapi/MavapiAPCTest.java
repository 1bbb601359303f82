/*
 * Robolectric tests of MavapiAPC's static API against a local ApcServer that accepts KEY and
 * returns detections keyed by an APK's SHA-256. Each test resets MavapiAPC's static fields by
 * reflection and installs three com.example packages with distinct APKs. They cover
 * initialization, syncing installed packages into the Room database, queries of installed and
 * stored APKs, loading and updating the avkccert certificate list, and APCPackageObserver's
 * handling of package changes.
 */
package com.brarilia.mavapi;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.brarilia.mavapi.apc.filter.PackageCache;
import com.brarilia.mavapi.storage.db.PackageRecord;
import com.brarilia.mavapi.utils.FileUtils;
import com.brarilia.mavapi.utils.Hashes;
import com.brarilia.stubs.ApcServer;
import com.brarilia.stubs.FileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.brarilia.mavapi.TestSupport.apk;
import static com.brarilia.mavapi.TestSupport.app;
import static com.brarilia.mavapi.TestSupport.install;
import static com.brarilia.mavapi.TestSupport.newDir;
import static com.brarilia.mavapi.TestSupport.offMain;
import static com.brarilia.mavapi.TestSupport.packageInfo;
import static com.brarilia.mavapi.TestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * J5 to J10: APC against its server stand-in, over packages installed in Robolectric's package
 * manager; J9: the trusted certificates.
 */
@RunWith(RobolectricTestRunner.class)
public class MavapiAPCTest {
    /**
     * The only key that apcServer accepts; other keys pass initialize but make queries fail.
     */
    private static final String KEY = "test-key";
    /**
     * The certificate text of com.example.trusted; the SHA-256 of its UTF-8 bytes is the single
     * line of the certificates file.
     */
    private static final String TRUSTED_CERT = "trusted-cert";

    private File dir;
    private ApcServer apcServer;
    private PackageInfo trusted;
    private PackageInfo infected;
    private PackageInfo unknown;
    private File certificates;

    /**
     * Returns true, meaning excluded, for every package whose name doesn't start with
     * "com.example.", so a sync sees only the three installed here.
     */
    private static final MavapiAPC.SynchronizationCallback EXAMPLES_ONLY = info -> !info.packageName.startsWith("com.example.");

    @Before
    public void setUp() throws Exception {
        // The reset runs before the installs, so the new state starts from the initial field
        // values.
        resetApc();
        dir = newDir();
        // Each APK gets different dex text so its SHA-256, which the verdicts and records use,
        // differs from the others.
        trusted = install(packageInfo("com.example.trusted", apk(dir, "trusted.apk", "dex 1"), TRUSTED_CERT, 1));
        infected = install(packageInfo("com.example.infected", apk(dir, "infected.apk", "dex 2"), "other-cert", 1));
        unknown = install(packageInfo("com.example.unknown", apk(dir, "unknown.apk", "dex 3"), "other-cert", 1));
        Map<String, String> verdicts = new HashMap<>();
        // Verdicts are keyed by the SHA-256 of the package's APK file, computed the same way as
        // the records' sha256.
        verdicts.put(sha256(infected), "Android.Trojan.Demo");
        // a trusted package is clean without asking the server
        verdicts.put(sha256(trusted), "Never.Asked");
        apcServer = new ApcServer(KEY, verdicts);
        // One hex SHA-256 line per certificate; the list lets a package signed with TRUSTED_CERT
        // get CLEAN without a server verdict.
        certificates = writeFile(dir, "avkccert.db", Hashes.sha256(TRUSTED_CERT.getBytes(StandardCharsets.UTF_8)) + "\n");
    }

    @After
    public void tearDown() throws Exception {
        apcServer.close();
        // Resetting again keeps the open database and static state from leaking into the next
        // test.
        resetApc();
    }

    private static String sha256(PackageInfo info) {
        return FileUtils.computeChecksumForFile(new File(info.applicationInfo.sourceDir), "SHA-256");
    }

    /** MavapiAPC is set up once in an app's life; each test starts it anew. */
    private static void resetApc() throws Exception {
        // The database is closed before its field is nulled so it doesn't stay open across tests.
        if (MavapiAPC.apcDb != null) {
            MavapiAPC.apcDb.close();
        }
        // Each pair names a static field of MavapiAPC and the value it is given back;
        // "YOUR-API-KEY-HERE" is the key that the deprecated initialize refuses, and the avkccert
        // auto-update starts disabled.
        Object[][] values = {{"context", null}, {"apiKey", "YOUR-API-KEY-HERE"}, {"cacheSynced", false},
                {"apcDb", null}, {"avkccert", null}, {"disableAutoUpdateAVKCcert", true}};
        for (Object[] value : values) {
            Field field = MavapiAPC.class.getDeclaredField((String) value[0]);
            field.setAccessible(true);
            field.set(null, value[1]);
        }
        // Loading an empty certificates file clears any list left by an earlier test.
        assertTrue(PackageCache.loadFromFile(writeFile(newDir(), "avkccert.db", "").getPath()));
    }

    /**
     * Builds a configuration that sends APC requests to apcServer's URL with the region text "de".
     */
    private boolean initialize(String key) {
        return MavapiAPC.initialize(new MavapiAPCConfig.Builder(app())
                .setApiKey(key)
                .setApcUrl(new MavapiAPCConfig.APCUrl(apcServer.url(), "de"))
                .build());
    }

    private static List<PackageRecord> records() throws Exception {
        // Goes through offMain, whose thrown exception carries the original as its cause, as the
        // catch blocks below rely on.
        return offMain(() -> MavapiAPC.apcDb.packageDao().getAll());
    }

    /**
     * Linear search over all stored rows; null when no record has that package name.
     */
    private static PackageRecord record(String packageName) throws Exception {
        for (PackageRecord record : records()) {
            if (record.packageName.equals(packageName)) {
                return record;
            }
        }
        return null;
    }

    @Test
    public void initializeOnceWithAKey() {
        // An empty key is refused and leaves MavapiAPC uninitialized.
        assertFalse(initialize(""));
        assertFalse(MavapiAPC.isInitialized());
        assertTrue(initialize(KEY));
        assertTrue(MavapiAPC.isInitialized());
        // A second initialize after a successful one returns false.
        assertFalse(initialize(KEY));
    }

    /** Records the outcome of the deprecated initialize. */
    private static class Finished implements MavapiAPC.InitializationCallback {
        /**
         * Counted down once by onFinished, so await returns when the background sync ends.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicBoolean success = new AtomicBoolean();

        @Override
        public boolean onExcludePackage(PackageInfo packageInfo) {
            return EXAMPLES_ONLY.onExcludePackage(packageInfo);
        }

        @Override
        public void onFinished(boolean ok) {
            success.set(ok);
            done.countDown();
        }
    }

    @Test
    public void deprecatedInitializeSyncsInBackground() throws Exception {
        Finished placeholder = new Finished();
        MavapiAPC.initialize(app(), "YOUR-API-KEY-HERE", placeholder);
        // The placeholder key fails at once: onFinished(false) has already run when initialize
        // returns.
        assertEquals(0, placeholder.done.getCount());
        assertFalse(placeholder.success.get());

        Finished synced = new Finished();
        MavapiAPC.initialize(app(), KEY, synced);
        // With a real key, the sync runs in the background; the test waits up to 30 seconds for
        // it.
        assertTrue(synced.done.await(30, TimeUnit.SECONDS));
        assertTrue(synced.success.get());
        // The three com.example packages are stored.
        assertEquals(3, records().size());
    }

    @Test
    public void syncStoresInstalledPackagesAndReplacesChangedOnes() throws Exception {
        // Before initialize, syncCache returns false.
        assertFalse(MavapiAPC.syncCache(EXAMPLES_ONLY));
        assertTrue(initialize(KEY));

        // Excluding com.example.unknown as well leaves two of the three packages to store.
        assertTrue(offMain(() -> MavapiAPC.syncCache(info -> EXAMPLES_ONLY.onExcludePackage(info)
                || info.packageName.equals("com.example.unknown"))));

        assertEquals(2, records().size());
        PackageRecord record = record("com.example.infected");
        assertEquals(sha256(infected), record.sha256);
        // 5 is the length of the text "dex 2" given for this APK.
        assertEquals(Long.valueOf(5), record.dexSize);
        // With one certificate, the stored value is the hex SHA-256 of its text alone.
        assertEquals(Hashes.sha256("other-cert".getBytes(StandardCharsets.UTF_8)), record.certificateHashes);
        assertNull(record("com.example.unknown"));

        // Reinstalls com.example.infected with a new APK and version code 2.
        install(packageInfo("com.example.infected", apk(dir, "infected2.apk", "dex 22"), "other-cert", 2));
        assertTrue(offMain(() -> MavapiAPC.syncCache(EXAMPLES_ONLY)));

        // The next sync without the extra exclusion adds com.example.unknown and rewrites the
        // changed record with version code 2.
        assertEquals(3, records().size());
        assertEquals(Long.valueOf(2), record("com.example.infected").versionCode);
    }

    @Test
    public void queryInstalledGivesStatusPerPackage() throws Exception {
        assertTrue(initialize(KEY));
        // The certificate list is loaded before the sync, so com.example.trusted can be judged by
        // its certificate.
        assertTrue(MavapiAPC.reloadAVKCCert(certificates.getPath(), app()));
        try {
            // A query before any sync fails with MavapiAPCException, seen as the cause of
            // offMain's exception.
            offMain(() -> MavapiAPC.queryInstalledAPKsSync(null));
            fail("not synchronized");
        } catch (Exception e) {
            assertTrue(e.getCause() instanceof MavapiAPC.MavapiAPCException);
        }
        offMain(() -> MavapiAPC.syncCache(EXAMPLES_ONLY));

        Map<String, MavapiAPC.Result> results = offMain(() -> MavapiAPC.queryInstalledAPKsSync(null));

        assertEquals(3, results.size());
        // CLEAN comes from the certificate list, although the server holds another verdict for
        // this APK.
        assertEquals(MavapiAPC.Result.CLEAN, results.get("com.example.trusted").getStatus());
        assertEquals(MavapiAPC.Result.INFECTED, results.get("com.example.infected").getStatus());
        assertEquals("Android.Trojan.Demo", results.get("com.example.infected").getDetection());
        assertEquals(MavapiAPC.Result.UNKNOWN, results.get("com.example.unknown").getStatus());
        // The query also stores the status in the package's record as its category.
        assertEquals(Integer.valueOf(MavapiAPC.Result.INFECTED), record("com.example.infected").category);

        // A package list limits both the query and the result keys to those names.
        results = offMain(() -> MavapiAPC.queryInstalledAPKsSync(Collections.singletonList("com.example.unknown")));
        assertEquals(Collections.singleton("com.example.unknown"), results.keySet());
    }

    @Test
    public void refusedKeyFailsTheQuery() throws Exception {
        // Any non-empty key passes initialize; the server refuses it only when the query is sent.
        assertTrue(initialize("wrong-key"));
        offMain(() -> MavapiAPC.syncCache(EXAMPLES_ONLY));
        try {
            offMain(() -> MavapiAPC.queryInstalledAPKsSync(null));
            fail("refused key");
        } catch (Exception e) {
            assertTrue(e.getCause() instanceof MavapiAPC.MavapiAPCException);
        }
    }

    @Test
    public void queryStoredLeavesOutWhatIsNotAnApk() throws Exception {
        try {
            // Before initialize, the exception comes directly from the call, not wrapped by
            // offMain.
            MavapiAPC.queryStoredAPKs(Collections.<String>emptyList());
            fail("not initialized");
        } catch (MavapiAPC.MavapiAPCException expected) {
        }
        assertTrue(initialize(KEY));
        File first = new File(infected.applicationInfo.sourceDir);
        File second = new File(unknown.applicationInfo.sourceDir);
        // Robolectric's package manager reports these package infos when asked about archives at
        // these paths.
        shadowOf(app().getPackageManager()).setPackageArchiveInfo(first.getPath(), infected);
        shadowOf(app().getPackageManager()).setPackageArchiveInfo(second.getPath(), unknown);
        File notApk = writeFile(dir, "fake.apk", "not a zip");

        // Five paths: two real APKs, a file with an .apk name that is not a zip, a missing file
        // and a text file; results are keyed by package name, and only the first two get one.
        Map<String, MavapiAPC.Result> results = offMain(() -> MavapiAPC.queryStoredAPKs(Arrays.asList(
                first.getPath(), second.getPath(), notApk.getPath(), new File(dir, "gone.apk").getPath(),
                writeFile(dir, "notes.txt", "text").getPath())));
        assertEquals(2, results.size());
        assertEquals(MavapiAPC.Result.INFECTED, results.get("com.example.infected").getStatus());
        assertEquals(MavapiAPC.Result.UNKNOWN, results.get("com.example.unknown").getStatus());
    }

    @Test
    public void trustedCertificatesLoadUpdateAndAutoUpdate() throws Exception {
        // The one-argument overload fails before initialize.
        assertFalse(MavapiAPC.reloadAVKCCert(certificates.getPath()));
        assertTrue(initialize(KEY));
        assertFalse(MavapiAPC.reloadAVKCCert(new File(dir, "missing.db").getPath(), app()));
        assertFalse(MavapiAPC.reloadAVKCCert("", app()));
        // A missing file, an empty path and a line that is not a hash all fail to load.
        assertFalse(MavapiAPC.reloadAVKCCert(writeFile(dir, "bad.db", "not a hash\n").getPath(), app()));
        assertTrue(MavapiAPC.reloadAVKCCert(certificates.getPath(), app()));
        // A successful load keeps its path in the APC preferences under "avkccert_path".
        assertEquals(certificates.getPath(), app().getSharedPreferences(MavapiAPC.APC_PREF_NAME, Context.MODE_PRIVATE)
                .getString("avkccert_path", null));

        File serverDir = newDir();
        try (FileServer updates = new FileServer(serverDir)) {
            String infectedCert = Hashes.sha256("other-cert".getBytes(StandardCharsets.UTF_8));
            // Publishes an avkccert.db listing the hash of "other-cert", which signs the other two
            // packages.
            updates.publishModule("avkccert-common-int",
                    Collections.singletonMap("avkccert.db", (infectedCert + "\n").getBytes(StandardCharsets.US_ASCII)));
            MavapiConfig.UpdateServer server = new MavapiConfig.UpdateServer(updates.url());
            assertTrue(Mavapi.initialize(app(), TestSupport.config(newDir()).setUpdateServers(server).build()));

            // The update installs the downloaded list under Mavapi's install path and stores that
            // path as the new "avkccert_path".
            assertTrue(MavapiAPC.updateAVKCCert(app(), server));
            String installed = new File(Mavapi.getConfig().getInstallPath(), "avkccert.db").getPath();
            assertEquals(installed, app().getSharedPreferences(MavapiAPC.APC_PREF_NAME, Context.MODE_PRIVATE)
                    .getString("avkccert_path", null));

            offMain(() -> MavapiAPC.syncCache(EXAMPLES_ONLY));
            Map<String, MavapiAPC.Result> results = offMain(() -> MavapiAPC.queryInstalledAPKsSync(null));
            // com.example.unknown is CLEAN now because its certificate hash is in the updated
            // list.
            assertEquals(MavapiAPC.Result.CLEAN, results.get("com.example.unknown").getStatus());

            int asked = updates.requests().size();
            MavapiAPC.setAutoUpdateAVKCCert(true);
            offMain(() -> MavapiAPC.queryInstalledAPKsSync(null));
            // Auto-update is on, but the last update is recent, so the query sends no request to
            // the update server.
            assertEquals(asked, updates.requests().size());
            // Moves the last update time back by two days, 2 × 86400000 ms.
            app().getSharedPreferences(MavapiAPC.APC_PREF_NAME, Context.MODE_PRIVATE).edit()
                    .putLong("avkccert_last_update_on", System.currentTimeMillis() - 2 * 86400000L).commit();
            offMain(() -> MavapiAPC.queryInstalledAPKsSync(null));
            offMain(() -> MavapiAPC.queryInstalledAPKsSync(null));
            // Two queries add only one request: after the first refreshes the list, the second
            // finds the last update recent.
            assertEquals(asked + 1, updates.requests().size());
        }
    }

    @Test
    public void packageChangesUpdateDatabaseAndCertificates() throws Exception {
        // Before initialize, a package change schedules job 1001 run by APCPackageObserver.
        APCPackageObserver.onAppModified(app(), "com.example.trusted", Intent.ACTION_PACKAGE_ADDED);
        JobInfo job = ((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1001);
        assertEquals(APCPackageObserver.class.getName(), job.getService().getClassName());

        assertTrue(initialize(KEY));
        Intent added = new Intent()
                .putExtra(APCPackageObserver.EXTRA_PACKAGE_NAME, "com.example.trusted")
                .putExtra(APCPackageObserver.EXTRA_PACKAGE_ACTION, Intent.ACTION_PACKAGE_ADDED);
        offMain(() -> {
            // An added package gets a database record and an entry in the certificate map.
            APCPackageObserver.synchronizePackageInfo(app(), added);
            return null;
        });
        assertNotNull(record("com.example.trusted"));
        assertTrue(MavapiAPC.avkccert.getRecordMap().containsKey("com.example.trusted"));

        // Without the action extra, the record is left as it is, as asserted below.
        Intent missingExtra = new Intent().putExtra(APCPackageObserver.EXTRA_PACKAGE_NAME, "com.example.trusted");
        Intent removed = new Intent(added).putExtra(APCPackageObserver.EXTRA_PACKAGE_ACTION, Intent.ACTION_PACKAGE_REMOVED);
        offMain(() -> {
            APCPackageObserver.synchronizePackageInfo(app(), missingExtra);
            return null;
        });
        assertNotNull(record("com.example.trusted"));
        offMain(() -> {
            // The removed action deletes the record and the certificate map entry.
            APCPackageObserver.synchronizePackageInfo(app(), removed);
            return null;
        });
        assertNull(record("com.example.trusted"));
        assertFalse(MavapiAPC.avkccert.getRecordMap().containsKey("com.example.trusted"));
    }
}

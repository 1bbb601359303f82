/*
 * Runs Updater.download against a local FileServer that serves one certificate module, then
 * inspects the install folder, the module's info file and the package cache's trust in a
 * certificate. setUp gives each test new root and server folders, starts the server and
 * initialises the SDK with a builder aimed at that module and server. Tests change the shared
 * builder and build a fresh MavapiConfig for each download. Each test publishes, downloads and
 * then inspects, in that order, and tearDown closes the server.
 */
package com.brarilia.mavapi;

import com.brarilia.mavapi.apc.filter.PackageCache;
import com.brarilia.mavapi.apc.filter.cache.CertRecord;
import com.brarilia.mavapi.update.ModuleVDF;
import com.brarilia.mavapi.update.model.FileEntry;
import com.brarilia.mavapi.update.model.ModuleEntry;
import com.brarilia.mavapi.update.model.Version;
import com.brarilia.mavapi.utils.FileUtils;
import com.brarilia.stubs.FileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static com.brarilia.mavapi.TestSupport.app;
import static com.brarilia.mavapi.TestSupport.newDir;
import static com.brarilia.mavapi.TestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J4: module updates from the update server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * Certificate lines that tests publish in the database file and later ask the package cache
     * about.
     */
    static final String CERT_A = "aa00000000000000000000000000000000000000000000000000000000000001";
    static final String CERT_B = "bb00000000000000000000000000000000000000000000000000000000000002";
    private static final String CERT_FILE = "avkccert/avkccert.db";

    private File root;
    private File serverDir;
    private FileServer server;
    private MavapiConfig.Builder builder;

    @Before
    public void setUp() throws Exception {
        root = newDir();
        serverDir = newDir();
        server = new FileServer(serverDir);
        builder = TestSupport.config(root)
                .setTargetModules("avkccert-common-int")
                .setUpdateServers(new MavapiConfig.UpdateServer(server.url()));
        // Initialisation must succeed here, since every test downloads into the folders it sets
        // up.
        assertTrue(Mavapi.initialize(app(), builder.build()));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Replaces the module's content with one certificate database file holding the given text.
     */
    private void publish(String certificates) throws Exception {
        server.publishModule("avkccert-common-int",
                Collections.singletonMap(CERT_FILE, certificates.getBytes(StandardCharsets.US_ASCII)));
    }

    private String installed(String name) throws Exception {
        return new String(Files.readAllBytes(new File(root, "install/" + name).toPath()), StandardCharsets.US_ASCII);
    }

    private void assertNoLeftovers() {
        // No .bak or .tmp name may remain in the install folder, whether the run succeeded or
        // rolled back; the offending name becomes the failure message.
        for (String name : new File(root, "install").list()) {
            assertFalse(name, name.endsWith(".bak") || name.endsWith(".tmp"));
        }
    }

    private static boolean trusted(String certificate) {
        // A new PackageCache on each call, asked whether a record of this single certificate is
        // trusted.
        return new PackageCache(app()).isTrusted(new CertRecord(Collections.singletonList(certificate)));
    }

    @Test
    public void downloadsAppliesAndThenIsUpToDate() throws Exception {
        publish(CERT_A + "\n");

        // The first run fetches the info and the database; a second run with nothing newly
        // published must report UP_TO_DATE.
        assertEquals(UpdaterResult.DONE, new Updater().download(builder.build()));

        assertEquals(CERT_A + "\n", installed("avkccert.db"));
        assertTrue(installed("avkccert-common-int.info").contains(CERT_FILE));
        assertNoLeftovers();
        // The new database is visible to a freshly made package cache right after the download.
        assertTrue(trusted(CERT_A));
        assertEquals(UpdaterResult.UP_TO_DATE, new Updater().download(builder.build()));
    }

    @Test
    public void checksumMismatchRollsBack() throws Exception {
        publish(CERT_A + "\n");
        assertEquals(UpdaterResult.DONE, new Updater().download(builder.build()));
        String info = installed("avkccert-common-int.info");
        publish(CERT_B + "\n");
        // After CERT_B is published, the served file is overwritten with other content, so what
        // arrives no longer matches what the module announced.
        Files.write(new File(serverDir, CERT_FILE).toPath(), (CERT_A + "\n" + CERT_B + "\n").getBytes(StandardCharsets.US_ASCII));

        assertEquals(UpdaterResult.ERROR_VALIDATION, new Updater().download(builder.build()));

        // Rollback leaves both the database and the info file as the first download wrote them,
        // and CERT_B never becomes trusted.
        assertEquals(CERT_A + "\n", installed("avkccert.db"));
        assertEquals(info, installed("avkccert-common-int.info"));
        assertNoLeftovers();
        assertFalse(trusted(CERT_B));
    }

    @Test
    public void downloadErrorMovesOnToNextServer() throws Exception {
        publish(CERT_A + "\n");
        // A server closed right away leaves an address that refuses connections; listed first,
        // with randomisation off, it is tried first and the run must move on to the live server.
        FileServer down = new FileServer(newDir());
        down.close();
        builder.setUpdateServers(new MavapiConfig.UpdateServer(down.url()), new MavapiConfig.UpdateServer(server.url()));

        assertEquals(UpdaterResult.DONE, new Updater().download(builder.build()));

        assertEquals(CERT_A + "\n", installed("avkccert.db"));
    }

    @Test
    public void stopDuringDownloadAbortsAndRollsBack() throws Exception {
        publish(CERT_A + "\n");
        assertEquals(UpdaterResult.DONE, new Updater().download(builder.build()));
        publish(CERT_B + "\n");
        // The delay keeps this run's file request open long enough for the stop to arrive
        // mid-download.
        server.setDelayMillis(1500);
        final Updater updater = new Updater();
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // download runs on its own thread so that this thread can watch the requests and call
        // attemptStopDownload.
        Future<UpdaterResult> result = worker.submit(() -> updater.download(builder.build()));
        // the first run asked for the info and the file; wait for this run's file request
        while (server.requests().size() < 4) {
            Thread.sleep(20);
        }

        assertEquals("/" + CERT_FILE, server.requests().get(3));
        // The stop is accepted while the download is in progress; the run then ends with
        // ERROR_USER_ABORT, a second stop reports ALREADY_STOPPED, and the first database stays
        // with no leftovers.
        assertEquals(UpdaterStatus.AbortResponse.ACCEPTED, updater.attemptStopDownload());

        assertEquals(UpdaterResult.ERROR_USER_ABORT, result.get());
        assertEquals(UpdaterStatus.AbortResponse.ALREADY_STOPPED, updater.attemptStopDownload());
        assertEquals(CERT_A + "\n", installed("avkccert.db"));
        assertNoLeftovers();
        worker.shutdown();
    }

    @Test
    public void moduleUnknownToServerIsBadConfiguration() {
        // Nothing was published, so the server does not know the module and the configuration
        // counts as bad.
        assertEquals(UpdaterResult.ERROR_BAD_CONFIGURATION, new Updater().download(builder.build()));
    }

    @Test
    public void refusesBadConfiguration() {
        // Each case fails before any request: a null configuration, no target modules, an unknown
        // module, and no update servers. The builder is shared, so the last case restores the
        // module first to leave only the server list at fault.
        Updater updater = new Updater();
        assertEquals(UpdaterResult.ERROR_BAD_CONFIGURATION, updater.download((MavapiConfig) null));
        assertEquals(UpdaterResult.ERROR_BAD_CONFIGURATION, updater.download(builder.setTargetModules().build()));
        assertEquals(UpdaterResult.ERROR_BAD_CONFIGURATION, updater.download(builder.setTargetModules("other").build()));
        assertEquals(UpdaterResult.ERROR_BAD_CONFIGURATION, updater.download(
                builder.setTargetModules("avkccert-common-int").setUpdateServers().build()));
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void definitionsNeedAKey() throws Exception {
        // A definitions module is requested while no key file exists; the license check refuses
        // the run before the server is contacted.
        builder.setTargetModules("axvdf-common-int", "avkccert-common-int");
        publish(CERT_A + "\n");

        assertEquals(UpdaterResult.ERROR_INVALID_LICENSE, new Updater().download(builder.build()));
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void definitionStepsPastTheKeyCheck() throws Exception {
        MavapiConfig config = builder.build();
        ModuleVDF module = new ModuleVDF();
        // beforeUpdate holds the key check, so it fails here; the test then calls the later steps
        // directly.
        assertEquals(UpdaterResult.ERROR_INVALID_LICENSE, module.beforeUpdate(config, app()));
        File local = writeFile(new File(config.getVDFPath()), "local001.vdf", "8.19.0.2 20261210\nTrojan.Demo 6576696c\n");
        String localSha256 = FileUtils.computeChecksumForFile(local, "SHA-256");
        Map<String, FileEntry> files = new HashMap<>();
        // local001 is listed with the checksum of the file already on disk, and local002 with a
        // different checksum and a minimum engine of 1.0.
        files.put("vdf/local001.vdf", new FileEntry.Builder().setName("vdf/local001.vdf").setFileSha256(localSha256).build());
        files.put("vdf/local002.vdf", new FileEntry.Builder().setName("vdf/local002.vdf").setFileSha256("00")
                .setReqMinEngine("1.0").build());
        // The engine version is set through a static call, and beforeDownload compares it with
        // each entry's minimum.
        ModuleVDF.setEngineVersion(Version.parse("1.0.0.0"));

        // beforeDownload drops the entry whose file is already present with the same checksum and
        // keeps local002, which needs downloading and whose minimum engine 1.0 is met by 1.0.0.0.
        assertEquals(UpdaterResult.DONE, module.beforeDownload(new ModuleEntry("axvdf-common-int", "", files)));
        assertEquals(Collections.singleton("vdf/local002.vdf"), files.keySet());

        files.put("vdf/local003.vdf", new FileEntry.Builder().setName("vdf/local003.vdf").setReqMinEngine("9.0").build());
        assertEquals(UpdaterResult.ERROR_INCOMPATIBLE_VDF, module.beforeDownload(new ModuleEntry("axvdf-common-int", "", files)));

        writeFile(new File(config.getVDFPath()), "local002.vdf", "8.19.0.3 20261211\nWorm.Demo 776f726d\n");
        assertEquals(UpdaterResult.DONE, module.afterDownload());
        assertEquals("8.19.0.3", ModuleVDF.getVdfVersion().toString());
        assertEquals(0, MavapiScanner.getScannerCount());
    }
}

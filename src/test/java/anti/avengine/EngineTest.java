/*
 * Robolectric tests of Engine, which reads a definitions file from the app's files folder and
 * updates it from a local FileServer that serves a temporary folder. Each test builds a fresh
 * server and engine. The first checks loading, the build date, the definitions count and
 * detections by file content. The second publishes a newer server file and checks the download
 * with its progress, label and result. The third checks that a bad header is refused both locally
 * and from the server without touching the stored database.
 */
package anti.avengine;

import com.brarilia.stubs.DefinitionsPublisher;
import com.brarilia.stubs.FileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * J11: the definitions engine, updated from the definitions server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * ASCII bytes of a sample file; a definition built from them makes a scan of the same bytes
     * report "Virus.Sample".
     */
    private static final byte[] VIRUS = "pretend this is a virus".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] WORM = "pretend this is a worm".getBytes(StandardCharsets.US_ASCII);
    /**
     * Fixed build date that the published file carries and getDatabaseBuildDate must give back.
     */
    private static final Date BUILT = new Date(1765000000000L);

    private File serverDir;
    private FileServer server;
    private File local;
    private Engine engine;

    @Before
    public void setUp() throws Exception {
        // The served folder also holds the files that are scanned, so update and scan data share
        // one temporary folder per test.
        serverDir = Files.createTempDirectory("definitions").toFile();
        server = new FileServer(serverDir);
        // The database file that initialize reads and that update replaces.
        local = new File(RuntimeEnvironment.getApplication().getFilesDir(), Engine.DATABASE_FILE);
        // The engine is pointed at the file that the tests publish in the served folder.
        engine = new Engine(server.url() + "/avengine.db");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Records what an update tells. */
    private static class Receiver implements IDownloadProgressReceiver {
        /**
         * One entry per onProgress call, holding bytes read and total length, with the file URL in
         * urls at the same index.
         */
        final List<int[]> progress = new ArrayList<>();
        final List<String> urls = new ArrayList<>();
        /**
         * Holds whatever onCompleted passed; null stands for a successful update.
         */
        final List<Exception> completed = new ArrayList<>();

        @Override
        public void onCompleted(Exception ex) {
            completed.add(ex);
        }

        @Override
        public void onProgress(String fileURL, int dataRead, int dataLength) {
            urls.add(fileURL);
            progress.add(new int[]{dataRead, dataLength});
        }
    }

    private File sample(String name, byte[] content) throws Exception {
        File file = new File(serverDir, name);
        Files.write(file.toPath(), content);
        return file;
    }

    private void publishLocal() throws Exception {
        // Version 1 with one definition plus a line that is not a definition; the count of 1
        // asserted below shows that line is not counted.
        DefinitionsPublisher.write(local, 1, BUILT, Arrays.asList(
                DefinitionsPublisher.definition(VIRUS, "Virus.Sample"), "irregular line"));
    }

    @Test
    public void loadsAndScans() throws Exception {
        publishLocal();
        assertTrue(engine.initialize(RuntimeEnvironment.getApplication()));
        assertEquals(1, engine.getDefinitionsCount());
        assertEquals(BUILT, engine.getDatabaseBuildDate());
        final List<String> told = new ArrayList<>();

        // With a callback, each scan also passes it the detection name or null, which told
        // collects in order.
        assertEquals("Virus.Sample", engine.scan(sample("infected.bin", VIRUS), told::add));
        assertNull(engine.scan(sample("clean.bin", "clean".getBytes(StandardCharsets.US_ASCII)), told::add));
        // same size as the virus, other content
        assertNull(engine.scan(sample("same-size.bin", "pretend this is a viruz".getBytes(StandardCharsets.US_ASCII)), told::add));
        assertEquals(Arrays.asList("Virus.Sample", null, null), told);
        // A file that doesn't exist gives null, with no callback given.
        assertNull(engine.scan(new File(serverDir, "missing"), null));
    }

    @Test
    public void updatesWithProgressWhenServerIsNewer() throws Exception {
        publishLocal();
        assertTrue(engine.initialize(RuntimeEnvironment.getApplication()));
        // No newer file is published on the server yet, so no update is offered.
        assertFalse(engine.isUpdateAvailable());
        // Version 2 with a second definition makes the server's file newer than the local version
        // 1.
        DefinitionsPublisher.write(new File(serverDir, "avengine.db"), 2, BUILT, Arrays.asList(
                DefinitionsPublisher.definition(VIRUS, "Virus.Sample"), DefinitionsPublisher.definition(WORM, "Worm.Sample")));
        engine.setLabelID("label 7");
        assertTrue(engine.isUpdateAvailable());
        Receiver receiver = new Receiver();

        assertTrue(engine.update(receiver));

        assertEquals(Collections.singletonList((Exception) null), receiver.completed);
        // The label is sent as a query parameter, with its space written as "+".
        assertTrue(receiver.urls.get(0).endsWith("/avengine.db?label=label+7"));
        int length = (int) new File(serverDir, "avengine.db").length();
        // The last progress report has the bytes read equal to the full length of the served file.
        assertArrayEquals(new int[]{length, length}, receiver.progress.get(receiver.progress.size() - 1));
        assertEquals(2, engine.getDefinitionsCount());
        assertEquals("Worm.Sample", engine.scan(sample("worm.bin", WORM), null));
        assertFalse(engine.isUpdateAvailable());
        // After the update the local file holds exactly the served bytes.
        assertArrayEquals(Files.readAllBytes(new File(serverDir, "avengine.db").toPath()), Files.readAllBytes(local.toPath()));
    }

    @Test
    public void badHeaderIsRefusedAndOldDatabaseStays() throws Exception {
        // No local database exists yet, so initialize fails.
        assertFalse(engine.initialize(RuntimeEnvironment.getApplication()));
        // A short file that is not a valid header is refused too.
        Files.write(local.toPath(), new byte[]{0x33, 0x33, 0x33, 0x73, 'x'});
        assertFalse(engine.initialize(RuntimeEnvironment.getApplication()));

        publishLocal();
        assertTrue(engine.initialize(RuntimeEnvironment.getApplication()));
        byte[] before = Files.readAllBytes(local.toPath());
        Files.write(new File(serverDir, "avengine.db").toPath(), new byte[]{0x33, 0x33, 0x33, 0x73, 'x'});
        // A server file with a bad header is not offered as an update.
        assertFalse(engine.isUpdateAvailable());
        Receiver receiver = new Receiver();

        assertFalse(engine.update(receiver));

        // The failure reaches the receiver as a non-null exception.
        assertNotNull(receiver.completed.get(0));
        assertArrayEquals(before, Files.readAllBytes(local.toPath()));
        assertEquals(1, engine.getDefinitionsCount());
        // The folder holds only the database afterwards, so the failed download left no other
        // file.
        assertEquals(1, local.getParentFile().list().length);
    }
}

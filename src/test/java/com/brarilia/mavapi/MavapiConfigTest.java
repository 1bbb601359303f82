/*
 * Checks the two configuration builders against fixed inputs: the defaults MavapiConfig derives
 * from the app's data folder, how path setters end up with exactly one trailing slash, how setters
 * ignore out-of-range values and keep the last accepted one, how update servers normalise their
 * address and pins, and how MavapiAPCConfig checks its URL country code and cuts the reserved
 * text. Each test builds fresh objects from the Robolectric application, so no state passes
 * between tests.
 */
package com.brarilia.mavapi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.brarilia.mavapi.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * J1: the configuration builders and their rules.
 */
@RunWith(RobolectricTestRunner.class)
public class MavapiConfigTest {

    @Test
    public void builderGivesDefaultsAndAddsTrailingSlashToPaths() {
        // Default install and temp paths hang off the app's data folder, so the expected values
        // are built from it rather than written out.
        String dataDir = app().getApplicationInfo().dataDir;
        MavapiConfig defaults = new MavapiConfig.Builder(app()).build();
        assertEquals(dataDir + "/bin/antivirus/", defaults.getInstallPath());
        assertEquals(dataDir + "/temp/", defaults.getTempPath());
        assertEquals("SMART", defaults.getScanMode());
        assertEquals("5", defaults.getArchiveMaxRecursion());
        assertEquals("1", defaults.getDetectPua());
        assertEquals("0", defaults.getDetectSpr());
        assertEquals(2, defaults.getTargetModules().size());

        // Install and key paths lack a slash and gain one, the VDF path already ends with one and
        // is not doubled, and an empty engine data path becomes a lone slash.
        MavapiConfig config = new MavapiConfig.Builder(app())
                .setInstallPath("/x/install")
                .setVdfPath("/x/vdf/")
                .setKeyPath("/x/keys")
                .setEngineDataPath("")
                .build();
        assertEquals("/x/install/", config.getInstallPath());
        assertEquals("/x/vdf/", config.getVDFPath());
        assertEquals("/x/keys/", config.getKeyPath());
        assertEquals("/", config.getEngineDataPath());
    }

    @Test
    public void rejectedValuesKeepThePreviousOnes() {
        // Each setter gets an accepted value first and rejected ones after, and the getters must
        // return that first value. Recursion 1000 passes while 1001 and -1 do not. A connect
        // timeout of 2147483 passes while 2147484 fails, the first value whose product with 1000
        // exceeds Integer.MAX_VALUE. A read timeout of 0 passes but -1 does not. Scan modes match
        // case-sensitively, so lowercase smart and null are ignored.
        MavapiConfig config = new MavapiConfig.Builder(app())
                .setArchiveMaxRecursion(1000).setArchiveMaxRecursion(1001).setArchiveMaxRecursion(-1)
                .setConnectTimeout(Integer.MAX_VALUE / 1000).setConnectTimeout(Integer.MAX_VALUE / 1000 + 1)
                .setReadTimeout(0).setReadTimeout(-1)
                .setScanMode("ALL").setScanMode("smart").setScanMode(null)
                .build();
        assertEquals("1000", config.getArchiveMaxRecursion());
        assertEquals(Integer.MAX_VALUE / 1000, config.getConnectTimeout());
        assertEquals(0, config.getReadTimeout());
        assertEquals("ALL", config.getScanMode());
    }

    @Test
    public void updateServerNormalizesAddressAndPins() {
        // A Base64 value of 44 characters; one character fewer must be refused.
        String hash = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";
        // The pin is given bare, with a double-slash prefix and with the single-slash prefix; all
        // three must come back in the single-slash form, and the address loses its trailing slash.
        MavapiConfig.UpdateServer server = new MavapiConfig.UpdateServer("http://127.0.0.1:8080/update/",
                hash, "sha256//" + hash, "sha256/" + hash);
        assertEquals("http://127.0.0.1:8080/update", server.getAddress());
        for (String pin : server.getSslPins()) {
            assertEquals("sha256/" + hash, pin);
        }
        // Without pins the pin list is null, not empty.
        assertNull(new MavapiConfig.UpdateServer("http://127.0.0.1/").getSslPins());

        try {
            new MavapiConfig.UpdateServer("http://127.0.0.1", hash.substring(1));
            fail("a pin of 43 characters");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void updateServersMayBeEmpty() {
        // The cast picks the varargs overload with a null array; both that and a call with no
        // arguments must leave an empty server list rather than null.
        assertEquals(0, new MavapiConfig.Builder(app()).setUpdateServers((MavapiConfig.UpdateServer[]) null)
                .build().getUpdateServers().size());
        assertEquals(0, new MavapiConfig.Builder(app()).setUpdateServers().build().getUpdateServers().size());
    }

    @Test
    public void apcBuilderChecksCountryAndTruncatesReserved() {
        StringBuilder reserved = new StringBuilder();
        for (int i = 0; i < 70; i++) {
            reserved.append('r');
        }
        // The second URL's country code xx is refused, so the first URL stays, with DE stored in
        // lower case; the 70 reserved characters are cut to 64.
        MavapiAPCConfig config = new MavapiAPCConfig.Builder(app())
                .setApiKey("key")
                .setApcUrl(new MavapiAPCConfig.APCUrl("http://127.0.0.1/", "DE"))
                .setApcUrl(new MavapiAPCConfig.APCUrl("http://127.0.0.2/", "xx"))
                .setReserved(reserved.toString())
                .setProxy(new MavapiAPCConfig.Proxy("127.0.0.1", 3128))
                .build();
        assertEquals("key", config.getApiKey());
        assertEquals("http://127.0.0.1/", config.getApcUrl().getUrl());
        assertEquals("de", config.getApcUrl().getCountryCode());
        assertEquals(64, config.getReserved().length());
        assertEquals(3128, config.getProxy().getPort());
        // An API key that was never set reads as an empty string.
        assertEquals("", new MavapiAPCConfig.Builder(app()).build().getApiKey());
    }
}

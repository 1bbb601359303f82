/*
 * Runs JUnit tests under Robolectric on UpdateInfoParser and Version. They cover parsing an update
 * info XML string into a ModuleEntry, refusing input that lacks an UPDATE root holding a MODULE,
 * reading an absent info file, and comparing, parsing and printing dotted versions. Each test
 * calls static methods directly and shares no state with the others.
 */
package com.brarilia.mavapi.update;

import com.brarilia.mavapi.update.model.FileEntry;
import com.brarilia.mavapi.update.model.ModuleEntry;
import com.brarilia.mavapi.update.model.Version;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.ParseException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class UpdateInfoParserTest {

    @Test
    public void parsesFirstModuleAndItsFiles() throws Exception {
        // The input mixes in an unknown INFO block, an unknown nested element, an empty VdfDate
        // and checksums with the wrong algorithm or type, to show that the parse skips them rather
        // than failing.
        ModuleEntry module = UpdateInfoParser.parse("<?xml version=\"1.0\"?>\n"
                + "<UPDATE><INFO><X/></INFO>\n"
                + "<MODULE NAME=\"axvdf-common-int\">\n"
                + " <VdfDate value=\"20261210\"/>\n"
                + " <FILE>\n"
                + "  <NAME value=\"vdf/local001.vdf\"/><FILESIZE value=\"42\"/><ZIPSIZE value=\"40\"/>\n"
                + "  <FILEMD5 value=\"abc\"/>\n"
                + "  <VdfVersion>8.19.0.2</VdfVersion><ReqMinEngine> 8.3.0 </ReqMinEngine><VdfDate/>\n"
                + "  <CHECKSUM type=\"FILE\" algorithm=\"SHA256\" value=\"f1\"/>\n"
                + "  <CHECKSUM type=\"ZIP\" algorithm=\"SHA256\" value=\"z1\"/>\n"
                + "  <CHECKSUM type=\"FILE\" algorithm=\"MD5\" value=\"ignored\"/>\n"
                + "  <CHECKSUM type=\"\" algorithm=\"SHA256\" value=\"ignored\"/>\n"
                + "  <UNKNOWN><DEEP/></UNKNOWN>\n"
                + " </FILE>\n"
                + " <FILE><NAME value=\"vdf/local002.vdf\"/></FILE>\n"
                + "</MODULE>\n"
                + "<MODULE NAME=\"second\"/></UPDATE>");

        // Only the first MODULE comes back; the one named "second" is not returned.
        assertEquals("axvdf-common-int", module.name);
        assertEquals("20261210", module.vdfDate);
        assertEquals(2, module.files.size());
        FileEntry file = module.files.get("vdf/local001.vdf");
        assertEquals(42, file.fileSize);
        assertEquals(40, file.zipSize);
        assertEquals("abc", file.fileMd5);
        assertEquals("8.19.0.2", file.vdfVersion);
        // Element text is trimmed, so " 8.3.0 " gives "8.3.0".
        assertEquals("8.3.0", file.reqMinEngine);
        // An empty VdfDate inside FILE gives an empty string, not the module's date.
        assertEquals("", file.vdfDate);
        // Only SHA256 checksums of type FILE or ZIP fill these fields, so the later MD5 and
        // untyped entries leave them as f1 and z1.
        assertEquals("f1", file.fileSha256);
        assertEquals("z1", file.zipSha256);
        FileEntry bare = module.files.get("vdf/local002.vdf");
        // A FILE with only a NAME gets empty strings for the fields it lacks, so isEmpty needs no
        // null check.
        assertTrue(bare.fileSha256.isEmpty() && bare.fileMd5.isEmpty() && bare.reqMinEngine.isEmpty());
    }

    @Test
    public void refusesWhatIsNotAnUpdateWithAModule() {
        // Each input must raise ParseException: an UPDATE without a MODULE, a MODULE under another
        // root, and text that is not XML.
        for (String xml : new String[]{"<UPDATE></UPDATE>", "<OTHER><MODULE/></OTHER>", "not xml"}) {
            try {
                UpdateInfoParser.parse(xml);
                fail(xml);
            } catch (ParseException expected) {
            }
        }
    }

    @Test
    public void missingInfoFileGivesEmptyModule() throws Exception {
        // A file that does not exist gives a module with no files instead of an exception.
        assertTrue(UpdateInfoParser.verifyAndParseFile(new File("/nonexistent/x.info")).files.isEmpty());
    }

    @Test
    public void versionsOrderPartByPart() {
        // Parts compare as numbers, so 10 beats 9 in the second part.
        assertTrue(Version.parse("8.10").compareTo(Version.parse("8.9.9")) > 0);
        // Missing trailing parts count as zero.
        assertEquals(0, Version.parse("8.3.0").compareTo(Version.parse("8.3")));
        // Invalid input gives the shared INVALID instance, checked by identity.
        assertSame(Version.INVALID, Version.parse("8.x"));
        assertSame(Version.INVALID, Version.parse(""));
        assertEquals("8.3.62.118", Version.parse("8.3.62.118").toString());
        assertTrue(Version.ZERO.compareTo(Version.parse("0.0.1")) < 0);
    }
}

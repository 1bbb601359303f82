/*
 * Turns an XML update description into a ModuleEntry. verifyAndParseFile first requires
 * SecurityCheck to accept the file, then reads it as UTF-8 and passes the text to parse, which
 * finds the first MODULE under the UPDATE root. readModule collects its VdfDate and FILE children,
 * and readFileEntry fills a FileEntry.Builder from each FILE's child elements. Each reader starts
 * on its element's START_TAG and returns with the parser on that element's END_TAG, and skip
 * passes over any element not recognised.
 */
package com.brarilia.mavapi.update;

import android.util.Log;
import android.util.Xml;

import com.brarilia.mavapi.update.model.FileEntry;
import com.brarilia.mavapi.update.model.ModuleEntry;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import okio.BufferedSource;
import okio.Okio;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateInfoParser {
    // We don't use namespaces
    private static final String namespace = null;

    /**
     * The loop stops at the first END_TAG it meets, which is FILE's own only because every case
     * consumes its child completely. Attribute-valued children move to their END_TAG with nextTag,
     * which throws if they hold text or nested elements; text-valued ones go through readText.
     */
    private static FileEntry readFileEntry(XmlPullParser parser) throws IOException, XmlPullParserException {
        FileEntry.Builder builder = new FileEntry.Builder();
        parser.require(XmlPullParser.START_TAG, namespace, "FILE");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "NAME":
                    builder.setName(parser.getAttributeValue(null, "value"));
                    parser.nextTag();
                    break;

                case "FILEMD5":
                    builder.setFileMd5(parser.getAttributeValue(null, "value"));
                    parser.nextTag();
                    break;

                case "FILESIZE":
                    // parseLong throws NumberFormatException on a missing or non-numeric value,
                    // and parse does not catch it.
                    builder.setFileSize(Long.parseLong(parser.getAttributeValue(null, "value")));
                    parser.nextTag();
                    break;

                case "ZIPMD5":
                    builder.setZipMd5(parser.getAttributeValue(null, "value"));
                    parser.nextTag();
                    break;

                case "ZIPSIZE":
                    builder.setZipSize(Long.parseLong(parser.getAttributeValue(null, "value")));
                    parser.nextTag();
                    break;

                case "VdfVersion":
                    builder.setVdfVersion(readText(parser));
                    break;

                case "VdfDate":
                    builder.setVdfDate(readText(parser));
                    break;

                case "ReqMinEngine":
                    builder.setReqMinEngine(readText(parser));
                    break;

                case "CHECKSUM": {
                    String hashSource = parser.getAttributeValue("", "type");
                    String algorithm = parser.getAttributeValue("", "algorithm");
                    String value = parser.getAttributeValue("", "value");

                    // Only complete SHA256 checksums are stored: type=FILE with algorithm=SHA256
                    // sets fileSha256, type=ZIP sets zipSha256, type=PEFILE sets peFileSha256, and
                    // anything else is skipped.
                    if (hashSource.isEmpty() || algorithm.isEmpty() || value.isEmpty()) {
                        skip(parser);
                        break;
                    }

                    if (!algorithm.equals("SHA256")) {
                        skip(parser);
                        break;
                    }

                    switch (hashSource) {
                        case "FILE":
                            builder.setFileSha256(value);
                            parser.nextTag();
                            break;
                            
                        case "ZIP":
                            builder.setZipSha256(value);
                            parser.nextTag();
                            break;
                            
                        case "PEFILE":
                            builder.setPeFileSha256(value);
                            parser.nextTag();
                            break;
                            
                        default:
                            skip(parser);
                    }

                    break;
                }

                default: skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, namespace, "FILE");
        return builder.build();
    }

    private static ModuleEntry readModule(XmlPullParser parser) throws IOException, XmlPullParserException {
        String vdfDate = null;
        Map<String, FileEntry> files = new HashMap<>();

        parser.require(XmlPullParser.START_TAG, namespace, "MODULE");
        // NAME is an attribute of MODULE itself, so it is read before stepping into children; it
        // is null if absent.
        String name = parser.getAttributeValue(null, "NAME");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            if (tagName.equals("VdfDate")) {
                // At module level VdfDate comes from a value attribute, whereas inside FILE it is
                // read as element text.
                vdfDate = parser.getAttributeValue(null, "value");
                parser.nextTag();
            }
            else if (tagName.equals("FILE")) {
                FileEntry fileEntry = readFileEntry(parser);
                // Files are keyed by name, so a repeated name keeps only the last entry.
                files.put(fileEntry.name, fileEntry);
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, namespace, "MODULE");
        return new ModuleEntry(name, vdfDate, files);
    }

    /**
     * Returns the trimmed text and leaves the parser on the END_TAG; for an empty element next
     * already lands on END_TAG and the result is the empty string.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText().trim();
            parser.nextTag();
        }
        return result;
    }

    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Depth counts open elements from the current one: for <a><b/></a> it goes 1, 2, 1, 0 and
        // stops on a's END_TAG.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Only the first MODULE is read. Parser and I/O errors are logged and, like a document with no
     * MODULE, end in a ParseException at offset 0.
     */
    static ModuleEntry parse(String xmlString) throws ParseException {
        StringReader reader = new StringReader(xmlString);
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, the null namespace passed to require matches any tag.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);
            // Moves to the root element; require then fails unless it is UPDATE.
            parser.nextTag();

            parser.require(XmlPullParser.START_TAG, namespace, "UPDATE");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("MODULE"))
                    return readModule(parser);
                else {
                    skip(parser);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e("UpdateInfoParser", e.getMessage());
        } finally {
            // Runs on every path, including the early return of readModule's result.
            reader.close();
        }
        throw new ParseException("Can't parse module information", 0);
    }

    public static ModuleEntry verifyAndParseFile(File file) throws IOException, ParseException {
        // if file doesn't exist return an empty ModuleEntry
        if (!file.exists()) {
            return new ModuleEntry("", "", new HashMap<String, FileEntry>());
        }

        try {
            // The file must pass the integrity check before its contents are read, and a failure
            // throws FailedValidationException; an UnsatisfiedLinkError from the check, raised
            // when a native method can't be linked, is rethrown as ExceptionInInitializerError.
            if (!SecurityCheck.checkIntegrity(file.getAbsolutePath())) {
                throw new FailedValidationException("Validation failed for info file " +
                        file.getAbsolutePath());
            }
        } catch (UnsatisfiedLinkError err) {
            throw new ExceptionInInitializerError("Mavapi was not initialized successfully");
        }

        BufferedSource uis = Okio.buffer(Okio.source(file));
        // The whole file is read into memory as UTF-8 before parsing.
        String moduleString = uis.readUtf8();

        return parse(moduleString);
    }
}

/*
 * STAND-IN for the publisher of the definitions database that the definitions server hands out:
 * it writes a database file as anti.avengine.Engine reads it, a header in the engine's header
 * format, then one "MD5:Size:Name" line a definition.
 */
package com.brarilia.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

/**
 * Writes a definitions file in three parts: the header length as a little-endian int XORed with
 * 0x33333333, the header bytes each XORed with 0x33, then one ASCII line per definition, each
 * ending in a newline; definition builds such a line from a sample's lower-case hex MD5, byte
 * count and name.
 */
public final class DefinitionsPublisher {
    private static final long TICKS_AT_1970 = 621355968000000000L;
    private static final int LIBRARY_ID = 2;

    private DefinitionsPublisher() {
    }

    /** The definition line of a sample: its MD5, its size and the detection name. */
    public static String definition(byte[] sample, String name) throws NoSuchAlgorithmException {
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(sample)) {
            md5.append(String.format("%02x", b));
        }
        return md5 + ":" + sample.length + ":" + name;
    }

    public static void write(File file, int version, Date buildDate, List<String> definitions) throws IOException {
        ByteBuffer body = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        body.put((byte) 0).putInt(1).putInt(-1).putInt(1).putInt(0);
        body.put((byte) 12).putInt(LIBRARY_ID);
        putString(body, "Definitions");
        body.put((byte) 5).putInt(1);
        putString(body, "Header");
        body.putInt(2);
        putString(body, "Version");
        putString(body, "Date");
        body.put(new byte[6]).put(new byte[4]).putInt(LIBRARY_ID);
        body.put((byte) 6).putInt(3);
        putString(body, file.getName());
        body.putInt(version)
                .putLong(buildDate.getTime() * 10000L + TICKS_AT_1970)
                .putInt(definitions.size())
                .putInt(0);
        body.put((byte) 6).putInt(4);
        putString(body, file.getName());
        body.put((byte) 11);

        byte[] header = new byte[body.position()];
        body.flip();
        body.get(header);
        for (int i = 0; i < header.length; i++) {
            header[i] ^= 0x33;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(header.length ^ 0x33333333).array());
        out.write(header);
        out.write(String.join("\n", definitions).concat("\n").getBytes(StandardCharsets.US_ASCII));
        Files.write(file.toPath(), out.toByteArray());
    }

    private static void putString(ByteBuffer buffer, String text) {
        buffer.put((byte) text.length()).put(text.getBytes(StandardCharsets.US_ASCII));
    }
}

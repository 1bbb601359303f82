/*
 * Parses dotted version text into non-negative integer parts and orders versions part by part,
 * reading missing trailing parts as 0. Text that is null, blank, non-numeric, negative or too
 * large for an int gives the shared INVALID instance, which has no parts.
 */
package com.brarilia.mavapi.update.model;

import java.util.Arrays;

/**
 * A dotted version such as "8.3.62.118", ordered part by part; a missing part counts as 0.
 */
public class Version implements Comparable<Version> {
    /** What {@link #parse(String)} gives for a text that isn't a version. */
    public static final Version INVALID = new Version(new int[0]);
    /**
     * Its compareTo against "0", "0.0" or INVALID is 0, since missing parts read as 0.
     */
    public static final Version ZERO = new Version(new int[]{0});

    private final int[] parts;

    private Version(int[] parts) {
        this.parts = parts;
    }

    public static Version parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return INVALID;
        }
        // String.split drops trailing empty fields, so "1.2." parses as 1.2, while "1..2" has an
        // empty middle field that fails parseInt and gives INVALID.
        String[] fields = text.trim().split("\\.");
        int[] parts = new int[fields.length];
        try {
            for (int i = 0; i < fields.length; i++) {
                parts[i] = Integer.parseInt(fields[i]);
                // "-1" parses as an int, so negative parts are caught here; "99999999999"
                // overflows and fails parseInt instead.
                if (parts[i] < 0) {
                    return INVALID;
                }
            }
        } catch (NumberFormatException e) {
            return INVALID;
        }
        return new Version(parts);
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return Integer.compare(mine, theirs);
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        // Compares the stored parts exactly, so "1.0" and "1" are not equal although compareTo
        // gives 0.
        return other instanceof Version && Arrays.equals(parts, ((Version) other).parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }

    @Override
    public String toString() {
        // An identity check: only the INVALID constant, which parse returns for bad text, prints
        // as "invalid".
        if (this == INVALID) {
            return "invalid";
        }
        StringBuilder text = new StringBuilder();
        for (int part : parts) {
            if (text.length() > 0) {
                text.append('.');
            }
            text.append(part);
        }
        return text.toString();
    }
}

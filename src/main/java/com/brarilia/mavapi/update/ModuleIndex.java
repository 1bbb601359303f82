/*
 * Parses a text of "name=checksum" lines into a sorted map of file names to checksums and compares
 * two indexes by that map alone.
 */
package com.brarilia.mavapi.update;

import java.util.Map;
import java.util.TreeMap;

/**
 * Index of a module's files: one "name=checksum" line a file.
 */
@Deprecated
public class ModuleIndex {
    /**
     * Names are kept sorted; equals and hashCode depend only on these pairs.
     */
    private final Map<String, String> files = new TreeMap<>();

    @Override
    public boolean equals(Object other) {
        return other instanceof ModuleIndex && files.equals(((ModuleIndex) other).files);
    }

    @Override
    public int hashCode() {
        return files.hashCode();
    }

    public static class Parse {
        private Parse() {
        }

        /**
         * Blank lines are skipped; a line without "=" is an error.
         */
        public static ModuleIndex fromString(String text) {
            ModuleIndex index = new ModuleIndex();
            for (String line : text.split("\n")) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                // Only the first "=" splits the line: "a=b=c" gives the name "a" and the checksum
                // "b=c".
                int separator = line.indexOf('=');
                if (separator < 0) {
                    throw new IllegalArgumentException("Bad index line: " + line);
                }
                // Both sides are trimmed, and a name that appears twice keeps the checksum of its
                // last line.
                index.files.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
            }
            return index;
        }
    }
}

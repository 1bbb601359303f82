package com.brarilia.mavapi.update.model;

import java.util.Map;

/**
 * One MODULE of an update info: its files by name.
 */
public class ModuleEntry {
    public final String name;
    public final String vdfDate;
    public final Map<String, FileEntry> files;

    public ModuleEntry(String name, String vdfDate, Map<String, FileEntry> files) {
        this.name = name;
        this.vdfDate = vdfDate;
        this.files = files;
    }
}

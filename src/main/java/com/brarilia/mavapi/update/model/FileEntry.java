/*
 * Immutable description of one file in a module's update info: its path-like name, sizes,
 * checksums of the file and of its zip, and version data. The Builder starts every text at "" and
 * every size at 0 and turns null text into "", so a built entry never holds null. Downloader reads
 * name, fileSize, fileSha256 and fileMd5 to place and check a downloaded file.
 */
package com.brarilia.mavapi.update.model;

/**
 * One FILE of a module's update info. A value that the info doesn't give is "" (or 0).
 */
public class FileEntry {
    /**
     * A path that may contain "/"; Downloader keeps only its last segment as the file name.
     */
    public final String name;
    public final String fileMd5;
    /**
     * Downloader checks the size only when it is above 0, so 0 means no size check.
     */
    public final long fileSize;
    public final String zipMd5;
    public final long zipSize;
    public final String vdfVersion;
    public final String vdfDate;
    public final String reqMinEngine;
    /**
     * When not empty, Downloader checks this value instead of fileMd5, comparing it without regard
     * to case.
     */
    public final String fileSha256;
    public final String zipSha256;
    public final String peFileSha256;

    /**
     * The values are copied out of the builder, so setting a builder field after build() doesn't
     * alter the built entry.
     */
    private FileEntry(Builder builder) {
        name = builder.name;
        fileMd5 = builder.fileMd5;
        fileSize = builder.fileSize;
        zipMd5 = builder.zipMd5;
        zipSize = builder.zipSize;
        vdfVersion = builder.vdfVersion;
        vdfDate = builder.vdfDate;
        reqMinEngine = builder.reqMinEngine;
        fileSha256 = builder.fileSha256;
        zipSha256 = builder.zipSha256;
        peFileSha256 = builder.peFileSha256;
    }

    /**
     * Each setter returns the builder for chaining; a field whose setter is never called keeps ""
     * or 0.
     */
    public static class Builder {
        private String name = "";
        private String fileMd5 = "";
        private long fileSize = 0;
        private String zipMd5 = "";
        private long zipSize = 0;
        private String vdfVersion = "";
        private String vdfDate = "";
        private String reqMinEngine = "";
        private String fileSha256 = "";
        private String zipSha256 = "";
        private String peFileSha256 = "";

        // A null value, such as a missing attribute, keeps ""
        private static String orEmpty(String value) {
            return value == null ? "" : value;
        }

        public Builder setName(String name) {
            this.name = orEmpty(name);
            return this;
        }

        public Builder setFileMd5(String fileMd5) {
            this.fileMd5 = orEmpty(fileMd5);
            return this;
        }

        /**
         * No range check: a negative size is stored as given and, like 0, skips Downloader's size
         * check.
         */
        public Builder setFileSize(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public Builder setZipMd5(String zipMd5) {
            this.zipMd5 = orEmpty(zipMd5);
            return this;
        }

        public Builder setZipSize(long zipSize) {
            this.zipSize = zipSize;
            return this;
        }

        public Builder setVdfVersion(String vdfVersion) {
            this.vdfVersion = orEmpty(vdfVersion);
            return this;
        }

        public Builder setVdfDate(String vdfDate) {
            this.vdfDate = orEmpty(vdfDate);
            return this;
        }

        public Builder setReqMinEngine(String reqMinEngine) {
            this.reqMinEngine = orEmpty(reqMinEngine);
            return this;
        }

        public Builder setFileSha256(String fileSha256) {
            this.fileSha256 = orEmpty(fileSha256);
            return this;
        }

        public Builder setZipSha256(String zipSha256) {
            this.zipSha256 = orEmpty(zipSha256);
            return this;
        }

        public Builder setPeFileSha256(String peFileSha256) {
            this.peFileSha256 = orEmpty(peFileSha256);
            return this;
        }

        /**
         * Each call builds a new entry from the current values, so one builder can build several
         * entries.
         */
        public FileEntry build() {
            return new FileEntry(this);
        }
    }
}

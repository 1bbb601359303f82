/*
 * Builds the gen_data object for one file: dex size, the installer's APK hash, package details and
 * certificate hashes. The package-private constructor, used by FileRecord.create, turns a zero dex
 * size, a blank parent hash, empty package info or a hash list with no non-empty entry into null,
 * so each is omitted.
 */
package com.brarilia.mavapi.apc.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FileGenData {

    @SerializedName(value = "dex_size")
    private Long dexSize;

    @SerializedName(value = "parent_apk_sha256")
    private String parentApkSha256;

    @SerializedName(value = "package_info")
    private AppPackageInfo packageInfo;

    @SerializedName(value = "certificate_hash")
    private List<String> certificateHashes;

    FileGenData(Long dexSize, String parentApkSha256, AppPackageInfo packageInfo, List<String> certificateHashes) {
        this.dexSize = Sanitizer.nullIfZero(dexSize);
        this.parentApkSha256 = Sanitizer.nullIfBlank(parentApkSha256);
        this.packageInfo = Sanitizer.nullIfEmpty(packageInfo);
        this.certificateHashes = Sanitizer.nullIfNoneSet(certificateHashes);
    }
}

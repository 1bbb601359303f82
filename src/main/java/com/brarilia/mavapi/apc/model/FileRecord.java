/*
 * Builds the per-file JSON value that ApcClient stores under each SHA-256 key: the file size plus
 * generated data taken from a PackageRecord.
 */
package com.brarilia.mavapi.apc.model;

import com.brarilia.mavapi.storage.db.PackageRecord;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class FileRecord {

    @SerializedName(value = "size")
    private Long size;

    @SerializedName(value = "gen_data")
    private FileGenData genData;

    public FileRecord(Long size, FileGenData genData) {
        this.size = size;
        this.genData = genData;
    }

    public static FileRecord create(PackageRecord record, String parentSha256) {
        AppPackageInfo pi = new AppPackageInfo(record.packageName, record.versionName, record.versionCode.longValue(), record.packageInstaller, record.homeActivity, record.launcherActivity, record.launcherIconPresent, record.deviceAdmin, record.systemApp, record.sdkMinVersion, record.sdkTargetVersion);

        // Certificate hashes are stored comma-joined; for example, "a,b" becomes [a, b], and an
        // empty string splits to [""], which nullIfNoneSet then drops.
        FileGenData genData = new FileGenData(record.dexSize, parentSha256, pi, (record.certificateHashes != null ? Arrays.asList(record.certificateHashes.split(",")) : null));
        // Unlike dexSize, size is passed through without normalization.
        return new FileRecord(record.size, genData);
    }
}

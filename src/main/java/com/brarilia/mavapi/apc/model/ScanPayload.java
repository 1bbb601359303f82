/*
 * Serves as both the scan request body and the parsed reply. sha256 stays a raw JsonElement: in a
 * request it maps each hash to a FileRecord, and in a reply to a verdict that ApcClient decodes
 * into a ResultEntry.
 */
package com.brarilia.mavapi.apc.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class ScanPayload {

    @SerializedName(value = "sha256")
    private JsonElement sha256;

    @SerializedName(value = "metadata")
    private OsMetadata metadata;

    @SerializedName(value = "flags")
    private Integer flags;

    public ScanPayload(JsonElement sha256, OsMetadata metadata, Integer flags) {
        this.sha256 = sha256;
        this.metadata = metadata;
        this.flags = flags;
    }

    public JsonElement getSha256() {
        return sha256;
    }
}

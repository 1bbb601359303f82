/*
 * Gson target for one verdict in a scan reply. ApcClient reads det_name, ttl in seconds and cat,
 * and does not read known.
 */
package com.brarilia.mavapi.apc.model;

import com.google.gson.annotations.SerializedName;

public class ResultEntry {

    @SerializedName(value = "known")
    Boolean known;

    @SerializedName(value = "det_name")
    String detectionName;

    @SerializedName(value = "ttl")
    Long ttl;

    @SerializedName(value = "cat")
    Integer category;
}

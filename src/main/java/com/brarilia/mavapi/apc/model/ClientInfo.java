/*
 * Groups SDK, device and config details into the extra block of OsMetadata. Each part that reports
 * itself empty is stored as null. isEmpty is true only when all three parts were dropped, which
 * lets OsMetadata omit extra entirely.
 */
package com.brarilia.mavapi.apc.model;

import com.google.gson.annotations.SerializedName;

public class ClientInfo {

    @SerializedName(value = "sdk_info")
    private SdkInfo sdkInfo;

    @SerializedName(value = "device_info")
    private DeviceInfo deviceInfo;

    @SerializedName(value = "config_info")
    private ApcConfigInfo configInfo;

    public ClientInfo(SdkInfo sdkInfo, DeviceInfo deviceInfo, ApcConfigInfo configInfo) {
        this.sdkInfo = Sanitizer.nullIfEmpty(sdkInfo);
        this.deviceInfo = Sanitizer.nullIfEmpty(deviceInfo);
        this.configInfo = Sanitizer.nullIfEmpty(configInfo);
    }

    public boolean isEmpty() {
        return (sdkInfo == null) && (deviceInfo == null) && (configInfo == null);
    }
}

/*
 * Carries five identifying strings as the sdk_info object, with each blank value turned into null,
 * and isEmpty reports when all five are null. ApcClient.submitScan fills the positions in order
 * with its SDK version string, appId, appSecret, licenseKey and "mavapi". Those values therefore
 * appear under product_version, engine_version, vdf_version, avkccert_version and type.
 */
package com.brarilia.mavapi.apc.model;

import com.google.gson.annotations.SerializedName;

public class SdkInfo {

    @SerializedName(value = "product_version")
    private String productVersion;

    @SerializedName(value = "engine_version")
    private String engineVersion;

    @SerializedName(value = "vdf_version")
    private String vdfVersion;

    @SerializedName(value = "avkccert_version")
    private String avkcCertVersion;

    @SerializedName(value = "type")
    private String type;

    public SdkInfo(String productVersion, String engineVersion, String vdfVersion, String avkcCertVersion, String type) {
        this.productVersion = Sanitizer.nullIfBlank(productVersion);
        this.engineVersion = Sanitizer.nullIfBlank(engineVersion);
        this.vdfVersion = Sanitizer.nullIfBlank(vdfVersion);
        this.avkcCertVersion = Sanitizer.nullIfBlank(avkcCertVersion);
        this.type = Sanitizer.nullIfBlank(type);
    }

    public boolean isEmpty() {
        return (productVersion == null) && (engineVersion == null) && (vdfVersion == null) && (avkcCertVersion == null) && (type == null);
    }
}

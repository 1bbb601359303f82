/*
 * Carries the configured APC URL, country code and reserved value as the config_info object. Blank
 * strings become null so Gson omits them, and isEmpty lets ClientInfo drop the whole object when
 * nothing is set.
 */
package com.brarilia.mavapi.apc.model;

import com.google.gson.annotations.SerializedName;

public class ApcConfigInfo {

    @SerializedName(value = "apc_url")
    private String apcUrl;

    @SerializedName(value = "country_code")
    private String countryCode;

    @SerializedName(value = "reserved")
    private String reserved;

    public ApcConfigInfo(String apcUrl, String countryCode, String reserved) {
        this.apcUrl = Sanitizer.nullIfBlank(apcUrl);
        this.countryCode = Sanitizer.nullIfBlank(countryCode);
        this.reserved = Sanitizer.nullIfBlank(reserved);
    }

    public boolean isEmpty() {
        return (apcUrl == null) && (countryCode == null) && (reserved == null);
    }
}

/*
 * Forms the metadata object of a scan request. It holds a per-user random id, OS version numbers,
 * an OS type, a CPU architecture code, the default locale language and the ClientInfo extra block.
 * Numbers are stored as given, while blank strings and an empty ClientInfo become null.
 * CpuArchDetector maps the device's primary ABI to a small numeric code.
 */
package com.brarilia.mavapi.apc.model;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

public class OsMetadata {

    @SerializedName(value = "user_randid")
    private String userRandid;

    @SerializedName(value = "os_vmajor")
    private Integer osVersionMajor;

    @SerializedName(value = "os_vminor")
    private Integer osVersionMinor;

    @SerializedName(value = "os_vbuild")
    private Integer osVersionBuild;

    @SerializedName(value = "os_type")
    private Integer osType;

    @SerializedName(value = "os_arch")
    private Integer osArch;

    @SerializedName(value = "os_lang")
    private String osLang;

    @SerializedName(value = "extra")
    private ClientInfo extra;

    public OsMetadata(String userRandid, int vmajor, int vminor, int vbuild, int type, int arch, String lang, ClientInfo extra) {
        this.userRandid = Sanitizer.nullIfBlank(userRandid);
        this.osVersionMajor = vmajor;
        this.osVersionMinor = vminor;
        this.osVersionBuild = vbuild;
        this.osType = type;
        this.osArch = arch;
        this.osLang = Sanitizer.nullIfBlank(lang);
        this.extra = Sanitizer.nullIfEmpty(extra);
    }

    public static class CpuArchDetector {
        /**
         * @return 1=x86, 2=x64, 7=arm, 255=other
         */
        public static int detectArch() {
            String arch;
            // SUPPORTED_ABIS exists from API 21, and its first entry is the preferred ABI; older
            // releases fall back to CPU_ABI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                arch = Build.SUPPORTED_ABIS[0];
            } else {
                arch = Build.CPU_ABI;
            }

            // Any ABI starting with "arm", such as armeabi-v7a or arm64-v8a, gives 7. Only exact
            // x86_64 and x86 get their own codes; anything else gives 255.
            if (arch.toLowerCase().startsWith("arm")) {
                return 7;
            } else if (arch.toLowerCase().equals("x86_64")) {
                return 2;
            } else if (arch.toLowerCase().equals("x86")) {
                return 1;
            } else {
                return 255;
            }
        }
    }
}

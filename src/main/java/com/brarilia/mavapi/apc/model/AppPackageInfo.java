/*
 * Describes one installed package as the package_info object inside a file's gen_data. The
 * constructor normalizes its input: blank strings, a zero version code and SDK levels of -1 become
 * null, so Gson leaves them out. isEmpty ignores the three flag fields, so a record with only
 * launcher, admin or system flags set still counts as empty and FileGenData drops it.
 */
package com.brarilia.mavapi.apc.model;

import com.google.gson.annotations.SerializedName;

public class AppPackageInfo {

    @SerializedName(value = "package_name")
    private String packageName;

    @SerializedName(value = "version_name")
    private String versionName;

    @SerializedName(value = "version_code")
    private Long versionCode;

    @SerializedName(value = "package_installer")
    private String packageInstaller;

    @SerializedName(value = "home_activity")
    private String homeActivity;

    @SerializedName(value = "launcher_activity")
    private String launcherActivity;

    @SerializedName(value = "launcher_icon_present")
    private Integer launcherIconPresent;

    @SerializedName(value = "device_admin")
    private Integer deviceAdmin;

    @SerializedName(value = "system_app")
    private Integer systemApp;

    @SerializedName(value = "sdk_min_version")
    private Integer sdkMinVersion;

    @SerializedName(value = "sdk_target_version")
    private Integer sdkTargetVersion;

    public AppPackageInfo(String packageName, String versionName, Long versionCode, String installer, String home, String launcher, Integer launcherPresent, Integer devAdmin, Integer sysApp, Integer minVer, Integer tVer) {
        this.packageName = Sanitizer.nullIfBlank(packageName);
        this.versionName = Sanitizer.nullIfBlank(versionName);
        // Zero means an unknown version; for example, 0L becomes null while 42L is kept.
        this.versionCode = Sanitizer.nullIfZero(versionCode);
        this.packageInstaller = Sanitizer.nullIfBlank(installer);
        this.homeActivity = Sanitizer.nullIfBlank(home);
        this.launcherActivity = Sanitizer.nullIfBlank(launcher);
        // The three flags are stored as given, with no normalization; a null flag is still omitted
        // from the JSON.
        this.launcherIconPresent = launcherPresent;
        this.deviceAdmin = devAdmin;
        this.systemApp = sysApp;
        // -1 marks an unset SDK level; for example, -1 becomes null while 21 is kept.
        this.sdkMinVersion = Sanitizer.nullIfUnset(minVer);
        this.sdkTargetVersion = Sanitizer.nullIfUnset(tVer);
    }

    public boolean isEmpty() {
        return (packageName == null) &&
                (versionName == null) &&
                (versionCode == null) &&
                (packageInstaller == null) &&
                (homeActivity == null) &&
                (launcherActivity == null) &&
                (sdkMinVersion == null) &&
                (sdkTargetVersion == null);
    }
}

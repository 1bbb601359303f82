package com.brarilia.mavapi.storage.db;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.brarilia.mavapi.apc.filter.cache.CertRecord;
import com.brarilia.mavapi.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An installed package or an APK file, as it is sent to the APC service, with the service's
 * answer for it.
 */
@Entity(tableName = "package_records")
public class PackageRecord {
    private static final String TAG = "PackageRecord";

    /** The package name; for an APK file that can't be read as a package, its path. */
    @PrimaryKey
    @NonNull
    public String packageName = "";
    public String sha256;
    public Long size;
    /** Size of the APK's classes.dex */
    public Long dexSize;
    public String versionName;
    @NonNull
    public Long versionCode = 0L;
    public String packageInstaller;
    public String homeActivity;
    public String launcherActivity;
    public Integer launcherIconPresent;
    public Integer deviceAdmin;
    public Integer systemApp;
    public Integer sdkMinVersion = -1;
    public Integer sdkTargetVersion = -1;
    /** SHA-256 of the first signing certificate */
    public String signature;
    /** SHA-256 of each signing certificate, separated by commas */
    public String certificateHashes;
    /** -1 when not known */
    public long installDate = -1;
    /** -1 when not known */
    public long lastUpdateDate = -1;
    /** {@link com.brarilia.mavapi.MavapiAPC.Result} category that the APC service gave */
    public Integer category;
    public String detectionName;
    /** Time in ms until which the APC service's answer holds */
    public Long expiresAt;

    public static PackageRecord fromInstalledPackage(Context context, PackageManager pm, PackageInfo info) {
        PackageRecord record = fromArchive(info.applicationInfo.sourceDir, info);
        record.installDate = info.firstInstallTime;
        record.lastUpdateDate = info.lastUpdateTime;
        try {
            record.packageInstaller = pm.getInstallerPackageName(info.packageName);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "No installer for " + info.packageName);
        }

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(info.packageName);
        ResolveInfo homeInfo = pm.resolveActivity(home, 0);
        record.homeActivity = homeInfo != null && homeInfo.activityInfo != null ? homeInfo.activityInfo.name : null;

        Intent launcher = pm.getLaunchIntentForPackage(info.packageName);
        record.launcherActivity = launcher != null && launcher.getComponent() != null
                ? launcher.getComponent().getClassName() : null;
        record.launcherIconPresent = record.launcherActivity != null ? 1 : 0;

        List<ResolveInfo> admins = pm.queryBroadcastReceivers(
                new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(info.packageName), 0);
        record.deviceAdmin = admins != null && !admins.isEmpty() ? 1 : 0;
        record.systemApp = (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? 1 : 0;
        return record;
    }

    /**
     * @param info the package read from the file, or null when it couldn't be read
     */
    public static PackageRecord fromArchive(String path, PackageInfo info) {
        PackageRecord record = new PackageRecord();
        record.packageName = info != null ? info.packageName : path;
        File file = new File(path);
        record.sha256 = FileUtils.computeChecksumForFile(file, "SHA-256");
        record.size = file.length();
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry dex = zip.getEntry("classes.dex");
            record.dexSize = dex != null ? dex.getSize() : 0L;
        } catch (IOException e) {
            Log.w(TAG, "Cannot read " + path + " as an archive");
        }
        if (info == null) {
            return record;
        }
        record.versionName = info.versionName;
        record.versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : (long) info.versionCode;
        if (info.applicationInfo != null) {
            record.sdkMinVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? info.applicationInfo.minSdkVersion : -1;
            record.sdkTargetVersion = info.applicationInfo.targetSdkVersion;
        }
        List<String> certificates = CertRecord.fromPackageInfo(info).certificates;
        if (!certificates.isEmpty()) {
            record.signature = certificates.get(0);
            record.certificateHashes = String.join(",", certificates);
        }
        return record;
    }
}

package com.brarilia.mavapi.apc.filter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.brarilia.mavapi.Mavapi;
import com.brarilia.mavapi.MavapiConfig;
import com.brarilia.mavapi.Updater;
import com.brarilia.mavapi.UpdaterResult;
import com.brarilia.mavapi.apc.filter.cache.CertRecord;
import com.brarilia.mavapi.update.ModuleAVKCCert;
import com.brarilia.mavapi.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Verifies packages through their signing certificates: a package is trusted when each of its
 * certificates is in the loaded AVKCCert file ({@link ModuleAVKCCert#fileName}, one certificate
 * SHA-256 in hex a line). The certificates of each package are kept here, and saved by
 * {@link #checkpoint()}.
 */
public class PackageCache {
    private static final String TAG = "PackageCache";
    private static final String RECORDS_FILE = "avkccert_records";

    private static volatile Set<String> trustedCertificates = Collections.emptySet();

    private final File recordsFile;
    private final HashMap<String, CertRecord> records = new HashMap<>();

    /**
     * Reads back the records that the last {@link #checkpoint()} saved.
     */
    public PackageCache(Context context) {
        recordsFile = new File(context.getFilesDir(), RECORDS_FILE);
        try {
            if (recordsFile.exists()) {
                for (String line : Files.readAllLines(recordsFile.toPath(), StandardCharsets.UTF_8)) {
                    int separator = line.indexOf('=');
                    if (separator > 0) {
                        String certificates = line.substring(separator + 1);
                        records.put(line.substring(0, separator), new CertRecord(certificates.isEmpty()
                                ? new ArrayList<String>() : Arrays.asList(certificates.split(","))));
                    }
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot read " + recordsFile, e);
        }
    }

    /**
     * Loads the trusted certificates; the ones loaded before stay when the file can't be read or
     * holds a line that is not a SHA-256.
     */
    public static boolean loadFromFile(String path) {
        Set<String> certificates = new HashSet<>();
        try {
            for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (!line.matches("[0-9a-fA-F]{64}")) {
                    Log.e(TAG, "Not a certificate SHA-256 in " + path + ": " + line);
                    return false;
                }
                certificates.add(line.toLowerCase());
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + path + ": " + e);
            return false;
        }
        trustedCertificates = certificates;
        Log.i(TAG, "Loaded " + certificates.size() + " trusted certificates from " + path);
        return true;
    }

    /**
     * Updates the AVKCCert file from the given servers.
     *
     * @return true when the update is done or the file was already up to date
     */
    public static boolean updateFromServers(Context context, MavapiConfig.UpdateServer... servers) {
        MavapiConfig.Builder builder = new MavapiConfig.Builder(context)
                .setTargetModules(ModuleAVKCCert.moduleName)
                .setUpdateServers(servers);
        if (Mavapi.getConfig() != null) {
            builder.setInstallPath(Mavapi.getConfig().getInstallPath());
        }
        UpdaterResult result = new Updater().download(builder.build());
        Log.i(TAG, "AVKCCert update: " + result);
        return result == UpdaterResult.DONE || result == UpdaterResult.UP_TO_DATE;
    }

    /**
     * Updates the AVKCCert file from the servers of the SDK's configuration, or else from the
     * default ones.
     */
    public static boolean updateFromDefaultServers(Context context) {
        MavapiConfig config = Mavapi.getConfig() != null ? Mavapi.getConfig() : new MavapiConfig.Builder(context).build();
        return updateFromServers(context, config.getUpdateServers().toArray(new MavapiConfig.UpdateServer[0]));
    }

    /**
     * Keeps a record for each of the given packages, and only for them.
     */
    public synchronized void syncPackages(Map<String, PackageInfo> packages) {
        records.clear();
        for (PackageInfo info : packages.values()) {
            records.put(info.packageName, CertRecord.fromPackageInfo(info));
        }
    }

    public synchronized void addPackage(PackageInfo info) {
        records.put(info.packageName, CertRecord.fromPackageInfo(info));
    }

    public synchronized void removePackage(String packageName) {
        records.remove(packageName);
    }

    /**
     * @return a copy of the records, by package name
     */
    public synchronized HashMap<String, CertRecord> getRecordMap() {
        return new HashMap<>(records);
    }

    /**
     * @return true when the package has a record in the map and that record is trusted
     */
    public boolean verifyPackage(String packageName, Map<String, CertRecord> recordMap) {
        CertRecord record = recordMap.get(packageName);
        return record != null && isTrusted(record);
    }

    public boolean isTrusted(CertRecord record) {
        Set<String> trusted = trustedCertificates;
        return !record.certificates.isEmpty() && trusted.containsAll(record.certificates);
    }

    /**
     * Saves the records, one "package=certificate,certificate" line a package.
     */
    public synchronized void checkpoint() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, CertRecord> record : records.entrySet()) {
            text.append(record.getKey()).append('=')
                    .append(String.join(",", record.getValue().certificates)).append('\n');
        }
        try {
            FileUtils.writeTextToFile(recordsFile.getPath(), text.toString());
        } catch (IOException e) {
            Log.e(TAG, "Cannot save " + recordsFile, e);
        }
    }
}

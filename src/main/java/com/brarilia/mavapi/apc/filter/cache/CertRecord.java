package com.brarilia.mavapi.apc.filter.cache;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;

import com.brarilia.mavapi.utils.Hashes;

import java.util.ArrayList;
import java.util.List;

/**
 * The signing certificates of a package, as the lower-case hex SHA-256 of each.
 */
public class CertRecord {
    public final List<String> certificates;

    public CertRecord(List<String> certificates) {
        this.certificates = certificates;
    }

    /**
     * Reads the signing info from API 28 on, and the signatures before; a package read without
     * either gives a record with no certificate.
     */
    public static CertRecord fromPackageInfo(PackageInfo info) {
        Signature[] signatures = info.signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            signatures = info.signingInfo.getApkContentsSigners();
        }
        List<String> certificates = new ArrayList<>();
        if (signatures != null) {
            for (Signature signature : signatures) {
                certificates.add(Hashes.sha256(signature.toByteArray()));
            }
        }
        return new CertRecord(certificates);
    }
}

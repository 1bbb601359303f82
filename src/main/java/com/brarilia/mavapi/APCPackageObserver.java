/*
 * Keeps the APC package database and the certificate cache in step with single package install and
 * removal events. onAppModified packs a package name and action into an intent and queues it with
 * job id 1001. onHandleWork later hands that intent to synchronizePackageInfo with the application
 * context. The work relies on the shared MavapiAPC.apcDb and avkccert statics, so MavapiAPC must
 * be initialized first or the event is dropped with a log.
 */
package com.brarilia.mavapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.brarilia.mavapi.storage.db.PackageRecord;

/**
 * Job service that keeps the APC database in sync with package added/removed events.
 */
public class APCPackageObserver extends JobIntentService {
    private final static String TAG = APCPackageObserver.class.getName();
    // Intent parameters
    public static String EXTRA_PACKAGE_NAME = "extra_package_name";
    public static String EXTRA_PACKAGE_ACTION = "extra_package_action";


    public static void onAppModified(Context context, String pkgName, String action){
        Intent enqueuerIntent = new Intent();
        enqueuerIntent.putExtra(EXTRA_PACKAGE_NAME, pkgName);
        enqueuerIntent.putExtra(EXTRA_PACKAGE_ACTION, action);

        // JobIntentService expects every enqueue for one service class to use the same job id, so
        // keep 1001 fixed.
        enqueueWork(context, APCPackageObserver.class, 1001, enqueuerIntent);
    }

    /**
     * Handles a package added/removed intent: stores or deletes the package record
     * in the APC database and updates the certificate cache accordingly.
     *
     * @param context context used to access the package manager
     * @param intent  intent carrying the package name and the action
     */
    public static void synchronizePackageInfo(Context context, @NonNull Intent intent) {
        String pkgName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
        String action = intent.getStringExtra(EXTRA_PACKAGE_ACTION);

        // Both extras are required; if either is null the call only logs and nothing is written.
        if (pkgName == null || action == null) {
            Log.e(TAG, "Bad Intent. Missing either " + EXTRA_PACKAGE_NAME + " or " + EXTRA_PACKAGE_ACTION);
            return;
        }
        if (MavapiAPC.apcDb == null) {
            Log.e(TAG, "MavapiAPC is not initialized");
            return;
        }
        Log.d(TAG, "Received action '" + action + "' for package '" + pkgName + "'");

        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED: {
                PackageManager packageManager = context.getPackageManager();
                try {
                    // API 28 and newer are asked for signing certificates, older releases for the
                    // signatures field.
                    PackageInfo packageInfo = packageManager.getPackageInfo(
                            pkgName,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES
                    );

                    PackageRecord r = PackageRecord.fromInstalledPackage(
                            context,
                            packageManager,
                            packageInfo);

                    // The record is stored before the cache update, so a failed insert leaves
                    // avkccert unchanged; any lookup or storage exception is logged and swallowed.
                    MavapiAPC.apcDb.packageDao().insert(r);
                    MavapiAPC.avkccert.addPackage(packageInfo);
                } catch (Exception e) {
                    Log.e(TAG, "Unexpected error: ", e);
                }
                break;
            }
            case Intent.ACTION_PACKAGE_REMOVED:
                try {
                    // Removal works from the name alone because the package can no longer be
                    // looked up.
                    MavapiAPC.apcDb.packageDao().deleteByPackageName(pkgName);
                    MavapiAPC.avkccert.removePackage(pkgName);
                } catch (Exception e) {
                    Log.e(TAG, "Unexpected error: ", e);
                }
                break;
            // Any other action string is logged and has no effect.
            default:
                Log.w(TAG, "Unknown action: '" + action + "'");
                break;
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Handle incoming order to update the package cache
        synchronizePackageInfo(getApplicationContext(), intent);
    }
}

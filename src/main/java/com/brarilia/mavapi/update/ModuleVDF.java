/*
 * Update step for the VDF files in the config's VDF path, checked by opening a throwaway
 * MavapiScanner. Engine and VDF versions are static, shared by every instance and guarded by one
 * lock, and are refreshed each time checkScanner succeeds. The expected order is beforeUpdate,
 * which refuses while scanners exist, checks the key files through KeyStatus and reads the current
 * versions; then beforeDownload, which prunes files already present and rejects updates needing a
 * newer engine; then afterDownload, which probes again and records the key outcome.
 */
package com.brarilia.mavapi.update;

import android.content.Context;
import android.util.Log;

import com.brarilia.mavapi.MavapiConfig;
import com.brarilia.mavapi.MavapiException;
import com.brarilia.mavapi.MavapiScanner;
import com.brarilia.mavapi.UpdaterResult;
import com.brarilia.mavapi.update.model.FileEntry;
import com.brarilia.mavapi.update.model.ModuleEntry;
import com.brarilia.mavapi.update.model.Version;
import com.brarilia.mavapi.utils.FileUtils;

import java.io.File;
import java.util.Iterator;

public class ModuleVDF implements Module {

    private static Object lock = new Object();
    /**
     * Both versions stay INVALID until a scanner probe succeeds; beforeDownload skips its engine
     * check while engineVersion is INVALID.
     */
    private static Version vdfVersion = Version.INVALID;
    private static Version engineVersion = Version.INVALID;
    private MavapiConfig config;
    /**
     * Set by beforeUpdate when its probe reported ERROR_INVALID_VDF.
     */
    private boolean noInitialVdfs = false;
    private KeyStatus keyStatus;


    public static final String moduleName = "axvdf-common-int";

    /**
     * Maps a MavapiException code: 0 gives DONE, 101 to 114 and 120 give ERROR_INVALID_LICENSE, 8
     * to 11 give ERROR_INVALID_VDF, 12 gives ERROR_INCOMPATIBLE_VDF, 13 to 17 give
     * ERROR_INVALID_ENGINE, 3 gives ERROR_INITIALIZATION_REQUIRED; any other code, such as 115 or
     * a negative one, falls to ERROR_INTERNAL.
     */
    private UpdaterResult mavapiReturnCodeMap(int ret) {
        switch (ret) {
            case 0:
                return UpdaterResult.DONE;

            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
                return UpdaterResult.ERROR_INVALID_LICENSE;

            // old engine version, or not compatible with the vdfversion
            case 12:
                return UpdaterResult.ERROR_INCOMPATIBLE_VDF;

            case 10:
            case 11:
                return UpdaterResult.ERROR_INVALID_VDF;

            //invalid license
            case 120:
                return UpdaterResult.ERROR_INVALID_LICENSE;

            case 8:
            case 9:
                return UpdaterResult.ERROR_INVALID_VDF;

            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                return UpdaterResult.ERROR_INVALID_ENGINE;

            case 3:
                return UpdaterResult.ERROR_INITIALIZATION_REQUIRED;
            default:
                return UpdaterResult.ERROR_INTERNAL;
        }
    }

    /**
     * Builds a scanner only to read its versions, then destroys it. On MavapiException the code is
     * mapped to a result, and a version set before the throw stays set.
     */
    private UpdaterResult checkScanner() {
        MavapiScanner mavapiScanner;
        try {
            mavapiScanner = new MavapiScanner(config);
            ModuleVDF.setEngineVersion(Version.parse(mavapiScanner.getEngineVersion()));
            ModuleVDF.setVdfVersion(Version.parse(mavapiScanner.getVdfVersion()));
            mavapiScanner.destroy();
            Log.d("VDFModule", "Mavapi engine version " + engineVersion + " vdf version " + vdfVersion);
        } catch (MavapiException ex) {
            return mavapiReturnCodeMap(ex.code);
        }
        return UpdaterResult.DONE;
    }

    public static Version getEngineVersion() {
        Version version;
        synchronized (lock) {
            version = engineVersion;
        }
        return version;
    }

    public static void setEngineVersion(Version newVersion) {
        synchronized (lock) {
            engineVersion = newVersion;
        }
    }

    public static Version getVdfVersion() {
        Version version;
        synchronized (lock) {
            version = vdfVersion;
        }
        return version;
    }

    public static void setVdfVersion(Version newVersion) {
        synchronized (lock) {
            vdfVersion = newVersion;
        }
    }

    @Override
    public UpdaterResult afterDownload() {
        // remove previous local000.vdf
        File f = new File(installPath() + "local000.vdf");
        if (f.exists()) {
            f.delete();
        }
        // Read before checkScanner overwrites the static value, so the log shows the old and new
        // versions.
        Version prevVersion = vdfVersion;
        UpdaterResult ret = checkScanner();
        // Success clears the key failure record; ERROR_INVALID_LICENSE records the current key
        // hashes, so the next beforeUpdate aborts until the key files change. Other errors leave
        // the record as it is.
        if (ret == UpdaterResult.DONE) {
            Log.d("VDFModule", "Updated and verified definitions. Updated from  " + prevVersion + " to " + vdfVersion);
            keyStatus.clear();
        } else if (ret == UpdaterResult.ERROR_INVALID_LICENSE) {
            keyStatus.markFailed();
        }
        return ret;
    }

    @Override
    public void afterUpdate(UpdaterResult prev) {

    }

    @Override
    public UpdaterResult beforeDownload(ModuleEntry moduleEntry) {
        // Ends as the highest ReqMinEngine among all entries; it is taken before pruning, so files
        // skipped as unchanged still count.
        Version reqMinEngine = Version.ZERO;
        for (Iterator<FileEntry> iterator = moduleEntry.files.values().iterator(); iterator.hasNext(); ) {
            FileEntry updateFileEntry = iterator.next();

            Version vdfReqMinEngine = Version.parse(updateFileEntry.reqMinEngine);
            if (vdfReqMinEngine.compareTo(reqMinEngine) > 0) {
                reqMinEngine = vdfReqMinEngine;
            }

            if (!updateFileEntry.fileSha256.isEmpty()) {
                // a/b/file.vdf yields file.vdf; a name without a slash is kept whole.
                String fileName = updateFileEntry.name.substring(updateFileEntry.name.lastIndexOf("/") + 1);
                File localFile = new File(installPath(), fileName);

                String fileEntrySha256 = updateFileEntry.fileSha256;
                String localFileSha256 = FileUtils.computeChecksumForFile(localFile, "SHA-256");

                // Matching files are removed from the caller's map so they are not fetched again;
                // a null local checksum keeps the entry.
                if (localFileSha256 != null && localFileSha256.equalsIgnoreCase(fileEntrySha256)) {
                    Log.d("VDFModule", "File " + updateFileEntry.name + " it's the same as the one on local, skip download");
                    iterator.remove();
                }
            } else if (!updateFileEntry.fileMd5.isEmpty()) {
                String fileName = updateFileEntry.name.substring(updateFileEntry.name.lastIndexOf("/") + 1);
                File localFile = new File(installPath(), fileName);

                String fileEntryMd5 = updateFileEntry.fileMd5;
                String localFileMd5 = FileUtils.computeChecksumForFile(localFile, "MD5");

                if (localFileMd5 != null && localFileMd5.equalsIgnoreCase(fileEntryMd5)) {
                    Log.d("VDFModule", "File " + updateFileEntry.name + " it's the same as the one on local, skip download");
                    iterator.remove();
                }
            }
        }

        Log.d("VDFModule", "This update requires engine version >= " + reqMinEngine + ", the local engine version is " + ModuleVDF.engineVersion);
        // Rejects only when the engine version is known: if no probe has succeeded, engineVersion
        // is INVALID and the check is skipped.
        if ((reqMinEngine.compareTo(ModuleVDF.engineVersion) > 0) && ModuleVDF.engineVersion != Version.INVALID) {
            return UpdaterResult.ERROR_INCOMPATIBLE_VDF;
        }

        return UpdaterResult.DONE;
    }

    @Override
    public String installPath(MavapiConfig config) {
        return config.getVDFPath();
    }

    @Override
    public String installPath() {
        return config.getVDFPath();
    }

    /**
     * Meaningful only after beforeUpdate has run.
     */
    public boolean noInitialVDFsFound() {
        return noInitialVdfs;
    }

    @Override
    public UpdaterResult beforeUpdate(MavapiConfig config, Context context) {
        this.config = config;
        UpdaterResult ret;

        // Any live scanner blocks the update, before the key check or the probe.
        int scannerCount = MavapiScanner.getScannerCount();
        if (scannerCount != 0) {
            ret = UpdaterResult.ERROR_UPDATE_DURING_SCAN;
            Log.e("VDFModule", "All scanners must be destroyed before updating the VDFs ");
            return ret;
        }

        // A fresh KeyStatus over the config's key path; afterDownload uses this same instance.
        keyStatus = new KeyStatus(context, config.getKeyPath());
        // check is false when there are no .key files, or when they hash to exactly the set
        // recorded by the last licence failure.
        if (!keyStatus.check()) {
            Log.e("VDFModule", "Aborting the update, there is a problem with the key (probably missing, expired or invalid)");
            return UpdaterResult.ERROR_INVALID_LICENSE;
        }

        ret = checkScanner();
        // an invalid VDF here means no initial VDFs are present; the update may go on
        if (ret == UpdaterResult.ERROR_INVALID_VDF) {
            noInitialVdfs = true;
            ret = UpdaterResult.DONE;
            Log.d("VDFModule", "Couldn't start scanner to get versions. probably no vdf present");
        } else {
            // Reset so a value from an earlier run on this instance does not linger; any other
            // probe error is returned unchanged.
            noInitialVdfs = false;
        }

        return ret;
    }
}

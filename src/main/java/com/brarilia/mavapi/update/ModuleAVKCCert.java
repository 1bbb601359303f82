/*
 * Update step for the single avkccert.db file kept in the config's install path. beforeUpdate must
 * run first: it stores the config and context that installPath and the reloads use, and resets the
 * loaded flag. beforeDownload drops from the entry's file map each file whose local copy already
 * matches the published checksum, so only changed files remain. afterDownload loads the new file
 * through MavapiAPC, and afterUpdate loads it once more if that load succeeded but the overall
 * update did not end in DONE.
 */
package com.brarilia.mavapi.update;

import android.content.Context;
import android.util.Log;

import com.brarilia.mavapi.MavapiAPC;
import com.brarilia.mavapi.MavapiConfig;
import com.brarilia.mavapi.UpdaterResult;
import com.brarilia.mavapi.update.model.FileEntry;
import com.brarilia.mavapi.update.model.ModuleEntry;
import com.brarilia.mavapi.utils.FileUtils;

import java.io.File;
import java.util.Iterator;

public class ModuleAVKCCert implements Module {
    public static final String moduleName = "avkccert-common-int";
    public static final String fileName = "avkccert.db";
    private MavapiConfig config;
    private Context context;

    /**
     * Set only after a successful reload in afterDownload; afterUpdate uses it to decide whether
     * to reload again.
     */
    private boolean avkccertLoaded = false;


    @Override
    public UpdaterResult afterDownload() {
        File f = new File(installPath(), fileName);
        if (!MavapiAPC.reloadAVKCCert(f.getAbsolutePath(), context)) {
            // A failed reload leaves avkccertLoaded false, so afterUpdate will not reload.
            return UpdaterResult.ERROR_VALIDATION;
        }
        avkccertLoaded = true;
        return UpdaterResult.DONE;
    }

    @Override
    public void afterUpdate(UpdaterResult prev) {
        // Reloads the file from the install path if the update process failed
        if (avkccertLoaded && prev != UpdaterResult.DONE) {
            File f = new File(installPath(), fileName);
            MavapiAPC.reloadAVKCCert(f.getAbsolutePath(), context);
        }
    }

    @Override
    public UpdaterResult beforeDownload(ModuleEntry moduleEntry) {
        // Removing through the values iterator also removes the entry from the map the caller
        // passed in, so pruned files are gone from it.
        for (Iterator<FileEntry> iterator = moduleEntry.files.values().iterator(); iterator.hasNext(); ) {
            FileEntry updateFileEntry = iterator.next();
            if (!updateFileEntry.fileSha256.isEmpty()) {
                // Only the last path segment is used: a name of a/b/avkccert.db maps to
                // avkccert.db in the install path, and a name with no slash is kept whole since
                // lastIndexOf gives -1.
                String fileName = updateFileEntry.name.substring(updateFileEntry.name.lastIndexOf("/") + 1);
                File localFile = new File(installPath(), fileName);

                String fileEntrySha256 = updateFileEntry.fileSha256;
                String localFileSha256 = FileUtils.computeChecksumForFile(localFile, "SHA-256");

                // A null local checksum keeps the entry; the comparison ignores letter case.
                if (localFileSha256 != null && localFileSha256.equalsIgnoreCase(fileEntrySha256)) {
                    Log.d("ModuleAVKCCert", "File " + updateFileEntry.name + " it's the same as the one on local, skip download");
                    iterator.remove();
                }
            } else if (!updateFileEntry.fileMd5.isEmpty()) {
                String fileName = updateFileEntry.name.substring(updateFileEntry.name.lastIndexOf("/") + 1);
                File localFile = new File(installPath(), fileName);

                String fileEntryMd5 = updateFileEntry.fileMd5;
                String localFileMd5 = FileUtils.computeChecksumForFile(localFile, "MD5");

                if (localFileMd5 != null && localFileMd5.equalsIgnoreCase(fileEntryMd5)) {
                    Log.d("ModuleAVKCCert", "File " + updateFileEntry.name + " it's the same as the one on local, skip download");
                    iterator.remove();
                }
            }
        }

        return UpdaterResult.DONE;
    }

    @Override
    public String installPath(MavapiConfig config) {
        return config.getInstallPath();
    }

    @Override
    public String installPath() {
        // config is null until beforeUpdate has run.
        return config.getInstallPath();
    }

    @Override
    public UpdaterResult beforeUpdate(MavapiConfig config, Context context) {
        this.config = config;
        this.context = context;
        avkccertLoaded = false;
        return UpdaterResult.DONE;
    }
}

package com.brarilia.mavapi.update;

import android.content.Context;

import com.brarilia.mavapi.MavapiConfig;
import com.brarilia.mavapi.UpdaterResult;
import com.brarilia.mavapi.update.model.ModuleEntry;

/**
 * Update steps run in order: beforeUpdate, beforeDownload, afterDownload, then afterUpdate with
 * the overall result.
 */
public interface Module {
    UpdaterResult beforeUpdate(MavapiConfig config, Context context);

    // check what files need updating.
    UpdaterResult beforeDownload(ModuleEntry moduleEntry);

    // the update contents are in installPath
    UpdaterResult afterDownload();

    // receives the result of the previous steps
    void afterUpdate(UpdaterResult prev);

    /**
     * Resolves the install directory from the given config, usable before beforeUpdate has stored
     * one.
     */
    String installPath(MavapiConfig config);

    /**
     * Needs the config stored by beforeUpdate; calling it earlier fails on a null config.
     */
    String installPath();
}

package com.brarilia.mavapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.brarilia.mavapi.utils.AssetExtractionManager;
import com.brarilia.mavapi.utils.FileUtils;
import com.getkeepsafe.relinker.ReLinker;

import java.io.File;
import java.io.IOException;

/**
 * {@link Mavapi} class is used to load configuration
 * and initialize the {@link Mavapi} SDK
 */
public class Mavapi {
    /**
     * Shared preferences file for this SDK; the asset extractor and the updater recovery both
     * receive it.
     */
    private static final String TAG = Mavapi.class.getSimpleName();
    /**
     * {@link Mavapi} configuration {@link MavapiConfig}
     */
    private static MavapiConfig config;
    /**
     * This parameter determines if the SDK has been initialized
     */
    private static boolean initialized = false;

    static final String mavapi_prefs = "mavapi_pref";

    public static MavapiConfig getConfig() {
        return config;
    }

    /**
     * Initialize Mavapi SDK with given configuration and context
     *
     * @param ctx    Application's context
     * @param config {@link MavapiConfig} configuration for the SDK
     * @return true if the initialization succeeded, false otherwise
     */
    public static synchronized boolean initialize(Context ctx, MavapiConfig config) {
        // Both arguments are required; nothing is stored when either one is null.
        if (ctx == null || config == null) {
            Log.e(TAG, "Null parameter was give");
            return false;
        }

        // The config is set before the checks below, so it stays in place even when a later step
        // returns false.
        Mavapi.config = config;

        // Create temporary storage folder
        try {
            if (!FileUtils.prepareDir(Mavapi.config.getTempPath())) {
                Log.e(TAG, "Failed to create temporary folder " + Mavapi.config.getTempPath());
                return false;
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to prepare directory structure");
            Log.e(TAG, e.toString());
            return false;
        }

        // The load method catches its own errors, so this catch only sees failures raised outside
        // the library load itself.
        try {
            loadNativeLibs(ctx);
        } catch (Exception e) {
            Log.w(TAG, "Failed to load libantivirus.so");
            Log.e(TAG, e.toString());
            return false;
        }

        SharedPreferences preferences =
                ctx.getSharedPreferences(mavapi_prefs, Context.MODE_PRIVATE);

        // Extract files from asset
        try {
            // Assets under "antivirus" are unpacked to the install path, and the preferences are
            // passed along with them.
            String dest = new File(Mavapi.config.getInstallPath()).getAbsolutePath();
            AssetExtractionManager.extract(ctx.getAssets(), "antivirus", dest, preferences);
        } catch (IOException e) {
            Log.w(TAG, "Failed to extract assets files", e);
            return false;
        }

        // Runs only after extraction has succeeded; any earlier failure leaves the initialized
        // flag false.
        Updater.tryRecover(preferences);

        initialized = true;
        return true;
    }

    /**
     * Returns true if the SDK was initialized
     *
     * @return true or false
     */
    static boolean isInitialized() {
        return initialized;
    }

    /**
     * Load the antivirus native library via ReLinker, forwarding its log output.
     * Errors are logged and not rethrown.
     */
    static synchronized void loadNativeLibs(Context context) {
        try {
            // ReLinker messages are sent to logcat at info level.
            ReLinker.log(new ReLinker.Logger() {
                @Override
                public void log(String message) {
                    Log.i(TAG, message);
                }
            }).loadLibrary(context, "antivirus");
        } catch (Exception e) {
            // Load failures end here, so callers continue even when the library did not load.
            Log.e(TAG, "Unable to load native av lib", e);
        }
    }
}

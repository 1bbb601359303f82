package com.brarilia.mavapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.room.Room;
import androidx.sqlite.db.SimpleSQLiteQuery;

import com.brarilia.mavapi.apc.filter.ApkTools;
import com.brarilia.mavapi.apc.filter.PackageCache;
import com.brarilia.mavapi.apc.filter.cache.CertRecord;
import com.brarilia.mavapi.paging.Paginator;
import com.brarilia.mavapi.apc.model.ApcClient;
import com.brarilia.mavapi.storage.db.ApcDatabase;
import com.brarilia.mavapi.storage.db.PackageRecord;
import com.brarilia.mavapi.storage.db.PackageRecordDao;
import com.brarilia.mavapi.utils.Hashes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Main API class for interacting with APC service
 */
public final class MavapiAPC {
    /**
     * Every shared preference used for MavapiAPC is stored in this file.
     */
    static final String APC_PREF_NAME = "mavapi_apc_prefs";
    /**
     * {@link ApcDatabase} file name.
     */
    static final String APC_DB_NAME = "mavapi_apc";
    /**
     * {@link PackageCache} instance. Contains verified packages via signing certificates.
     */
    static PackageCache avkccert;
    /**
     * Application context on which all components will be initialized.
     */
    private static Context context;
    /**
     * TAG for services logs
     */
    private final static String TAG = MavapiAPC.class.getSimpleName();
    /**
     * Mavapi API key.
     */
    private static String apiKey = "YOUR-API-KEY-HERE";
    /**
     * Random id generated once and persisted in the shared preferences.
     */
    private static String randomId;
    /**
     * Set once the local cache has been synchronized with the installed packages.
     */
    private static boolean cacheSynced;
    /**
     * Disables the periodic update of the {@link PackageCache} which is responsible of verifying
     * application via signing certificates. Auto update is disabled by default.
     */
    static boolean disableAutoUpdateAVKCcert = true;
    /**
     * {@link ApcDatabase} caches package names, versions, and their analysis status and metadata.
     */
    static ApcDatabase apcDb;

    private MavapiAPC() {
    }

    /**
     * Initialization callback to keep track on the progress.
     */
    public interface InitializationCallback {
        /**
         * onExcludePackage is invoked by the SDK when initially building the cache.
         * This permits exclude adding packages to the cache.
         * May save some times and resources filtering unwanted apps when building the cache.
         * Efficient if you have lots of installed apps.
         * @param packageInfo package about to be added to the cache
         * @return True if the app should by excluded from cache. The client receive an Unknown report for this app when it requests at a later time.
         */
        boolean onExcludePackage(PackageInfo packageInfo);

        /**
         * onFinished when all installed packages have been stored into cache. May have some missing cache records which has been filter out via @see onExcludePackage
         * @param success true if the initial analysis completed without error
         */
        void onFinished(boolean success);
    }

    public interface SynchronizationCallback {
        /**
         * Invoked when the cache store action is about to begin.
         * Let the user decide whether the package should be included or not in the cache.
         *
         * @param packageInfo package about to be added to the cache
         * @return True if the app should by excluded from cache. The client receive an Unknown report for this app when it requests at a later time.
         */
        boolean onExcludePackage(PackageInfo packageInfo);
    }

    /**
     * Initialize MavapiAPC.
     * Needs a valid APC API key in order to contact the Platform.
     *
     * @param apiKey MavapiAPC API key
     * @deprecated Use {@link #initialize(MavapiAPCConfig)} instead
     */
    @Deprecated
    public static void initialize(Context applicationContext, String apiKey, InitializationCallback callback) {
        // Rejects the placeholder key, so the callback is told of failure at once.
        if (apiKey == null || apiKey.isEmpty() || apiKey.equals("YOUR-API-KEY-HERE")) {
            Log.e(TAG, "Invalid api key");
            callback.onFinished(false);
            return;
        }

        // Keeps the application context rather than the caller's, so the static field cannot hold
        // on to a shorter lived context.
        context = applicationContext.getApplicationContext();
        MavapiAPC.apiKey = apiKey;

        // Complete initialization
        apcDb = Room.databaseBuilder(context, ApcDatabase.class, APC_DB_NAME)
                .addMigrations(PackageRecordDao.MIGRATION)
                .build();

        avkccert = new PackageCache(context);

        // Setup http client
        ApcClient.init(
                new MavapiAPCConfig.Builder(applicationContext)
                        .setApiKey(apiKey)
                        .build()
        );

        // Other initializations can run in background
        final Context appContext = applicationContext;
        final SharedPreferences prefs = context.getSharedPreferences(APC_PREF_NAME, Context.MODE_PRIVATE);

        // Get or generate random id
        randomId = prefs.getString("rand_id", null);
        // The random id is created once per install and reused on later runs, because it is read
        // back from the preferences.
        if (randomId == null) {
            randomId = Hashes.sha256(UUID.randomUUID().toString());
            prefs.edit().putString("rand_id", randomId).apply();
        }

        // The certificate reload, the library load and the cache sync run off the calling thread;
        // the callback is called from this worker thread.
        Thread thrd = new Thread(new Runnable() {
            @Override
            public void run() {
                // Recovering avkccert
                if (prefs.contains("avkccert_path")) {
                    // This overload checks isInitialized, which is already true here because the
                    // key and context were set above.
                    reloadAVKCCert(prefs.getString("avkccert_path", ""));
                }

                // Load libs
                Mavapi.loadNativeLibs(appContext);

                // Synchronize packages
                try {
                    Log.d(TAG,"Starting initial analysis");
                    long start = System.currentTimeMillis();
                    syncCache(callback);
                    Log.d(TAG, String.format(
                            "Initial analysis done in %.2fs",
                            ((float) (System.currentTimeMillis() - start)) / 1000));
                    callback.onFinished(true);
                } catch (Exception e) {
                    Log.e(TAG, "Error doing the initial analysis of the packages", e);
                    callback.onFinished(false);
                }
            }
        });
        thrd.start();
    }

    /**
     * Initializes MavapiAPC.
     * A valid APC API key is required in order to contact the Platform.
     *
     * @param config Valid {@link MavapiAPCConfig} configuration
     */
    public synchronized static boolean initialize(MavapiAPCConfig config) {
        // A second call returns false and keeps the existing database and client.
        if (isInitialized()) {
            Log.i(TAG, "Already initialized");
            return false;
        }

        // A null config leaves here before getApiKey is reached; a null key from getApiKey would
        // throw.
        if (config == null || config.getApiKey().isEmpty() || config.getContext() == null) {
            Log.e(TAG, "Bad configuration");
            return false;
        }

        /// Complete init
        context = config.getContext();
        apiKey = config.getApiKey();
        apcDb = Room.databaseBuilder(context,ApcDatabase.class, APC_DB_NAME)
                .addMigrations(PackageRecordDao.MIGRATION)
                .build();
        avkccert = new PackageCache(context);

        final SharedPreferences prefs = context.getSharedPreferences(APC_PREF_NAME, Context.MODE_PRIVATE);

        // Get or generate random id
        randomId = prefs.getString("rand_id", null);
        if (randomId == null) {
            randomId = Hashes.sha256(UUID.randomUUID().toString());
            prefs.edit().putString("rand_id", randomId).apply();
        }

        // Load libs
        Mavapi.loadNativeLibs(config.getContext());

        // Recovering avkccert
        if (prefs.contains("avkccert_path")) {
            // A stored path that no longer loads is deleted, so it is not tried again on the next
            // start.
            String path = prefs.getString("avkccert_path", "");
            if (!reloadAVKCCert(path, config.getContext())) {
                Log.e(TAG, String.format("Failed to load AVKCCert from %s. Deleting entry", path));
                prefs.edit().remove("avkccert_path").apply();
            } else {
                Log.i(TAG, String.format("Load AVKCCert successfully from %s", path));
            }
        } else Log.i(TAG, "No previous path for AVKCCert was registered");

        ApcClient.init(config);

        return true;
    }


    /**
     * Method will return true if {@code MavapiAPC.initialize()} was called with a valid API and never called after
     *
     * @return true or false
     */
    public static boolean isInitialized() {
        // Stays true once set; nothing in this class clears the key or the context.
        return apiKey != null
                && !apiKey.isEmpty()
                && !apiKey.equals("YOUR-API-KEY-HERE")
                && context != null;
    }

    /**
     * Checks a list of stored APK files against the APC service.
     * Files trusted by their signing certificate are reported clean, the others are queried on the Platform.
     *
     * @param packageNameList list of stored apks paths to query
     * @return a map containing all package names linked with their status
     */
    public static Map<String, Result> queryStoredAPKs(List<String> packageNameList)
            throws MavapiAPCException {
        if (!isInitialized()) {
            throw new MavapiAPCException("MavapiAPC should first be initialized with a proper API key");
        }

        SharedPreferences prefs = context.getSharedPreferences(APC_PREF_NAME, Context.MODE_PRIVATE);

        // Return map
        Map<String, Result> resultMap = new HashMap<>();

        // List of packages which fails in one of the steps below
        List<PackageRecord> rawList = new ArrayList<>();

        // Update APCKKCert file
        if (!disableAutoUpdateAVKCcert) {
            // Updates when no timestamp exists yet, or when the last update is more than 86400000
            // ms (24 h) old. The timestamp is written only after an update succeeds, so a failed
            // update is tried again on the next query.
            if ((!prefs.contains("avkccert_last_update_on") && PackageCache.updateFromDefaultServers(context))
                    || (prefs.contains("avkccert_last_update_on")
                    && (System.currentTimeMillis() - prefs.getLong("avkccert_last_update_on", 0)) > 86400000L
                    && PackageCache.updateFromDefaultServers(context))) {
                prefs.edit().putLong("avkccert_last_update_on", System.currentTimeMillis()).apply();
            }
        }

        PackageManager pm = context.getPackageManager();

        // Analyze paths and derive verified packages
        Log.d(TAG, "Analyzing files: exclude non-APK, check integrity and extract metadata");
        long start = System.currentTimeMillis();

        for (String packageName : packageNameList) {
            // Cheap checks come first: the extension, then whether the file exists, then the
            // archive check.
            if (!packageName.endsWith(".apk")) {
                Log.e(TAG, String.format("Ignoring '%s', bad extension", packageName));
            } else if (!new File(packageName).exists()) {
                Log.e(TAG, String.format("Ignoring '%s', file does not exists", packageName));
            } else if (!ApkTools.isApkFile(packageName)) {
                Log.e(TAG, String.format("Ignoring '%s', not an apk file", packageName));
            } else {
                PackageInfo packageInfo = pm.getPackageArchiveInfo(packageName,
                        PackageManager.GET_SIGNATURES);

                // Retries without signatures so that an archive can still be read for metadata
                // when the signature read returns null.
                if (packageInfo == null) {
                    packageInfo = pm.getPackageArchiveInfo(packageName, 0);
                }

                PackageRecord rawPackage = PackageRecord.fromArchive(packageName, packageInfo);

                // Get signatures
                if (packageInfo != null) {
                    CertRecord cert = CertRecord.fromPackageInfo(packageInfo);
                    // Trusted archives are reported clean right away and never sent to the
                    // Platform.
                    if (avkccert.isTrusted(cert)) {
                        resultMap.put(
                                rawPackage.packageName,
                                new Result(rawPackage.packageName, Result.CLEAN)
                        );
                        Log.i(TAG, String.format("Marked '%s' as trusted. Set result to clean", rawPackage.packageName));
                        continue;
                    }
                }

                // Add package to list
                rawList.add(rawPackage);
            }
        }

        Log.d(TAG, String.format(Locale.getDefault(),
                "Took %.2fs. Found %d APKs out of %d",
                ((float) (System.currentTimeMillis() - start)) / 1000, rawList.size(),
                packageNameList.size()));

        // Merge with known package list
        Map<String, Result> map = queryAPKsSync(rawList);
        // Platform results are added last, so they overwrite any earlier entry with the same
        // package name.
        resultMap.putAll(map);

        // Return map
        return resultMap;
    }

    /**
     * Queries the installed apps stored in the {@link ApcDatabase} database.
     * Packages trusted by their signing certificate are reported clean, the others are queried on the Platform.
     * <p>
     * The cache must have been synchronized first with {@link #syncCache(SynchronizationCallback)}.
     *
     * @param packageNameList list of installed {@link android.content.pm.ApplicationInfo#packageName}.
     *                        If null, then each installed package will be queried.
     * @return a map containing all installed package names mapped with their status
     */
    public static Map<String, Result> queryInstalledAPKsSync(@Nullable List<String> packageNameList)
            throws MavapiAPCException {
        if (!isInitialized()) {
            throw new MavapiAPCException("MavapiAPC should first be initialized with a proper API key");
        }

        // Queries depend on the database built by syncCache; without it the results would be
        // incomplete.
        if (!cacheSynced) {
            throw new MavapiAPCException("Local cache not synchronized. Run MavapiAPC.syncCache() before making any query");
        }

        SharedPreferences prefs = context.getSharedPreferences(APC_PREF_NAME, Context.MODE_PRIVATE);

        // Return map
        Map<String, Result> resultMap = new HashMap<>();

        // List of packages which fails in one of the steps below
        List<PackageRecord> rawList = new ArrayList<>();

        // Update APCKKCert file
        if (!disableAutoUpdateAVKCcert) {
            if ((!prefs.contains("avkccert_last_update_on") && PackageCache.updateFromDefaultServers(context))
                    || (prefs.contains("avkccert_last_update_on")
                    && (System.currentTimeMillis() - prefs.getLong("avkccert_last_update_on", 0)) > 86400000L
                    && PackageCache.updateFromDefaultServers(context))) {
                prefs.edit().putLong("avkccert_last_update_on", System.currentTimeMillis()).apply();
            }
        }

        // Check signatures and build raw package list
        // Non trusted packages are submitted afterwards for hash sum query

        HashMap<String, CertRecord> certRecordsCopy = avkccert.getRecordMap();
        List<PackageRecord> records = apcDb.packageDao().getAll();
        for (PackageRecord record : records) {
            // Records that have no stored signature are skipped and appear nowhere in the result.
            if (record.signature == null || record.signature.isEmpty()) {
                continue;
            }

            // A null list means every record is included.
            if (packageNameList != null && !packageNameList.contains(record.packageName)) {
                continue;
            }

            if (avkccert.verifyPackage(record.packageName, certRecordsCopy)) {
                resultMap.put(
                        record.packageName,
                        new Result(record.packageName, Result.CLEAN)
                );

                Log.i(TAG, String.format("Marked '%s' as trusted. Set result to clean", record.packageName));
                continue;
            }

            // Add package to list
            rawList.add(record);
        }

        // Merge with known package list
        Map<String, Result> map = queryAPKsSync(rawList);
        resultMap.putAll(map);

        // Called after all verifyPackage calls have been made.
        avkccert.checkpoint();

        // Return map
        return resultMap;
    }

    /**
     * Submits the given package records to the Platform in pages of 90,
     * stores the updated records and returns their status
     *
     * @param packageList package records to check
     * @return a map containing package names and their status
     */
    private static Map<String, Result> queryAPKsSync(List<PackageRecord> packageList)
            throws MavapiAPCException {
        Map<String, Result> pkgs = new HashMap<>();

        long time1 = System.currentTimeMillis();
        Log.d(TAG, "Checking hashes with local cache and server");

        // Scan packages on the Platform
        List<PackageRecord> updated = new ArrayList<>();

        // Sends 90 records per request; 200 records, for example, become 3 requests of 90, 90 and
        // 20.
        Paginator<PackageRecord> paginator = Paginator.of(packageList, 90);
        for (int i = 0; i < paginator.size(); i++) {
            updated.addAll(
                    ApcClient.getInstance().submitScan(apiKey, randomId, paginator.get(i))
            );
        }

        // Stores the Platform's answers, then truncates the WAL file to keep the database file
        // small.
        apcDb.packageDao().updateAll(updated);
        apcDb.packageDao().rawQuery(new SimpleSQLiteQuery("pragma wal_checkpoint(truncate)"));

        for (PackageRecord pkg: updated) {
            // A missing status is reported as UNKNOWN. Records the Platform did not return are
            // missing from the map.
            pkgs.put(pkg.packageName, new Result(pkg.packageName, pkg.category != null ? pkg.category : Result.UNKNOWN, pkg.detectionName));
        }

        // Return map
        Log.d(TAG, String.format(Locale.getDefault(),
                "Took %.2fs to check %d hash(es)",
                ((float) (System.currentTimeMillis() - time1)) / 1000, pkgs.size()));

        return pkgs;
    }

    /**
     * Load a certificate configuration from a file.
     *
     * @param filePath path to the AVKCCert file
     * @return true if successfully installed configuration
     * @deprecated use instead {@link #reloadAVKCCert(String, Context)}
     */
    @Deprecated
    public static boolean reloadAVKCCert(String filePath) {
        if (!isInitialized()) {
            Log.e(TAG, "MavapiAPC should first be initialized with a proper API key");
            return false;
        }

        return reloadAVKCCert(filePath, context);
    }

    /**
     * Loads the AVKCCert file into {@link PackageCache}.
     *
     * @param filePath path to the AVKCCert file
     * @param context context on which {@link android.content.SharedPreferences}.
     *                will be registered.
     * @return true if successfully installed configuration, false otherwise.
     */
    public static boolean reloadAVKCCert(String filePath, Context context) {
        // An empty or null path is rejected before anything is loaded; the preferences are written
        // only after a load succeeds.
        if (filePath == null || filePath.length() == 0) {
            Log.e(TAG, "Invalid path for AVKCCert");
            return false;
        }

        // Init file for test
        boolean success = PackageCache.loadFromFile(filePath);
        if (success) {
            context.getSharedPreferences(APC_PREF_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString("avkccert_path", filePath)
                    .apply();
        }

        return success;
    }

    /**
     * Enables or disables the periodic update of the {@link PackageCache} which is responsible of verifying
     * application via signing certificates.
     *
     * @param enable true if auto update should be enabled, false otherwise
     * @deprecated
     */
    @Deprecated
    public static void setAutoUpdateAVKCCert(boolean enable) {
        if (!isInitialized()) {
            Log.e(TAG, "MavapiAPC should first be initialized with a proper API key");
            return;
        }

        // Is stored inverted, because the field holds the disabled state.
        disableAutoUpdateAVKCcert = !enable;
    }

    /**
     * Forces an update for AVKCCert database
     * @return True if the update has been successful, false otherwise
     * @deprecated
     */
    @Deprecated
    public static boolean updateAVKCCert(Context context, MavapiConfig.UpdateServer... servers) {
        if (!isInitialized()) {
            Log.e(TAG, "MavapiAPC should first be initialized with a proper API key");
            return false;
        }

        boolean success = PackageCache.updateFromServers(context, servers);
        // A successful forced update resets the 24 h timer used by the query methods.
        if (success) {
            MavapiAPC.context.getSharedPreferences(APC_PREF_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putLong("avkccert_last_update_on", System.currentTimeMillis())
                    .apply();
        }

        return success;
    }

    /**
     * Blocking call which synchronizes the installed packages with the APC database:
     * obsolete or excluded records are removed, new packages are stored,
     * and the certificate cache is synchronized with the kept packages.
     *
     * @param callback decides which packages are excluded from the cache
     */
    private static void syncCache(final InitializationCallback callback) {

        // Get all packages
        if (context == null) {
            Log.e(TAG, "Unable to synchronize cache. MavapiAPC not initialized");
            return;
        }

        PackageManager pm = context.getPackageManager();

        // Get all packages
        HashMap<String, PackageInfo> androidPkgs = new HashMap<>();
        // This copy ends up as the list of kept packages handed to the certificate cache; excluded
        // packages are removed from it.
        HashMap<String, PackageInfo> androidPkgsCopy = new HashMap<>();
        // Sort previous package cache
        PackageRecordDao packageDao = apcDb.packageDao();

        List<PackageRecord> obsoletes = new LinkedList<>();

        // Get all packages (system included or not)
        for (PackageInfo pkg: pm.getInstalledPackages(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES)) {
            androidPkgs.put(pkg.packageName, pkg);
            androidPkgsCopy.put(pkg.packageName, pkg);
        }

        // Remove obsoletes
        for (PackageRecord record : packageDao.getAll()) {

            PackageInfo androidPkg = androidPkgs.get(record.packageName);

            // A record is dropped when the package is gone, its version code or timestamps
            // changed, or a timestamp was never recorded (-1).
            if (androidPkg == null
                    || androidPkg.versionCode != record.versionCode
                    || record.lastUpdateDate == -1
                    || record.installDate == -1
                    || record.lastUpdateDate != androidPkg.lastUpdateTime
                    || record.installDate != androidPkg.firstInstallTime) {

                obsoletes.add(record);
            } else {
                // Updated version still matches installed version
                androidPkgs.remove(androidPkg.packageName);

                // Call user callback
                if (callback.onExcludePackage(androidPkg)) {
                    // When the user exclude a package, which was included onto the first analysis,
                    // it should be removed from both cache and apc data
                    obsoletes.add(record);
                    androidPkgsCopy.remove(record.packageName);
                    // The loop stops at the first record excluded by the callback, so the records
                    // after it are not compared this run.
                    break;
                }
            }
        }

        // Remove obsolete packages
        packageDao.deleteAll(obsoletes.toArray(new PackageRecord[0]));

        // Add new packages to database
        List<PackageRecord> localCache = new ArrayList<>();
        // Only packages with no matching record are left here; they are new installs or changed
        // packages.
        for (Map.Entry<String, PackageInfo> e : androidPkgs.entrySet()) {
            if (callback.onExcludePackage(e.getValue())) {
                // User wants to exclude some packages, remove from main list
                androidPkgsCopy.remove(e.getKey());
                continue;
            }

            PackageRecord ce = PackageRecord.fromInstalledPackage(context, pm, e.getValue());
            localCache.add(ce);

            // Flush to the database in batches
            if (localCache.size() > 64) {
                packageDao.insertAll(localCache);
                localCache.clear();
            }
        }

        // Writes the rest; an empty list is allowed here.
        packageDao.insertAll(localCache);

        packageDao.rawQuery(new SimpleSQLiteQuery("pragma wal_checkpoint(truncate)"));

        androidPkgs.clear();
        obsoletes.clear();
        localCache.clear();

        // Add new packages to avkccert db
        avkccert.syncPackages(androidPkgsCopy);

        // Is set only when every step above finished without an exception.
        cacheSynced = true;
    }

    /**
     * Blocking call which synchronizes packages from the device with the APC database.
     * Must be called before {@link #queryInstalledAPKsSync(List)}.
     * Packages can be excluded via the {@link SynchronizationCallback} callback.
     *
     * @param callback {@link SynchronizationCallback} callback synchronizing packages
     * @return True if the synchronization is executed, otherwise false
     */
    public synchronized static boolean syncCache(final SynchronizationCallback callback) {
        if (!isInitialized()) {
            Log.e(TAG, "MavapiAPC not initialized");
            return false;
        }

        // Wraps the public callback; onFinished is not used, because this call is blocking.
        syncCache(new InitializationCallback() {
            @Override
            public boolean onExcludePackage(PackageInfo packageInfo) {
                return callback.onExcludePackage(packageInfo);
            }

            @Override
            public void onFinished(boolean success) {}
        });

        return true;
    }
    /**
     * {@link Result} of analysis of a given apk
     */
    public static class Result {
        /**
         * Result category when a package is unknown by the cloud service
         */
        public static final int UNKNOWN = 0;
        /**
         * {@link Result} category when a package is not detected
         */
        public static final int CLEAN = 1;
        /**
         * {@link Result} category when a package has been detected
         */
        public static final int INFECTED = 2;

        /**
         * the package name of the {@link Result}
         */
        private String pkgName;
        /**
         * the category in which the result has been classified
         */
        private int status;
        /**
         * The detection name that the analysis returns when the status is infected
         * or null/empty  in other case
         */
        private String detection;

        public Result(String apkName, int status) {
            this(apkName, status, null);
        }

        public Result(String packageName, int status, String detection) {
            this.pkgName = packageName;
            this.status = status;
            this.detection = detection;
        }

        public String getDetection() {
            return detection;
        }

        public String getPkgName() {
            return pkgName;
        }

        public int getStatus() {
            return status;
        }

        public void setDetection(String detection) {
            this.detection = detection;
        }

        public void setPkgName(String pkgName) {
            this.pkgName = pkgName;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return String.format(Locale.US,
                    "(pkg=%s, category=%d, detection=%s)",
                    pkgName,
                    status,
                    detection);
        }
    }

    /**
     * The exception indicating an issue with {@link MavapiAPC}
     */
    public static class MavapiAPCException extends Exception {
        /**
         * Stays -1 when the exception is built with the message only.
         */
        private int code = -1;

        public MavapiAPCException(int code, String msg) {
            super(msg);
            this.code = code;
        }

        public MavapiAPCException(String msg) {
            super(msg);
        }

        /**
         * Status code of the MavapiAPC Exception
         *
         * @return the status code of the exception, or {@code -1} if none was given
         */
        public int getCode() {
            return code;
        }
    }

}

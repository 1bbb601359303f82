package com.brarilia.mavapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Data model to hold MAVAPI configuration.
 */
public final class MavapiConfig {
    /*********
     * FIELDS
     *********/

    private static final List<UpdateServer> DEFAULT_UPDATE_SERVERS = Arrays.asList(
            new UpdateServer("https://oem.update.example/update")
    );

    /**
     * Antivirus module name
     */
    static final String LIBRARY_ANTIVIRUS_NAME = "antivirus";


    private Context appContext; // Application Context

    private String installPath; // The engine's installation path

    private String tempPath; // Path for temporary files

    private String libPath; // The native library path

    private String enginePath; // The engine's path

    private String engineDataPath; // The engine's engine data installation path

    private String vdfPath; // The engine's VDF installation path

    private String keyPath; // The location of the key files

    private boolean optimizeForSize; // If true, optimizes for size

    private List<UpdateServer> updateServers; // List of update servers

    private boolean randomizeUpdateServerList; // If true, randomizes the list of update servers

    private long connectTimeout; // Connect timeout for subsystems under the engine, default is 60 seconds (1 minute) and max is  (Integer.MAX_VALUE / 1000)

    private long readTimeout; // Read timeout for subsystems under the engine, default is 300 seconds (5 minutes) and max is  (Integer.MAX_VALUE / 1000)

    private String proxyHost; // Proxy URL

    private int proxyPort; // Proxy port

    private String scanMode; // The scan mode; possible values: SMART(default) or ALL

    private long archiveMaxRecursion; // Max level for nested archives; minim 0 and max 1000, default is 5

    private String productCode; // The Product Code

    private boolean detectSpr; // Detect SPR category

    private boolean detectAppl; // Detect APPL category

    private boolean detectPfs; // Detect PFS category

    private boolean detectAdware; // Detect ADWARE category

    private boolean detectAdspy; // Detect ADSPY category

    private boolean detectPua; // Detect PUA category

    private List<String> targetModules; // Target the scan on specific modules

    /*********
     * METHODS
     *********/

    @SuppressWarnings("SameParameterValue")
    private MavapiConfig(String productCode,
                         String installPath,
                         String libPath,
                         String enginePath,
                         String engineDataPath,
                         String vdfPath,
                         String keyPath,
                         String tempPath,
                         boolean optimizeForSize,
                         List<UpdateServer> updateServers,
                         boolean randomizeUpdateServerList,
                         long connectTimeout,
                         long readTimeout,
                         String proxyHost,
                         int proxyPort,
                         String scanMode,
                         long archiveMaxRecursion,
                         boolean detectSpr,
                         boolean detectAppl,
                         boolean detectPfs,
                         boolean detectAdware,
                         boolean detectAdspy,
                         boolean detectPua,
                         List<String> targetModules,
                         Context appContext) {
        this.productCode = productCode;
        this.installPath = installPath;
        this.libPath = libPath;
        this.enginePath = enginePath;
        this.engineDataPath = engineDataPath;
        this.vdfPath = vdfPath;
        this.keyPath = keyPath;
        this.tempPath = tempPath;
        this.updateServers = updateServers;
        this.randomizeUpdateServerList = randomizeUpdateServerList;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.optimizeForSize = optimizeForSize;
        this.scanMode = scanMode;
        this.archiveMaxRecursion = archiveMaxRecursion;
        this.detectSpr = detectSpr;
        this.detectAppl = detectAppl;
        this.detectPfs = detectPfs;
        this.detectAdware = detectAdware;
        this.detectAdspy = detectAdspy;
        this.detectPua = detectPua;
        this.targetModules = targetModules;
        // Stores the application context instead of the one passed in, so a short-lived component
        // such as an Activity is not held by the config. The passed context must not be null.
        this.appContext = appContext.getApplicationContext();
    }

    /**
     * Boolean options reach callers as the strings "1" or "0"; the detect and optimize getters all
     * go through this.
     */
    private String boolToNum(boolean aBool) {
        return aBool ? "1" : "0";
    }

    /**
     * Getter for field: appContext
     *
     * @return appContext
     */
    Context getAppContext() {
        return this.appContext;
    }

    /**
     * Getter for field: archiveMaxRecursion
     *
     * @return archiveMaxRecursion
     */
    public String getArchiveMaxRecursion() {
        // Exposed as a decimal string, for example 5 becomes "5".
        return Long.toString(this.archiveMaxRecursion);
    }

    /**
     * Getter for field: connectTimeout
     *
     * @return connectTimeout
     */
    public long getConnectTimeout() {
        return this.connectTimeout;
    }

    /**
     * Getter for field: detectAdspy
     *
     * @return detectAdspy
     */
    public String getDetectAdspy() {
        return boolToNum(this.detectAdspy);
    }

    /**
     * Getter for field: detectAdware
     *
     * @return detectAdware
     */
    public String getDetectAdware() {
        return boolToNum(this.detectAdware);
    }

    /**
     * Getter for field: detectAppl
     *
     * @return detectAppl
     */
    public String getDetectAppl() {
        return boolToNum(this.detectAppl);
    }

    /**
     * Getter for field: detectPfs
     *
     * @return detectPfs
     */
    public String getDetectPfs() {
        return boolToNum(this.detectPfs);
    }

    /**
     * Getter for field: detectPua
     *
     * @return detectPua
     */
    public String getDetectPua() {
        return boolToNum(this.detectPua);
    }

    /**
     * Getter for field: detectSpr
     *
     * @return detectSpr
     */
    public String getDetectSpr() {
        return boolToNum(this.detectSpr);
    }

    /**
     * Return Engine Data Path
     *
     * @return engineDataPath
     */
    public String getEngineDataPath() {
        return this.engineDataPath;
    }

    /**
     * Getter for Engine path
     *
     * @return enginePath
     */
    public String getEnginePath() {
        return this.enginePath;
    }

    /**
     * Getter for field: installPath
     *
     * @return installPath
     */
    public String getInstallPath() {
        return this.installPath;
    }

    /**
     * Getter for key path
     *
     * @return keyPath
     */
    public String getKeyPath() {
        return this.keyPath;
    }

    /**
     * Getter for field: libPath
     *
     * @return libPath
     */
    public String getLibPath() {
        return this.libPath;
    }

    /**
     * Getter for type of optimization for size
     *
     * @return optimizeForSize
     */
    public String getOptimizeForSize() {
        return boolToNum(this.optimizeForSize);
    }

    /**
     * Getter for productCode
     *
     * @return productCode
     */
    public String getProductCode() {
        return this.productCode;
    }

    /**
     * Getter for proxyHost
     *
     * @return proxyHost
     */
    public String getProxyHost() {
        return proxyHost;
    }

    /**
     * Getter for proxyPort
     *
     * @return proxyPort
     */
    public int getProxyPort() {
        return proxyPort;
    }

    /**
     * Getter for field: readTimeout
     *
     * @return readTimeout
     */
    public long getReadTimeout() {
        return this.readTimeout;
    }

    /**
     * Getter for scanMode (SMART, ALL)
     *
     * @return scanMode
     */
    public String getScanMode() {
        return scanMode;
    }

    /**
     * Getter for targetModules
     *
     * @return targetModules
     */
    public List<String> getTargetModules() {
        return targetModules;
    }

    /**
     * Getter for field: tempPath
     *
     * @return tempPath
     */
    public String getTempPath() {
        return tempPath;
    }

    /**
     * Getter for field: updateServers
     *
     * @return updateServers
     */
    public List<UpdateServer> getUpdateServers() {
        return updateServers;
    }

    /**
     * Getter for field: vdfPath
     *
     * @return vdfPath
     */
    public String getVDFPath() {
        return vdfPath;
    }

    /**
     * Getter for field: randomizeUpdateServerList
     *
     * @return randomizeUpdateServerList
     */
    public boolean isRandomizeUpdateServerList() {
        return randomizeUpdateServerList;
    }

    /**
     * Setter for field: detectAdspy
     *
     * @param detectAdspy the new value of detectAdspy
     */
    public void setDetectAdspy(boolean detectAdspy) {
        this.detectAdspy = detectAdspy;
    }

    /**
     * Setter for field: detectAdware
     *
     * @param detectAdware the new value of detectAdware
     */
    public void setDetectAdware(boolean detectAdware) {
        this.detectAdware = detectAdware;
    }

    /**
     * Setter for field: detectAppl
     *
     * @param detectAppl the new value of detectAppl
     */
    public void setDetectAppl(boolean detectAppl) {
        this.detectAppl = detectAppl;
    }

    /**
     * Setter for field: detectPfs
     *
     * @param detectPfs the new value of detectPfs
     */
    public void setDetectPfs(boolean detectPfs) {
        this.detectPfs = detectPfs;
    }

    /**
     * Setter for field: detectPua
     *
     * @param detectPua the new value of detectPua
     */
    public void setDetectPua(boolean detectPua) {
        this.detectPua = detectPua;
    }

    /**
     * Setter for field: detectSpr
     *
     * @param detectSpr the new value of detectSpr
     */
    public void setDetectSpr(boolean detectSpr) {
        this.detectSpr = detectSpr;
    }

    /**
     * Configuration for the update server.
     */
    @SuppressWarnings("JavadocReference")
    public static class UpdateServer {
        /**
         * URI with port, if given, and path element.
         * <p>
         * A trailing slash is removed.
         */
        private String address;

        /**
         * Optional list of SSL pins that will be used to verify the TLS connection when
         * communicating with this server.
         * <p>
         * Pin format: sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=
         */
        private List<String> sslPins;

        /**
         * Constructor
         *
         * @param address URI with port, if given, and path element.
         */
        public UpdateServer(String address) {
            this.address = address;
            // Remove trailing slash, if present
            if (this.address.endsWith("/")) {
                this.address = this.address.substring(0, this.address.length() - 1);
            }
        }

        /**
         * Constructor
         *
         * @param address URL (address)
         * @param sslPins Pins (sha256)
         */
        public UpdateServer(String address, String... sslPins) {
            this.address = address;
            // Remove trailing slash, if present
            if (this.address.endsWith("/")) {
                this.address = this.address.substring(0, this.address.length() - 1);
            }

            // Copying into a new list keeps the in-place normalisation below from writing through
            // to the caller's varargs array.
            this.sslPins = new ArrayList<>(Arrays.asList(sslPins));
            for (int i = 0; i < this.sslPins.size(); i++) {
                String pin = this.sslPins.get(i);
                // Each pin is normalised in place before its length is checked. "sha256//X" loses
                // one slash, and a bare hash gains the "sha256/" prefix.
                if (pin.startsWith("sha256//")) {
                    // normalize a double slash after the prefix
                    this.sslPins.set(i, pin.replace("sha256//", "sha256/"));
                }
                // add protocol prefix if missing
                if (!pin.startsWith("sha256")) {
                    // For example, a bare 44-character hash becomes "sha256/" plus the hash, 51
                    // characters in all.
                    this.sslPins.set(i, "sha256/" + pin);
                }
                // a pin is the "sha256/" prefix (7 characters) followed by 44 characters
                if (this.sslPins.get(i).length() != 51) {
                    // Any pin that is not exactly 51 characters after normalisation rejects the
                    // whole server. For example, the prefix plus 43 characters is 50 and throws.
                    throw new IllegalArgumentException(
                            "Each pin should follow this format: sha256/AAAAAAAAAAAAAAAAA" +
                                    "AAAAAAAAAAAAAAAAAAAAAAAAA= ");
                }
            }
        }

        /**
         * Address (URI) getter
         *
         * @return Address (URI)
         */
        public String getAddress() {
            return this.address;
        }

        /**
         * Pins getter
         *
         * @return sslPins
         */
        public List<String> getSslPins() {
            return this.sslPins;
        }
    }

    /**
     * Used to construct the engine configuration.
     */
    public static class Builder {
        private Context context;

        /************
         * UPDATE SERVERS
         ************/

        // List of update servers
        private List<UpdateServer> updateServers = DEFAULT_UPDATE_SERVERS;

        // If true, randomizes the list of update servers
        private boolean randomizeUpdateServerList = true;

        // Connect timeout for subsystems under the engine, default is 60 seconds (1 minute) and max is  (Integer.MAX_VALUE / 1000)
        private long connectTimeout = 60;

        // Read timeout for subsystems under the engine, default is 300 seconds (5 minutes) and max is  (Integer.MAX_VALUE / 1000)
        private long readTimeout = 300;

        // Proxy URL
        private String proxyHost = null;

        // Proxy port
        private int proxyPort = 0;

        // If true, optimizes for size
        private boolean optimizeForSize = false;

        // The scan mode; possible values: SMART(default) or ALL
        private String scanMode = "SMART";

        // Max level for nested archives; minim 0 and max 1000, default is 5
        private long archiveMaxRecursion = 5;

        // List of possible ScanMode values
        private final HashSet<String> scanModes = new HashSet<>();

        // The Product Code
        private String productCode = "";

        // Detect SPR category
        private boolean detectSpr = false;

        // Detect APPL category
        private boolean detectAppl = false;

        // Detect PFS category
        private boolean detectPfs = false;

        // Detect ADWARE category
        private boolean detectAdware = false;

        // Detect ADSPY category
        private boolean detectAdspy = true;

        // Detect PUA category
        private boolean detectPua = true;

        // Target the scan on specific modules
        private List<String> targetModules = Arrays.asList("axvdf-common-int", "avkccert-common-int");

        private String installPath;
        private String nativeLibPath;
        private String libPath;
        private String engineDataPath;
        private String vdfPath;
        private String keyPath;
        private String tempPath;

        /**
         * Constructor
         *
         * @param context The application context, used to call MAVAPI internally, must not be null
         */
        public Builder(Context context) {
            // Default paths are derived from the app data directory. With a dataDir of "/d/pkg",
            // the install, engine data, VDF and key paths are all "/d/pkg/bin/antivirus/" and temp
            // is "/d/pkg/temp/". Every default ends with a slash, matching what the path setters
            // enforce.
            ApplicationInfo info;
            info = context.getApplicationInfo();

            this.installPath = String.format("%s/bin/%s/", info.dataDir, MavapiConfig.LIBRARY_ANTIVIRUS_NAME);
            this.nativeLibPath = info.nativeLibraryDir + File.separator;
            this.tempPath = String.format("%s/temp/", info.dataDir);
            this.engineDataPath = String.format("%s/bin/%s/", info.dataDir, MavapiConfig.LIBRARY_ANTIVIRUS_NAME);
            this.libPath = nativeLibPath;
            this.vdfPath = String.format("%s/bin/%s/", info.dataDir, MavapiConfig.LIBRARY_ANTIVIRUS_NAME);
            this.keyPath = String.format("%s/bin/%s/", info.dataDir, MavapiConfig.LIBRARY_ANTIVIRUS_NAME);

            this.context = context;

            // The set of accepted scan modes is filled here. setScanMode compares
            // case-sensitively, so "smart" is rejected.
            this.scanModes.addAll(Arrays.asList("SMART", "ALL"));

        }

        /**
         * Finalized creation of the configuration object, makes a call to other Builder methods to
         * fill in the configuration object.
         *
         * @return Filled configuration object
         */
        public MavapiConfig build() {
            // Arguments are passed by position and most are Strings, so their order must match the
            // private constructor's parameter list; a swap still compiles.
            return new MavapiConfig(
                    this.productCode,
                    this.installPath,
                    this.nativeLibPath,
                    this.libPath,
                    this.engineDataPath,
                    this.vdfPath,
                    this.keyPath,
                    this.tempPath,
                    this.optimizeForSize,
                    this.updateServers,
                    this.randomizeUpdateServerList,
                    this.connectTimeout,
                    this.readTimeout,
                    this.proxyHost,
                    this.proxyPort,
                    this.scanMode,
                    this.archiveMaxRecursion,
                    this.detectSpr,
                    this.detectAppl,
                    this.detectPfs,
                    this.detectAdware,
                    this.detectAdspy,
                    this.detectPua,
                    this.targetModules,
                    this.context);
        }

        /**
         * Accepts 0 to 1000 inclusive. A value outside that range is only logged, and the previous
         * value (default 5) is kept.
         */
        public Builder setArchiveMaxRecursion(long archiveMaxRecursion) {

            int archiveMinRecursion = 0;
            int archiveMaxRecursionLimit = 1000;

            if (
                    archiveMaxRecursionLimit >= archiveMaxRecursion &&
                            archiveMinRecursion <= archiveMaxRecursion
            ) {
                this.archiveMaxRecursion = archiveMaxRecursion;
            } else {
                Log.e("MavapiConfig.Builder", String.format(
                        "Archive Max Recursion '%d' is outside boundaries [%d..%d]",
                        archiveMaxRecursion,
                        archiveMinRecursion,
                        archiveMaxRecursionLimit
                ));
            }
            return this;
        }

        public Builder setConnectTimeout(long connectTimeout) {

            long connectMinTimeout = 0;
            // The upper bound is Integer.MAX_VALUE / 1000 = 2147483, so the value times 1000 still
            // fits in an int. A value out of range is logged and the previous value is kept.
            long connectMaxTimeout = ((long) Integer.MAX_VALUE / 1000);

            if (
                    connectMaxTimeout >= connectTimeout &&
                            connectMinTimeout <= connectTimeout
            ) {
                this.connectTimeout = connectTimeout;
            } else {
                Log.e("MavapiConfig.Builder", String.format(
                        "Connection timeout '%d' is outside boundaries [0..(Integer.MAX_VALUE / 1000)]",
                        connectTimeout
                ));
            }
            return this;
        }

        public Builder setDetectAdspy(boolean detectAdspy) {
            this.detectAdspy = detectAdspy;
            return this;
        }

        public Builder setDetectAdware(boolean detectAdware) {
            this.detectAdware = detectAdware;
            return this;
        }

        public Builder setDetectAppl(boolean detectAppl) {
            this.detectAppl = detectAppl;
            return this;
        }

        public Builder setDetectPfs(boolean detectPfs) {
            this.detectPfs = detectPfs;
            return this;
        }


        public Builder setDetectPua(boolean detectPua) {
            this.detectPua = detectPua;
            return this;
        }

        public Builder setDetectSpr(boolean detectSpr) {
            this.detectSpr = detectSpr;
            return this;
        }

        public Builder setEngineDataPath(String engineDataPath) {
            this.engineDataPath = engineDataPath;
            // Appends a slash if it is missing, so file names can be concatenated directly:
            // "/x/data" becomes "/x/data/". An empty string becomes "/", and null throws
            // NullPointerException.
            if (!engineDataPath.endsWith("/")) {
                this.engineDataPath += "/";
            }
            return this;
        }

        public Builder setInstallPath(String installPath) {
            this.installPath = installPath;
            if (!installPath.endsWith("/")) {
                this.installPath += "/";
            }
            return this;
        }

        public Builder setKeyPath(String keyPath) {
            this.keyPath = keyPath;
            if (!keyPath.endsWith("/")) {
                this.keyPath += "/";
            }
            return this;
        }

        public Builder setOptimizeForSize(boolean optimizeForSize) {
            this.optimizeForSize = optimizeForSize;
            return this;
        }

        public Builder setProductCode(String productCode) {
            this.productCode = productCode;
            return this;
        }

        /**
         * Host and port are stored without any checks.
         */
        public Builder setProxy(String proxyHost, int proxyPort) {
            this.proxyHost = proxyHost;
            this.proxyPort = proxyPort;
            return this;
        }

        public Builder setRandomizeUpdateServerList(boolean randomizeUpdateServerList) {
            this.randomizeUpdateServerList = randomizeUpdateServerList;
            return this;
        }

        public Builder setReadTimeout(long readTimeout) {
            long readMinTimeout = 0;
            // Same bound as the connect timeout, 0 to 2147483. A rejected value leaves the
            // previous one, default 300, in place.
            long readMaxTimeout = ((long) Integer.MAX_VALUE / 1000);
            if (
                    readMaxTimeout >= readTimeout &&
                            readMinTimeout <= readTimeout
            ) {
                this.readTimeout = readTimeout;
            } else {
                Log.e("MavapiConfig.Builder", String.format(
                        "Read timeout '%d' is outside boundaries [0..(Integer.MAX_VALUE / 1000)]",
                        readTimeout
                ));
            }
            return this;
        }

        public Builder setScanMode(String scanMode) {

            // An unknown mode, including null, is logged and the previous mode is kept.
            if (this.scanModes.contains(scanMode)) {
                this.scanMode = scanMode;
            } else {
                Log.e("MavapiConfig.Builder", String.format(
                        "Scan mode '%s' is not in '%s'",
                        scanMode,
                        this.scanModes
                ));
            }
            return this;
        }

        public Builder setTargetModules(String... targetModules) {
            // Arrays.asList gives a fixed-size list backed by the argument array, so adding to it
            // fails and later writes to the array show through.
            this.targetModules = Arrays.asList(targetModules);
            return this;
        }

        public Builder setUpdateServers(UpdateServer... updateServers) {
            // A null argument gives an empty list and no varargs gives an empty array-backed list;
            // either way no update servers are configured.
            this.updateServers = updateServers == null ?
                    new ArrayList<UpdateServer>() : Arrays.asList(updateServers);
            return this;
        }

        /**
         * Like the other path setters, this always stores the path with a trailing slash.
         */
        public Builder setVdfPath(String vdfPath) {
            this.vdfPath = vdfPath;
            if (!vdfPath.endsWith("/")) {
                this.vdfPath += "/";
            }
            return this;
        }

    }
}

package com.brarilia.mavapi;

import android.util.Log;

import com.brarilia.mavapi.apc.model.ApcClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Mavapi Scanner (subsystem)
 */
public class MavapiScanner {
    /**
     * TAG
     */
    private static final String TAG = MavapiScanner.class.getSimpleName();

    /**
     * Antivirus Scanner Listener
     */
    public interface ScannerListener {

        /**
         * Called when a scan is completed
         *
         * @param data Mavapi context: Refer to {@link MavapiCallbackData}
         */
        void onScanComplete(MavapiCallbackData data);

        /**
         * Called when a scan error is encountered
         *
         * @param data Mavapi context: Refer to {@link MavapiCallbackData}
         */
        void onScanError(MavapiCallbackData data);
    }


    /**
     * Number of MavapiScanner instances created
     */
    private static AtomicInteger scannerCount = new AtomicInteger(0);

    /**
     * Pointer to the native *Mavapi* instance
     */
    private long nativeHandle = 0;

    /**
     * The listener is read at callback time, so replacing it affects only later callbacks.
     */
    private ScannerListener scannerListener;

    private AtomicBoolean destroyed = new AtomicBoolean(false);


    /*********
     * METHODS
     *********/

    /**
     * Constructor
     *
     * @throws MavapiException If the SDK failed to initialize
     */

    public MavapiScanner() throws MavapiException {
        initialize(Mavapi.getConfig());
    }

    /**
     * Constructor
     *
     * @param config Instance of a configuration object extended from {@link MavapiConfig}
     * @throws MavapiException If the SDK failed to initialize
     */
    public MavapiScanner(MavapiConfig config) throws MavapiException {
        initialize(config);
    }

    /**
     * Creates new Native Instance of Scanner
     *
     * @return Native Instance as handle
     */
    private synchronized native long createNativeObject();

    /**
     * Deletes Native Instance of Scanner
     *
     * @param nativeHandle Native Instance as handle
     */

    private synchronized native void destroyNativeObject(long nativeHandle);

    /**
     * Gets the full scanner version
     *
     * @param handle Native Instance as handle
     * @return Engine version
     */
    private synchronized native String getEngineVersionNative(long handle);

    /**
     * Gets key expiration date
     *
     * @param handle Native Instance as handle
     * @return Expiration date formatted as yyyyMMdd
     */
    private synchronized native String getKeyExpirationDate(long handle);

    /**
     * Returns the number of scanner instances.
     * <p/>
     * Be aware that this only indicates the number of instances alive and not the number of threads spawned.
     *
     * @return Number of scanner objects
     */
    public static int getScannerCount() {
        return MavapiScanner.scannerCount.get();
    }

    /**
     * Gets the VDF date
     *
     * @param scanner Native Instance as handle
     * @return VDF date
     */
    private synchronized native String getVdfDateNative(long scanner);

    /**
     * Gets the VDF version
     *
     * @param scanner Native Instance as handle
     * @return VDF version
     */
    private synchronized native String getVdfVersionNative(long scanner);

    /**
     * Initialize the scanner
     *
     * @param config Engine configuration
     * @throws MavapiException If the SDK failed to initialize
     */
    private void initialize(MavapiConfig config) throws MavapiException {
        boolean initialized = false;

        // Initialize engine
        synchronized (MavapiScanner.class) {
            // The counter is taken under the class lock before engine setup, so only the first
            // instance initialises the engine and concurrent constructors wait for it. On failure
            // the count is given back. Error code 3 covers both a missing configuration and a
            // broken native link.
            if (MavapiScanner.scannerCount.getAndIncrement() == 0) {
                int result = 0;

                if (config == null || !Mavapi.isInitialized()) {
                    Log.e(TAG, "Mavapi not initialize or no configuration was set");
                    result = 3;
                } else {
                    try {
                        result = MavapiScanner.initializeNative(config);
                        if (result != 0) {
                            Log.e(TAG, "Failed to initialize engine, error code " + result);
                        }
                    } catch (Error exc) {
                        // Catching Error covers UnsatisfiedLinkError when the native library is
                        // not loaded.
                        Log.e(TAG, "Mavapi was not initialize correctly, unknown native link");
                        result = 3;
                    }
                }

                if (result != 0) {
                    // Decrement the static counter in case of failure
                    MavapiScanner.scannerCount.getAndDecrement();
                    // Marking the scanner as destroyed makes a later destroy() return at once, so
                    // the counter is not decremented a second time.
                    this.destroyed.set(true);
                    throw new MavapiException(result, "Failed to initialize MavapiScanner");
                }

                Log.d(TAG,
                        String.format("[antivirus][scanner] MAVAPI engine initialized successfully")
                );

                initialized = true;
            }
        }

        // Actually create the scanner
        this.nativeHandle = this.createNativeObject();

        // A zero handle means creation failed. destroy() releases the count taken above and
        // uninitialises the engine if this was the last instance.
        if (this.nativeHandle == 0) {
            this.destroy();
            throw new MavapiException(19,
                    "Unable to initialize MAVAPI engine, check the logs for more information");
        }

        // Only the instance that initialised the engine publishes versions, and only after the
        // handle exists, because the version getters need it.
        if (initialized) {
            ApcClient.setCredentials(getEngineVersion(), getVdfVersion());
        }
    }


    /**
     * Initiates MAVAPI antivirus engine
     *
     * @param mavapiConfig Set of arguments as a {@link MavapiConfig} object, representing all the engine configurations
     * @return Error code (zero if OK)
     */
    private static synchronized native int initializeNative(MavapiConfig mavapiConfig);

    /**
     * Returns files scanned and results
     * Inner callback implementer
     *
     * @param data Scan result data
     */
    @SuppressWarnings("unused")
    private void onScanComplete(MavapiCallbackData data) {

        // Called from native code during a scan. The listener is optional, so results are dropped
        // when it is unset.
        if (this.scannerListener != null) {
            this.scannerListener.onScanComplete(data);
        }
    }

    /**
     * Looks over scan errors
     *
     * @param data Scan error data
     */
    private void onScanError(MavapiCallbackData data) {
        Log.e(TAG, "onScanError - error code [" + data.getErrorCode() + "]: " + data.getFilePath());
        if (this.scannerListener != null) {
            this.scannerListener.onScanError(data);
        }
    }

    /**
     * Scans a single file
     *
     * @param mavapiCallbackData file path
     * @param scanner            object to which this file belongs to
     * @return error code
     */
    private synchronized native int scan(MavapiCallbackData mavapiCallbackData, long scanner);

    /**
     * Forcibly interrupts an ongoing scan
     *
     * @param scanner Mavapi handle
     * @return 0 on success, error code on failure
     */
    private native int stop(long scanner);

    /**
     * Uninitialize the engine
     *
     * @return Error code (zero if OK)
     */
    private static synchronized native int uninitializeNative();

    /**
     * Destroys the scanner object
     */
    public void destroy() {
        // The destroyed check and the native free happen under the instance lock, so repeated or
        // concurrent calls free the handle once. The class lock then pairs the decrement with
        // engine uninitialisation when the last instance goes away.
        synchronized (this) {
            if (this.destroyed.get()) {
                return;
            }

            Log.d(TAG, "[antivirus][scanner] destroying");
            this.destroyNativeObject(this.nativeHandle);
            this.destroyed.set(true);
            this.nativeHandle = 0;
        }

        synchronized (MavapiScanner.class) {
            if (MavapiScanner.scannerCount.decrementAndGet() == 0) {
                uninitializeNative();
            }
        }
    }

    public String getEngineVersion() {
        // A destroyed scanner returns "" instead of calling native code with a zero handle; the
        // VDF getters follow the same rule.
        return (this.destroyed.get()) ? "" : this.getEngineVersionNative(this.nativeHandle);
    }

    public Date getKeyExpirationDate() {
        if (this.destroyed.get()) {
            return null;
        }

        Date expirationDate = null;
        // Expects an eight-digit year-month-day string. If it cannot be parsed, the method logs it
        // and returns null, just as it does for a destroyed scanner.
        String dateString = this.getKeyExpirationDate(this.nativeHandle);

        try {
            expirationDate = new SimpleDateFormat("yyyyMMdd").parse(dateString);
        } catch (ParseException e) {
            Log.e(TAG, String.format("Unknown expiration format '%s'", dateString));
        }

        return expirationDate;
    }

    public String getVdfSignatureDate() {
        return (this.destroyed.get()) ? "" : this.getVdfDateNative(this.nativeHandle);
    }

    public String getVdfVersion() {
        return (this.destroyed.get()) ? "" : this.getVdfVersionNative(this.nativeHandle);
    }

    public boolean isDestroyed() {
        return this.destroyed.get();
    }

    /**
     * Scans a file for malware (same as {@link MavapiScanner#scan(String)}) with
     * the exception that the user may pass a MavapiCallbackData object that will be used for callback
     *
     * @param data File path as String wrapped into a {@link MavapiCallbackData} data container
     * @return An error code; 3 if the scanner was destroyed
     */
    public int scan(MavapiCallbackData data) {
        // Returns 3 when destroyed, the same code used when engine initialisation fails.
        if (this.destroyed.get()) {
            return 3;
        }

        return this.scan(data, this.nativeHandle);
    }

    /**
     * Scans a file for malware
     *
     * @param filePath File path as String
     * @return An error code; 3 if the scanner was destroyed
     */
    public int scan(String filePath) {
        if (this.destroyed.get()) {
            return 3;
        }

        MavapiCallbackData data = new MavapiCallbackData(filePath);
        return this.scan(data, this.nativeHandle);
    }

    /**
     * Sets the scanner listener
     *
     * @param scannerListener Listener notified about scan results and errors
     */
    public void setScannerListener(ScannerListener scannerListener) {
        this.scannerListener = scannerListener;
    }

    /**
     * Forcibly interrupt an ongoing scan
     *
     * @return An error code; 3 if the scanner was destroyed
     */
    public int stop() {
        int errorCode = 3;

        // The destroyed check and the native call share the instance lock with destroy(), so the
        // handle cannot be freed in between.
        synchronized (this) {
            if (!this.destroyed.get()) {
                errorCode = this.stop(this.nativeHandle);
            }
        }

        return errorCode;
    }
}

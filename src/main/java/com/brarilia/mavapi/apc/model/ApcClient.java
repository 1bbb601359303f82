/*
 * Holds process-wide state for the APC cloud lookup and sends package records to it for verdicts.
 * init builds the Retrofit service and caches the config, the SDK version string and the parsed OS
 * version. setCredentials and setLicenseKey supply identifiers that submitScan later packs into
 * the request metadata. submitScan must run after init; until then it returns an empty list and
 * makes no call. It sends only records whose verdict has expired or was never set, keyed by
 * SHA-256, and writes the returned category, detection name and expiry back into the same
 * PackageRecord objects.
 */
package com.brarilia.mavapi.apc.model;

import android.os.Build;

import com.brarilia.mavapi.MavapiAPC;
import com.brarilia.mavapi.MavapiAPCConfig;
import com.brarilia.mavapi.storage.db.PackageRecord;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApcClient {

    /**
     * submitScan is the only instance method, and all state is static, so this single instance
     * carries no data of its own.
     */
    private static final ApcClient INSTANCE = new ApcClient();

    private static ApcService apiService = null;
    private static String appId = null;
    private static String appSecret = null;
    private static String licenseKey = null;

    private static String sdkVersion = null;
    private static MavapiAPCConfig config = null;
    private static int osMajor = 0;
    private static int osMinor = 0;
    private static int osBuild = 0;

    /**
     * Guards every mutable static field and also wraps the HTTP call, so concurrent submitScan
     * calls send their requests one at a time.
     */
    private static final Object LOCK = new Object();

    private ApcClient() {
    }

    public static ApcClient getInstance() {
        return INSTANCE;
    }

    /**
     * A null or empty key is ignored, so any previously set key stays in place.
     */
    public static void setLicenseKey(String licenseKey) {
        synchronized (LOCK) {
            if (licenseKey != null && !licenseKey.isEmpty()) {
                ApcClient.licenseKey = licenseKey;
            }
        }
    }

    /**
     * Both values must be non-empty; if either is missing, neither field changes.
     */
    public static void setCredentials(String appId, String appSecret) {
        synchronized (LOCK) {
            if (appId != null && !appId.isEmpty() && appSecret != null && !appSecret.isEmpty()) {
                ApcClient.appId = appId;
                ApcClient.appSecret = appSecret;
            }
        }
    }

    /**
     * May be called again; each call replaces the service and the config. Every path that
     * completes returns true.
     */
    public static boolean init(MavapiAPCConfig config) {
        
        // Connections time out after 3 seconds, and the pool keeps up to 5 idle connections alive
        // for 10 seconds.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(5, 10, TimeUnit.SECONDS));
        
        // The configured proxy URL is used as the host name of an HTTP proxy.
        if (config.getProxy() != null) {
            clientBuilder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(config.getProxy().getUrl(), config.getProxy().getPort())));
        }

        // The HTTP client is built outside the lock; only publishing the service and the cached
        // values happens under it.
        synchronized (LOCK) {
            apiService = new Retrofit.Builder()
                .client(clientBuilder.build())
                .baseUrl(config.getApcUrl() == null ? "https://query-api.eu1.apc.brarilia.com" : config.getApcUrl().getUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApcService.class);

            ApcClient.config = config;

            ApcClient.sdkVersion = String.format("%s.%d", "2.7.0", Integer.valueOf(282));

            // Parse "major.minor" from the Android release string; leaves the defaults on failure
            try {
                // For example, "8.1.0" gives major 8 and minor 1, while "13" sets only the major
                // and leaves the minor at its previous value.
                if (Build.VERSION.RELEASE.contains(".")) {
                    osMajor = Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]);
                    osMinor = Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[1]);
                } else {
                    osMajor = Integer.parseInt(Build.VERSION.RELEASE);
                }
            } catch (Exception ignored) {

            }

            return true;
        }
    }

    /**
     * Returns the same list, updated in place, after a successful call. It throws
     * MavapiAPCException on a non-2xx status or an I/O failure. apiKey is passed to the service
     * with the request.
     */
    public List<PackageRecord> submitScan(String apiKey, String userRandid, List<PackageRecord> records) throws MavapiAPC.MavapiAPCException {
        OsMetadata meta;
        // Shared values are read in one locked block, so the metadata stays consistent even if
        // init or a setter runs at the same time.
        synchronized (LOCK) {
            if (ApcClient.apiService == null) {
                return new LinkedList<PackageRecord>();
            }

            // See SdkInfo for how these positions map to JSON keys.
            SdkInfo sdk = new SdkInfo(sdkVersion, appId, appSecret, licenseKey, "mavapi");
            DeviceInfo device = new DeviceInfo(Build.DEVICE, Build.MODEL, System.getProperty("os.arch"), Build.CPU_ABI, Build.VERSION.RELEASE);
            ApcConfigInfo cfg = new ApcConfigInfo((ApcClient.config.getApcUrl() != null) ? ApcClient.config.getApcUrl().getUrl() : null, (ApcClient.config.getApcUrl() != null) ? ApcClient.config.getApcUrl().getCountryCode() : null, ApcClient.config.getReserved());
            ClientInfo clientInfo = new ClientInfo(sdk, device, cfg);
            meta = new OsMetadata(userRandid, ApcClient.osMajor, ApcClient.osMinor, ApcClient.osBuild, 6, OsMetadata.CpuArchDetector.detectArch(), Locale.getDefault().getLanguage(), clientInfo);
        }

        Gson gson = new Gson();
        JsonObject record = new JsonObject();

        // package name -> sha256, used to resolve the installer's hash as parent APK hash
        Map<String, String> parentsShaMap = new HashMap<String, String>();
        // Built over all records, including unexpired ones, so an installer that is still cached
        // can still supply its hash. If two records share a package name, the later one wins.
        for (PackageRecord entry : records) {
            parentsShaMap.put(entry.packageName, entry.sha256);
        }

        boolean completed = true;
        for (PackageRecord entry : records) {
            // skip entries whose cached verdict has not expired yet
            if (entry.expiresAt != null && entry.expiresAt > System.currentTimeMillis()) {
                continue;
            }

            // Null when the installer is not among the records; the parent hash is then omitted.
            String parentSha256 = parentsShaMap.get(entry.packageInstaller);

            FileRecord fileRecord = FileRecord.create(entry, parentSha256);
            // Keyed by SHA-256; records sharing a hash collapse into one member, because
            // JsonObject.add replaces an existing key.
            record.add(entry.sha256, gson.toJsonTree(fileRecord));
            completed = false;
        }

        // If no record has expired, including the case of an empty list, the input comes back
        // unchanged and no request is sent.
        if (completed) {
            return records;
        }

        ScanPayload payload = new ScanPayload(record, meta, 0);

        try {
            Response<ScanPayload> res;

            synchronized (LOCK) {
                // execute is synchronous and runs while LOCK is held.
                res = ApcClient.apiService.scan(apiKey, payload).execute();
            }

            if (res.isSuccessful()) {
                ScanPayload reply = res.body();
                // The reply reuses the request shape; its sha256 member maps each hash to a
                // verdict. If that member is not an object, the records stay untouched.
                if (reply != null && reply.getSha256().isJsonObject()) {
                    Map<String, ResultEntry> resultEntries = new HashMap<String, ResultEntry>();
                    for (Map.Entry<String, JsonElement> entry : reply.getSha256().getAsJsonObject().entrySet()) {
                        ResultEntry resultEntry = gson.fromJson(entry.getValue(), ResultEntry.class);
                        resultEntries.put(entry.getKey(), resultEntry);
                    }

                    long currentTime = System.currentTimeMillis();

                    // Every record whose hash is in the reply is updated, even an unexpired one
                    // sharing that hash. Records missing from the reply keep their old values.
                    for (PackageRecord r : records) {
                        ResultEntry resultEntry = resultEntries.get(r.sha256);
                        if (resultEntry != null) {
                            r.category = resultEntry.category;
                            r.detectionName = (resultEntry.detectionName == null) ? "" : resultEntry.detectionName;
                            // ttl is in seconds; for example, ttl 3600 at time T gives an expiry
                            // of T + 3,600,000 ms.
                            r.expiresAt = TimeUnit.SECONDS.toMillis(resultEntry.ttl) + currentTime;
                        }
                    }
                }
            } else {
                // A 401 gets its own message; any other non-2xx status carries the code.
                if (res.code() == 401) {
                    throw new MavapiAPC.MavapiAPCException("Unauthorized! Please use a valid API key!");
                } else {
                    throw new MavapiAPC.MavapiAPCException(res.code(), "Unsuccessful APC call!");
                }
            }
        } catch (IOException e) {
            // Timeouts and connection errors are wrapped, keeping only the message.
            throw new MavapiAPC.MavapiAPCException(e.getMessage());
        }

        return records;
    }
}

/*
 * Fetches a module's info text and its files over HTTP with OkHttp, sharing one client, one header
 * map, a stop flag and a byte count across a run. initialize comes first: it rebuilds the client
 * with timeouts, an optional HTTP proxy and certificate pins, and resets the headers, the flag and
 * the count. Every request goes through execute, which refuses to start after a stop, records the
 * call so attemptStop can cancel it, and turns a status outside 2xx into DownloaderException. A
 * cancelled transfer shows up as an IOException, and abortedOr turns it into UserAbortException.
 */
package com.brarilia.mavapi.update;

import android.util.Log;

import com.brarilia.mavapi.MavapiConfig;
import com.brarilia.mavapi.update.model.FileEntry;
import com.brarilia.mavapi.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads module information and module files from the update servers.
 */
public class Downloader {
    private static final String TAG = "Downloader";

    /**
     * The server answered with an error; {@link #errorCode} is its HTTP status (404: the module is
     * unknown).
     */
    public static class DownloaderException extends Exception {
        public final int errorCode;

        public DownloaderException(int errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }
    }

    /**
     * The download was stopped by {@link #attemptStop()}.
     */
    public static class UserAbortException extends DownloaderException {
        public UserAbortException(String message) {
            super(0, message);
        }
    }

    /**
     * Until initialize runs, this default client has no timeouts, proxy or pins from the
     * configuration.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * Insertion order is kept, so headers go out in the order they were set; setting a name twice
     * keeps the last value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Volatile because attemptStop reads it from another thread to cancel the call that is
     * running.
     */
    private volatile Call currentCall;
    /**
     * Volatile because the downloading thread reads it on each buffer while another thread may set
     * it.
     */
    private volatile boolean stopped = false;
    /**
     * Sums info bodies and file bytes across the calls of one run; only initialize sets it back to
     * zero.
     */
    private long totalDownloadSize = 0;

    /**
     * Sets the timeouts, the proxy and the SSL pins of each update server of the configuration,
     * and clears what an earlier run left.
     */
    public void initialize(MavapiConfig config) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(config.getConnectTimeout(), TimeUnit.SECONDS)
                .readTimeout(config.getReadTimeout(), TimeUnit.SECONDS);
        // An empty or null host means a direct connection.
        if (config.getProxyHost() != null && !config.getProxyHost().isEmpty()) {
            builder.proxy(new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(config.getProxyHost(), config.getProxyPort())));
        }
        CertificatePinner.Builder pins = new CertificatePinner.Builder();
        for (MavapiConfig.UpdateServer server : config.getUpdateServers()) {
            HttpUrl url = HttpUrl.parse(server.getAddress());
            // A server whose address doesn't parse, or that gives no pins, adds nothing, so its
            // host is not pinned.
            if (url != null && server.getSslPins() != null) {
                pins.add(url.host(), server.getSslPins().toArray(new String[0]));
            }
        }
        // With no pins added, the pinner is empty and the connections are not pinned.
        client = builder.certificatePinner(pins.build()).build();
        // Headers set before initialize are dropped here, so setAdditionalHeader has to be called
        // after it.
        headers.clear();
        // Clearing the flag lets a new run download after an earlier attemptStop.
        stopped = false;
        totalDownloadSize = 0;
    }

    public void setAdditionalHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * @return the text of "{server}/{moduleId}.info"
     */
    public String downloadInfo(String moduleId, String server) throws IOException, DownloaderException {
        // The response is closed by the try block once the body has been read as a string.
        try (Response response = execute(server + "/" + moduleId + ".info")) {
            String body = response.body().string();
            totalDownloadSize += body.length();
            return body;
        } catch (IOException e) {
            throw abortedOr(e, moduleId + ".info");
        }
    }

    /**
     * Downloads "{server}/{entry name}" into the folder under the last segment of the name. The
     * file is written as ".tmp" and takes its name only once its size and checksum match the
     * entry (SHA-256, else MD5, where the entry gives them).
     */
    public void downloadFile(FileEntry entry, String dir, String server) throws IOException, DownloaderException {
        // For the name "a/b/c.vdf" the file is "c.vdf"; a name without "/" gives lastIndexOf -1,
        // so the whole name is kept.
        String fileName = entry.name.substring(entry.name.lastIndexOf("/") + 1);
        File target = new File(dir, fileName);
        File tmp = new File(dir, fileName + ".tmp");
        // All three resources are closed before the checks below, so the size and checksums see
        // the complete file.
        try (Response response = execute(server + "/" + entry.name);
             InputStream in = response.body().byteStream();
             OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Checked once per buffer, so a stop takes effect within one 8192-byte read.
                if (stopped) {
                    throw new UserAbortException("Stopped while downloading " + entry.name);
                }
                out.write(buffer, 0, read);
                totalDownloadSize += read;
            }
        } catch (IOException e) {
            // The partial file is removed before the exception leaves, so no half-written ".tmp"
            // stays in the folder.
            FileUtils.deleteFile(tmp);
            throw abortedOr(e, entry.name);
        }

        String problem = null;
        // A size of 0 is what FileEntry holds when no size is given, so that case skips the size
        // check.
        if (entry.fileSize > 0 && tmp.length() != entry.fileSize) {
            problem = "size " + tmp.length() + " instead of " + entry.fileSize;
        } else if (!entry.fileSha256.isEmpty()
                && !entry.fileSha256.equalsIgnoreCase(FileUtils.computeChecksumForFile(tmp, "SHA-256"))) {
            // An unreadable file gives a null checksum, which never equals the expected value, so
            // it counts as a mismatch.
            problem = "SHA-256 mismatch";
        } else if (entry.fileSha256.isEmpty() && !entry.fileMd5.isEmpty()
                && !entry.fileMd5.equalsIgnoreCase(FileUtils.computeChecksumForFile(tmp, "MD5"))) {
            // MD5 is only checked when the entry gives no SHA-256.
            problem = "MD5 mismatch";
        }
        if (problem != null) {
            FileUtils.deleteFile(tmp);
            throw new FailedValidationException("Downloaded " + entry.name + " failed validation: " + problem);
        }
        // deleteFile also returns true when the target doesn't exist; the old file is removed
        // first so the rename doesn't meet an existing file.
        if (!FileUtils.deleteFile(target) || !tmp.renameTo(target)) {
            throw new IOException("Cannot move " + tmp + " to " + target);
        }
        Log.d(TAG, "Downloaded " + entry.name + " to " + target);
    }

    /**
     * Stops the running download and every later one of this run.
     */
    public void attemptStop() {
        stopped = true;
        // Reading the volatile field once makes the null check and the cancel use the same call.
        Call call = currentCall;
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * @return the bytes downloaded since {@link #initialize(MavapiConfig)}
     */
    public long getTotalDownloadSize() {
        return totalDownloadSize;
    }

    /**
     * Throws {@link UserAbortException} when the failure comes from {@link #attemptStop()}.
     */
    private IOException abortedOr(IOException e, String name) throws UserAbortException {
        // After a stop, the failure is reported as an abort rather than the network error that the
        // cancel caused.
        if (stopped) {
            throw new UserAbortException("Stopped while downloading " + name);
        }
        return e;
    }

    private Response execute(String url) throws IOException, DownloaderException {
        // A stopped run fails here before any connection is opened.
        if (stopped) {
            throw new UserAbortException("Stopped before downloading " + url);
        }
        Request.Builder request = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        Call call = client.newCall(request.build());
        // Set before the blocking execute, so attemptStop can cancel the call while it is waiting.
        currentCall = call;
        Response response = call.execute();
        // The response is closed before throwing so its connection is freed; code() still gives
        // the status after the close.
        if (!response.isSuccessful()) {
            response.close();
            throw new DownloaderException(response.code(), "HTTP " + response.code() + " for " + url);
        }
        return response;
    }
}

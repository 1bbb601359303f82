/*
 * STAND-IN for the update servers and for the definitions server of anti.avengine.Engine, which
 * can't be had here: it serves the files of one folder over HTTP on 127.0.0.1, at a free port.
 * GET /{path} answers the file under the folder, or 404. What it serves is made by the run that
 * starts it; publishModule writes an update module there.
 */
package com.brarilia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class FileServer implements Closeable {
    private final File root;
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile long delayMillis = 0;

    public FileServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give as a server: "http://127.0.0.1:{port}" */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The paths asked for, in order. */
    public List<String> requests() {
        return requests;
    }

    /** Holds each answer back this long before its body is sent, as a slow network does. */
    public void setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    /**
     * Writes the files of an update module and its "{moduleId}.info", the update info that lists
     * each file with its size and SHA-256.
     *
     * @param files path under the folder to content
     */
    public void publishModule(String moduleId, Map<String, byte[]> files) throws IOException {
        StringBuilder info = new StringBuilder("<?xml version=\"1.0\"?>\n<UPDATE>\n<MODULE NAME=\"")
                .append(moduleId).append("\">\n");
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            File target = new File(root, file.getKey());
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), file.getValue());
            info.append("<FILE>\n<NAME value=\"").append(file.getKey()).append("\"/>\n")
                    .append("<FILESIZE value=\"").append(file.getValue().length).append("\"/>\n")
                    .append("<CHECKSUM type=\"FILE\" algorithm=\"SHA256\" value=\"")
                    .append(sha256(file.getValue())).append("\"/>\n</FILE>\n");
        }
        info.append("</MODULE>\n</UPDATE>\n");
        Files.write(new File(root, moduleId + ".info").toPath(), info.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        File file = new File(root, path).getCanonicalFile();
        try (OutputStream out = exchange.getResponseBody()) {
            if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] content = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, content.length);
            Thread.sleep(delayMillis);
            out.write(content);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client went away
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

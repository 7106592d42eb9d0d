/*
 * STAND-IN for the servers the app's data points at (a file host and a SHOUTcast-style radio
 * station), which can't be had here. It serves on 127.0.0.1 only, for tests and runs:
 *   /files/NAME  the files of stubs/files (web tracks, M3U playlists, downloads);
 *   /stream      a live stream: the audio of stubs/files looped, one track after another;
 *   /7.html      the stream's status page, computed from the connections it has seen:
 *                current listeners, status, peak, max, unique listeners, bitrate, current song.
 */
package com.selratia.assil_new;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StubHost {

    /** The port the app's data names. */
    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE_KBPS = 64;

    private static StubHost running;

    private final HttpServer server;
    private final File folder;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int listeners;
    private int peakListeners;
    private volatile String currentSong = "";

    private StubHost(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-host");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/files/", this::file);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.start();
    }

    /** Starts the host once, serving stubs/files; a host already on the port (of another class loader) serves as well. */
    public static synchronized void start() throws IOException {
        if (running == null) {
            try {
                running = new StubHost(new File("stubs/files"));
            } catch (BindException alreadyServing) {
                // started by this JVM under another class loader
            }
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile() || !file.getParentFile().equals(folder)) {
            send(exchange, 404, "text/html", "<html><body>404 Not Found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    /** Streams the audio files one after another until the listener goes away. */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress()
                    + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            File[] tracks = folder.listFiles((dir, name) -> name.endsWith(".wav"));
            Arrays.sort(tracks);
            for (int i = 0; ; i = (i + 1) % tracks.length) {
                currentSong = tracks[i].getName().replaceFirst("\\.wav$", "");
                out.write(Files.readAllBytes(tracks[i].toPath()));
                out.flush();
                Thread.sleep(1000L);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener closed the connection
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    /** SHOUTcast's 7.html: current,status,peak,max,unique,bitrate,song. */
    private void status(HttpExchange exchange) throws IOException {
        File[] tracks = folder.listFiles((dir, name) -> name.endsWith(".wav"));
        String line;
        synchronized (this) {
            line = listeners + "," + (tracks != null && tracks.length > 0 ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + BITRATE_KBPS + "," + currentSong;
        }
        send(exchange, 200, "text/html", ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String contentType(String name) {
        if (name.endsWith(".wav")) {
            return "audio/wav";
        }
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        }
        return name.endsWith(".html") ? "text/html" : "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Stand-in for the remote music host that serves Audio539161's remote tracks: placeholder audio
 * files, a playlist of some of them, a live stream and its Shoutcast v1 statistics page, computed
 * from the stream connections it really has. It listens on localhost only.
 * Run alone from the project root: java stubs/musichost/MusicHost.java [port]
 */
package musichost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MusicHost {
    public static final int DEFAULT_PORT = 8790;
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 128;
    private static final String SONG_TITLE = "Music Host Live";
    private static final Path FILES = Paths.get("stubs", "musichost", "files");
    // One silent MPEG-1 Layer III frame (128 kbps, 44.1 kHz, 417 bytes): a header, then zeros.
    private static final byte[] FRAME = new byte[417];

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    // Open stream connections and the client address of each.
    private final Map<HttpExchange, String> streams = new ConcurrentHashMap<>();
    private final AtomicInteger peak = new AtomicInteger();
    private volatile boolean stopped;

    private MusicHost(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/audio/", this::audio);
        server.createContext("/playlist.m3u", this::playlist);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::stats);
        server.createContext("/page.html", ex -> send(ex, "text/html", "<html><body>Not audio</body></html>"));
        server.start();
    }

    public static MusicHost start(int port) throws IOException {
        return new MusicHost(port);
    }

    public void stop() {
        stopped = true;
        server.stop(0);
        for (HttpExchange ex : streams.keySet()) {
            ex.close();
            streams.remove(ex);
        }
        executor.shutdownNow();
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public int listeners() {
        return streams.size();
    }

    private void audio(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/audio/".length());
        Path file = FILES.resolve(name);
        if (name.equals("long.wav")) {
            longTrack(ex);
            return;
        }
        if (!name.matches("[\\w-]+\\.wav") || !Files.isRegularFile(file)) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        send(ex, "audio/wav", Files.readAllBytes(file));
    }

    // A long silent WAV (8 MB) sent at about 4 MB/s, so a download of it runs for a while.
    private void longTrack(HttpExchange ex) throws IOException {
        int size = 8 << 20;
        byte[] header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(size - 8).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size - 44).array();
        byte[] silence = new byte[256 << 10];
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.sendResponseHeaders(200, size);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(header);
            for (int sent = header.length; sent < size && !stopped; sent += silence.length) {
                out.write(silence, 0, Math.min(silence.length, size - sent));
                out.flush();
                Thread.sleep(60);
            }
        } catch (InterruptedException e) {
            // the host is stopping
        }
    }

    private void playlist(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "localhost:" + server.getAddress().getPort()) + "/audio/";
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (int i = 2; i <= 4; i++) {
            m3u.append("#EXTINF:-1,Remote Song ").append(i).append('\n');
            m3u.append(base).append("remote").append(i).append(".wav\n");
        }
        send(ex, "audio/x-mpegurl", m3u.toString());
    }

    // Sends silent frames at about the bit rate until the client goes away or the host stops.
    private void stream(HttpExchange ex) throws IOException {
        streams.put(ex, ex.getRemoteAddress().getAddress().getHostAddress());
        peak.accumulateAndGet(streams.size(), Math::max);
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            ex.sendResponseHeaders(200, 0);
            while (!stopped) {
                for (int i = 0; i < 10; i++) {
                    out.write(FRAME);
                }
                out.flush();
                Thread.sleep(260);
            }
        } catch (IOException | InterruptedException e) {
            // the client disconnected or the host is stopping
        } finally {
            streams.remove(ex);
            ex.close();
        }
    }

    private void stats(HttpExchange ex) throws IOException {
        int unique = new HashSet<>(streams.values()).size();
        // The fields follow the Shoutcast v1 7.html order (current, status, peak, max, unique,
        // bitrate, title), but here the status is always 1, the maximum is fixed at 32 and the
        // title never changes, whereas a Shoutcast server reports its own status, limit and
        // current song.
        send(ex, "text/html", "<html><body>" + streams.size() + ",1," + peak.get() + "," + MAX_LISTENERS + ","
                + unique + "," + BITRATE + "," + SONG_TITLE + "</body></html>");
    }

    private static void send(HttpExchange ex, String contentType, String body) throws IOException {
        send(ex, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        MusicHost host = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Music host stand-in on " + host.url("/"));
        Thread.currentThread().join();
    }
}

/*
 * Stand-in for the servers the app talks to, run on this machine's loopback: the catalogue API
 * (Net's URL_CATALOG) and the HLS stream host (each film's hls URL, played by the player and
 * fetched by Hls for offline downloads).
 *
 *   GET /catalog.json                 the bundled src/main/assets/catalog.json with the films and
 *                                     version of stubs/new-films.json added, hls URLs pointing at
 *                                     this server and posters as remote URLs
 *   GET /hls/<id>/master.m3u8         master playlist with two variants
 *   GET /hls/<id>/<variant>/index.m3u8  media playlist of SEGMENTS segments
 *   GET /hls/<id>/<variant>/seg-<n>.ts  one segment of MPEG-TS packets, paced like a slow link
 * Anything else, such as a withdrawn film's stream, answers 404.
 *
 * Start from the project root: java stubs/com/zalrimex/stubs/CatalogServer.java 8765
 */
package com.zalrimex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CatalogServer {
    static final int SEGMENTS = 8;
    /** TS packets per segment: 12 × 188 bytes. */
    static final int PACKETS = 12;
    /** Time each segment takes to arrive, so a download can be stopped while under way. */
    static final int SEGMENT_MS = 250;

    private static final Pattern MEDIA = Pattern.compile("/hls/([\\w-]+)/(360p|720p)/index\\.m3u8");
    private static final Pattern SEGMENT = Pattern.compile("/hls/([\\w-]+)/(360p|720p)/seg-(\\d+)\\.ts");
    private static final Pattern MASTER = Pattern.compile("/hls/([\\w-]+)/master\\.m3u8");

    private CatalogServer() {}

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("serving http://127.0.0.1:" + server.getAddress().getPort() + "/catalog.json");
    }

    /** Serves on 127.0.0.1:port (0 picks a free port) until stopped. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String origin = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        String catalog = catalog(origin);
        server.createContext("/", ex -> {
            try {
                answer(ex, catalog);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                ex.close();
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void answer(HttpExchange ex, String catalog) throws IOException, InterruptedException {
        String path = ex.getRequestURI().getPath();
        Matcher m;
        if (path.equals("/catalog.json")) send(ex, "application/json", catalog.getBytes(StandardCharsets.UTF_8));
        else if ((m = MASTER.matcher(path)).matches() && known(catalog, m.group(1)))
            send(ex, "application/vnd.apple.mpegurl", ("#EXTM3U\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\n360p/index.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=2400000,RESOLUTION=1280x720\n720p/index.m3u8\n")
                    .getBytes(StandardCharsets.UTF_8));
        else if ((m = MEDIA.matcher(path)).matches() && known(catalog, m.group(1))) {
            StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n");
            for (int i = 0; i < SEGMENTS; i++) s.append("#EXTINF:6.0,\nseg-").append(i).append(".ts\n");
            send(ex, "application/vnd.apple.mpegurl", s.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8));
        } else if ((m = SEGMENT.matcher(path)).matches() && known(catalog, m.group(1))
                && Integer.parseInt(m.group(3)) < SEGMENTS) {
            Thread.sleep(SEGMENT_MS);
            send(ex, "video/mp2t", segment(m.group(1) + m.group(2), Integer.parseInt(m.group(3))));
        } else {
            ex.sendResponseHeaders(404, -1);
        }
    }

    /** A stream exists for each film whose hls URL in the catalogue points into /hls/. */
    private static boolean known(String catalog, String id) {
        return catalog.contains("/hls/" + id + "/master.m3u8\"");
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /**
     * MPEG-TS packets: sync byte 0x47, PID 0x100 with payload start on the first packet, a
     * continuity counter running on across segments, and a payload that differs per stream and
     * position.
     */
    static byte[] segment(String stream, int index) {
        byte[] out = new byte[PACKETS * 188];
        int seed = stream.hashCode();
        for (int p = 0; p < PACKETS; p++) {
            int at = p * 188;
            out[at] = 0x47;
            out[at + 1] = (byte) ((p == 0 ? 0x40 : 0) | 0x01);
            out[at + 2] = 0x00;
            out[at + 3] = (byte) (0x10 | ((index * PACKETS + p) & 0x0F));
            for (int i = 4; i < 188; i++) out[at + i] = (byte) (seed + index * 31 + p * 7 + i);
        }
        return out;
    }

    /** The bundled catalogue, newer: new films first, streams on this server, posters as URLs. */
    static String catalog(String origin) throws IOException {
        String bundled = new String(Files.readAllBytes(Paths.get("src/main/assets/catalog.json")), StandardCharsets.UTF_8);
        String fresh = new String(Files.readAllBytes(Paths.get("stubs/new-films.json")), StandardCharsets.UTF_8);
        Matcher v = Pattern.compile("\"version\"\\s*:\\s*\"([^\"]*)\"").matcher(fresh);
        if (!v.find()) throw new IOException("stubs/new-films.json has no version");
        String added = fresh.substring(fresh.indexOf('[', fresh.indexOf("\"films\"")) + 1, fresh.lastIndexOf(']')).trim();
        String json = bundled.replaceFirst("\"version\"\\s*:\\s*\"[^\"]*\"", Matcher.quoteReplacement(v.group(0)))
                .replaceFirst("\"films\"\\s*:\\s*\\[", Matcher.quoteReplacement("\"films\": [" + added + ","));
        json = json.replaceAll("\"hls\"\\s*:\\s*\"(?:https?://[^/\"]+/)?([^\"]*)\"", "\"hls\": \"" + origin + "$1\"");
        json = json.replaceAll("\"plate\"\\s*:\\s*\"([^\"]*)-plate\\.webp\"", "\"plate\": \"" + origin + "img/poster-$1-plate-780.webp\"");
        return json.replaceAll("\"wide\"\\s*:\\s*\"([^\"]*)-wide\\.webp\"", "\"wide\": \"" + origin + "img/poster-$1-wide-480.webp\"");
    }
}

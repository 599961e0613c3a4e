/*
 * Tests Crash, Hls and Net directly, without the activity, against a loopback HTTP server that
 * serves whatever bytes the test puts in files and answers 404 for any other path. serve() saves
 * the default exception handler, starts the server and empties the Movies provider. stop() undoes
 * that and clears the catalogue setting. Hls and Net work on background threads, so awaitEnd() and
 * refresh() idle the main looper until their callbacks have been delivered.
 */
package com.zalrimex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules under the jobs that touch the platform: Crash, Hls and Net, against a small server of given files. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Driver.JoinedStream.class)
public class PlatformRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Request path to response body; the server handler reads it on its own thread.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private String origin;
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it before
     * every response.
     */
    private volatile int delay;
    private Thread.UncaughtExceptionHandler handler;

    @Before public void serve() throws IOException {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // Bound to loopback on a port the system picks; origin is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Delays every response by the same amount, which lets the stop test act while the
            // first request is still pending.
            try { Thread.sleep(delay); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // Length -1 sends a 404 with no body; a 200 gives the exact body length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { if (body != null) out.write(body); }
        });
        server.start();
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        Driver.Movies.install();
    }

    @After public void stop() {
        server.stop(0);
        System.clearProperty("zalrimex.catalog");
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private void put(String path, String text) { files.put(path, text.getBytes(StandardCharsets.UTF_8)); }

    /**
     * 1500 bytes of one value, so the joined file's first and last bytes show which segment landed
     * where.
     */
    private static byte[] segment(int fill) {
        byte[] b = new byte[1500];
        Arrays.fill(b, (byte) fill);
        return b;
    }

    // ----- Crash ----------------------------------------------------------------------------

    @Test public void crashReportIsSavedForwardedReadOnceAndOverwritten() {
        final List<Throwable> forwarded = new ArrayList<>();
        // Set before Crash.install so the crash handler finds this one as the previous handler and
        // its forwarding can be seen.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> forwarded.add(e));
        Crash.install(app);
        Thread worker = new Thread("worker");
        IllegalStateException first = new IllegalStateException("first");
        // The thread is never started; only its name has to appear in the report.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(worker, first);
        assertEquals(Arrays.asList(first), forwarded);
        String report = Crash.pending(app);
        assertTrue(report, report.contains("Thread: worker") && report.contains("IllegalStateException: first"));
        // The exception was created in this test, so its stack trace must name this class.
        assertTrue(report.contains("at com.zalrimex.app.PlatformRulesTest"));

        // A second crash must replace the saved report, not add to it, and clear() must leave
        // nothing pending.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(worker, new ArithmeticException("second"));
        report = Crash.pending(app);
        assertTrue(report.contains("ArithmeticException: second"));
        assertFalse(report.contains("first"));
        Crash.clear(app);
        assertNull(Crash.pending(app));
    }

    // ----- Hls ------------------------------------------------------------------------------

    private Film film(String id, String hls) {
        // The title holds a colon, so the stored file name can be checked: the expected name has
        // the colon replaced by a space, giving two spaces.
        return Film.Catalog.parse("{\"films\":[{\"id\":\"" + id + "\",\"title\":\"نور: البحر\",\"year\":2026,\"hls\":\""
                + origin + hls + "\"}]}").films.get(0);
    }

    /**
     * Progress is recorded as bare digits and every ending as a word, which awaitEnd() uses to
     * tell the two apart.
     */
    private final Hls.Callback record = new Hls.Callback() {
        @Override public void progress(int percent) { events.add(String.valueOf(percent)); }
        @Override public void done(String location) { events.add("done"); }
        @Override public void failed(String reason) { events.add("failed " + reason); }
        @Override public void stopped() { events.add("stopped"); }
    };

    /**
     * Runs up to 500 rounds of 20 ms, idling the main looper each time so posted callbacks run,
     * and stops once the last event does not start with a digit; it returns "" if nothing arrived.
     */
    private String awaitEnd() throws InterruptedException {
        for (int t = 0; t < 10000; t += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!events.isEmpty() && !Character.isDigit(events.get(events.size() - 1).charAt(0))) break;
            Thread.sleep(20);
        }
        return events.isEmpty() ? "" : events.get(events.size() - 1);
    }

    @Test public void masterPlaylistFollowsTheLastVariantAndStoresTheJoinedFilm() throws Exception {
        // Two variants; low/index.m3u8 is never served, so the test passes only if the last
        // variant is followed, past the blank line and through its root-relative path.
        put("/a/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=400000\nlow/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000\n\n/a/high/index.m3u8\n");
        // One segment is relative to the variant's folder and the other is a full URL on another
        // path, so both ways of resolving are exercised.
        put("/a/high/index.m3u8", "#EXTM3U\n#EXTINF:4,\nseg-0.ts\n#EXTINF:4,\n" + origin + "/other/seg.ts\n#EXT-X-ENDLIST\n");
        files.put("/a/high/seg-0.ts", segment(1));
        files.put("/other/seg.ts", segment(2));
        Hls.start(app, film("a", "/a/master.m3u8"), record);
        assertEquals("done", awaitEnd());
        // Pins the whole callback sequence: four progress steps, then done, with no repeats.
        assertEquals(Arrays.asList("25", "50", "75", "100", "done"), events);
        File stored = Driver.Movies.stored().get(0);
        assertEquals("نور  البحر (2026).mp4", stored.getName());
        byte[] joined = Files.readAllBytes(new File(app.getCacheDir(), "hls-a/joined.ts").toPath());
        // 3000 is two 1500 byte segments; byte 0 from seg-0 and byte 2999 from the other segment
        // prove they were joined in playlist order.
        assertEquals(3000, joined.length);
        assertEquals(1, joined[0]);
        assertEquals(2, joined[2999]);
    }

    @Test public void aMissingSegmentFailsAndAStopBeforeTheSegmentsEndsStopped() throws Exception {
        // Only seg-0 is served, so seg-1 gets a 404, and HttpURLConnection reports that as
        // FileNotFoundException.
        put("/b/index.m3u8", "#EXTM3U\nseg-0.ts\nseg-1.ts\nseg-2.ts\n");
        files.put("/b/seg-0.ts", segment(1));
        Hls.start(app, film("b", "/b/index.m3u8"), record);
        assertTrue(awaitEnd().startsWith("failed FileNotFoundException"));
        assertEquals("20", events.get(0));

        events.clear();
        // With every response 300 ms late, stop() arrives before any segment finishes, so only
        // stopped is expected and nothing is stored.
        delay = 300;
        Film film = film("b", "/b/index.m3u8");
        Hls.start(app, film, record);
        Hls.stop(film.id);
        awaitEnd();
        assertEquals(Arrays.asList("stopped"), events);
        assertTrue(Driver.Movies.stored().isEmpty());
    }

    // ----- Net ------------------------------------------------------------------------------

    private Film.Catalog refresh(String path) throws InterruptedException {
        System.setProperty("zalrimex.catalog", origin + path);
        // An array so the lambda can set the result it receives.
        final Film.Catalog[] got = new Film.Catalog[1];
        Net.refresh(app, fresh -> got[0] = fresh);
        // Joins the refresh thread by its name for up to 10 s, then idles the looper so a callback
        // posted to the main thread has run before got is read.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("catalog-refresh")) t.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        return got[0];
    }

    @Test public void refreshCallsBackOnlyWithACatalogueThatHasFilms() throws Exception {
        File saved = new File(app.getFilesDir(), "catalog.json");
        // A 404 and a catalogue with no films both give no callback, and neither may write the
        // saved file.
        assertNull(refresh("/missing.json"));
        put("/empty.json", "{\"version\":\"v2\",\"films\":[]}");
        assertNull(refresh("/empty.json"));
        assertFalse(saved.exists());

        put("/catalog.json", "{\"version\":\"v3\",\"films\":[{\"id\":\"x\",\"title\":\"أ\"}]}");
        Film.Catalog fresh = refresh("/catalog.json");
        assertEquals("v3", fresh.version);
        // byId must return the same object that sits in films, not a copy.
        assertSame(fresh.films.get(0), fresh.byId("x"));
        String written = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // The saved file must be exactly the catalogue written back out by toJson().
        assertEquals(fresh.toJson(), written);
    }
}

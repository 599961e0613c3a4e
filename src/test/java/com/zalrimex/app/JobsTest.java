/*
 * Drives the real MainActivity through Driver as a user would, one test per job, and checks the
 * page key, the texts on screen, the views found by action and what reached the Movies provider.
 * Each test gets a fresh local catalogue server on a free port and an empty Movies provider from
 * serve(), and stop() tears down what serve() set up. Most tests read the bundled catalogue
 * because the setting points at a path the server does not serve. launchRefreshed() switches it to
 * catalog.json, which adds films z065 and z066.
 */
package com.zalrimex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.AssetManager;

import com.sun.net.httpserver.HttpServer;
import com.zalrimex.stubs.CatalogServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** One test per job of shared/JOBS.md, through the real MainActivity as a user drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Driver.JoinedStream.class)
public class JobsTest {
    /**
     * Created per test by JUnit, so its controller, answered VideoView and shot counter never
     * carry over from another test.
     */
    private final Driver d = new Driver();
    private HttpServer server;
    private String origin;
    private Thread.UncaughtExceptionHandler handler;

    /** The catalogue setting points at the stubs/ server; only the refresh jobs ask it for a real catalogue. */
    @Before public void serve() throws IOException {
        // Kept so stop() can put it back, since job13 works through whatever default handler the
        // launched app leaves in place.
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // Port 0 lets the system choose a free port; origin is built from the port actually bound.
        server = CatalogServer.start(0);
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        // With this path, job05 and job12 see the bundled count of 64 films, not the refreshed 66
        // of job03.
        System.setProperty("zalrimex.catalog", origin + "/missing.json");
        // Empties the provider's rows, so job11's stored().get(0) and size checks count only this
        // test's downloads.
        Driver.Movies.install();
    }

    @After public void stop() {
        // Cleared so a later test or class starts without this test's catalogue setting.
        System.clearProperty("zalrimex.catalog");
        server.stop(0);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * Substring match against visible texts only; views that are hidden, fully transparent or off
     * screen are skipped by Driver.texts().
     */
    private boolean shows(String text) {
        for (String t : d.texts()) if (t.contains(text)) return true;
        return false;
    }

    /**
     * Polls up to 100 rounds of 100 ms (each a Driver.pass of two 50 ms steps with real sleeps),
     * then asserts and prints the visible texts on failure.
     */
    private void await(String text) {
        for (int t = 0; t < 10000 && !shows(text); t += 100) d.pass(100);
        assertTrue("on screen: " + text + " in " + d.texts(), shows(text));
    }

    /**
     * The setting must change before launch(), because the background refresh reads it when the
     * activity starts.
     */
    private MainActivity launchRefreshed() {
        System.setProperty("zalrimex.catalog", origin + "/catalog.json");
        MainActivity a = d.launch();
        await("الصحبة");
        return a;
    }

    /**
     * launch() has already let 2500 ms pass, so the splash is over and the home page key is
     * expected.
     */
    @Test public void job01_launchRunsSplashThenHome() {
        d.launch();
        assertEquals("home", d.page());
        assertTrue(shows("ZALRIMEX"));
        assertFalse(shows("سوليما"));
    }

    /** Serves its own catalog.json in place of the bundled asset. */
    @Implements(AssetManager.class)
    public static class BadCatalog extends ShadowArscAssetManager14 {
        /**
         * Static because Robolectric creates the shadow itself; the test assigns it before each
         * launch.
         */
        static String body;
        @RealObject AssetManager real;

        @Implementation protected InputStream open(String name) throws IOException {
            if (name.equals("catalog.json")) return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
            // Any other asset goes to the real manager in streaming mode, so fonts and the rest
            // load as usual.
            return real.open(name, AssetManager.ACCESS_STREAMING);
        }
    }

    /**
     * Adds this asset shadow for this method only, on top of the class's JoinedStream shadow.
     */
    @Config(shadows = BadCatalog.class)
    @Test public void job02_badOrEmptyCatalogueShowsCrashPageWithReason() {
        // A truncated array makes parsing fail, which must show the unreadable reason.
        BadCatalog.body = "{\"films\": [";
        d.launch();
        assertEquals("crash", d.page());
        assertTrue(shows("catalog.json could not be read"));
        // Well formed JSON with an empty films array must give the other reason; relaunch() builds
        // a new activity that reads the new body.
        BadCatalog.body = "{\"version\":\"1\",\"films\":[]}";
        d.relaunch();
        assertEquals("crash", d.page());
        assertTrue(shows("catalog.json parsed but holds no films"));
    }

    /**
     * z065 exists only in the served catalogue, and the count rises from the bundled 64 to 66.
     */
    @Test public void job03_newerCatalogueReplacesBundledOne() {
        launchRefreshed();
        assertNotNull(d.view("film:z065"));
        d.tap("nav:browse");
        assertTrue(shows("66 فيلم"));
    }

    @Test public void job04_homeShowsHeroShelvesDirectorsFooterAndBar() {
        d.launch();
        assertNotNull(d.view("play:z017"));
        assertNotNull(d.view("watch:z017"));
        assertTrue(shows("جدد"));
        assertTrue(shows("دراما"));
        assertTrue(shows("كلاسيكيات"));
        assertNotNull(d.view("director:إدريس المنصوري"));
        assertNotNull(d.view("about"));
        assertNotNull(d.view("nav:list"));
        assertFalse(shows("كمّل شفتي"));
        // Progress is written straight into the app's prefs; the continue shelf shows only after
        // relaunch(), because home was built before the write.
        new Store(new Metrics.Prefs(d.activity())).setProgress("z003", 60);
        d.relaunch();
        assertTrue(shows("كمّل شفتي"));
    }

    /**
     * Expects 64 films with z063 hidden until more is tapped; after that the more button itself is
     * gone, so the limit now covers every film.
     */
    @Test public void job05_browseChipsFilterAndMoreRaisesTheLimit() {
        d.launch();
        d.tap("nav:browse");
        assertTrue(shows("64 فيلم"));
        assertNull(d.view("film:z063"));
        d.tap("browse:more");
        assertNotNull(d.view("film:z063"));
        assertNull(d.view("browse:more"));
        d.tap("genre:drama");
        assertTrue(shows("12 فيلم"));
        d.tap("genre:all");
        assertTrue(shows("64 فيلم"));
    }

    /**
     * Checks that results update as letters are typed with no submit step, that clear brings back
     * the empty prompt, and that a query with no match shows the no result text.
     */
    @Test public void job06_searchFiltersLiveClearsAndSearchesCast() {
        d.launch();
        d.tap("nav:search");
        d.tap("search:field");
        d.type("ريح");
        assertTrue(shows("6 نتيجة"));
        d.tap("search:clear");
        assertTrue(shows("كتب سمية فيلم ولا مخرج"));
        d.type("zzzz");
        assertTrue(shows("ما لقيناش شي فيلم بهاد السمية"));
        d.tap("nav:home");
        d.tap("film:z003");
        // tap() only idles the looper without moving the clock, so the film page's delayed steps
        // need time to pass before its views exist.
        d.pass(600);
        // A cast name is tapped as a search action, and the film must then show among the results.
        d.tap("search:رشيد الكتاني");
        assertEquals("search", d.page());
        assertNotNull(d.view("film:z003"));
    }

    /**
     * Toggles from home and from the film page, then expects the list page to remove both again
     * through the same watch actions.
     */
    @Test public void job07_watchlistTogglesFromHomeAndFilmAndRemovesOnList() {
        d.launch();
        d.tap("nav:list");
        assertTrue(shows("الليستة خاوية"));
        d.tap("nav:home");
        d.tap("watch:z017");
        d.tap("film:z003");
        d.pass(600);
        d.tap("watch:z003");
        d.back();
        d.tap("nav:list");
        assertTrue(shows("2 فيلم"));
        assertNotNull(d.view("play:z017"));
        d.tap("watch:z017");
        d.tap("watch:z003");
        assertTrue(shows("الليستة خاوية"));
    }

    @Test public void job08_filmPageShowsItsParts() {
        d.launch();
        d.tap("film:z003");
        d.pass(600);
        assertEquals("film:z003", d.page());
        assertTrue(shows("ريح الصيف"));
        assertTrue(shows("شوف دابا"));
        assertTrue(shows("حمّل الفيلم فالمعرض"));
        assertTrue(shows("حكاية ريح الصيف"));
        assertTrue(shows("الممثلين"));
        assertNotNull(d.view("search:نورة بناني"));
        assertNotNull(d.view("director:إدريس المنصوري"));
        assertTrue(shows("بحال هاد الفيلم"));
    }

    @Test public void job09_directorPageListsThatDirectorsFilms() {
        d.launch();
        d.tap("director:إدريس المنصوري");
        d.pass(600);
        assertEquals("director", d.page());
        assertTrue(shows("إدريس المنصوري"));
        assertTrue(shows("6 أفلام"));
        assertNotNull(d.view("film:z003"));
    }

    /**
     * During pass(4600) the first 50 ms step answers the stream as prepared, and each later step
     * moves playback 50 ms on, so about 4.5 s has played and 0:04 shows.
     */
    @Test public void job10_playerPlaysPausesSavesAndResumesAndShowsStreamErrors() {
        launchRefreshed();
        d.tap("film:z065");
        d.pass(600);
        d.tap("play:z065");
        d.pass(4600);
        assertTrue(d.video().isPlaying());
        assertTrue(shows("0:04"));
        d.tap("player:toggle");
        // Pausing stops Driver.pass from moving the position on, so the saved position stays near
        // four seconds.
        assertFalse(d.video().isPlaying());
        d.back();
        assertNull(d.video());
        d.relaunch();
        await("كمّل شفتي");
        d.tap("film:z065");
        d.pass(600);
        assertTrue(shows("كمّل"));
        d.tap("play:z065");
        d.pass(100);
        // Only 100 ms passes after play, so a position of at least 4000 can come only from the
        // position saved before relaunch.
        assertTrue(d.video().getCurrentPosition() >= 4000);
        d.back();
        d.back();
        d.tap("play:z066");
        d.pass(600);
        // z066's stream does not answer with 200, so Driver.host sends the error call and the
        // error text must show.
        assertTrue(shows("ما قدرناش نشغلو هاد الفيلم دابا"));
    }

    @Test public void job11_downloadStoresTheFilmStopsAndFails() {
        launchRefreshed();
        d.tap("film:z065");
        d.pass(600);
        d.tap("download:z065");
        // Waits first for a progress text and then for the finished text, so the download is
        // checked to show progress before it completes.
        await("% كيتحمّل");
        await("تحمّل فالمعرض · عاود");
        File stored = Driver.Movies.stored().get(0);
        // The file name is built from the film's title and year.
        assertEquals("نور البحر (2026).mp4", stored.getName());
        assertTrue(stored.length() > 1024);

        d.back();
        d.tap("film:z017");
        d.pass(600);
        d.tap("download:z017");
        // Stopping right after starting must leave no second provider row and bring back the
        // download button.
        d.tap("downloadstop:z017");
        d.pass(1000);
        assertTrue(shows("حمّل الفيلم فالمعرض"));
        assertEquals(1, Driver.Movies.stored().size());

        d.back();
        d.tap("nav:home");
        d.tap("film:z066");
        d.pass(600);
        d.tap("download:z066");
        d.pass(1000);
        // A failed download is expected to leave its cache work folder behind while adding no
        // provider row.
        assertTrue(new File(d.activity().getCacheDir(), "hls-z066").isDirectory());
        assertTrue(shows("حمّل الفيلم فالمعرض"));
        assertEquals(1, Driver.Movies.stored().size());
    }

    @Test public void job12_aboutAndLicences() {
        d.launch();
        d.tap("about");
        d.pass(600);
        assertEquals("about", d.page());
        // The about page shows the version string and the bundled film count of 64.
        assertTrue(shows("2026.12.1"));
        assertTrue(shows("64"));
        d.tap("licences");
        d.pass(600);
        assertEquals("licences", d.page());
        assertTrue(shows("SIL Open Font License"));
    }

    @Test public void job13_uncaughtExceptionShowsCrashPageCopyAndDismiss() {
        MainActivity a = d.launch();
        try {
            // Calls the handler directly on the test thread instead of throwing, so the test keeps
            // running.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("boom"));
        } catch (RuntimeException forwarded) { /* the previous handler may rethrow */ }
        // The report is read at launch, so only the relaunched activity shows the crash page.
        a = d.relaunch();
        assertEquals("crash", d.page());
        assertTrue(shows("IllegalStateException: boom"));
        d.tap("crash:copy");
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cb.getPrimaryClip().getItemAt(0).getText().toString().contains("IllegalStateException: boom"));
        d.tap("crash:dismiss");
        // After dismissing, 2500 ms lets the splash run again before home is expected and the
        // pending report must be gone.
        d.pass(2500);
        assertEquals("home", d.page());
        assertNull(Crash.pending(a));
    }

    /**
     * Back closes the player before leaving the film page, pops pages in order, takes browse back
     * to home, and finishes the activity only when pressed on home.
     */
    @Test public void job14_backClosesPlayerPopsStackReturnsHomeThenFinishes() {
        MainActivity a = d.launch();
        d.tap("film:z003");
        d.pass(600);
        d.tap("play:z003");
        assertNotNull(d.video());
        d.back();
        assertNull(d.video());
        assertEquals("film:z003", d.page());
        d.tap("director:إدريس المنصوري");
        d.pass(600);
        d.back();
        assertEquals("film:z003", d.page());
        d.back();
        assertEquals("home", d.page());
        d.tap("nav:browse");
        d.back();
        assertEquals("home", d.page());
        assertFalse(a.isFinishing());
        d.back();
        assertTrue(a.isFinishing());
    }

    @Test public void job15_watchlistAndRecentPersistAcrossLaunches() {
        d.launch();
        d.tap("watch:z017");
        d.tap("film:z003");
        // relaunch() destroys the first activity, so these values can only come from storage that
        // survives launches.
        MainActivity a = d.relaunch();
        Store kept = new Store(new Metrics.Prefs(a));
        assertTrue(kept.inWatchlist("z017"));
        assertEquals("z003", kept.recentIds().get(0));
        d.tap("nav:list");
        assertNotNull(d.view("film:z017"));
    }
}

/*
 * Tests for the Android-free rules: catalogue parsing, search and grouping, persisted user lists,
 * easing and scene interpolation, and icon drawing. The helpers build film JSON by string
 * concatenation, wrap it in a catalogue, and reduce result lists to ids so that both content and
 * order are compared. Each Store test backs the store with a HashMap through a Kv adapter, so a
 * second Store built on the same map shows only what was actually persisted.
 */
package com.zalrimex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the jobs rest on, in the parts that need no Android: Film, Query, Store, Motion, Icons. */
public class RulesTest {

    /**
     * Values are spliced in unescaped, so a caller with quotes must escape them itself, as the
     * round-trip test does. The genre label is always genreKey plus "-label", which lets grouping
     * tests tell a key from a label. `more` must be empty or begin with a comma.
     */
    private static String film(String id, String title, int year, String director, String genreKey, String more) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"year\":" + year + ",\"director\":\"" + director
                + "\",\"genre_key\":\"" + genreKey + "\",\"genre\":\"" + genreKey + "-label\"" + more + "}";
    }

    /**
     * Every catalogue built here has version "v1" and keeps the films in argument order.
     */
    private static Film.Catalog catalog(String... films) {
        return Film.Catalog.parse("{\"version\":\"v1\",\"films\":[" + String.join(",", films) + "]}");
    }

    private static List<String> ids(List<Film> films) {
        List<String> out = new ArrayList<>();
        for (Film f : films) out.add(f.id);
        return out;
    }

    // ----- Film and Catalog ---------------------------------------------------------------

    @Test public void catalogParsesFilmsRebasesPostersAndDefaultsMissingFields() {
        // Remote poster URLs shaped like poster-8-plate-780.webp must reduce to the local name
        // 8-plate.webp. A blank title must fall back to title_latin. Missing version, year and
        // minutes default to "" and 0.
        Film.Catalog c = Film.Catalog.parse("{\"generated_at\":1796083200000,\"films\":[{\"id\":\"a\",\"title\":\" \",\"title_latin\":\"Sea\","
                + "\"plate\":\"https://cdn/img/poster-8-plate-780.webp\",\"wide\":\"https://cdn/img/poster-8-wide-480.webp\"}]}");
        Film f = c.films.get(0);
        assertEquals("", c.version);
        assertEquals(1796083200000L, c.generatedAt);
        assertEquals("8-plate.webp", f.plate);
        assertEquals("8-wide.webp", f.wide);
        assertEquals("posters/8-plate.webp", f.assetPlate());
        assertEquals("Sea", f.displayTitle());
        assertEquals(0, f.year);
        assertEquals(0, f.minutes);
        assertTrue(f.cast.isEmpty() && f.altTitles.isEmpty());
        // rebased() must hand back the same instance when the poster names are already local.
        assertSame(f, f.rebased());
        assertSame(f, c.byId("a"));
        assertEquals(null, c.byId("b"));
        // A catalogue with no films array is rejected with IllegalArgumentException rather than
        // yielding an empty list.
        try {
            Film.Catalog.parse("{\"version\":\"v1\"}");
            fail("a catalogue without films is refused");
        } catch (IllegalArgumentException expected) { }
    }

    @Test public void castComesFromListObjectsArraysOrOneSplitString() {
        // Film a has both cast_list objects and a cast array, and expects X, Y, Z, so both sources
        // are merged. Film b's single string is split on both the Arabic comma and the Latin
        // comma, pieces are trimmed, and the empty piece between ",," is dropped.
        Film.Catalog c = catalog(
                film("a", "A", 2000, "D", "drama", ",\"cast_list\":[{\"name\":\"X\"}],\"cast\":[\"Y\",\"Z\"]"),
                film("b", "B", 2000, "D", "drama", ",\"cast\":\"X، Y,,Z \""));
        assertEquals(Arrays.asList("X", "Y", "Z"), c.byId("a").cast);
        assertEquals(Arrays.asList("X", "Y", "Z"), c.byId("b").cast);
    }

    @Test public void catalogJsonReadsBackTheSame() {
        // The title carries escaped quotes inside Arabic text, so the round trip checks both
        // escaping and UTF-8. The cast string comes back as a two-item list.
        Film.Catalog c = catalog(film("a", "ريح \\\"الصيف\\\"", 1999, "D", "drama",
                ",\"title_alt\":[\"Wind\"],\"minutes\":95,\"cast\":\"X، Y\",\"hls\":\"http://h/a.m3u8\",\"plate\":\"a-plate.webp\""));
        Film.Catalog back = Film.Catalog.parse(c.toJson());
        Film a = c.films.get(0), b = back.films.get(0);
        assertEquals("v1", back.version);
        assertEquals("ريح \"الصيف\"", b.title);
        assertEquals(a.toJson(), b.toJson());
        assertEquals(Arrays.asList("X", "Y"), b.cast);
        assertEquals(95, b.minutes);
    }

    // ----- Query ----------------------------------------------------------------------------

    @Test public void foldJoinsArabicAndLatinSpellingVariants() {
        // fold must drop diacritics and tatweel, unify alef forms, map ta marbuta to ha and alef
        // maqsura to ya, lowercase Latin, strip the macron and trim. Null folds to "".
        assertEquals("احمد", Query.fold("أَحْمَـد"));
        assertEquals(Query.fold("إيمان"), Query.fold("ايمان"));
        assertEquals("مدرسه موسي", Query.fold("مدرسة موسى"));
        assertEquals("kitab", Query.fold(" Kitāb "));
        assertEquals("", Query.fold(null));
    }

    @Test public void searchMatchesEveryTokenAcrossFieldsNewestFirst() {
        Film.Catalog c = catalog(
                film("a", "أحلام المدينة", 1980, "محمد", "drama", ""),
                film("b", "مدينة الريح", 2001, "سعاد", "drama", ",\"cast\":[\"أمينة\"]"),
                film("c", "باب البحر", 2001, "محمد", "comedy", ",\"title_latin\":\"Bab Lbhar\""));
        // The query "مدينه" differs from "مدينة" only by ta marbuta, so after folding it matches
        // films a and b. b (2001) comes before a (1980).
        assertEquals(Arrays.asList("b", "a"), ids(Query.search(c, "مدينه")));
        // A year counts as a searchable token, and each token must match some field. That is why
        // "احلام 2001" finds nothing below.
        assertEquals(Arrays.asList("a"), ids(Query.search(c, "احلام 1980")));
        assertEquals(Arrays.asList("b"), ids(Query.search(c, "امينة")));
        assertEquals(Arrays.asList("c"), ids(Query.search(c, "LBHAR")));
        assertTrue(Query.search(c, "احلام 2001").isEmpty());
        // A blank query returns the whole catalogue in its own order, not newest first.
        assertEquals(Arrays.asList("a", "b", "c"), ids(Query.search(c, "  ")));
    }

    @Test public void directorsGenresNewestAndChips() {
        // Film b has an empty director and e has none, so both land in the no-director group. "
        // محمد " must be trimmed to join the plain "محمد". Film e also lacks genre_key and genre.
        Film.Catalog c = catalog(
                film("a", "ب", 1990, " محمد ", "drama", ""),
                film("b", "أ", 2005, "", "comedy", ""),
                film("c", "ت", 2005, "محمد", "drama", ""),
                film("d", "ث", 1970, "سعاد", "drama", ",\"genre\":null,\"genre_en\":\"Drama\""),
                "{\"id\":\"e\",\"title\":\"ج\",\"year\":2010}");
        Map<String, List<Film>> byDirector = Query.byDirector(c);
        // The key order seen here follows each group's newest film: 2010, 2005, 1970.
        assertEquals(Arrays.asList("بلا مخرج", "محمد", "سعاد"), new ArrayList<>(byDirector.keySet()));
        assertEquals(Arrays.asList("c", "a"), ids(byDirector.get("محمد")));
        assertEquals(Arrays.asList("c", "a"), ids(Query.byDirectorName(c, "محمد")));
        // A limit of 0 means no limit. Films b and c tie at 2005 and are expected in the order b,
        // c.
        assertEquals(Arrays.asList("e", "b", "c", "a", "d"), ids(Query.newest(c, 0)));
        assertEquals(Arrays.asList("e", "b"), ids(Query.newest(c, 2)));
        // Of the three drama films, the limit keeps the two newest: c (2005) and a (1990).
        assertEquals(Arrays.asList("c", "a"), ids(Query.byGenreKey(c, "drama", 2)));
        // "أفلام" is the key for film e, which has no genre. Film d, whose genre is null, adds no
        // key of its own.
        assertEquals(Arrays.asList("أفلام", "comedy-label", "drama-label"), new ArrayList<>(Query.byGenre(c).keySet()));
        // Two chips come from the two genre keys. Film e, with no key, yields none.
        List<String[]> chips = Query.genreChips(c);
        assertEquals(2, chips.size());
        assertEquals("drama", chips.get(0)[0]);
        assertEquals("drama-label", chips.get(0)[1]);
        // When the only film for a key has a null genre, the chip label falls back to genre_en.
        assertEquals("Drama", Query.genreChips(catalog(film("d", "ث", 1970, "س", "drama", ",\"genre\":null,\"genre_en\":\"Drama\""))).get(0)[1]);
    }

    @Test public void runtimeClockMetaAndLetter() {
        // Runtime strings: 0 gives "", under an hour gives minutes with د, whole hours give س
        // only, and 113 gives 1س 53د. The clock clamps negatives to 0:00 and adds an hour field
        // only from 3600 seconds up.
        assertEquals("", Query.runtime(0));
        assertEquals("45د", Query.runtime(45));
        assertEquals("2س", Query.runtime(120));
        assertEquals("1س 53د", Query.runtime(113));
        assertEquals("0:00", Query.clock(-5));
        assertEquals("2:05", Query.clock(125));
        assertEquals("1:02:05", Query.clock(3725));
        Film.Catalog c = catalog(film("a", "A", 1932, "D", "drama", ",\"genre\":\"دراما\",\"minutes\":154"),
                "{\"id\":\"b\",\"minutes\":86}");
        // meta joins year, genre and runtime with " · ", with 154 minutes giving 2س 34د. Film b
        // has no year or genre, so only its runtime is shown.
        assertEquals("1932 · دراما · 2س 34د", Query.meta(c.byId("a")));
        assertEquals("1س 26د", Query.meta(c.byId("b")));
        // firstLetter skips leading spaces and returns "?" when nothing is left.
        assertEquals("?", Query.firstLetter(" "));
        assertEquals("ن", Query.firstLetter(" نور"));
    }

    // ----- Store ----------------------------------------------------------------------------

    private static Store.Kv kv(final Map<String, String> map) {
        // Reads and writes go straight to the map, so the tests can inspect the raw saved strings.
        return new Store.Kv() {
            @Override public String get(String key) { return map.get(key); }
            @Override public void put(String key, String value) { map.put(key, value); }
        };
    }

    /**
     * toggleWatchlist returns true on add and false on remove. The list is saved as a comma-joined
     * string in insertion order.
     */
    @Test public void watchlistTogglesPersistsAndListsNewestAddedFirst() {
        Map<String, String> saved = new HashMap<>();
        Store s = new Store(kv(saved));
        assertTrue(s.toggleWatchlist("a"));
        assertTrue(s.toggleWatchlist("gone"));
        assertTrue(s.toggleWatchlist("b"));
        assertEquals(false, s.toggleWatchlist("gone"));
        assertEquals("a,b", saved.get("watchlist"));
        // Removing and re-adding a moves it to the end, giving b,a,x. watchlist(c) then lists
        // newest added first and drops x, which is not in the catalogue.
        s.removeFromWatchlist("a");
        s.toggleWatchlist("a");
        s.toggleWatchlist("x");
        Film.Catalog c = catalog(film("a", "A", 1, "D", "g", ""), film("b", "B", 1, "D", "g", ""));
        Store again = new Store(kv(saved));
        assertEquals(Arrays.asList("a", "b"), ids(again.watchlist(c)));
        assertEquals(Arrays.asList("b", "a", "x"), again.watchlistIds());
    }

    @Test public void progressDropsShortPositionsAndSkipsCorruptEntries() {
        Map<String, String> saved = new HashMap<>();
        // Entries are id:seconds. "junk", an empty id and a non-numeric value are skipped, and a
        // and c survive the load.
        saved.put("progress", "a:120,junk,:7,b:x,c:30");
        Store s = new Store(kv(saved));
        assertEquals(120, s.progressOf("a"));
        assertEquals(0, s.progressOf("b"));
        // Setting 3 seconds drops c's stored 30 instead of saving it. Updating a keeps its place,
        // and d is appended.
        s.setProgress("c", 3);
        s.setProgress("d", 40);
        s.setProgress("a", 200);
        assertEquals("a:200,d:40", saved.get("progress"));
        Film.Catalog c = catalog(film("a", "A", 1, "D", "g", ""), film("d", "B", 1, "D", "g", ""));
        // continueWatching returns only catalogue films, expected here as d then a.
        assertEquals(Arrays.asList("d", "a"), ids(new Store(kv(saved)).continueWatching(c)));
        s.clearProgress("a");
        assertEquals("d:40", saved.get("progress"));
    }

    @Test public void recentMovesToFrontAndKeepsTwenty() {
        Map<String, String> saved = new HashMap<>();
        Store s = new Store(kv(saved));
        // After 25 touches the newest twenty are f24 down to f5. Touching f10 moves it to the
        // front without adding a duplicate, so the last slot is still f5.
        for (int i = 0; i < 25; i++) s.touchRecent("f" + i);
        s.touchRecent("f10");
        List<String> recent = new Store(kv(saved)).recentIds();
        assertEquals(20, recent.size());
        assertEquals(Arrays.asList("f10", "f24", "f23"), recent.subList(0, 3));
        assertEquals("f5", recent.get(19));
    }

    // ----- Motion and Icons (job 16) --------------------------------------------------------

    @Test public void easingCurvesRunFromZeroToOneAndClamp() {
        // At t = -1 and 2 every curve must clamp to 0 and 1.
        float[] ts = { -1f, 0f, 1f, 2f };
        float[] want = { 0f, 0f, 1f, 1f };
        for (int i = 0; i < ts.length; i++) {
            float t = ts[i];
            assertEquals(want[i], Motion.easeOutCubic(t), 1e-5);
            assertEquals(want[i], Motion.easeInCubic(t), 1e-5);
            assertEquals(want[i], Motion.easeInOutCubic(t), 1e-5);
            assertEquals(want[i], Motion.easeOutQuint(t), 1e-5);
            assertEquals(want[i], Motion.overshoot(t), 1e-5);
            assertEquals(want[i], Motion.arcEase(t), 1e-5);
        }
        assertEquals(0.5f, Motion.easeInOutCubic(0.5f), 1e-5);
        // overshoot is the one curve expected to pass 1 before settling.
        assertTrue(Motion.overshoot(0.8f) > 1f);
        // shimmer is not clamped, running from -0.3 to 1.3 across t = -1 to 1.
        assertEquals(-0.3f, Motion.shimmer(-1f), 1e-5);
        assertEquals(1.3f, Motion.shimmer(1f), 1e-5);
        // 0.875 is easeOutCubic(0.5), so item 2 of 5 is halfway through its own span at t = 0.625.
        // At t = 0.25 it has not started. With a count of 0, stagger reduces to easeOutCubic(t).
        assertEquals(0.875f, Motion.stagger(2, 5, 0.625f, 280), 1e-4);
        assertEquals(0f, Motion.stagger(2, 5, 0.25f, 280), 1e-5);
        assertEquals(Motion.easeOutCubic(0.3f), Motion.stagger(7, 0, 0.3f, 280), 1e-6);
    }

    /**
     * An action starting with "image" makes an IMAGE node, and anything else makes an ICON. The
     * action string lets Motion find nodes such as "splash:mark".
     */
    private static Ui.Page page(String... actions) {
        Ui.Page p = new Ui.Page();
        for (String a : actions) {
            Ui.Node n = new Ui.Node();
            n.type = a.startsWith("image") ? Ui.IMAGE : Ui.ICON;
            n.action = a;
            p.add(n);
        }
        return p;
    }

    @Test public void scenesStartAndEndWhereTheyShould() {
        // Motion writes into the page nodes themselves. The mark height moves from 40 to 60, and
        // later asserts read the splash nodes directly.
        Ui.Page splash = page("splash:mark", "splash:lat", "splash:line"), home = page();
        Motion.Scene s = Motion.splashToHome(splash, home, 0f);
        assertEquals(1f, s.layers.get(0).alpha, 1e-5);
        assertEquals(0f, s.layers.get(1).alpha, 1e-5);
        assertEquals(40f, splash.nodes.get(0).h, 1e-5);
        s = Motion.splashToHome(splash, home, 1f);
        assertEquals(0f, s.layers.get(0).alpha, 1e-5);
        assertEquals(1.06f, s.layers.get(0).scale, 1e-5);
        assertEquals(1f, s.layers.get(1).alpha, 1e-5);
        assertEquals(0f, s.layers.get(1).ty, 1e-5);
        assertEquals(60f, splash.nodes.get(0).h, 1e-5);
        assertEquals(6f, splash.nodes.get(1).letterSpacing, 1e-5);
        assertEquals(171f, splash.nodes.get(2).x, 1e-4);

        // Flyer geometry runs from the pressed rect to the target, and its corner radius runs from
        // 10 to 0.
        Motion.Rect from = new Motion.Rect(10, 20, 100, 150), to = new Motion.Rect(0, 0, 390, 300);
        s = Motion.pressToDetail(home, page(), "p", from, to, 0f);
        assertEquals(10f, s.flyers.get(0).rect.x, 1e-5);
        assertEquals(10f, s.flyers.get(0).radius, 1e-5);
        assertEquals(0f, s.layers.get(1).alpha, 1e-5);
        s = Motion.pressToDetail(home, page(), "p", from, to, 1f);
        assertEquals(390f, s.flyers.get(0).rect.w, 1e-4);
        assertEquals(0f, s.flyers.get(0).radius, 1e-5);
        assertEquals(1f, s.layers.get(1).alpha, 1e-5);
        assertEquals(0f, s.layers.get(0).alpha, 1e-5);

        // In filmToPlayer the icon node fades from 0 to 1 while the image node stays at 1. The
        // flyer fades from 1 to 0.45 while growing to the target height of 300.
        Ui.Page player = page("player:toggle", "image");
        s = Motion.filmToPlayer(home, player, "p", from, to, 0f);
        assertEquals(0f, player.nodes.get(0).alpha, 1e-5);
        assertEquals(1f, player.nodes.get(1).alpha, 1e-5);
        assertEquals(1f, s.flyers.get(0).alpha, 1e-5);
        s = Motion.filmToPlayer(home, player, "p", from, to, 1f);
        assertEquals(1f, player.nodes.get(0).alpha, 1e-5);
        assertEquals(0.45f, s.flyers.get(0).alpha, 1e-5);
        assertEquals(300f, s.flyers.get(0).rect.h, 1e-4);
        assertEquals(0f, s.layers.get(0).alpha, 1e-5);

        // barSwitch starts the incoming layer 12 below and ends the outgoing one 8 above.
        s = Motion.barSwitch(home, page(), 0, 1, 0f);
        assertEquals(1f, s.layers.get(0).alpha, 1e-5);
        assertEquals(12f, s.layers.get(1).ty, 1e-5);
        s = Motion.barSwitch(home, page(), 0, 1, 1f);
        assertEquals(-8f, s.layers.get(0).ty, 1e-5);
        assertEquals(1f, s.layers.get(1).alpha, 1e-5);
    }

    @Test public void iconsDrawTheirShapesAndUnknownKeysDrawTheFilm() {
        final List<String> calls = new ArrayList<>();
        final List<float[]> lines = new ArrayList<>();
        // The sink records only the kind of each call, plus each line's two x values for the
        // direction check. "fill6" means a path of six floats.
        Icons.Sink sink = new Icons.Sink() {
            @Override public void line(float x1, float y1, float x2, float y2) { calls.add("line"); lines.add(new float[] { x1, x2 }); }
            @Override public void circle(float cx, float cy, float r) { calls.add("circle"); }
            @Override public void box(float x, float y, float w, float h, float c, boolean filled) { calls.add(filled ? "box" : "frame"); }
            @Override public void fill(float[] path) { calls.add("fill" + path.length); }
        };
        Icons.draw(sink, "play");
        assertEquals(Arrays.asList("fill6"), calls);
        calls.clear();
        Icons.draw(sink, "search");
        assertEquals(Arrays.asList("circle", "line"), calls);
        calls.clear();
        Icons.draw(sink, "grid");
        assertEquals(Arrays.asList("box", "box", "box", "box"), calls);
        calls.clear();
        // A null key must draw the film icon, a frame, two boxes and a line. An unknown key must
        // match that sequence exactly.
        Icons.draw(sink, null);
        List<String> film = new ArrayList<>(calls);
        assertEquals(Arrays.asList("frame", "box", "box", "line"), film);
        calls.clear();
        Icons.draw(sink, "no-such-icon");
        assertEquals(film, calls);
        lines.clear();
        Icons.draw(sink, "back");
        // The back chevron points left: the two strokes meet left of their other ends.
        assertTrue(lines.get(0)[1] < lines.get(0)[0] && lines.get(1)[0] < lines.get(1)[1]);
    }
}

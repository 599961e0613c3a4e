/*
 * Runs the whole app from one activity. Each screen is a Ui.Page model built by Screens and drawn
 * into a fresh PageView that is stacked in a root FrameLayout, while the previous view is faded
 * and removed. Taps come back as string action ids through onAction, which dispatches on prefixes
 * to tab switches, pushes onto a back stack, the poster flight into a film page, the video player
 * overlay, downloads and search. The catalogue, Store, current page, back stack, download
 * percentages, browse limit and search query are shared, so rebuild can redraw the current page
 * from its key at any time. onCreate must run first: it sets scale and metrics, installs the crash
 * trap, loads the catalogue and chooses between the crash page and the splash.
 */
package com.zalrimex.app;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** The whole app in one activity: screens are swapped by a page view with a short cross-fade. */
public final class MainActivity extends Activity implements PageView.Host {
    /**
     * Layout measures created once in onCreate and handed to each Screens builder.
     */
    private Metrics metrics;
    /**
     * Screen width divided by 390. On a 1080-px-wide screen it is about 2.77, so a 250-unit hero
     * becomes 692 px.
     */
    private float scale;
    /**
     * Replaced as a whole when the background refresh brings a different version. All lookups by
     * film id go through it.
     */
    private Film.Catalog catalog;
    /**
     * Holds watchlist, recent films and playback progress in seconds; it wraps Metrics.Prefs.
     */
    private Store store;
    /**
     * Also set when the file parses but holds no films.
     */
    private String catalogError;           // set if catalog.json failed to load, shown on the crash page

    /**
     * Host for pages, the player box, the search field and the flying poster. It is padded by the
     * system insets.
     */
    private FrameLayout root;
    /**
     * The topmost page view. Action handlers look up live views in it with viewFor.
     */
    private PageView current;
    /**
     * Model of current. Its key drives rebuild and checks such as "film:" + id in the download
     * callbacks.
     */
    private Ui.Page currentPage;
    /**
     * Page models to return to, not views. push adds, tab clears, and goBack pops one and draws it
     * again through replace.
     */
    private final ArrayList<Ui.Page> stack = new ArrayList<>();

    /**
     * Last percentage per film id, read by filmPage so a rebuilt film page shows progress. It
     * stays at 100 after done and is removed on failure or stop.
     */
    private final Map<String, Integer> dlPct = new HashMap<>();
    /**
     * Ids with a running download. startDownload returns early for an id already here.
     */
    private final HashSet<String> dlActive = new HashSet<>();
    private String pendingDownload;        // film to download once storage permission is granted

    /**
     * Current search text. Both the field's watcher and the search actions set it, and comparing
     * against it keeps the watcher from redrawing on the field's own setText.
     */
    private String query = "";
    /**
     * One EditText, created lazily by field() and moved between search pages.
     */
    private EditText field;
    /**
     * Non-null only while the player is open. goBack checks it to close the player before anything
     * else.
     */
    private FrameLayout playerBox;
    private VideoView video;
    /**
     * Film now playing. The ticker and closePlayer save progress under this id.
     */
    private String playingId;
    private PageView playerOverlay;
    private AudioManager audio;

    /**
     * Main-thread handler for the ticker and every delayed view removal. onDestroy clears all its
     * callbacks.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Posted from onPrepared and repeats every 1000 ms until closePlayer removes it. It also stops
     * rescheduling itself once video or playingId is null.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (video == null || playingId == null) return;
            int pos = video.getCurrentPosition();
            store.setProgress(playingId, pos / 1000);            // resume from roughly where you stopped
            Film f = catalog.byId(playingId);
            // If a refreshed catalogue no longer has this film, the overlay is not updated, but
            // progress is still saved.
            if (f != null) updatePlayerTime(pos, f);
            ui.postDelayed(this, 1000);
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Window w = getWindow();
        w.setStatusBarColor(Ui.BG);
        w.setNavigationBarColor(Ui.BG);
        scale = getResources().getDisplayMetrics().widthPixels / Ui.W;
        metrics = new Metrics(this);

        root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        // Pads root by the status and navigation bar heights, so pages and the player lie between
        // the system bars.
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
                return insets;
            }
        });
        setContentView(root);

        // Arm the crash trap before anything else can fail, and load the catalogue.
        Crash.install(getApplicationContext());
        // The catalogue loads before the first page is chosen, because the choice below depends on
        // catalogError and on the film count.
        catalog = loadCatalog();
        store = new Store(new Metrics.Prefs(this));
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // If the previous session died, show that instead of the splash.
        String crash = Crash.pending(this);
        // A pending report from a previous session wins. A catalogue failure comes second, and
        // only a good catalogue reaches the splash.
        if (crash != null) showCrash(crash);
        else if (catalogError != null || catalog.films.isEmpty())
            showCrash("The catalogue did not load.\n\n" + (catalogError != null ? catalogError : "no films"));
        else showSplash();

        // Fetch a newer catalogue in the background; redraw home or browse if it changed.
        Net.refresh(this, new Net.Result() {
            // Called with a freshly fetched catalogue from the background refresh.
            @Override public void onCatalog(Film.Catalog fresh) {
                // A catalogue with no version, or with the same version, is ignored, so a re-sent
                // copy causes no redraw.
                if (fresh.version == null || fresh.version.equals(catalog.version)) return;
                catalog = fresh;
                // Only home and browse are redrawn now. Other pages pick up the new catalogue the
                // next time they are built.
                String key = currentPage == null ? "" : currentPage.key;
                if ("home".equals(key) || "browse".equals(key)) rerender();
            }
        });
    }

    /**
     * Read the catalogue from assets, never throwing. On failure keep the path and the stack
     * so the crash page can say which file and why.
     */
    private Film.Catalog loadCatalog() {
        // Never throws: every failure lands in the catch and yields an empty catalogue.
        try {
            InputStream in = getAssets().open("catalog.json");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies the asset in 16 KB chunks until read reports no more bytes.
            byte[] buf = new byte[16384]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            // The whole file is decoded as UTF-8 before parsing.
            Film.Catalog c = Film.Catalog.parse(new String(out.toByteArray(), "UTF-8"));
            // A parsed but empty catalogue is still returned. The error text makes onCreate show
            // the crash page instead of the splash.
            if (c.films.isEmpty()) catalogError = "catalog.json parsed but holds no films";
            return c;
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            // The full stack trace goes into the message so the crash page can show where reading
            // or parsing failed.
            catalogError = "catalog.json could not be read:\n" + sw.toString();
            // Fallback with version "none" and no films, so catalog is never null. Any refreshed
            // catalogue with another version replaces it.
            return Film.Catalog.parse("{\"version\":\"none\",\"films\":[]}");
        }
    }

    // ----- page switching ----------------------------------------------------------------

    private void render(Ui.Page page) {
        // The outgoing page's scroll offset is handed to the new view, whether it is the same page
        // being redrawn or a different one.
        int keep = current == null ? 0 : current.scrollY();
        PageView pv = new PageView(this, this);
        pv.scrollTo = keep;
        pv.render(page);
        // render only adds the new view on top. Removing the old one is left to its callers.
        root.addView(pv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        current = pv;
        currentPage = page;
        // The search page needs the overlaid EditText. On any other page the field is detached and
        // loses focus, so typing does not go to a hidden field.
        if ("search".equals(page.key)) attachField(); else if (field != null && field.getParent() != null) {
            ((ViewGroup) field.getParent()).removeView(field);
            field.clearFocus();
        }
    }

    /**
     * With animation, the old view fades over 160 ms and is removed at 180 ms, just after the
     * fade, while the new one fades in over 220 ms on top. Without animation, the old view is
     * removed at once.
     */
    private void replace(Ui.Page page, boolean animate) {
        final PageView gone = current;
        render(page);
        if (gone != null) {
            if (animate) {
                gone.animate().alpha(0f).setDuration(Motion.SCREEN_OUT).start();
                ui.postDelayed(new Runnable() { @Override public void run() { root.removeView(gone); } }, 180);
            } else root.removeView(gone);
        }
        if (animate) current.fadeIn(Motion.SCREEN_IN);
    }

    /**
     * Saves the outgoing model first so back can rebuild it.
     */
    private void push(Ui.Page page) { if (currentPage != null) stack.add(currentPage); replace(page, true); }

    /**
     * Clears history, so back from a tab goes to home or ends the activity.
     */
    private void tab(Ui.Page page) { stack.clear(); replace(page, true); }

    /**
     * Redraws the current page from present state without a fade. Keys that rebuild does not know
     * leave the screen as it is.
     */
    private void rerender() { Ui.Page p = rebuild(currentPage); if (p != null) replace(p, false); }

    /**
     * Maps a page key back to its builder. For example, "director:abc" with substring(9) gives
     * "abc", and "film:" is 5 characters.
     */
    private Ui.Page rebuild(Ui.Page p) {
        if (p == null) return null;
        String k = p.key;
        if (k.startsWith("film:")) return filmPage(catalog.byId(k.substring(5)));
        if (k.startsWith("director:")) return Screens.director(catalog, k.substring(9), metrics);
        if ("home".equals(k)) return Screens.home(catalog, store, metrics, 0);
        // Browse keeps its genre and title from the old model but uses the current browseLimit, so
        // a "more" tap redraws with the raised limit.
        if ("browse".equals(k)) return Screens.browse(catalog, metrics, p.genreKey, p.title, browseLimit);
        if ("about".equals(k)) return Screens.about(metrics, Crash.version(this), getPackageName(), catalog.version, catalog.films.size(), catalog.films.size() * 2, 0);
        // Reads the stored report again and passes empty text when none is stored.
        if ("crash".equals(k)) return Screens.crash(metrics, Crash.pending(this) == null ? "" : Crash.pending(this));
        if ("search".equals(k)) return Screens.search(catalog, metrics, query);
        if ("list".equals(k)) return Screens.watchlist(catalog, store, metrics);
        if ("licences".equals(k)) return Screens.licences(metrics);
        // Unknown keys return null, and callers then do nothing.
        return null;
    }

    /**
     * Builds a film page with its download state. A missing film gives home, and a film with no
     * recorded percentage shows 0.
     */
    private Ui.Page filmPage(Film f) {
        if (f == null) return Screens.home(catalog, store, metrics, 0);
        Integer pct = dlPct.get(f.id);
        return Screens.film(f, catalog, store, metrics, pct == null ? 0 : pct, dlActive.contains(f.id));
    }

    // ----- splash: the mark grows up from its base, the latin fades in, a hairline pulls out, then a soft cross-fade into home.
    private void showSplash() {
        Ui.Page sp = Screens.splash(metrics);
        final PageView pv = new PageView(this, this);
        pv.render(sp);
        root.addView(pv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final View mark = pv.viewFor("splash:mark");
        if (mark != null) {
            // The mark grows from its bottom edge and settles.
            mark.setAlpha(0f); mark.setScaleY(0.68f);
            // Height is 0 before layout, so the pivot is set again after layout by the posted
            // runnable. scaleY then grows from the bottom edge.
            mark.setPivotY(mark.getHeight());
            mark.post(new Runnable() { @Override public void run() { mark.setPivotY(mark.getHeight()); } });
            mark.animate().alpha(1f).scaleY(1f).setDuration(Motion.SPLASH_IN).setInterpolator(new DecelerateInterpolator(2.4f)).start();
        }
        final View lat = pv.viewFor("splash:lat");
        if (lat != null) { lat.setAlpha(0f); lat.animate().alpha(1f).setStartDelay(140).setDuration(420).start(); }
        final View line = pv.viewFor("splash:line");
        if (line != null) {
            // The pivot is set at half the current width, so the hairline opens outward from its
            // centre.
            line.setScaleX(0f); line.setPivotX(line.getWidth() / 2f);
            line.animate().scaleX(1f).setStartDelay(200).setDuration(340).setInterpolator(new DecelerateInterpolator(2f)).start();
        }
        // Then the splash falls away with a slight zoom, and home settles in beneath.
        ui.postDelayed(new Runnable() { @Override public void run() {
            // Runs at 880 ms, after the mark (620 ms), the latin (140 + 420 = 560 ms) and the line
            // (200 + 340 = 540 ms) have finished.
            pv.animate().alpha(0f).scaleX(1.05f).scaleY(1.05f).setDuration(Motion.SPLASH_OUT).setInterpolator(new DecelerateInterpolator(1.5f)).start();
            Ui.Page home = Screens.home(catalog, store, metrics, 0);
            // Home is added above the splash and fades in over 300 ms while the splash fades and
            // zooms. The splash view is removed at 320 ms.
            render(home);
            current.fadeIn(300);
            selfCheck();
            ui.postDelayed(new Runnable() { @Override public void run() { root.removeView(pv); } }, 320);
        } }, Motion.SPLASH_IN + Motion.SPLASH_HOLD);
    }

    /**
     * Verify, a moment after home is shown, that what was drawn is actually something: a view
     * tree with visible text in it. If home is blank, say so on screen.
     */
    private void selfCheck() {
        // Waits 1400 ms so the 300 ms fade-in and layout are done. It does nothing if the user has
        // already left home.
        ui.postDelayed(new Runnable() { @Override public void run() {
            if (current == null || currentPage == null || !"home".equals(currentPage.key)) return;
            String report = inspect(current);
            if (report != null) showCrash("The home screen came up but looks empty.\n\n" + report);
        } }, 1400);
    }

    /**
     * Returns null when the page looks drawn. Otherwise it reports the first failing test, in this
     * order: no views, no text views with text, none taller than 8 scaled pixels, alpha below 0.5.
     */
    private String inspect(PageView pv) {
        StringBuilder sb = new StringBuilder();
        sb.append("version ").append(Crash.version(this)).append('\n');
        sb.append("page alpha ").append(pv.getAlpha()).append(", size ").append(pv.getWidth()).append('x').append(pv.getHeight()).append('\n');
        // A small array lets the recursive walk add to the three counters in place.
        int[] n = new int[3]; // total views, text views with text, text views with height
        walk(pv, n);
        sb.append("views ").append(n[0]).append(", text views ").append(n[1]).append(", text views with height: ").append(n[2]).append('\n');
        if (n[0] == 0) return sb.append("the page built no views at all").toString();
        if (n[1] == 0) return sb.append("no text views in the page").toString();
        if (n[2] == 0) return sb.append("every text view is zero-height").toString();
        if (pv.getAlpha() < 0.5f) return sb.append("the page is still transparent").toString();
        return null;
    }

    /**
     * Depth-first count over the view tree. At scale 2.77, a text view with text counts as having
     * height only above 22.2 px.
     */
    private void walk(View v, int[] n) {
        if (v == null) return;
        n[0]++;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) { n[1]++; if (v.getHeight() > 8 * scale) n[2]++; }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), n);
        }
    }

    /**
     * Shows a report page through render with a 160 ms fade and leaves the back stack untouched.
     */
    private void showCrash(String report) { render(Screens.crash(metrics, report)); current.fadeIn(160); }

    // ----- actions -----------------------------------------------------------------------

    @Override public void onAction(String id) {
        // Dispatches on prefixes, and the order matters where prefixes overlap. A null id is
        // ignored.
        if (id == null) return;
        // Tab bar actions. Browse resets the limit to 60, and search starts from an empty query.
        if (id.startsWith("nav:")) {
            String t = id.substring(4);
            if ("home".equals(t)) tab(Screens.home(catalog, store, metrics, 0));
            else if ("browse".equals(t)) { browseLimit = 60; tab(Screens.browse(catalog, metrics, null, null, browseLimit)); }
            else if ("search".equals(t)) { query = ""; tab(Screens.search(catalog, metrics, "")); }
            else if ("list".equals(t)) tab(Screens.watchlist(catalog, store, metrics));
            return;
        }
        if (id.startsWith("film:")) { openFilm(id.substring(5)); return; }
        if (id.startsWith("play:")) { openPlayer(id.substring(5)); return; }
        // Toggles the film in the watchlist and redraws the current page so the change shows.
        if (id.startsWith("watch:")) {
            String fid = id.substring(6);
            store.toggleWatchlist(fid);
            rerender();
            return;
        }
        if (id.startsWith("director:")) { push(Screens.director(catalog, id.substring(9), metrics)); return; }
        // "all" browses with no genre filter. Any other key filters by genre and uses the chip's
        // label as the title.
        if (id.startsWith("genre:")) {
            String k = id.substring(6);
            browseLimit = 60;
            if ("all".equals(k)) tab(Screens.browse(catalog, metrics, null, null, browseLimit));
            else tab(Screens.browse(catalog, metrics, k, genreLabel(k), browseLimit));
            return;
        }
        // These ids belong to display-only views that share the "download:" and "player:"
        // prefixes. Returning here keeps "download:arc" from being read as a download of a film
        // called "arc".
        if (id.equals("download:arc") || id.equals("download:label") || id.equals("player:progress") || id.equals("player:time")) return;
        if (id.startsWith("download:")) { startDownload(id.substring(9)); return; }
        // "downloadstop:" is 13 characters, so the rest is the film id.
        if (id.startsWith("downloadstop:")) { stopDownload(id.substring(13)); return; }
        if (id.startsWith("search:")) {
            String q = id.substring(7);
            // "search:field" attaches and focuses the field.
            if ("field".equals(q)) { attachField(); field.requestFocus(); return; }
            // Clearing sets query to "" first, so the watcher's own check returns early on
            // setText(""). The page is then replaced once, without a fade.
            if ("clear".equals(q)) { query = ""; field.setText(""); replace(Screens.search(catalog, metrics, ""), false); return; }
            // Any other suffix is a search term and opens a new search page for it on the stack.
            query = q; push(Screens.search(catalog, metrics, q)); return;
        }
        if ("back".equals(id)) { goBack(); return; }
        if ("player:toggle".equals(id)) { togglePlay(); return; }
        if ("licences".equals(id)) { push(Screens.licences(metrics)); return; }
        if ("about".equals(id)) {
            String ver = Crash.version(this);
            push(Screens.about(metrics, ver, getPackageName(), catalog.version, catalog.films.size(), catalog.films.size() * 2, 0));
            return;
        }
        // Each tap raises the limit by 60 and rebuilds, for example 60 to 120.
        if ("browse:more".equals(id)) { browseLimit += 60; rerender(); return; }
        // Copies the stored report. Nothing is copied when no report is stored.
        if ("crash:copy".equals(id)) {
            String report = Crash.pending(this);
            ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (cb != null && report != null) cb.setPrimaryClip(ClipData.newPlainText("crash", report));
            return;
        }
        // Clears the stored report and plays the splash again, which leads on to home.
        if ("crash:dismiss".equals(id)) { Crash.clear(this); showSplash(); return; }
    }

    /**
     * Chips are pairs of key and label. An unknown key falls back to a fixed label.
     */
    private String genreLabel(String key) {
        for (String[] g : Query.genreChips(catalog)) if (g[0].equals(key)) return g[1];
        return "المكتبة";
    }

    /**
     * Order: close the player, then pop the stack, then return to home, and only from home end the
     * activity.
     */
    private void goBack() {
        if (playerBox != null) { closePlayer(); return; }
        if (!stack.isEmpty()) { Ui.Page p = stack.remove(stack.size() - 1); replace(p, true); return; }
        if (!"home".equals(currentPage.key)) { tab(Screens.home(catalog, store, metrics, 0)); return; }
        finish();
    }

    @Override public void onBackPressed() { goBack(); }

    // ----- the tapped poster plate glides up into the film page.
    //
    // We measure the card's on-screen rect, build a floating ImageView duplicate at exactly that
    // position, and animate the duplicate's frame to the top of the screen at hero size. Meanwhile
    // the old page fades out and the film page fades in beneath; when the flight ends the
    // duplicate fades away, leaving the real page.
    private void openFilm(String id) {
        final Film film = catalog.byId(id);
        if (film == null) return;
        store.touchRecent(id);

        // The destination page we are travelling toward.
        final Ui.Page fp = filmPage(film);

        // Find the tapped card by its action key, then measure it on screen.
        View card = current == null ? null : current.viewFor("film:" + id);
        // A card of width 0 has not been laid out, and there is no rect to fly from.
        if (card == null || card.getWidth() <= 0) {
            // No card (or not laid out yet): fall back to the simple push.
            push(fp); return;
        }

        int[] wLoc = new int[2]; card.getLocationInWindow(wLoc);
        int[] rLoc = new int[2]; root.getLocationInWindow(rLoc);
        // Window coordinates minus root's own position give the card's offset inside root, used as
        // margins below.
        final int fromX = wLoc[0] - rLoc[0];
        final int fromY = wLoc[1] - rLoc[1];
        final int fromW = card.getWidth();
        final int fromH = card.getHeight();

        // The floating duplicate of the poster plate.
        final ImageView fly = new ImageView(this);
        fly.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The poster is decoded at the card's width. If decoding gives null, the duplicate stays
        // empty but still flies.
        Bitmap pic = PageView.poster(this, film.assetPlate(), fromW);
        if (pic != null) fly.setImageBitmap(pic);
        // The duplicate starts exactly on the card's frame.
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(fromW, fromH);
        lp.leftMargin = fromX; lp.topMargin = fromY;
        root.addView(fly, lp);

        // Target: full width at the top, hero height.
        final int toX = 0, toY = 0;
        final int toW = root.getWidth();
        // Target height scales like everything else, for example 692 px at scale 2.77.
        final int toH = Math.round(250 * scale);

        ValueAnimator flight = ValueAnimator.ofFloat(0f, 1f);
        flight.setDuration(Motion.HERO);
        flight.setInterpolator(new DecelerateInterpolator(1.7f));
        flight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                // The fraction has already passed through the DecelerateInterpolator and is eased
                // again by easeOutQuint before each frame is interpolated.
                float t = Motion.easeOutQuint(a.getAnimatedFraction());
                lp.leftMargin = Math.round(Motion.lerp(fromX, toX, t));
                lp.topMargin  = Math.round(Motion.lerp(fromY, toY, t));
                lp.width      = Math.round(Motion.lerp(fromW, toW, t));
                lp.height     = Math.round(Motion.lerp(fromH, toH, t));
                // Setting the same params object again triggers a new layout each frame.
                fly.setLayoutParams(lp);
            }
        });
        flight.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                // Landed: fade the duplicate out over the real page.
                fly.animate().alpha(0f).setDuration(90).start();
                ui.postDelayed(new Runnable() { @Override public void run() { root.removeView(fly); } }, 100);
            }
        });
        flight.start();

        // Push the page beneath and let it settle. We bypass replace()'s normal fade because the
        // duplicate is already covering the seam; the new page fades in fast to hand off.
        if (currentPage != null) stack.add(currentPage);
        final PageView gone = current;
        // The film page is rendered 90 ms into the flight and fades in over 200 ms.
        ui.postDelayed(new Runnable() {
            @Override public void run() {
                render(fp);
                current.setAlpha(0f);
                current.animate().alpha(1f).setDuration(200).start();
            }
        }, 90);
        if (gone != null) {
            // The old page fades over 150 ms and is removed at 180 ms.
            gone.animate().alpha(0f).setDuration(150).start();
            ui.postDelayed(new Runnable() { @Override public void run() { root.removeView(gone); } }, 180);
        }
    }

    // ----- player -------------------------------------------------------------------------

    // The player sits over the page: a video stage with the controls overlay fading in on top,
    // while the page behind fades out and shrinks slightly. Closing reverses it.
    private void openPlayer(String id) {
        final Film film = catalog.byId(id);
        if (film == null) return;
        store.touchRecent(id);
        // Resume point in seconds from the store. 0 means play from the start.
        final int start = store.progressOf(id);
        // Set before playback so the ticker and closePlayer know which film to save.
        playingId = id;

        // Children are added as video, controls overlay, then error text, so later ones draw on
        // top.
        playerBox = new FrameLayout(this);
        playerBox.setBackgroundColor(Ui.BLACK);
        video = new VideoView(this);
        // The stage height and top offset are scaled by scale like the rest of the layout.
        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(219.375f * scale)); // a 16:9 stage under the controls
        vlp.topMargin = Math.round(312.3125f * scale);
        playerBox.addView(video, vlp);

        playerOverlay = new PageView(this, this);
        playerOverlay.skipAsset = film.assetWide();
        playerOverlay.transparentBg = true;
        playerOverlay.render(Screens.player(film, start, true, metrics));
        // The overlay starts invisible and fades in 90 ms after the page behind starts to fade.
        playerOverlay.setAlpha(0f);
        playerBox.addView(playerOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final TextView err = new TextView(this);
        err.setTextColor(Ui.MUTED); err.setTypeface(Typeface.createFromAsset(getAssets(), Ui.FONT_FILES[Ui.AR_TEXT]));
        err.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * scale); err.setGravity(Gravity.CENTER); err.setAlpha(0f);
        playerBox.addView(err, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(playerBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Keeps the screen awake while the player is open. closePlayer clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Focus is requested with no listener, and any exception is ignored.
        try { if (audio != null) audio.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN); } catch (Exception ignored) {}

        // The page behind fades and shrinks to 96%. closePlayer restores alpha and scale.
        if (current != null) current.animate().alpha(0f).scaleX(0.96f).scaleY(0.96f).setDuration(200).start();
        playerOverlay.animate().alpha(1f).setDuration(240).setStartDelay(90).start();

        video.setVideoURI(Uri.parse(film.hls));
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mp) {
                // The stored seconds become milliseconds. A resume at 754 s seeks to 754000.
                if (start > 0) video.seekTo(start * 1000);
                video.start();
                // The progress ticker starts only once the stream is prepared.
                ui.post(ticker);
            }
        });
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                err.setText("ما قدرناش نشغلو هاد الفيلم دابا. عاود من بعد.");
                err.animate().alpha(1f).setDuration(180).start();
                // Returning true marks the error as handled, so VideoView does not show its own
                // dialog. Only the fixed message fades in.
                return true;
            }
        });
    }

    /**
     * Writes the clock and stretches the progress bar. A 45-minute film at 1,350,000 ms gives 1350
     * / 2700 = 0.5, so the bar is half of 354 scaled units.
     */
    private void updatePlayerTime(int posMs, Film film) {
        if (playerOverlay == null) return;
        View timeV = playerOverlay.viewFor("player:time");
        if (timeV instanceof TextView) ((TextView) timeV).setText(Query.clock(posMs / 1000));
        View prog = playerOverlay.viewFor("player:progress");
        if (prog != null) {
            // Math.max(1, …) avoids division by zero when minutes is 0, and the fraction is capped
            // at 1 past the stated length.
            float frac = Math.min(1f, (posMs / 1000f) / Math.max(1, film.minutes * 60));
            ViewGroup.LayoutParams lp = prog.getLayoutParams();
            // At least 1 px wide, even at position 0.
            lp.width = Math.max(1, Math.round(frac * 354 * scale));
            prog.setLayoutParams(lp);
        }
    }

    /**
     * Ignored when no player is open.
     */
    private void togglePlay() {
        if (video == null) return;
        if (video.isPlaying()) video.pause(); else video.start();
    }

    private void closePlayer() {
        // Position is saved before stopPlayback, since the player is released afterwards.
        if (playingId != null && video != null) store.setProgress(playingId, video.getCurrentPosition() / 1000);
        ui.removeCallbacks(ticker);
        if (video != null) { video.stopPlayback(); video = null; }
        final FrameLayout box = playerBox;
        // Fields are cleared at once, so goBack no longer sees an open player while the box is
        // still fading.
        playerBox = null; playerOverlay = null; playingId = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try { if (audio != null) audio.abandonAudioFocus(null); } catch (Exception ignored) {}
        if (box != null) {
            box.animate().alpha(0f).setDuration(160).start();
            // The box is removed at 180 ms, after its 160 ms fade.
            ui.postDelayed(new Runnable() { @Override public void run() { root.removeView(box); } }, 180);
        }
        if (current != null) current.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200).start();
        // Home and the watchlist are redrawn so their resume state reflects the saved progress.
        if ("list".equals(currentPage.key) || "home".equals(currentPage.key)) rerender(); // refresh resume bar in the underlying page
    }

    /**
     * Number of items browse shows. It starts at 60, resets on tab and genre actions, and grows by
     * 60 per "more".
     */
    private int browseLimit = 60;

    // ----- downloads: progress updates the arc and label on the film page in place.
    private void startDownload(final String id) {
        // Does nothing for an unknown film or one already downloading.
        final Film f = catalog.byId(id);
        if (f == null || dlActive.contains(id)) return;
        // Below API 29 the download needs storage permission. Ask before we start.
        if (Build.VERSION.SDK_INT < 29 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Only one pending id is kept, so a second request before the answer overwrites it. 41
            // is the code matched in onRequestPermissionsResult.
            pendingDownload = id; requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 41);
            return;
        }
        // Marks the film active at 0% and redraws its page so the progress view appears before the
        // first callback.
        dlActive.add(id); dlPct.put(id, 0);
        replace(filmPage(f), false);
        Hls.start(this, f, new Hls.Callback() {
            // The percentage is always stored. The views change in place only while this film's
            // page is showing, so a later rebuild shows the latest value.
            @Override public void progress(int pct) {
                dlPct.put(id, pct);
                if (currentPage == null || !currentPage.key.equals("film:" + id)) return;
                View arc = current.viewFor("download:arc");
                if (arc instanceof PageView.ArcView) ((PageView.ArcView) arc).setFraction(pct / 100f);
                View lab = current.viewFor("download:label");
                if (lab instanceof TextView) ((TextView) lab).setText(pct + "% كيتحمّل");
            }
            @Override public void done(String path) {
                // 100 stays recorded, so later film pages show the finished state. The page is
                // rebuilt and the label fades in.
                dlActive.remove(id); dlPct.put(id, 100);
                if (currentPage == null || !currentPage.key.equals("film:" + id)) return;
                replace(filmPage(f), false);
                View lab = current.viewFor("download:label");
                if (lab != null) { lab.setAlpha(0f); lab.animate().alpha(1f).setDuration(240).start(); }
            }
            @Override public void failed(String msg) {
                // Failure forgets both the active mark and the percentage and redraws the page
                // only if it is showing.
                dlActive.remove(id); dlPct.remove(id);
                if (currentPage != null && currentPage.key.equals("film:" + id)) replace(filmPage(f), false);
            }
            @Override public void stopped() {
                // Stopping clears state exactly as failure does.
                dlActive.remove(id); dlPct.remove(id);
                if (currentPage != null && currentPage.key.equals("film:" + id)) replace(filmPage(f), false);
            }
        });
    }

    /**
     * Leaves dlActive and dlPct alone. The stopped and failed callbacks clear them.
     */
    private void stopDownload(String id) { Hls.stop(id); }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code == 41) {
            // The pending id is cleared first. A denied or empty result drops the download with no
            // message.
            String id = pendingDownload; pendingDownload = null;
            if (id != null && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) startDownload(id);
        }
    }

    @Override protected void onDestroy() {
        // Removes the ticker, pending view removals and any unfinished splash step before the
        // views go away.
        ui.removeCallbacksAndMessages(null);
        if (video != null) { video.stopPlayback(); video = null; }
        super.onDestroy();
    }

    // ----- search is a real EditText laid over the page so the keyboard works. ------------

    private void attachField() {
        // A view can have only one parent, so the field is detached before it is added to root
        // again.
        EditText f = field();
        if (f.getParent() != null) ((ViewGroup) f.getParent()).removeView(f);
        // Size and position are scaled so the field lies over the search page's box.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.round(282 * scale), Math.round(46 * scale));
        lp.leftMargin = Math.round(60 * scale); lp.topMargin = Math.round(96 * scale);
        root.addView(f, lp);
        // Text is set only when it differs from query, so the watcher does not redraw. The caret
        // then moves to the end.
        if (!f.getText().toString().equals(query)) { f.setText(query); f.setSelection(f.getText().length()); }
    }

    private EditText field() {
        // Created once and reused on every search page.
        if (field != null) return field;
        field = new EditText(this);
        field.setBackgroundColor(0); field.setTextColor(Ui.TEXT); field.setHintTextColor(Ui.DIM);
        field.setHint("سمية الفيلم ولا المخرج"); field.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * scale);
        field.setTypeface(Typeface.createFromAsset(getAssets(), Ui.FONT_FILES[Ui.AR_TEXT]));
        field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); field.setSingleLine(true);
        field.setPadding(0, 0, 0, 0); field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        field.setTextDirection(View.TEXT_DIRECTION_RTL);
        // Each edit redraws the results.
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable e) {
                String t = e.toString();
                // Returns when the text matches query, so setText(query) from attachField or clear
                // causes no redraw.
                if (t.equals(query)) return;
                query = t;
                // The caret is read before replace runs attachField again, then restored, clamped
                // to the text length.
                int caret = field.getSelectionStart();
                Ui.Page p = Screens.search(catalog, metrics, query);
                // No fade per keystroke, so results swap instantly while typing.
                replace(p, false);
                field.setSelection(Math.max(0, Math.min(caret, field.getText().length())));
            }
        });
        return field;
    }
}

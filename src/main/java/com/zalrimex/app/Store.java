/*
 * Keeps three per-user collections in memory and mirrors each into a Kv string under its own key:
 * the watchlist, playback positions in seconds and a recently played trail. The constructor reads
 * all three once; after that every mutating call rewrites the whole value of the collection it
 * changed, so the Kv tracks current state. Values are comma-separated ids, and progress is stored
 * as id:seconds pairs. Ids must therefore contain no commas, and progress ids must also contain no
 * colons.
 */
package com.zalrimex.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Watchlist (list), continue-watching (progress) and a recently-played trail. */
public final class Store {

    /** Key-value persistence seam. */
    public interface Kv {
        /**
         * Returns null when the key was never written; load treats that as an empty collection.
         */
        String get(final String key);
        void put(final String key, final String value);
    }

    private static final String K_WATCH = "watchlist";
    private static final String K_PROGRESS = "progress";
    private static final String K_RECENT = "recent";

    private final Kv kv;
    // insertion-ordered so "newest first" is the reverse iteration
    private final LinkedHashSet<String> watch = new LinkedHashSet<String>();
    private final LinkedHashMap<String, Integer> progress = new LinkedHashMap<String, Integer>();
    /**
     * Most recent first, capped at 20 by touchRecent.
     */
    private final List<String> recent = new ArrayList<String>();

    public Store(final Kv kv) {
        this.kv = kv;
        // Loading happens in the constructor, so kv must already serve reads when a Store is
        // built.
        load();
    }

    private void load() {
        final String w = kv.get(K_WATCH);
        // Blank segments, such as the one from an empty stored string, are skipped, and ids are
        // trimmed.
        if (w != null) for (final String id : w.split(",")) if (id.trim().length() > 0) watch.add(id.trim());
        final String p = kv.get(K_PROGRESS);
        if (p != null) for (final String pair : p.split(",")) {
            final int colon = pair.indexOf(':');
            // colon <= 0 skips pairs that have no colon or an empty id; the first colon splits, so
            // "7:120" gives id 7 at 120 seconds.
            if (colon <= 0) continue;
            try {
                progress.put(pair.substring(0, colon), Integer.parseInt(pair.substring(colon + 1)));
            } catch (NumberFormatException e) { /* skip corrupt entry */ }
        }
        final String r = kv.get(K_RECENT);
        if (r != null) for (final String id : r.split(",")) if (id.trim().length() > 0) recent.add(id.trim());
    }

    private void saveWatch() {
        final StringBuilder b = new StringBuilder();
        for (final String id : watch) {
            if (b.length() > 0) b.append(',');
            b.append(id);
        }
        kv.put(K_WATCH, b.toString());
    }

    private void saveProgress() {
        final StringBuilder b = new StringBuilder();
        for (final Map.Entry<String, Integer> e : progress.entrySet()) {
            if (b.length() > 0) b.append(',');
            b.append(e.getKey()).append(':').append(e.getValue());
        }
        kv.put(K_PROGRESS, b.toString());
    }

    private void saveRecent() {
        final StringBuilder b = new StringBuilder();
        for (final String id : recent) {
            if (b.length() > 0) b.append(',');
            b.append(id);
        }
        kv.put(K_RECENT, b.toString());
    }

    // -------- watchlist --------

    public boolean inWatchlist(final String id) { return watch.contains(id); }

    public boolean toggleWatchlist(final String id) {
        final boolean added;
        if (watch.contains(id)) {
            watch.remove(id);
            added = false;
        } else {
            watch.add(id);
            added = true;
        }
        saveWatch();
        // True when the id was added, false when it was removed.
        return added;
    }

    public void removeFromWatchlist(final String id) {
        // Writes only when the id was actually present.
        if (watch.remove(id)) saveWatch();
    }

    public int watchlistSize() { return watch.size(); }

    /** ids in the order they were added. */
    public List<String> watchlistIds() {
        return new ArrayList<String>(watch);
    }

    /** films, most-recently-added first. */
    public List<Film> watchlist(final Film.Catalog cat) {
        final List<Film> out = new ArrayList<Film>();
        final List<String> ids = new ArrayList<String>(watch);
        // Set order is oldest-added first, so reversing gives newest-added first; ids the
        // catalogue no longer resolves are skipped.
        Collections.reverse(ids);
        for (final String id : ids) {
            final Film f = cat.byId(id);
            if (f != null) out.add(f);
        }
        return out;
    }

    // -------- continue watching --------

    public int progressOf(final String id) {
        final Integer v = progress.get(id);
        return v == null ? 0 : v.intValue();
    }

    public void setProgress(final String id, final int seconds) {
        // Positions of 3 seconds or less count as not started and remove the entry. Putting an id
        // that is already present keeps its original place in the map, so ordering reflects when
        // the id first gained progress.
        if (seconds <= 3) progress.remove(id);
        else progress.put(id, seconds);
        saveProgress();
    }

    public void clearProgress(final String id) {
        if (progress.remove(id) != null) saveProgress();
    }

    public List<Film> continueWatching(final Film.Catalog cat) {
        final List<Film> out = new ArrayList<Film>();
        // Walks the map in insertion order and drops ids the catalogue cannot resolve, before the
        // reverse.
        for (final Map.Entry<String, Integer> e : progress.entrySet()) {
            final Film f = cat.byId(e.getKey());
            if (f != null) out.add(f);
        }
        Collections.reverse(out); // newest entry first
        return out;
    }

    // -------- recently played trail (cap 20) --------

    public void touchRecent(final String id) {
        // Removing first moves an existing id to the front instead of duplicating it; anything
        // past 20 entries drops off the end.
        recent.remove(id);
        recent.add(0, id);
        while (recent.size() > 20) recent.remove(recent.size() - 1);
        saveRecent();
    }

    public List<String> recentIds() { return new ArrayList<String>(recent); }
}

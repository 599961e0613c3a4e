/*
 * Pure static helpers that turn the film catalogue into lists for the screens. They cover
 * free-text search over a folded text blob per film, grouping by director or genre, newest-first
 * slices and genre chips, plus small formatters for runtime, playback clock, meta line and avatar
 * letter. Every list result is a fresh ArrayList, so callers may change it without touching
 * cat.films, and most paths sort it with BY_YEAR_DESC. Search runs both the query and every film
 * field through the same fold, so spelling variants on either side meet in one form.
 */
package com.zalrimex.app;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Search, filter and sort logic over the film catalogue. */
public final class Query {

    private Query() { }

    /** Arabic-aware folding used for the searchable blob AND the query. */
    public static String fold(String s) {
        // Null folds to the empty string, which search treats as no filter.
        if (s == null) return "";
        // Unicode NFD so any combining harakat that slipped in are stripped.
        String d = Normalizer.normalize(s, Normalizer.Form.NFD);
        StringBuilder b = new StringBuilder(d.length());
        for (int i = 0; i < d.length(); i++) {
            char c = d.charAt(i);
            // NFD splits accented Latin letters into a base letter plus a mark in this range, so
            // "Kitāb " ends up as "kitab" once lower-cased and trimmed.
            if (c >= 0x0300 && c <= 0x036F) continue;     // combining marks
            if (c >= 0x064B && c <= 0x065F) continue;     // Arabic harakat
            if (c == 0x0640) continue;                    // tatweel
            // Hamza- and madda-bearing alef forms and alef wasla fold to bare alef, waw-hamza to
            // waw, yeh-hamza and alef maksura to yeh, and teh marbuta to heh, so common spelling
            // variants compare equal.
            switch (c) {
                case 'أ': case 'إ': case 'آ': case 'ٱ': c = 'ا'; break;
                case 'ؤ': c = 'و'; break;
                case 'ئ': c = 'ي'; break;
                case 'ة': c = 'ه'; break;
                case 'ى': c = 'ي'; break;
                default: break;
            }
            // lower-case latin letters
            b.append(Character.toLowerCase(c));
        }
        // Trimming happens after stripping, so a string made only of marks or spaces folds to
        // empty.
        return b.toString().trim();
    }

    /** Newest first, alphabetical tie-break. */
    public static final Comparator<Film> BY_YEAR_DESC = new Comparator<Film>() {
        @Override public int compare(Film a, Film b) {
            // Larger year first: with a.year 2001 and b.year 1995 this returns -6, so the 2001
            // film sorts earlier; equal years fall back to displayTitle order.
            if (a.year != b.year) return b.year - a.year;
            return a.displayTitle().compareTo(b.displayTitle());
        }
    };

    public static List<Film> search(Film.Catalog cat, String query) {
        String q = fold(query);
        // An empty or blank query returns a copy of the whole catalogue in catalogue order, not
        // sorted, unlike the filtered path.
        if (q.length() == 0) return new ArrayList<Film>(cat.films);
        // fold has already trimmed, so splitting never yields a leading empty token; "cairo 1950"
        // gives two tokens.
        String[] tokens = q.split("\\s+");
        List<Film> out = new ArrayList<Film>();
        for (Film f : cat.films) {
            // Fields are joined with newlines and tokens hold no whitespace, so a token can only
            // match inside one field or one space-separated list element. The year is appended
            // unfolded, so a token like 1950 matches it directly.
            String blob = fold(f.title) + "\n" + fold(f.titleLatin) + "\n"
                    + fold(join(f.altTitles)) + "\n" + fold(f.director) + "\n"
                    + f.year + "\n" + fold(f.genre) + "\n" + fold(f.genreEn) + "\n"
                    + fold(join(f.cast));
            boolean all = true;
            for (String t : tokens) {
                // AND semantics: a film is kept only if every token is a substring of its blob.
                if (blob.indexOf(t) < 0) { all = false; break; }
            }
            if (all) out.add(f);
        }
        Collections.sort(out, BY_YEAR_DESC);
        return out;
    }

    private static String join(List<String> xs) {
        StringBuilder b = new StringBuilder();
        // Leaves a trailing space that fold later trims; xs must be non-null or the loop throws.
        for (String x : xs) b.append(x).append(' ');
        return b.toString();
    }

    /** director name -> films by that director, newest first. */
    public static Map<String, List<Film>> byDirector(Film.Catalog cat) {
        Map<String, List<Film>> map = new LinkedHashMap<String, List<Film>>();
        List<Film> all = new ArrayList<Film>(cat.films);
        // Sorting before grouping makes each director's list newest-first and orders the map keys
        // by each director's newest film.
        Collections.sort(all, BY_YEAR_DESC);
        for (Film f : all) {
            // Null or blank directors are grouped under a fixed Arabic label, and names are
            // trimmed so padded variants merge into one key.
            String d = (f.director == null || f.director.trim().length() == 0)
                    ? "بلا مخرج" : f.director.trim();
            List<Film> list = map.get(d);
            if (list == null) { list = new ArrayList<Film>(); map.put(d, list); }
            list.add(f);
        }
        return map;
    }

    public static List<Film> byDirectorName(Film.Catalog cat, String name) {
        List<Film> out = new ArrayList<Film>();
        for (Film f : cat.films) {
            String d = (f.director == null) ? "" : f.director.trim();
            // Exact comparison of the trimmed director with name, without folding; a null director
            // matches only an empty name.
            if (d.equals(name)) out.add(f);
        }
        Collections.sort(out, BY_YEAR_DESC);
        return out;
    }

    /** genre label -> films, newest first. */
    public static Map<String, List<Film>> byGenre(Film.Catalog cat) {
        Map<String, List<Film>> map = new LinkedHashMap<String, List<Film>>();
        List<Film> all = new ArrayList<Film>(cat.films);
        Collections.sort(all, BY_YEAR_DESC);
        for (Film f : all) {
            // Same grouping scheme as byDirector, keyed by the trimmed display genre with a fixed
            // Arabic fallback label for blank genres.
            String g = (f.genre == null || f.genre.trim().length() == 0) ? "أفلام"
                    : f.genre.trim();
            List<Film> list = map.get(g);
            if (list == null) { list = new ArrayList<Film>(); map.put(g, list); }
            list.add(f);
        }
        return map;
    }

    public static List<Film> byGenreKey(Film.Catalog cat, String key, int limit) {
        List<Film> out = new ArrayList<Film>();
        for (Film f : cat.films) {
            // key must be non-null; films with a null genreKey never match.
            if (key.equals(f.genreKey)) out.add(f);
        }
        Collections.sort(out, BY_YEAR_DESC);
        // A limit of zero or less means no cap; the prefix is copied so the result is not a view
        // onto the full sorted list.
        if (limit > 0 && out.size() > limit) out = new ArrayList<Film>(out.subList(0, limit));
        return out;
    }

    /** Newest films first, optionally capped at limit. */
    public static List<Film> newest(Film.Catalog cat, int limit) {
        List<Film> out = new ArrayList<Film>(cat.films);
        Collections.sort(out, BY_YEAR_DESC);
        if (limit > 0 && out.size() > limit) out = new ArrayList<Film>(out.subList(0, limit));
        return out;
    }

    /** Distinct genres in catalogue order, for the filter chip row. */
    public static List<String[]> genreChips(Film.Catalog cat) {
        Set<String> seen = new LinkedHashSet<String>();
        List<String[]> out = new ArrayList<String[]>();
        for (Film f : cat.films) {
            // Films without a genreKey are left out, and the first film seen for each key supplies
            // that chip's label.
            if (f.genreKey == null || seen.contains(f.genreKey)) continue;
            seen.add(f.genreKey);
            // Each entry is {key, label}; the label falls back to genreEn when genre is null and
            // may itself be null.
            out.add(new String[] { f.genreKey, f.genre != null ? f.genre : f.genreEn });
        }
        return out;
    }

    /** "1س 53د" / "86د" for the runtime badge. */
    public static String runtime(int minutes) {
        // Zero or negative minutes give an empty string, which meta uses to drop the runtime part.
        if (minutes <= 0) return "";
        int h = minutes / 60, m = minutes % 60;
        // Examples: 45 gives 45د, 120 gives 2س, 113 gives 1س 53د.
        if (h == 0) return m + "د";
        if (m == 0) return h + "س";
        return h + "س " + m + "د";
    }

    /** seconds -> "h:mm:ss" / "m:ss". */
    public static String clock(int seconds) {
        // Negative input clamps to zero and shows as 0:00.
        if (seconds < 0) seconds = 0;
        int h = seconds / 3600, m = (seconds % 3600) / 60, s = seconds % 60;
        // 3725 seconds gives h=1, m=2, s=5, shown as 1:02:05; under an hour, 125 seconds gives
        // 2:05. Locale.US keeps ASCII digits whatever the device locale.
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /** year · genre · runtime line, e.g. "1932 · دراما · 2س 34د". */
    public static String meta(Film f) {
        StringBuilder b = new StringBuilder();
        // Each part is optional, and a separator is added only when something comes before it, so
        // a film with only a runtime yields just that runtime.
        if (f.year > 0) b.append(f.year);
        if (f.genre != null && f.genre.length() > 0) {
            if (b.length() > 0) b.append(" · ");
            b.append(f.genre);
        }
        String rt = runtime(f.minutes);
        if (rt.length() > 0) {
            if (b.length() > 0) b.append(" · ");
            b.append(rt);
        }
        return b.toString();
    }

    /** first visible letter for an avatar tile. */
    public static String firstLetter(String s) {
        if (s == null || s.trim().length() == 0) return "?";
        String t = s.trim();
        // Takes the first char of the trimmed string; null or blank input gives "?".
        return t.substring(0, 1);
    }
}

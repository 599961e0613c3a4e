/*
 * Holds one catalog title as public final fields and converts it to and from the catalog's JSON
 * form through the Json helper. Catalog.parse decodes the top-level object, builds each Film with
 * fromJson and passes it through rebased, which turns remote poster URLs into local webp names.
 * Catalog.toJson writes the films back by calling each Film's toJson, so a saved catalog already
 * carries local poster names and rebased returns those films unchanged on the next parse. Lookups
 * by id scan the unmodifiable film list.
 */
package com.zalrimex.app;

/**
 * One title from the catalog. Plain data: callers read the fields directly.
 */
public final class Film {

    public final String id, slug, title, titleLatin, director, directorSlug;
    public final String genre, genreKey, genreEn, synopsis, synopsisEn;
    /**
     * Both are read with a fallback of 0 when fromJson finds no usable number.
     */
    public final int year, minutes;
    /**
     * fromJson always supplies fresh lists here, empty when the JSON had none; toJson iterates
     * both.
     */
    public final java.util.List<String> altTitles, cast;

    /** HLS master playlist URL. */
    public final String hls;

    /** Poster image names. */
    public final String plate, wide;

    Film(String id, String slug, String title, String titleLatin,
         java.util.List<String> altTitles, int year, String director,
         String directorSlug, String genre, String genreKey, String genreEn,
         int minutes, String synopsis, String synopsisEn,
         java.util.List<String> cast, String hls, String plate, String wide) {
        this.id = id; this.slug = slug; this.title = title;
        this.titleLatin = titleLatin; this.altTitles = altTitles;
        this.year = year; this.director = director; this.directorSlug = directorSlug;
        this.genre = genre; this.genreKey = genreKey; this.genreEn = genreEn;
        this.minutes = minutes; this.synopsis = synopsis; this.synopsisEn = synopsisEn;
        this.cast = cast; this.hls = hls; this.plate = plate; this.wide = wide;
    }

    /** Arabic display string, Latin fallback when title is blank. */
    public String displayTitle() {
        // A title that is only whitespace counts as blank, so the Latin title is shown instead.
        if (title != null && title.trim().length() > 0) return title;
        return titleLatin != null ? titleLatin : "";
    }

    /** Asset-relative poster path for loading. */
    public String assetPlate() { return "posters/" + plate; }

    /**
     * Same prefixing for the wide poster; a null name becomes "posters/null" through string
     * concatenation.
     */
    public String assetWide()  { return "posters/" + wide; }

    /** Re-anchors the two poster URL fields onto local asset names. */
    public Film rebased() {
        // A URL carries "://"; anything else is already a local name.
        if (plate != null && plate.indexOf("://") < 0) return this;
        // Only plate decides whether to rebase; wide is converted whenever plate is a URL. For
        // example a plate URL ending "poster-8-plate-780.webp" gives base "8" and the new name
        // "8-plate.webp".
        String plateBase = posterName(plate);
        String wideBase  = posterName(wide);
        // A stripped base that is empty (a null URL, or one ending in '/') leaves that field at
        // its original value.
        return new Film(id, slug, title, titleLatin, altTitles, year, director,
                directorSlug, genre, genreKey, genreEn, minutes, synopsis, synopsisEn,
                cast, hls,
                plateBase.length() == 0 ? plate : plateBase + "-plate.webp",
                wideBase.length() == 0 ? wide : wideBase + "-wide.webp");
    }

    /** Strips the directory, the webp extension, the size suffix and a
     * "poster-" prefix from a poster URL, leaving the base name
     * ("poster-8-wide-480.webp" → "8").
     */
    static String posterName(String url) {
        if (url == null) return "";
        String path = url;
        // Keeps only the last path segment; a name without a slash is used whole.
        int slash = path.lastIndexOf('/');
        if (slash >= 0) path = path.substring(slash + 1);
        if (path.endsWith(".webp")) path = path.substring(0, path.length() - 5);

        // At most one size suffix is removed. For example "poster-12-plate-780" becomes
        // "poster-12" here.
        if (path.endsWith("-wide-480"))        path = path.substring(0, path.length() - 9);
        else if (path.endsWith("-wide"))       path = path.substring(0, path.length() - 5);
        else if (path.endsWith("-plate-780"))  path = path.substring(0, path.length() - 10);
        else if (path.endsWith("-plate"))      path = path.substring(0, path.length() - 6);
        // The prefix is removed after the suffix; a name without it is kept as is, so "cover.webp"
        // gives "cover".
        return path.startsWith("poster-") ? path.substring(7) : path;
    }

    /** Decodes one catalog entry. Cast names come from "cast_list" objects,
     * from a "cast" array, or, when neither gave any, from a "cast" string.
     */
    static Film fromJson(Object raw) {
        java.util.Map<String, Object> o = Json.obj(raw);
        java.util.List<String> alt = new java.util.ArrayList<String>();
        Object altValue = o.get("title_alt");
        // A title_alt value that is absent or not an array leaves the alternate titles empty.
        if (altValue instanceof java.util.List<?>) {
            for (Object s : Json.arr(altValue)) alt.add(Json.str(s));
        }
        java.util.List<String> castList = new java.util.ArrayList<String>();
        Object castListValue = o.get("cast_list");
        if (castListValue instanceof java.util.List<?>) {
            for (Object s : Json.arr(castListValue)) {
                // Each cast_list element is read as an object, and only its "name" value is kept.
                castList.add(Json.str(Json.obj(s).get("name")));
            }
        }
        // "cast" may be a list of names or one string of names.
        Object castValue = o.get("cast");
        // The string form is taken only when "cast" is not an array; an array is never split.
        String castString = castValue instanceof java.util.List<?>
                ? null : Json.str(castValue);
        // Array names are appended after any names from cast_list, so both sources combine in that
        // order.
        if (castValue instanceof java.util.List<?>) {
            for (Object s : Json.arr(castValue)) castList.add(Json.str(s));
        }
        // A plain string is split on Arabic or Latin commas.
        if (castList.isEmpty() && castString != null) {
            // For example "A، B, C" gives [A, B, C]; empty pieces such as those from ",," are
            // dropped.
            for (String part : castString.split("[\u060C,]")) {
                String name = part.trim();
                if (name.length() > 0) castList.add(name);
            }
        }
        return new Film(
                Json.str(o.get("id")), Json.str(o.get("slug")),
                Json.str(o.get("title")), Json.str(o.get("title_latin")),
                alt, Json.integer(o.get("year"), 0),
                Json.str(o.get("director")), Json.str(o.get("director_slug")),
                Json.str(o.get("genre")), Json.str(o.get("genre_key")),
                Json.str(o.get("genre_en")), Json.integer(o.get("minutes"), 0),
                Json.str(o.get("synopsis")), Json.str(o.get("synopsis_en")),
                castList, Json.str(o.get("hls")),
                Json.str(o.get("plate")), Json.str(o.get("wide")));
    }

    /** Encodes this film as a catalog entry. */
    String toJson() {
        // Writes the keys fromJson reads, except cast_list; the cast is always emitted as an
        // array, so decoding this output takes the array branch.
        StringBuilder s = new StringBuilder(512);
        s.append('{');
        s.append("\"id\":").append(Json.quote(id)).append(',');
        s.append("\"slug\":").append(Json.quote(slug)).append(',');
        s.append("\"title\":").append(Json.quote(title)).append(',');
        s.append("\"title_latin\":").append(Json.quote(titleLatin)).append(',');
        s.append("\"title_alt\":[");
        // Elements are comma-separated with no trailing comma; an empty list writes "[]".
        for (int i = 0; i < altTitles.size(); i++) {
            if (i > 0) s.append(',');
            s.append(Json.quote(altTitles.get(i)));
        }
        s.append("],");
        // Numbers are written unquoted, so Json.integer can read them back.
        s.append("\"year\":").append(year).append(',');
        s.append("\"director\":").append(Json.quote(director)).append(',');
        s.append("\"director_slug\":").append(Json.quote(directorSlug)).append(',');
        s.append("\"genre\":").append(Json.quote(genre)).append(',');
        s.append("\"genre_key\":").append(Json.quote(genreKey)).append(',');
        s.append("\"genre_en\":").append(Json.quote(genreEn)).append(',');
        s.append("\"minutes\":").append(minutes).append(',');
        s.append("\"synopsis\":").append(Json.quote(synopsis)).append(',');
        s.append("\"synopsis_en\":").append(Json.quote(synopsisEn)).append(',');
        s.append("\"cast\":[");
        for (int i = 0; i < cast.size(); i++) {
            if (i > 0) s.append(',');
            s.append(Json.quote(cast.get(i)));
        }
        s.append("],");
        s.append("\"hls\":").append(Json.quote(hls)).append(',');
        s.append("\"plate\":").append(Json.quote(plate)).append(',');
        s.append("\"wide\":").append(Json.quote(wide));
        return s.append('}').toString();
    }

    /** Whole catalog wrapper: {"schema":1,"version":...,"films":[...]}. */
    public static final class Catalog {
        public final java.util.List<Film> films;
        public final String version;
        public final long generatedAt;

        Catalog(java.util.List<Film> films, String version, long generatedAt) {
            // Callers can't add or remove films through this field.
            this.films = java.util.Collections.unmodifiableList(films);
            this.version = version;
            this.generatedAt = generatedAt;
        }

        public static Catalog parse(String json) {
            java.util.Map<String, Object> o =
                    Json.obj(Json.parse(json));
            Object films = o.get("films");
            // A missing or non-array "films" value is rejected; an empty array gives an empty
            // catalog.
            if (!(films instanceof java.util.List<?>)) {
                throw new IllegalArgumentException("catalog has no films array");
            }
            java.util.List<Film> out = new java.util.ArrayList<Film>();
            for (Object raw : Json.arr(films)) {
                // Rebasing happens at parse time, so every film in a parsed catalog carries local
                // poster names whenever its plate was a URL.
                out.add(fromJson(raw).rebased());
            }
            // A missing version is stored as "", never null.
            String ver = Json.str(o.get("version"));
            Object gen = o.get("generated_at");
            long generated = gen instanceof Number ? ((Number) gen).longValue() : 0L;
            return new Catalog(out, ver == null ? "" : ver, generated);
        }

        public String toJson() {
            // The initial capacity is 1 << 20 characters, so most catalogs are built without the
            // buffer growing.
            StringBuilder s = new StringBuilder(1 << 20);
            // The schema number is always written as 1, whatever was read.
            s.append("{\"schema\":1,\"version\":").append(Json.quote(version))
                    .append(",\"films\":[");
            for (int i = 0; i < films.size(); i++) {
                if (i > 0) s.append(',');
                s.append(films.get(i).toJson());
            }
            return s.append("]}").toString();
        }

        public Film byId(String id) {
            for (Film f : films) {
                // Linear scan that returns the first match in catalog order, or null when no id
                // matches.
                if (f.id.equals(id)) return f;
            }
            return null;
        }

        /** Id → film map, in catalog order. */
        public java.util.Map<String, Film> index() {
            java.util.Map<String, Film> out =
                    new java.util.LinkedHashMap<String, Film>();
            // For a duplicate id the later film replaces the value, but LinkedHashMap keeps the
            // key at the first film's position.
            for (Film f : films) out.put(f.id, f);
            return out;
        }
    }
}

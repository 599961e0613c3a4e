/*
 * Builds every screen as a Ui.Page of absolutely positioned nodes. Each public builder makes a
 * fresh page, sets its key and title, then appends nodes while moving a y cursor down the page,
 * and sets page height last. Tappable areas carry an action string, and one action is usually
 * copied onto the rect, icon and text that overlap, so a tap on any of them does the same thing.
 * Film.Catalog, Store and Query supply the data, and Ui.Metrics measures text of varying height.
 * Pages with tab navigation call Ui.chrome only after their height is final.
 */
package com.zalrimex.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Page builders for every screen of the app. Each builder lays out the nodes
 * of one {@link Ui.Page} at fixed coordinates.
 */
public final class Screens {

  /**
   * Holds only static builders, so no instances are made.
   */
  private Screens() {}

  public static final float MARGIN = 18f;
  /**
   * A card row advances by CARD_H + 44 everywhere, which leaves room for the one-line title that
   * card() draws 7 below the poster.
   */
  public static final float CARD_W = 112f, CARD_H = 168f, CARD_GAP = 12f;
  public static final float HERO_H = 236f;

  /**
   * Passes straight through and returns the node that p.add returns, so calls can be chained.
   */
  private static Ui.Node add(Ui.Page p, Ui.Node n) { return p.add(n); }

  /**
   * Adds a rect with colour value 0 that exists only to carry an action. It widens the tap area
   * around a small icon. For example, a 44x44 area at (7,6) centres a 22px icon at (18,17),
   * because 7 + (44 - 22) / 2 = 18.
   */
  private static void tap(Ui.Page p, float x, float y, float w, float h,
                          String action) {
    Ui.Node n = Ui.rect(x, y, w, h, 0, 0f);
    n.action = action;
    p.add(n);
  }

  /**
   * Adds a text node without keeping a reference, so no action or maxLines can be set on it. Note
   * that the top coordinate comes last here, unlike in Ui.text.
   */
  private static void label(Ui.Page p, Ui.Metrics m, String s, int font,
                            float size, int color, float x, float w, int align,
                            float top) {
    p.add(Ui.text(s, font, size, color, x, top, w, align));
  }

  /** Poster card with optional title and progress bar. Returns the y just
   *  below the card, or below its title when one is shown. */
  private static float card(Ui.Page p, Ui.Metrics m, Film f, float x, float y, float w,
                            float h, boolean showTitle, boolean showMore, int progressPct) {
    // The poster and the title both carry "film:<id>", so tapping either opens the film.
    Ui.Node img = Ui.image(f.assetPlate(), x, y, w, h, 10f);
    img.action = "film:" + f.id;
    p.add(img);
    // A progress of 0 draws no bar. Both rects are inset 8 from each side and sit 10 above the
    // poster's bottom. For example, w = 112 and 50% give a fill 48 wide on a track 96 wide.
    if (progressPct > 0) {
      p.add(Ui.rect(x + 8f, y + h - 10f, w - 16f, 3f, 0x66FFFFFF, 2f));
      p.add(Ui.rect(x + 8f, y + h - 10f, (w - 16f) * (progressPct / 100f), 3f,
          Ui.ACCENT, 2f));
    }
    float bottom = y + h;
    if (showTitle) {
      String ttl = f.displayTitle();
      Ui.Node tn = Ui.text(ttl, Ui.AR_TEXT, 11.5f, Ui.TEXT, x, y + h + 7f, w, Ui.RIGHT);
      tn.maxLines = 1;
      tn.action = "film:" + f.id;
      p.add(tn);
      // Reserves at least one line's height by taking the larger of a one-letter sample and the
      // real title, so a short or empty title still pushes bottom down. For example, 7 gap + line
      // height + 4 are added below y + h.
      bottom = y + h + 7f + Math.max(
          m.textHeight("م", Ui.AR_TEXT, 11.5f, w),
          m.textHeight(f.displayTitle(), Ui.AR_TEXT, 11.5f, w)) + 4f;
    }
    return bottom;
  }

  private static void sectionHeader(Ui.Page p, String title, float y) {
    // An AR_SEMIBOLD line across the full 354 content width. Callers place cards 24 to 26 below
    // it.
    label(p, null, title, Ui.AR_SEMIBOLD, 15f, Ui.TEXT, MARGIN, 354f, Ui.RIGHT, y);
  }

  // --- top bar ---------------------------------------------------------
  private static void topBar(Ui.Page p, String title) {
    Ui.Node t = Ui.text(title, Ui.LAT_DISPLAY, 15f, Ui.TEXT, 172f, 20f, 200f, Ui.RIGHT);
    t.letterSpacing = 2.2f;
    p.add(t);
    // The 44x44 area at (7,6) centres the 22px search icon drawn at (MARGIN,17). Both share the
    // "nav:search" action.
    tap(p, 7f, 6f, 44f, 44f, "nav:search");
    Ui.Node ico = Ui.icon("search", MARGIN, 17f, 22f, Ui.TEXT, 1.8f);
    ico.action = "nav:search";
    p.add(ico);
  }

  // ---------------------------------------------------------------------
  // splash
  // ---------------------------------------------------------------------
  public static Ui.Page splash(Ui.Metrics m) {
    // Fixed 844-high page with no chrome. Its nodes carry "splash:" actions that tag them
    // individually.
    Ui.Page p = new Ui.Page();
    p.bg = Ui.BG;
    p.key = "splash";
    p.title = "سوليما";
    Ui.Node mark = Ui.text("سوليما", Ui.AR_DISPLAY, 52f, Ui.TEXT, 0f, 366f, Ui.W, Ui.CENTER);
    mark.action = "splash:mark";
    p.add(mark);
    Ui.Node lat = Ui.text("ZALRIMEX", Ui.LAT_DISPLAY, 12f, Ui.ACCENT, 0f, 476f, Ui.W, Ui.CENTER);
    lat.letterSpacing = 6f;
    lat.action = "splash:lat";
    p.add(lat);
    // 171 + 48 / 2 = 195, so the rule is centred under the two full-width text lines that span 0
    // to 390.
    Ui.Node line = Ui.rect(171f, 508f, 48f, 2f, Ui.ACCENT, 1f);
    line.action = "splash:line";
    p.add(line);
    // Splash height is fixed rather than measured, since nothing on it wraps.
    p.height = Ui.H;
    return p;
  }

  // ---------------------------------------------------------------------
  // home
  // ---------------------------------------------------------------------
  public static Ui.Page home(Film.Catalog catalog, Store store, Ui.Metrics m,
                             int rotationStep) {
    Ui.Page p = new Ui.Page();
    p.key = "home";
    p.title = "الرئيسية";

    topBar(p, "ZALRIMEX");

    List<Film> fresh = Query.newest(catalog, 0);
    // With no films, only a message is laid out, and the method returns before any shelf or
    // Ui.chrome call.
    if (fresh.isEmpty()) {
      label(p, m, "ما كاين حتى فيلم", Ui.AR_MEDIUM, 15f, Ui.MUTED,
          MARGIN, 354f, Ui.CENTER, 300f);
      p.height = Ui.H;
      return p;
    }
    // Picks the hero by rotating through the newest list. For example, rotationStep 7 with 3 films
    // gives index 7 % 3 = 1.
    Film hero = fresh.get(Math.abs(rotationStep) % fresh.size());
    float contentW = 354f;
    // Hero backdrop + gradient
    add(p, Ui.image(hero.assetWide(), 0, 54f, Ui.W, HERO_H, 0f));
    // The gradient spans 160 to 290, which ends exactly at the hero image's bottom edge of 54 +
    // 236.
    add(p, Ui.gradient(0, 160f, Ui.W, 130f, 0x000B0B0D, Ui.BG));
    // title
    Ui.Node ht = Ui.text(hero.displayTitle(), Ui.AR_DISPLAY, 27f, Ui.TEXT,
        MARGIN, 194f, contentW, Ui.RIGHT);
    ht.maxLines = 2;
    ht.action = "film:" + hero.id;
    add(p, ht);
    float ty = 194f;
    // A one-line title reserves 38. A wrapped title, at most two lines because of maxLines, pushes
    // the meta line down by its measured height plus 4.
    float tbot = ty + Math.max(38f, m.textHeight(hero.displayTitle(), Ui.AR_DISPLAY, 27f, contentW) + 4f);
    label(p, m, Query.meta(hero), Ui.LAT_MEDIUM, 12f, Ui.MUTED,
        MARGIN, contentW, Ui.RIGHT, tbot);

    // action row
    float ay = tbot + 20f;
    // The play button spans 196 to 372, so its right edge meets the 18 margin. The bookmark button
    // sits at 138 to 184, 12 to its left.
    Ui.Node irPlay = Ui.rect(196f, ay, 176f, 46f, Ui.ACCENT, 12f);
    irPlay.action = "play:" + hero.id;
    add(p, irPlay);
    p.add(Ui.icon("play", 218f, ay + 13f, 20f, Ui.ON_ACCENT, 0f));
    {
      Ui.Node l = Ui.text("شوف دابا", Ui.AR_SEMIBOLD, 15f, Ui.ON_ACCENT, 246f, ay + 13f,
          110f, Ui.RIGHT);
      l.action = "play:" + hero.id;
      p.add(l);
    }
    Ui.Node irWatch = Ui.rect(138f, ay, 46f, 46f, Ui.SURFACE2, 12f);
    irWatch.action = "watch:" + hero.id;
    add(p, irWatch);
    // Watchlist membership picks both the icon variant and its colour.
    boolean inList = store.inWatchlist(hero.id);
    add(p, Ui.icon(inList ? "bookmark_filled" : "bookmark", 151f, ay + 13f, 20f,
        inList ? Ui.ACCENT : Ui.TEXT, 1.8f));

    // The first section starts 72 below the 46-high action row.
    float y = ay + 72f;

    // continue watching
    List<Film> cont = store.continueWatching(catalog);
    // The continue-watching shelf appears only when the store returns films. It shows at most
    // three.
    if (!cont.isEmpty()) {
      sectionHeader(p, "كمّل شفتي", y);
      float ry = y + 24f;
      float px = Ui.colX(0, 3, CARD_W, CARD_GAP, MARGIN);
      int col = 0;
      for (Film f : cont) {
        if (col >= 3) break;
        // Divides the stored progress by minutes * 60, so progress is in seconds. Math.max(1, …)
        // keeps a zero-minute film from dividing by zero. For example, 1800 of 5400 seconds gives
        // 33. The result is capped at 99, and card() is passed at least 3 so a bar always shows.
        int pct = (int) Math.min(99, Math.round(
            store.progressOf(f.id) * 100.0 / Math.max(1, f.minutes * 60)));
        card(p, m, f, px, ry, CARD_W, CARD_H, true, true, Math.max(3, pct));
        col++;
        px = Ui.colX(col, 3, CARD_W, CARD_GAP, MARGIN);
      }
      // The next section starts one card height plus 44 of title room below the row top.
      y = ry + CARD_H + 44f;
    }

    // newest
    sectionHeader(p, "جدد", y);
    float ry0 = y + 24f;
    float px0 = Ui.colX(0, 3, CARD_W, CARD_GAP, MARGIN);
    int col0 = 0;
    // The newest shelf always exists here, since an empty list returned early, and shows at most
    // three.
    for (Film f : fresh) {
      if (col0 >= 3) break;
      card(p, m, f, px0, ry0, CARD_W, CARD_H, true, false, 0);
      col0++;
      px0 = Ui.colX(col0, 3, CARD_W, CARD_GAP, MARGIN);
    }
    y = ry0 + CARD_H + 44f;

    // genre shelves
    for (String gk : new String[]{"drama", "classics", "thriller"}) {
      // Shelves with fewer than three films are skipped entirely, so every shown shelf has a full
      // row. The header text is the first film's genre field, not the key.
      List<Film> items = Query.byGenreKey(catalog, gk, 6);
      if (items.size() < 3) continue;
      sectionHeader(p, items.get(0).genre, y);
      float ry = y + 24f;
      float ppx = Ui.colX(0, 3, CARD_W, CARD_GAP, MARGIN);
      int pc = 0;
      for (Film f : items) {
        if (pc >= 3) break;
        card(p, m, f, ppx, ry, CARD_W, CARD_H, true, false, 0);
        pc++;
        ppx = Ui.colX(pc, 3, CARD_W, CARD_GAP, MARGIN);
      }
      y = ry + CARD_H + 44f;
    }

    // directors with 2+ films
    Map<String, List<Film>> dirs = Query.byDirector(catalog);
    // Keeps only directors with two or more films, in the order the map yields them. At most four
    // are drawn.
    List<String> keepDirs = new ArrayList<>();
    for (Map.Entry<String, List<Film>> e : dirs.entrySet())
      if (e.getValue().size() >= 2) keepDirs.add(e.getKey());
    if (!keepDirs.isEmpty()) {
      sectionHeader(p, "مخرجين", y);
      float ry = y + 26f;
      // Discs are 76 wide with radius 38, half the width, so they render round.
      float tpx = Ui.colX(0, 4, 76f, 14f, MARGIN);
      int tc = 0;
      for (String name : keepDirs) {
        if (tc >= 4) break;
        Ui.Node det = Ui.rect(tpx, ry, 76f, 76f, Ui.SURFACE2, 38f);
        det.action = "director:" + name;
        p.add(det);
        Ui.Node le = Ui.text(Query.firstLetter(name), Ui.AR_DISPLAY, 26f, Ui.ACCENT,
            tpx, ry + 22f, 76f, Ui.CENTER);
        le.action = "director:" + name;
        p.add(le);
        // Name and count lines are 88 wide starting 6 left of the disc, so they overhang 6 on each
        // side and stay centred.
        Ui.Node dn = Ui.text(name, Ui.AR_TEXT, 10.5f, Ui.TEXT, tpx - 6f, ry + 82f,
            88f, Ui.CENTER);
        dn.maxLines = 1;
        dn.action = "director:" + name;
        p.add(dn);
        Ui.Node cnt = Ui.text(dirs.get(name).size() + " أفلام",
            Ui.LAT_MEDIUM, 9.5f, Ui.MUTED, tpx - 6f, ry + 106f, 88f, Ui.CENTER);
        cnt.action = "director:" + name;
        p.add(cnt);
        tc++;
        tpx = Ui.colX(tc, 4, 76f, 14f, MARGIN);
      }
      y = ry + 76f + 64f;
    }

    // footer
    label(p, m, catalog.films.size() + " فيلم مغربي · كامل مخزّن فالتطبيق · بلا أنترنيت",
        Ui.AR_TEXT, 10.5f, Ui.DIM, MARGIN, 354f,
        Ui.CENTER, y + 4f);
    // Footer link under the film-count line. It raises the "about" action.
    Ui.Node ak = Ui.text("حول التطبيق و النسخة", Ui.AR_TEXT, 10.5f, Ui.MUTED,
        MARGIN, y + 30f, 354f, Ui.CENTER);
    ak.action = "about";
    p.add(ak);
    // The extra 64 below the content appears on every page that calls Ui.chrome, which leaves room
    // beneath the last row.
    y += 56f + Ui.BAR;
    // Pages never come out shorter than 844, even when content ends higher.
    p.height = Math.max(Ui.H, y);
    // Chrome is added after height is set, so it sees the final height.
    Ui.chrome(p, "home");
    return p;
  }

  // ---------------------------------------------------------------------
  // browse
  // ---------------------------------------------------------------------
  public static Ui.Page browse(Film.Catalog catalog, Ui.Metrics m, String genreKey,
                               String genreTitle, int limit) {
    Ui.Page p = new Ui.Page();
    p.key = "browse";
    // With no genre title the page falls back to the library title. The same fallback feeds the
    // big heading below.
    p.title = genreTitle != null ? genreTitle : "المكتبة";
    // Stores the genre key on the page, the only builder that sets genreKey.
    p.genreKey = genreKey;

    topBar(p, "ZALRIMEX");
    label(p, m, genreTitle != null ? genreTitle : "المكتبة", Ui.AR_DISPLAY, 24f, Ui.TEXT,
        MARGIN, 354f, Ui.RIGHT, 56f);

    // A null key lists everything via newest; otherwise the genre's films are listed. Both pass 0
    // as the count.
    List<Film> items = genreKey == null ? Query.newest(catalog, 0)
        : Query.byGenreKey(catalog, genreKey, 0);
    label(p, m, items.size() + " فيلم", Ui.LAT_MEDIUM, 11.5f, Ui.MUTED,
        MARGIN, 354f, Ui.RIGHT, 108f);

    // Genre chips, laid out right to left and wrapped onto new rows.
    List<String[]> chips = new ArrayList<>();
    // The first chip has a null key, which maps to "genre:all" and is active when genreKey is
    // null.
    chips.add(new String[]{null, "الكل"});
    chips.addAll(Query.genreChips(catalog));
    // Chips are placed right to left from x 372. For example, a 40-wide text gives wpx 68, so bx =
    // 304 and the next chip starts at 372 - 76 = 296. When a chip would cross MARGIN it moves to a
    // new row 40 lower.
    float cx = 372f;                                   // right edge (rtl)
    float cy = 138f;                                   // first row
    for (String[] chip : chips) {
      String text = chip[1];
      float wpx = m.textWidth(text, Ui.AR_MEDIUM, 12f) + 28f;
      if (cx - wpx < MARGIN) {                         // wrap to next row
        cy += 40f;
        cx = 372f;
      }
      // A chip is active either when both keys are null or when the keys are equal strings. At
      // most one chip matches.
      boolean active = (genreKey == null && chip[0] == null)
          || (genreKey != null && genreKey.equals(chip[0]));
      float bx = cx - wpx;
      Ui.Node cn = Ui.rect(bx, cy, wpx, 32f, active ? Ui.ACCENT : Ui.SURFACE, 16f);
      cn.action = chip[0] == null ? "genre:all" : "genre:" + chip[0];
      p.add(cn);
      Ui.Node ct = Ui.text(text, Ui.AR_MEDIUM, 12f, active ? Ui.ON_ACCENT : Ui.TEXT,
          bx, cy + 8f, wpx, Ui.CENTER);
      ct.action = cn.action;
      p.add(ct);
      cx = cx - (wpx + 8f);                            // next chip, same row
    }
    // Cards start 46 below the top of the last chip row, which is the 32 chip height plus 14.
    float y = cy + 46f;

    // A limit of 0 or less shows every item. For example, 40 items with a limit of 24 show 24, and
    // the button offers the other 16.
    int shown = Math.min(items.size(), limit <= 0 ? items.size() : limit);
    int c = 0;
    for (int i = 0; i < shown; i++) {
      // y moves down before the 4th, 7th and later cards, so it always holds the top of the
      // current row. The step after the loop then clears that last row, even when nothing was
      // shown.
      if (c % 3 == 0 && c > 0) y += CARD_H + 44f;
      card(p, m, items.get(i), Ui.colX(c % 3, 3, CARD_W, CARD_GAP, MARGIN), y,
          CARD_W, CARD_H, true, false, 0);
      c++;
    }
    y += CARD_H + 30f;
    if (shown < items.size()) {
      // The more button spans 105 to 285, centred at 195. It appears only when items were held
      // back.
      Ui.Node mb = Ui.rect(105f, y, 180f, 44f, Ui.SURFACE, 12f);
      mb.action = "browse:more";
      p.add(mb);
      Ui.Node mt = Ui.text("شوف " + (items.size() - shown) + " آخرين",
          Ui.AR_MEDIUM, 13f, Ui.TEXT, 105f, y + 12f, 180f, Ui.CENTER);
      mt.action = "browse:more";
      p.add(mt);
      y += 60f;
    }
    // Adds 20 of spacing and the 64 chrome allowance below the content, never going under 844.
    p.height = Math.max(Ui.H, y + 20f + Ui.BAR);
    Ui.chrome(p, "browse");
    return p;
  }

  // ---------------------------------------------------------------------
  // search
  // ---------------------------------------------------------------------
  public static Ui.Page search(Film.Catalog catalog, Ui.Metrics m, String q) {
    Ui.Page p = new Ui.Page();
    p.key = "search";
    p.title = "قلب";
    topBar(p, "ZALRIMEX");
    label(p, m, "قلب على شي فيلم", Ui.AR_DISPLAY, 24f, Ui.TEXT,
        MARGIN, 354f, Ui.RIGHT, 58f);

    Ui.Node field = Ui.rect(MARGIN, 102f, 354f, 46f,
        Ui.SURFACE, 13f);
    field.action = "search:field";
    p.add(field);
    p.add(Ui.icon("search", MARGIN + 14f, 115f, 20f, Ui.MUTED, 1.8f));
    // An empty or null query shows the placeholder in a dimmer colour. Otherwise the query itself
    // is shown.
    label(p, m, q == null || q.length() == 0 ? "سمية الفيلم ولا المخرج" : q,
        Ui.AR_TEXT, 14f, q == null || q.length() == 0 ? Ui.DIM : Ui.TEXT,
        MARGIN + 42f, 296f, Ui.RIGHT, 116f);
    // The clear button exists only while there is query text.
    if (q != null && q.length() > 0) {
      tap(p, 328f, 105f, 40f, 40f, "search:clear");
      Ui.Node ci = Ui.icon("close", 338f, 117f, 16f,
          Ui.MUTED, 1.6f);
      ci.action = "search:clear";
      p.add(ci);
    }

    float y = 164f;
    // Query.search runs only for a non-empty query. Otherwise an empty list stands in, and the
    // branch below is chosen by q, not by res.
    List<Film> res = q == null || q.length() == 0 ? new ArrayList<Film>()
        : Query.search(catalog, q);
    // Three states: no query shows hints, a query with no match offers a link to the library, and
    // matches show a grid.
    if (q == null || q.length() == 0) {
      p.add(Ui.icon("film", 173f, y + 40f, 44f,
          Ui.LINE, 2f));
      label(p, m, "كتب سمية فيلم ولا مخرج", Ui.AR_MEDIUM, 14f, Ui.MUTED,
          MARGIN, 354f, Ui.CENTER, y + 104f);
      label(p, m, "مثلا: السراب · بوعناني · 1979", Ui.AR_TEXT, 11.5f, Ui.DIM,
          MARGIN, 354f, Ui.CENTER, y + 136f);
    } else if (res.isEmpty()) {
      p.add(Ui.icon("search", 173f, y + 40f, 44f,
          Ui.LINE, 2f));
      label(p, m, "ما لقيناش شي فيلم بهاد السمية", Ui.AR_MEDIUM, 14f, Ui.MUTED,
          MARGIN, 354f, Ui.CENTER, y + 104f);
      label(p, m, "جرب سمية أخرى ولا قلب فالمكتبة", Ui.AR_TEXT, 11.5f, Ui.DIM,
          MARGIN, 354f, Ui.CENTER, y + 136f);
      Ui.Node gb = Ui.rect(125f, y + 160f, 140f, 40f,
          Ui.SURFACE, 12f);
      gb.action = "nav:browse";
      p.add(gb);
      label(p, m, "دخل للمكتبة", Ui.AR_SEMIBOLD, 13f, Ui.TEXT,
          125f, 140f, Ui.CENTER, y + 171f);
    } else {
      label(p, m, res.size() + " نتيجة", Ui.LAT_MEDIUM, 11.5f, Ui.MUTED,
          MARGIN, 354f, Ui.RIGHT, y);
      y += 22f;
      int c = 0, shown = 0;
      for (Film f : res) {
        // Caps the grid at 30 cards, while the count line still reports every match. c and shown
        // always stay equal.
        if (shown >= 30) break;
        if (c % 3 == 0 && c > 0) y += CARD_H + 44f;
        card(p, m, f, Ui.colX(c % 3, 3, CARD_W, CARD_GAP, MARGIN), y, CARD_W,
            CARD_H, true, false, 0);
        c++;
        shown++;
      }
      // Clears the last card row. The empty states leave y at 164, and the height floor of 844
      // covers them.
      y += CARD_H + 20f;
    }
    p.height = Math.max(Ui.H, y + 40f + Ui.BAR);
    Ui.chrome(p, "search");
    return p;
  }

  // ---------------------------------------------------------------------
  // watchlist
  // ---------------------------------------------------------------------
  public static Ui.Page watchlist(Film.Catalog catalog, Store store, Ui.Metrics m) {
    Ui.Page p = new Ui.Page();
    p.key = "list";
    p.title = "الليستة";
    topBar(p, "ZALRIMEX");
    label(p, m, "الليستة ديالي", Ui.AR_DISPLAY, 24f, Ui.TEXT, MARGIN,
        354f, Ui.RIGHT, 58f);

    List<Film> items = store.watchlist(catalog);
    // An empty watchlist gets a fixed-height page with a library button and returns early. Unlike
    // the home empty state, it still calls Ui.chrome.
    if (items.isEmpty()) {
      p.add(Ui.icon("bookmark", 173f, 154f, 44f,
          Ui.LINE, 2f));
      label(p, m, "الليستة خاوية", Ui.AR_MEDIUM, 15f, Ui.MUTED, MARGIN,
          354f, Ui.CENTER, 218f);
      label(p, m, "زيد الأفلام اللي بغيتي تشوف من بعد", Ui.AR_TEXT, 12f,
          Ui.DIM, MARGIN, 354f,
          Ui.CENTER, 256f);
      Ui.Node gb = Ui.rect(117f, 286f, 156f, 42f,
          Ui.SURFACE, 12f);
      gb.action = "nav:browse";
      p.add(gb);
      label(p, m, "قلب على شي فيلم", Ui.AR_SEMIBOLD, 13f, Ui.TEXT,
          117f, 156f, Ui.CENTER, 298f);
      p.height = Ui.H;
      Ui.chrome(p, "list");
      return p;
    }
    float contentW = 354f;
    label(p, m, items.size() + " فيلم", Ui.LAT_MEDIUM, 11.5f, Ui.MUTED, MARGIN,
        contentW, Ui.RIGHT, 114f);
    float y = 136f;
    // Each film gets a 108-high row box with a 10 gap before the next.
    for (Film f : items) {
      float cardX = MARGIN;
      float cardW = contentW;
      Ui.Node box = Ui.rect(cardX, y, cardW, 108f, Ui.SURFACE, 14f);
      box.action = "film:" + f.id;
      p.add(box);
      // The thumbnail spans 298 to 364, inset 8 inside the box that ends at 372.
      Ui.Node thumb = Ui.image(f.assetPlate(), 298f, y + 8f, 66f, 92f, 8f);
      thumb.action = "film:" + f.id;
      p.add(thumb);
      // Text starts 54 in, leaving the left strip for the 32-wide play and remove controls at
      // cardX + 12.
      float tx = cardX + 54f;
      float tw = 218f;
      Ui.Node tt = Ui.text(f.displayTitle(), Ui.AR_SEMIBOLD, 14.5f, Ui.TEXT,
          tx, y + 22f, tw, Ui.RIGHT);
      tt.maxLines = 1;
      tt.action = "film:" + f.id;
      p.add(tt);
      label(p, m, Query.meta(f), Ui.LAT_MEDIUM, 11f, Ui.MUTED, tx, tw,
          Ui.RIGHT, y + 56f);
      // Saved progress replaces the director line with the stop time, formatted by Query.clock.
      int done = store.progressOf(f.id);
      if (done > 0) {
        label(p, m, "وقفت ف " + Query.clock(done), Ui.AR_TEXT, 10.5f,
            Ui.ACCENT, tx, 120f, Ui.RIGHT, y + 78f);
      } else {
        label(p, m, f.director, Ui.AR_TEXT, 10.5f, Ui.DIM, tx,
            120f, Ui.RIGHT, y + 78f);
      }
      // round play button, then the remove button above it
      Ui.Node pb = Ui.rect(cardX + 12f, y + 36f, 32f, 32f, 0x22FFFFFF, 16f);
      pb.action = "play:" + f.id;
      p.add(pb);
      p.add(Ui.icon("play", cardX + 21f, y + 44f, 14f, Ui.TEXT, 0f));
      // The remove icon has no enlarged tap area. It carries the same "watch:<id>" action as the
      // bookmark buttons on the home and film pages.
      Ui.Node rb = Ui.icon("close", cardX + 12f, y + 8f, 14f, Ui.DIM, 1.6f);
      rb.action = "watch:" + f.id;
      p.add(rb);
      y += 108f + 10f;
    }
    // Height follows the number of rows, with room for the chrome below.
    p.height = Math.max(Ui.H, y + 30f + Ui.BAR);
    Ui.chrome(p, "list");
    return p;
  }

  // ---------------------------------------------------------------------
  // director
  // ---------------------------------------------------------------------
  public static Ui.Page director(Film.Catalog catalog, String director, Ui.Metrics m) {
    Ui.Page p = new Ui.Page();
    p.key = "director";
    // Uses the director name as both title and lookup key. There is no top bar and no chrome.
    p.title = director;
    List<Film> items = Query.byDirectorName(catalog, director);
    // Back area from 7 to 51 centres the 22px icon at MARGIN, the same pattern as the other back
    // buttons.
    tap(p, MARGIN - 11f, 9f, 44f, 44f, "back");
    Ui.Node back = Ui.icon("back", MARGIN, 20f, 22f, Ui.TEXT, 1.8f);
    back.action = "back";
    p.add(back);
    // initial disc on the right side of the header
    p.add(Ui.rect(304f, 62f, 68f, 68f, Ui.SURFACE2, 34f));
    p.add(Ui.text(Query.firstLetter(director), Ui.AR_DISPLAY, 24f, Ui.ACCENT,
        304f, 62f + 20f, 68f, Ui.CENTER));
    // name, film count and genres beside the disc
    float statsW = 274f, statsX = MARGIN;
    // Stats span 18 to 292, ending before the disc at 304.
    label(p, m, director, Ui.AR_DISPLAY, 22f, Ui.TEXT, statsX, statsW, Ui.RIGHT, 62f);
    label(p, m, items.size() + " أفلام", Ui.LAT_MEDIUM, 11.5f, Ui.MUTED, statsX,
        statsW, Ui.RIGHT, 106f);
    if (!items.isEmpty()) {
      StringBuilder gl = new StringBuilder();
      // Each genre is added once, checked against the text built so far, and joined with " · ".
      for (Film f : items) if (gl.indexOf(f.genre) < 0) {
        if (gl.length() > 0) gl.append(" · ");
        gl.append(f.genre);
      }
      label(p, m, gl.toString(), Ui.AR_TEXT, 11f, Ui.DIM, statsX,
          statsW, Ui.RIGHT, 128f);
    }
    float y = 154f;
    sectionHeader(p, "الأفلام", y);
    float ry = y + 26f;
    int c = 0;
    for (Film f : items) {
      // Same grid as browse: every film is shown, in rows of three, with no cap.
      if (c % 3 == 0 && c > 0) ry += CARD_H + 44f;
      card(p, m, f, Ui.colX(c % 3, 3, CARD_W, CARD_GAP, MARGIN), ry, CARD_W,
          CARD_H, true, false, 0);
      c++;
    }
    // Clears the last row, and also reserves one row when the director has no films.
    y = ry + CARD_H + 30f;
    // No chrome allowance is added because this page does not call Ui.chrome.
    p.height = Math.max(Ui.H, y + 20f);
    return p;
  }

  // ---------------------------------------------------------------------
  // film detail
  // ---------------------------------------------------------------------
  public static Ui.Page film(Film f, Film.Catalog catalog, Store store, Ui.Metrics m,
                             int dlPct, boolean dlBusy) {
    Ui.Page p = new Ui.Page();
    // The key includes the film id, so each film's page is keyed separately.
    p.key = "film:" + f.id;
    p.title = f.displayTitle();

    float cardX = MARGIN;
    float cardW = 354f;

    // poster + veils
    add(p, Ui.image(f.assetWide(), 0f, 0f, Ui.W, 250f, 0f));
    // Gradient covers 100 to 250, the lower part of the 250-high backdrop.
    add(p, Ui.gradient(0, 100f, Ui.W, 150f, 0x000B0B0D, Ui.BG));
    tap(p, MARGIN - 11f, 11f, 44f, 44f, "back");
    Ui.Node back = Ui.icon("back", MARGIN, 22f, 22f, Ui.TEXT, 1.8f);
    back.action = "back";
    p.add(back);
    // The 44x44 area at 339 centres the 22px bookmark drawn at 350, since 339 + 11 = 350.
    tap(p, 339f, 11f, 44f, 44f, "watch:" + f.id);
    boolean inList = store.inWatchlist(f.id);
    Ui.Node bm = Ui.icon(inList ? "bookmark_filled" : "bookmark",
        350f, 22f, 22f,
        inList ? Ui.ACCENT : Ui.TEXT, 1.8f);
    bm.action = "watch:" + f.id;
    p.add(bm);

    float ty = 172f;
    Ui.Node ht = Ui.text(f.displayTitle(), Ui.AR_DISPLAY, 28f, Ui.TEXT,
        MARGIN, ty, cardW, Ui.RIGHT);
    ht.maxLines = 2;
    p.add(ht);
    // Same title sizing as home, with a 40 floor at 28pt.
    float tbot = ty + Math.max(40f, m.textHeight(f.displayTitle(), Ui.AR_DISPLAY, 28f, cardW) + 4f);
    label(p, m, Query.meta(f), Ui.LAT_MEDIUM, 12f, Ui.MUTED,
        MARGIN, cardW, Ui.RIGHT, tbot);

    float ay = tbot + 22f;
    // Play spans 176 to 372. The watchlist button spans 116 to 164, 12 to its left.
    Ui.Node ip = Ui.rect(176f, ay, 196f, 48f, Ui.ACCENT, 12f);
    ip.action = "play:" + f.id;
    p.add(ip);
    p.add(Ui.icon("play", 200f, ay + 14f, 20f, Ui.ON_ACCENT, 0f));
    // The label switches whenever progressOf is above 0.
    Ui.Node il = Ui.text(store.progressOf(f.id) > 0 ? "كمّل" : "شوف دابا",
        Ui.AR_SEMIBOLD, 15f, Ui.ON_ACCENT, 230f, ay + 14f, 120f, Ui.RIGHT);
    il.action = "play:" + f.id;
    p.add(il);
    Ui.Node iw = Ui.rect(116f, ay, 48f, 48f, Ui.SURFACE2, 12f);
    iw.action = "watch:" + f.id;
    p.add(iw);
    p.add(Ui.icon(store.inWatchlist(f.id) ? "bookmark_filled" : "bookmark",
        130f, ay + 14f, 20f,
        store.inWatchlist(f.id) ? Ui.ACCENT : Ui.TEXT, 1.8f));

    // download pill
    float y = ay + 60f;
    // Three states: busy shows the percentage, a finished download (dlPct 100 or more) gets its
    // own label, and otherwise the first-download label is shown. Only the busy state swaps the
    // action to "downloadstop:".
    String lbl = dlBusy ? dlPct + "% كيتحمّل"
        : dlPct >= 100 ? "تحمّل فالمعرض · عاود" : "حمّل الفيلم فالمعرض";
    String act = dlBusy ? "downloadstop:" + f.id : "download:" + f.id;
    Ui.Node ib = Ui.stroke(cardX, y, cardW, 48f, dlBusy ? Ui.ACCENT : Ui.LINE,
        12f, 1.2f);
    ib.action = act;
    p.add(ib);
    if (dlBusy) {
      // The arc gets a fraction, so 45% becomes 0.45. It replaces the static download icon while
      // busy.
      Ui.Node ring = Ui.arc(cardX + cardW - 34f, y + 14f, 20f, dlPct / 100f, Ui.ACCENT);
      ring.action = "download:arc";
      p.add(ring);
    } else {
      p.add(Ui.icon("download", cardX + cardW - 32f, y + 15f, 18f,
          dlPct >= 100 ? Ui.ACCENT : Ui.TEXT, 1.8f));
    }
    Ui.Node ibt = Ui.text(lbl, Ui.AR_MEDIUM, 13f, dlBusy ? Ui.ACCENT : Ui.TEXT,
        cardX + 16f, y + 15f, 284f, Ui.RIGHT);
    ibt.action = "download:label";
    p.add(ibt);
    y += 70f;

    label(p, m, f.synopsis, Ui.AR_TEXT, 13.5f, 0xFFDDDDE3, MARGIN, cardW, Ui.RIGHT, y);
    // The synopsis height is measured, so the text below moves with its length.
    y += m.textHeight(f.synopsis, Ui.AR_TEXT, 13.5f, cardW) + 8f;
    // The English genre is appended only when it is non-null.
    label(p, m, "دقيقة " + f.minutes + " · " + f.year
        + (f.genreEn != null ? " · " + f.genreEn : ""),
        Ui.LAT_MEDIUM, 11f, Ui.DIM, MARGIN, cardW, Ui.RIGHT, y);
    y += 26f;

    // Cast chips use the same right-to-left wrapping as the browse chips, with 30-high chips on a
    // 36 row pitch. Tapping one sends "search:<name>".
    if (!f.cast.isEmpty()) {
      label(p, m, "الممثلين", Ui.AR_SEMIBOLD, 14f, Ui.TEXT, MARGIN, cardW,
          Ui.RIGHT, y);
      y += 30f;
      float cx = 372f;
      float cy = y;
      for (String c : f.cast) {
        float wpx = m.textWidth(c, Ui.AR_TEXT, 11.5f) + 24f;
        if (cx - wpx < MARGIN) {
          cy += 36f;
          cx = 372f;
        }
        float bx = cx - wpx;
        Ui.Node b = Ui.rect(bx, cy, wpx, 30f, Ui.SURFACE, 15f);
        b.action = "search:" + c;
        p.add(b);
        Ui.Node tct = Ui.text(c, Ui.AR_TEXT, 11.5f, 0xFFD8D8DE, bx, cy + 8f,
            wpx, Ui.CENTER);
        tct.action = b.action;
        p.add(tct);
        cx -= wpx + 8f;
      }
      // Continues 18 below the last chip row.
      y = cy + 30f + 18f;
    }

    // The director card appears only for a non-empty name. It is 64 high, with a 12 gap after it.
    if (f.director != null && f.director.length() > 0) {
      Ui.Node dc = Ui.rect(cardX, y, cardW, 64f, Ui.SURFACE, 14f);
      dc.action = "director:" + f.director;
      p.add(dc);
      // The disc spans 316 to 360 on the right. The labels run from 62 to 262 on the left.
      Ui.Node dd = Ui.rect(316f, y + 10f, 44f, 44f, Ui.SURFACE2, 22f);
      dd.action = dc.action;
      p.add(dd);
      p.add(Ui.text(Query.firstLetter(f.director), Ui.AR_DISPLAY, 17f, Ui.ACCENT,
          316f, y + 22f, 44f, Ui.CENTER));
      label(p, m, "المخرج", Ui.AR_TEXT, 10.5f, Ui.DIM,
          62f, 200f, Ui.RIGHT, y + 10f);
      Ui.Node dn = Ui.text(f.director, Ui.AR_SEMIBOLD, 13.5f, Ui.TEXT, 62f,
          y + 34f, 200f, Ui.RIGHT);
      dn.maxLines = 1;
      dn.action = dc.action;
      p.add(dn);
      y += 64f + 12f;
    }

    // similar
    List<Film> sim = new ArrayList<>();
    // Similar films share the genre key and exclude this film by id. At most three are shown.
    for (Film t : Query.byGenreKey(catalog, f.genreKey, 0))
      if (!t.id.equals(f.id)) sim.add(t);
    if (!sim.isEmpty()) {
      sectionHeader(p, "بحال هاد الفيلم", y);
      float ry = y + 24f;
      float px = Ui.colX(0, 3, CARD_W, CARD_GAP, MARGIN);
      int cc = 0;
      for (Film t : sim) {
        if (cc >= 3) break;
        card(p, m, t, px, ry, CARD_W, CARD_H, true, false, 0);
        cc++;
        px = Ui.colX(cc, 3, CARD_W, CARD_GAP, MARGIN);
      }
      y = ry + CARD_H + 44f;
    }
    // Adds 24 of bottom space without a chrome allowance, since this page calls no chrome.
    p.height = Math.max(Ui.H, y + 24f);
    return p;
  }

  // ---------------------------------------------------------------------
  // player
  // ---------------------------------------------------------------------
  public static Ui.Page player(Film f, int sec, boolean playing, Ui.Metrics m) {
    Ui.Page p = new Ui.Page();
    p.bg = Ui.BLACK;
    p.key = "player";
    p.title = f.displayTitle();
    // Total length in seconds, kept at least 1 so the ratio below cannot divide by zero. pct is
    // clamped to 1 when sec runs past the end.
    int total = Math.max(1, f.minutes * 60);
    float pct = Math.min(1f, (float) sec / total);
    // backdrop + top and bottom vignettes
    add(p, Ui.image(f.assetWide(), 0, 312.3125f, Ui.W, 219.375f, 0f));
    add(p, Ui.gradient(0, 0, Ui.W, 150f, 0xB3000000, 0x00000000));
    add(p, Ui.gradient(0, 674f, Ui.W, 170f, 0x00000000, 0xB3000000));
    tap(p, MARGIN - 11f, 13f, 44f, 44f, "back");
    Ui.Node back = Ui.icon("back", MARGIN, 24f, 22f, Ui.TEXT, 1.8f);
    back.action = "back";
    p.add(back);
    Ui.Node title = Ui.text(f.displayTitle(), Ui.AR_SEMIBOLD, 13.5f, Ui.TEXT,
        60f, 26f, 312f, Ui.RIGHT);
    title.maxLines = 1;
    p.add(title);
    // 163 + 32 = 195 with radius 32, a round toggle centred on the page.
    Ui.Node bigPlay = Ui.rect(163f, 390f,
        64f, 64f, 0x66000000, 32f);
    bigPlay.action = "player:toggle";
    p.add(bigPlay);
    p.add(Ui.icon(playing ? "pause" : "play", 183f,
        410f, 24f, Ui.TEXT, 0f));
    float by = 748f;
    Ui.Node tbar = Ui.rect(MARGIN, by, 354f, 3f, 0x55FFFFFF, 2f);
    p.add(tbar);
    // fill from the right edge (rtl)
    float fw = pct * 354f;
    // The fill grows leftward from x 372. For example, pct 0.25 gives fw 88.5 starting at 283.5.
    Ui.Node tfill = Ui.rect(372f - fw, by, fw, 3f, Ui.ACCENT, 2f);
    tfill.action = "player:progress";
    p.add(tfill);
    // Elapsed time on the left, remaining time right-aligned in the 312 to 372 box.
    Ui.Node tl = Ui.text(Query.clock(sec), Ui.LAT_MEDIUM, 10.5f, Ui.MUTED, MARGIN, by + 12f, 60f,
        Ui.RIGHT);
    tl.action = "player:time";
    p.add(tl);
    // remaining time on the right
    label(p, m, Query.clock(total - sec), Ui.LAT_MEDIUM, 10.5f, Ui.MUTED,
        312f, 60f, Ui.LEFT, by + 12f);
    Ui.Node dl = Ui.icon("download", 352f, by + 30f, 20f,
        Ui.TEXT, 1.8f);
    dl.action = "download:" + f.id;
    p.add(dl);
    label(p, m, "حمّل", Ui.AR_TEXT, 11f, Ui.MUTED,
        302f, 44f, Ui.RIGHT, by + 33f);
    // Fixed height; the player does not scroll.
    p.height = Ui.H;
    return p;
  }

  // ---------------------------------------------------------------------
  // about
  // ---------------------------------------------------------------------
  public static Ui.Page about(Ui.Metrics m, String version, String pkg,
                              String datasetVer, int films, int images, int subs) {
    Ui.Page p = new Ui.Page();
    p.key = "about";
    p.title = "حول التطبيق";
    tap(p, MARGIN - 11f, 9f, 44f, 44f, "back");
    Ui.Node back = Ui.icon("back", MARGIN, 20f, 22f, Ui.TEXT, 1.8f);
    back.action = "back";
    p.add(back);
    label(p, m, "حول التطبيق", Ui.AR_DISPLAY, 24f, Ui.TEXT, MARGIN,
        354f, Ui.RIGHT, 64f);
    float y = 114f;
    // Key/value rows drawn in order. The font row is a fixed string rather than a parameter.
    String[][] rows = {
        {"النسخة", version},
        {"اسم الحزمة", pkg},
        {"نسخة الكتالوج", datasetVer},
        {"عدد الأفلام", String.valueOf(films)},
        {"عدد الصور", String.valueOf(images)},
        {"الخطوط", "7 · OFL"},
    };
    for (String[] r : rows) {
      // Each row is 52 high on a 58 pitch.
      p.add(Ui.rect(MARGIN, y, 354f, 52f, Ui.SURFACE, 12f));
      // key on one side of the row, value on the other
      label(p, m, r[0], Ui.AR_TEXT, 12f, Ui.MUTED,
          MARGIN + 14f, 140f, Ui.RIGHT, y + 16f);
      // Values sit in 182 to 358, on the side opposite the keys.
      label(p, m, r[1], Ui.LAT_MEDIUM, 12f, Ui.TEXT,
          182f, 176f, Ui.LEFT, y + 16f);
      y += 58f;
    }
    // row opening the font licences
    Ui.Node lic = Ui.rect(MARGIN, y + 6f, 354f, 48f, Ui.SURFACE, 12f);
    // The licences row starts 6 below the last info row.
    lic.action = "licences";
    p.add(lic);
    Ui.Node lt = Ui.text("رخص الخطوط", Ui.AR_MEDIUM, 13f, Ui.TEXT, MARGIN + 14f,
        y + 18f, 200f, Ui.RIGHT);
    lt.action = "licences";
    p.add(lt);
    y += 66f;
    label(p, m, "الفيلم كيتقرا من كتالوج مخزّن فالتطبيق، و كيتجدد وحدو من الموقع ملي كيكون الأنترنيت.",
        Ui.AR_TEXT, 11f, Ui.DIM, MARGIN, 354f,
        Ui.RIGHT, y);
    y += 80f;
    // Height is the content end with no 844 floor, so this page can be shorter than the others.
    p.height = y;
    return p;
  }

  // ---------------------------------------------------------------------
  // last crash
  // ---------------------------------------------------------------------
  public static Ui.Page crash(Ui.Metrics m, String trace) {
    Ui.Page p = new Ui.Page();
    p.key = "crash";
    p.title = "وقع شي مشكل";
    label(p, m, "وقع شي مشكل", Ui.AR_DISPLAY, 24f, Ui.TEXT, MARGIN,
        354f, Ui.RIGHT, 40f);
    label(p, m, "التطبيق طاح المرة اللي فاتت. هاد هو السبب، تقدر تنسخو و تصيفطو.",
        Ui.AR_TEXT, 12f, Ui.MUTED, MARGIN, 354f,
        Ui.RIGHT, 88f);
    // Traces over 1400 characters are cut and marked with a trailing line. trace must not be null,
    // since length() is called on it.
    String shown = trace.length() > 1400 ? trace.substring(0, 1400) + "\n..." : trace;
    // The trace box is a fixed 420 high, from 140 to 560, and the buttons sit at 580.
    p.add(Ui.rect(MARGIN, 140f, 354f, 420f, Ui.SURFACE, 12f));
    p.add(Ui.text(shown, Ui.AR_TEXT, 9.5f, 0xFFCFCFD6, MARGIN + 12f, 152f,
        330f, Ui.LEFT));
    Ui.Node cb = Ui.rect(MARGIN, 580f, 170f, 46f,
        Ui.ACCENT, 12f);
    cb.action = "crash:copy";
    p.add(cb);
    Ui.Node ct = Ui.text("انسخ", Ui.AR_SEMIBOLD, 14f, Ui.ON_ACCENT, MARGIN, 592f,
        170f, Ui.CENTER);
    ct.action = "crash:copy";
    p.add(ct);
    // The copy and dismiss buttons span 18 to 188 and 200 to 370. Copy is filled, dismiss is
    // outlined.
    Ui.Node dn = Ui.stroke(200f, 580f,
        170f, 46f, Ui.LINE, 12f, 1.2f);
    dn.action = "crash:dismiss";
    p.add(dn);
    Ui.Node dnt = Ui.text("كمل", Ui.AR_MEDIUM, 14f, Ui.TEXT,
        200f, 592f,
        170f, Ui.CENTER);
    dnt.action = "crash:dismiss";
    p.add(dnt);
    // Fixed height of 700, just below the 626 where the buttons end.
    p.height = 700f;
    return p;
  }

  // ---------------------------------------------------------------------
  // licences
  // ---------------------------------------------------------------------
  public static Ui.Page licences(Ui.Metrics m) {
    Ui.Page p = new Ui.Page();
    p.key = "licences";
    p.title = "الرخص";
    tap(p, MARGIN - 11f, 9f, 44f, 44f, "back");
    Ui.Node back = Ui.icon("back", MARGIN, 20f, 22f, Ui.TEXT, 1.8f);
    back.action = "back";
    p.add(back);
    label(p, m, "الخطوط", Ui.AR_DISPLAY, 24f, Ui.TEXT, MARGIN,
        354f, Ui.RIGHT, 62f);
    label(p, m, "هاد الخطوط كاينة داخل التطبيق، وكلها برخصة SIL Open Font License 1.1.",
        Ui.AR_TEXT, 12.5f, Ui.MUTED, MARGIN, 354f,
        Ui.RIGHT, 110f);
    // The first row starts below the paragraph using the measured height of a short sample string
    // in the same style and width, plus 26.
    float y = 110f + (m.textHeight("هاي", Ui.AR_TEXT, 12.5f, 354f) + 26f);
    // FONT_LICENCES is read with the same index as FONT_NAMES, so it must be at least as long.
    // From LAT_DISPLAY on, entries switch to LAT_MEDIUM and LEFT.
    for (int i = 0; i < Ui.FONT_NAMES.length; i++) {
      p.add(Ui.rect(MARGIN, y, 354f, 62f, Ui.SURFACE, 12f));
      label(p, m, Ui.FONT_NAMES[i], i < Ui.LAT_DISPLAY ? Ui.AR_MEDIUM : Ui.LAT_MEDIUM, 13f, Ui.TEXT,
          MARGIN + 14f, 326f,
          i < Ui.LAT_DISPLAY ? Ui.RIGHT : Ui.LEFT, y + 8f);
      label(p, m, Ui.FONT_LICENCES[i], Ui.LAT_MEDIUM, 10.5f, Ui.MUTED,
          MARGIN + 14f, 326f,
          i < Ui.LAT_DISPLAY ? Ui.RIGHT : Ui.LEFT, y + 38f);
      // Each font row is 62 high with an 8 gap before the next.
      y += 62f + 8f;
    }
    label(p, m, "النصوص الكاملة للرخصة موجودة ف assets/fonts/OFL.txt",
        Ui.AR_TEXT, 11f, Ui.DIM, MARGIN, 354f,
        Ui.RIGHT, y + 6f);
    y += 60f;
    // Like about, height ends at the content with no 844 floor.
    p.height = y;
    return p;
  }
}

/*
 * Describes screens as plain data: a Page holds lists of mutable Node records placed on a fixed
 * 390 by 844 design canvas. The static builders create nodes and fill in the fields each node type
 * needs, Page collects them into a scrolling list and a pinned list, and chrome adds the bottom
 * navigation to the pinned list. Colours are ARGB ints with full alpha, and fonts are small int
 * indexes into parallel font tables. Taps are expressed as action strings on nodes, such as
 * nav:home.
 */
package com.zalrimex.app;

import java.util.ArrayList;
import java.util.List;

/**
 * The interface as data: pages made of drawable nodes.
 *
 * Coordinate space is the 390x844 design canvas.
 */
public final class Ui {

    // ---- palette ----
    public static final int BG       = 0xFF0B0B0D;
    public static final int SURFACE  = 0xFF15151A;
    public static final int SURFACE2 = 0xFF23232C;
    public static final int LINE     = 0xFF2B2B34;
    public static final int TEXT     = 0xFFF6F6F8;
    public static final int MUTED    = 0xFF9A9AA4;
    public static final int DIM      = 0xFF6E6E78;
    public static final int ACCENT   = 0xFFE8B84B;
    public static final int ON_ACCENT = 0xFF14110A;
    public static final int BLACK    = 0xFF000000;

    // ---- canvas ----
    public static final float W = 390f;
    public static final float H = 844f;
    /**
     * The navigation band spans y from H - BAR = 780 down to 844.
     */
    public static final float BAR = 64f;             // bottom nav height

    // ---- node types ----
    public static final int RECT = 1;
    /**
     * Values for Node.type; each builder below sets exactly one of them.
     */
    public static final int TEXT_NODE = 2;
    public static final int IMAGE = 3;
    public static final int ICON = 4;
    public static final int GRADIENT = 5;
    public static final int ARC = 6;

    /** One drawable thing on the page. */
    public static final class Node {
        public int type;
        public float x, y, w, h;
        /**
         * color2 is set only by the gradient builder.
         */
        public int color, color2;       // fill, and second stop for gradient
        public float radius;
        public float alpha = 1f;
        public float strokeW;
        public int strokeColor;
        public String text;
        public float size;
        /**
         * A Node made directly, not through text(), defaults to right alignment and the regular
         * Arabic text face.
         */
        public int align = RIGHT;
        public int font = AR_TEXT;
        public float letterSpacing;
        public String asset;
        public String icon;             // icon key
        /**
         * Set by arc and meant to lie between 0 and 1.
         */
        public float fraction;          // arc 0..1
        /**
         * chrome sets this to "nav:" followed by the tab key on both the icon and the label.
         */
        public String action;           // tap target
        public int maxLines;
    }

    public static final int LEFT = 0, RIGHT = 1, CENTER = 2;

    /**
     * These values index FONT_FILES, FONT_NAMES and FONT_LICENCES, so all three arrays must keep
     * this order and have one entry per constant.
     */
    public static final int AR_DISPLAY = 0; // Reem Kufi Bold
    public static final int AR_TEXT = 1;    // IBM Plex regular
    public static final int AR_MEDIUM = 2;
    public static final int AR_SEMIBOLD = 3;
    public static final int AR_BOLD = 4;
    public static final int LAT_DISPLAY = 5; // Space Grotesk
    public static final int LAT_MEDIUM = 6;

    /** Bundled UI fonts, indexed by the font constants above. */
    public static final String[] FONT_FILES = {
            "fonts/ReemKufi-Bold.ttf",
            "fonts/IBMPlexSansArabic-Regular.ttf",
            "fonts/IBMPlexSansArabic-Medium.ttf",
            "fonts/IBMPlexSansArabic-SemiBold.ttf",
            "fonts/IBMPlexSansArabic-Bold.ttf",
            "fonts/SpaceGrotesk-Bold.ttf",
            "fonts/SpaceGrotesk-Medium.ttf",
    };
    public static final String[] FONT_NAMES = {
            "Reem Kufi Bold", "IBM Plex Sans Arabic Regular", "IBM Plex Sans Arabic Medium",
            "IBM Plex Sans Arabic SemiBold", "IBM Plex Sans Arabic Bold",
            "Space Grotesk Bold", "Space Grotesk Medium",
    };
    public static final String[] FONT_LICENCES = {
            "SIL Open Font License 1.1", "SIL Open Font License 1.1", "SIL Open Font License 1.1",
            "SIL Open Font License 1.1", "SIL Open Font License 1.1", "SIL Open Font License 1.1",
            "SIL Open Font License 1.1",
    };


    /** A full page: scrollable content + a fixed chrome band at the bottom. */
    public static final class Page {
        public final List<Node> nodes = new ArrayList<Node>();
        /** pinned nodes, exempt from scroll */
        public final List<Node> fixed = new ArrayList<Node>();
        public int bg = BG;
        public String key = "";
        public String title = "";
        /**
         * Defaults to the canvas height; contentBottom reports the lowest y that scrolling nodes
         * actually reach.
         */
        public float height = H;       // content height
        public String action;
        public String genreKey;

        /** Append and return so a row can be tweaked without a temp variable. */
        public Node add(Node n) { nodes.add(n); return n; }
        /**
         * Pinned nodes go into fixed, which contentBottom ignores.
         */
        public Node fix(Node n) { fixed.add(n); return n; }

        /** Lowest y any node reaches. */
        public float contentBottom() {
            float b = 0;
            // Only scrolling nodes count. A node from text() keeps h at 0, so it adds only its top
            // y. An empty page returns 0.
            for (Node n : nodes) b = Math.max(b, n.y + n.h);
            return b;
        }
    }

    /** Text measurement used for layout. */
    public interface Metrics {
        /** Width the whole string would take on ONE line at this style. */
        float textWidth(String s, int font, float sizeSp);
        /** Block height when wrapped to {@code maxWidth} with this style. */
        float textHeight(String s, int font, float sizeSp, float maxWidth);
    }

    // =====================================================================
    //  Node builders
    // =====================================================================
    public static Node rect(float x, float y, float w, float h, int color, float radius) {
        Node n = new Node(); n.type = RECT; n.x = x; n.y = y; n.w = w; n.h = h;
        n.color = color; n.radius = radius; return n;
    }

    public static Node stroke(float x, float y, float w, float h, int color, float radius, float sw) {
        // Fill colour 0 has zero alpha in ARGB, so only the outline carries colour.
        Node n = rect(x, y, w, h, 0, radius); n.strokeW = sw; n.strokeColor = color; return n;
    }

    public static Node text(String s, int font, float sizeSp, int color, float x, float y, float w, int align) {
        Node n = new Node(); n.type = TEXT_NODE; n.text = s; n.font = font; n.size = sizeSp;
        n.color = color; n.x = x; n.y = y; n.w = w; n.align = align; return n;
    }

    public static Node image(String asset, float x, float y, float w, float h, float radius) {
        Node n = new Node(); n.type = IMAGE; n.asset = asset; n.x = x; n.y = y; n.w = w; n.h = h;
        n.radius = radius; return n;
    }

    public static Node icon(String key, float x, float y, float size, int color, float sw) {
        // Icons are square: size sets both w and h, with x and y as the top-left corner.
        Node n = new Node(); n.type = ICON; n.icon = key; n.x = x; n.y = y; n.w = size; n.h = size;
        n.color = color; n.strokeW = sw; return n;
    }

    public static Node gradient(float x, float y, float w, float h, int c1, int c2) {
        Node n = new Node(); n.type = GRADIENT; n.x = x; n.y = y; n.w = w; n.h = h;
        n.color = c1; n.color2 = c2; return n;
    }

    public static Node arc(float x, float y, float size, float fraction, int color) {
        Node n = new Node(); n.type = ARC; n.x = x; n.y = y; n.w = size; n.h = size;
        // Arc stroke width is always 3, whatever the size.
        n.fraction = fraction; n.color = color; n.strokeW = 3f; return n;
    }

    // =====================================================================
    //  The bottom navigation bar
    // =====================================================================
    public static void chrome(Page p, String active) {
        // dark underlay plus a hairline separator at the top of the bar
        p.fix(rect(0, H - BAR, W, BAR, 0xFF0C0C0F, 0));
        p.fix(rect(0, H - BAR, W, 0.6f, LINE, 0));
        // The three arrays are parallel by index: route key, icon key and tab label.
        final String[] keys = { "home", "browse", "search", "list" };
        final String[] ico = { "home", "grid", "search", "bookmark" };
        final String[] lbl = { "الرئيسية", "المكتبة", "قلب", "الليستة" };
        // Each tab gets a quarter of the width, 97.5.
        float col = W / keys.length;
        for (int i = 0; i < keys.length; i++) {
            // tabs run right to left
            float cx = W - col * i - col / 2f;
            boolean on = keys[i].equals(active);
            int c = on ? TEXT : DIM;
            // For i=0, cx = 390 - 0 - 48.75 = 341.25, so home is the rightmost tab; i=3 gives
            // 48.75. The 22-wide icon and the 68-wide label are both centred on cx.
            Node ic = icon(ico[i], cx - 11, H - 52, 22, c, 1.8f);
            // Icon and label carry the same action, so tapping either one switches tab.
            ic.action = "nav:" + keys[i];
            p.fix(ic);
            Node t = text(lbl[i], on ? AR_SEMIBOLD : AR_TEXT, 10.5f, c, cx - 34, H - 27, 68, CENTER);
            t.action = "nav:" + keys[i];
            p.fix(t);
            if (on) {
                // The active tab gets a 20-wide accent bar centred on cx, just beneath the
                // hairline at the top of the bar.
                p.fix(rect(cx - 10, H - BAR + 0.6f, 20, 2.0f, ACCENT, 1));
            }
        }
    }

    /** x of poster column i of n, right-aligned to the canvas margin. */
    public static float colX(int index, int cols, float cardW, float gutter, float margin) {
        // Columns count from the right edge: with margin 16, card 120 and gutter 12, index 0 sits
        // at 390 - 16 - 120 = 254 and index 1 at 254 - 132 = 122.
        return W - margin - cardW - index * (cardW + gutter);
    }

    /** Percentage label for the progress readout. */
    public static String pct(int p) { return p + "%"; }
}

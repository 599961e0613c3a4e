/*
 * Turns a scene of positioned nodes into Android views, scaling every point coordinate by the view
 * width over 390. A layout drawn for a 390pt canvas therefore fills the screen. render clears the
 * previous tree, places scrolling nodes inside a ScrollView and lays fixed nodes over it anchored
 * to the bottom, while build picks a view kind for each node type. Fonts and decoded posters live
 * in static caches shared by every instance, and posters decode on a two-thread pool before being
 * handed back to the main thread. Views with an action are registered by name so the host can look
 * them up, and taps report that name through Host.onAction.
 */
package com.zalrimex.app;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Paints an {@link Ui.Page} as a native view hierarchy, with platform text
 * and a bounded-LRU decoded-bitmap poster cache.
 *
 * Coordinates in a scene are points on a 390pt-wide canvas.
 * The page scales by (screenWidth / 390).
 */
public final class PageView extends FrameLayout {

    /**
     * Receives the action string of a tapped node; it is called from the click listener that
     * clickable installs.
     */
    public interface Host { void onAction(String name); }

    /** Page scroll content currently laid out. */
    private ScrollView scroller;
    /** Image node whose asset matches this is replaced by an empty view. */
    public String skipAsset;
    /** When set, the page paints no background of its own. */
    public boolean transparentBg;

    /**
     * Target for tap callbacks, fixed at construction.
     */
    private final Host host;
    /**
     * Maps each action name to the view that carries it. The map is cleared on every render, so
     * viewFor only sees the current page.
     */
    private final Map<String, View> byAction = new HashMap<>();
    /**
     * Pixels per scene point, which is 1 until a size change or render sets it; a 1080 px wide
     * view gives 1080/390 ≈ 2.769.
     */
    private float scaleFactor = 1f;

    public PageView(Context ctx, Host host) {
        super(ctx);
        this.host = host;
        // Dark fill shown until render replaces it with the page colour or clears it.
        setBackgroundColor(Ui.BG);
    }

    public float scale() { return scaleFactor; }

    /**
     * Before the first render there is no scroller, so this reports 0.
     */
    public int scrollY() { return scroller == null ? 0 : scroller.getScrollY(); }

    /**
     * Returns null for an unknown action or one not registered by the latest render.
     */
    public View viewFor(String action) { return byAction.get(action); }

    /** Set to restore a scroll position after the next render. */
    public int scrollTo = 0;

    // ── Fonts ───────────────────────────────────────────────────────────────

    private static final java.util.Map<String, android.graphics.Typeface> FACES = new HashMap<>();

    public static android.graphics.Typeface face(android.content.Context ctx, int font) {
        // The font index selects an asset path and the cache is keyed by that path, so two indexes
        // sharing one file share one Typeface.
        String file = Ui.FONT_FILES[font];
        // Locking the map means concurrent callers load each font file at most once.
        synchronized (FACES) {
            android.graphics.Typeface t = FACES.get(file);
            if (t == null) {
                // The font is loaded through the application context, so the cached face holds no
                // reference to the caller's context.
                t = android.graphics.Typeface.createFromAsset(ctx.getApplicationContext().getAssets(), file);
                FACES.put(file, t);
            }
            return t;
        }
    }

    // ── Poster cache (bounded LRU) ──────────────────────────────────────────

    private static final android.util.LruCache<String, android.graphics.Bitmap> CACHE =
            new android.util.LruCache<String, android.graphics.Bitmap>(18 * 1024 * 1024) {
                // Weighs entries by decoded bytes, so the 18 MiB limit bounds memory rather than
                // entry count; an RGB_565 poster of 1000×600 pixels costs 1,200,000 bytes.
                @Override protected int sizeOf(String k, android.graphics.Bitmap b) { return b.getByteCount(); }
            };
    /**
     * Two worker threads for the poster decoding started by image; results go back through MAIN
     * before any view is touched.
     */
    private static final java.util.concurrent.ExecutorService IMAGES =
            java.util.concurrent.Executors.newFixedThreadPool(2);
    private static final android.os.Handler MAIN = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Synchronous poster lookup that decodes on the calling thread on a miss and shares its cache
     * with image. The key is the asset name alone, so a poster first decoded for a narrow width is
     * reused for wider requests.
     */
    public static android.graphics.Bitmap poster(android.content.Context ctx, String asset, int widthPx) {
        android.graphics.Bitmap hit = CACHE.get(asset);
        if (hit != null) return hit;
        android.graphics.Bitmap b = decodeAsset(ctx, asset, widthPx);
        // Failed decodes are not cached, so the next request tries again.
        if (b != null) CACHE.put(asset, b);
        return b;
    }

    /**
     * Reads the asset twice: the first pass reads only the dimensions, and the second decodes with
     * a power-of-two subsample chosen from them. Any I/O or decode failure yields null.
     */
    static android.graphics.Bitmap decodeAsset(android.content.Context ctx, String asset, int widthPx) {
        try {
            android.graphics.BitmapFactory.Options probe = new android.graphics.BitmapFactory.Options();
            probe.inJustDecodeBounds = true;
            java.io.InputStream in = ctx.getAssets().open(asset);
            android.graphics.BitmapFactory.decodeStream(in, null, probe);
            in.close();
            // The sample doubles while halving once more would still leave the image at least
            // widthPx wide. For a 2000 px asset and widthPx 400 it goes 1 → 2 → 4 and stops, since
            // 2000/8 = 250 is below 400, giving a 500 px decode.
            int sample = 1;
            while (probe.outWidth / (sample * 2) >= Math.max(1, widthPx)) sample *= 2;
            android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
            opts.inSampleSize = sample;
            opts.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565; // no alpha needed
            in = ctx.getAssets().open(asset);
            // A new stream is used because the bounds pass consumed the first one.
            android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeStream(in, null, opts);
            in.close();
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    // ── Rendering ───────────────────────────────────────────────────────────

    public Ui.Metrics metrics() {
        // Measures text the way the text views in build draw it: same face, size scaled to pixels,
        // 1.22 line spacing and no font padding. The pixel result is then divided back into scene
        // points, so it depends on scaleFactor at the time of the call.
        return new Ui.Metrics() {
            @Override
            public float textHeight(String text, int font, float size, float width) {
                // Null or empty text takes no height.
                if (text == null || text.length() == 0) return 0f;
                android.text.TextPaint tp = new android.text.TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                tp.setTypeface(face(getContext(), font));
                tp.setTextSize(size * scaleFactor);
                // Wrap width in pixels, at least 1; for example, 300pt at scale 2.769 wraps at 830
                // px.
                int w = Math.max(1, (int) (width * scaleFactor));
                android.text.StaticLayout sl = android.text.StaticLayout.Builder
                        .obtain(text, 0, text.length(), tp, w).setLineSpacing(0f, 1.22f).setIncludePad(false).build();
                return sl.getHeight() / scaleFactor;
            }

            @Override
            public float textWidth(String text, int font, float size) {
                android.text.TextPaint tp = new android.text.TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                tp.setTypeface(face(getContext(), font));
                tp.setTextSize(size * scaleFactor);
                // Null is measured as empty, giving width 0.
                return tp.measureText(text == null ? "" : text) / scaleFactor;
            }
        };
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Keeps the scale in step with the new width but does not rebuild the existing views,
        // which were sized with the old scale. A zero width leaves the old scale in place.
        if (w > 0) scaleFactor = w / Ui.W;
    }

    /**
     * Rebuilds the whole tree from the page, dropping previous views, registered actions and the
     * scroll offset.
     */
    public void render(Ui.Page p) {
        removeAllViews();
        byAction.clear();
        // Before the first layout the width is 0, so the display width is used instead.
        int screenW = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        scaleFactor = screenW / Ui.W;
        setBackgroundColor(transparentBg ? 0x00000000 : p.bg);

        // Content in a native scroller, sized to the page's scaled height.
        scroller = new android.widget.ScrollView(getContext());
        scroller.setVerticalScrollBarEnabled(false);
        scroller.setClipToPadding(false);
        scroller.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
        android.widget.FrameLayout content = new android.widget.FrameLayout(getContext());
        // Content height is the scaled page height plus 64pt of extra room. A 1200pt page at scale
        // 2.769 gives 3324 + 177 = 3501 px.
        int contentH = (int) Math.ceil(p.height * scaleFactor) + (int) (64 * scaleFactor);
        scroller.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, contentH));
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)); // scroller fills the whole page view

        // Bottom clearance below the scrolled content.
        scroller.setPadding(0, 0, 0, (int) (64 * scaleFactor));

        // Scrolling nodes are placed by top-left margins inside the content frame, and node types
        // that build does not know are skipped.
        for (Ui.Node n : p.nodes) {
            View v = build(n);
            if (v != null) content.addView(v, lp(n, /*fixed*/ false));
        }
        // Fixed chrome is NOT content: it rides above the scroller so it never
        // clips behind anything when the content scrolls underneath.
        for (Ui.Node n : p.fixed) {
            // Fixed nodes are added to this view after the scroller, so they draw on top of it and
            // stay put while the content moves.
            View v = build(n);
            if (v != null) addView(v, lp(n, true));
        }

        // The scroll is posted so that it runs after the new tree is laid out, when the content
        // has a height to scroll into. Values of 0 or less leave the page at its top.
        if (scrollTo > 0) {
            final int y = scrollTo;
            post(new Runnable() { public void run() { scroller.scrollTo(0, y); } });
        }
    }

    /**
     * Converts a scene rect to a frame gravity: fixed chrome anchors to the
     * bottom edge; scrolled content is a plain top-left frame.
     */
    private LayoutParams lp(Ui.Node n, boolean fixed) {
        // Every size is rounded to pixels and kept at least 1, so no node collapses to zero.
        int w = Math.max(1, Math.round(n.w * scaleFactor));
        if (fixed) {
            LayoutParams p = new LayoutParams(w, Math.max(1, Math.round(n.h * scaleFactor)));
            p.gravity = Gravity.BOTTOM | Gravity.LEFT;
            p.leftMargin = Math.round(n.x * scaleFactor);
            // Scene frame is in top-left points on an 844pt-tall canvas: bottom inset = 844 − (y+h)
            int bottom = Math.round((Ui.H - (n.y + n.h)) * scaleFactor);
            // A node reaching below the 844pt canvas bottom would get a negative inset, so the
            // inset is clamped to 0. For y 700 and h 60 at scale 2.769 the inset is round(84 ×
            // 2.769) = 233 px.
            p.bottomMargin = Math.max(0, bottom);
            return p;
        }
        // Text nodes wrap their content vertically, so extra lines grow the view instead of being
        // cut to the scene height.
        int h = n.type == Ui.TEXT_NODE ? LayoutParams.WRAP_CONTENT : Math.max(1, Math.round(n.h * scaleFactor));
        LayoutParams p = new LayoutParams(w, h);
        p.leftMargin = Math.round(n.x * scaleFactor);
        p.topMargin = Math.round(n.y * scaleFactor);
        return p;
    }

    /**
     * Chooses a view by node type: RECT rounded rectangle, GRADIENT vertical gradient, TEXT_NODE
     * text, IMAGE image, ARC progress arc and ICON icon, with any other type yielding null. Only
     * RECT, TEXT_NODE, IMAGE and ICON nodes can take taps.
     */
    private View build(Ui.Node n) {
        switch (n.type) {
            case Ui.RECT: {
                View v = new View(getContext());
                android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
                d.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
                d.setCornerRadius(n.radius * scaleFactor);
                // A positive stroke width draws an outline only, with a transparent fill;
                // otherwise the rectangle is filled with the node colour.
                if (n.strokeW > 0) {
                    d.setStroke(Math.max(1, Math.round(n.strokeW * scaleFactor)), n.strokeColor);
                    d.setColor(0x00000000);
                } else {
                    d.setColor(n.color);
                }
                v.setBackground(d);
                v.setAlpha(n.alpha);
                clickable(v, n.action);
                return v;
            }
            case Ui.GRADIENT: {
                View v = new View(getContext());
                v.setBackground(new android.graphics.drawable.GradientDrawable(
                        android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{n.color, n.color2}));
                return v;
            }
            case Ui.TEXT_NODE: {
                TextView tv = new TextView(getContext());
                tv.setText(n.text == null ? "" : n.text);
                tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, n.size * scaleFactor);
                tv.setTypeface(face(getContext(), n.font));
                tv.setTextColor(n.color);
                tv.setIncludeFontPadding(false);
                tv.setLineSpacing(0f, 1.22f);
                tv.setGravity((n.align == Ui.CENTER ? Gravity.CENTER_HORIZONTAL
                        : n.align == Ui.RIGHT ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);
                if (n.letterSpacing > 0 && n.size > 0) {
                    // Converts point spacing into the em fraction that setLetterSpacing expects,
                    // so 1.5pt at size 15 becomes 0.1.
                    tv.setLetterSpacing(n.letterSpacing / n.size); // em-relative
                }
                // Text past maxLines is cut with a trailing ellipsis, and a value of 0 means no
                // limit.
                if (n.maxLines > 0) {
                    tv.setMaxLines(n.maxLines);
                    tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
                }
                tv.setAlpha(n.alpha);
                clickable(tv, n.action);
                return tv;
            }
            case Ui.IMAGE: {
                // The matching image becomes a blank view in the same frame, with no decode and no
                // click handling.
                if (skipAsset != null && skipAsset.equals(n.asset)) return new View(getContext());
                return image(n);
            }
            case Ui.ARC:
                return new ArcView(getContext(), n.fraction, n.color);
            case Ui.ICON: {
                IconView v = new IconView(getContext(), n.icon, n.color, n.strokeW);
                v.setAlpha(n.alpha);
                clickable(v, n.action);
                return v;
            }
            default: return null;
        }
    }

    /**
     * Wraps the picture in a frame that clips to rounded corners. A cache hit is shown at once;
     * otherwise a shimmer covers the frame while a pool thread decodes. On the main thread the
     * bitmap is then cached and faded in over 140 ms, and the shimmer is stopped. A failed decode
     * only stops the shimmer and leaves the image invisible.
     */
    private View image(Ui.Node n) {
        android.widget.FrameLayout frame = new android.widget.FrameLayout(getContext());
        final android.widget.ImageView iv = new android.widget.ImageView(getContext());
        iv.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        frame.addView(iv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        final int radius = Math.round(n.radius * scaleFactor);
        frame.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override public void getOutline(View view, android.graphics.Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        // Clipping is turned on only for a positive radius.
        frame.setClipToOutline(radius > 0);
        // Registration is forced, so the image frame replaces any earlier view registered for the
        // same action.
        clickable(frame, n.action, true);

        final String asset = n.asset;
        // The decode width is the node's scaled width in pixels, so the subsample matches the
        // drawn size.
        final int targetW = Math.max(1, Math.round(n.w * scaleFactor));
        android.graphics.Bitmap hit = CACHE.get(asset);
        if (hit != null) { iv.setImageBitmap(hit); iv.setAlpha(1f); return frame; }

        iv.setAlpha(0f);
        final ShimmerView shimmer = new ShimmerView(getContext());
        frame.addView(shimmer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        IMAGES.execute(new Runnable() {
            public void run() {
                // Runs on a pool thread; the main-handler post below is the only place the result
                // reaches views.
                final android.graphics.Bitmap b = decodeAsset(getContext(), asset, targetW);
                MAIN.post(new Runnable() {
                    public void run() {
                        if (b != null) {
                            CACHE.put(asset, b);
                            iv.setImageBitmap(b);
                            iv.animate().alpha(1f).setDuration(140).start();
                        }
                        shimmer.stop();
                    }
                });
            }
        });
        return frame;
    }

    private void clickable(final View v, final String action) { clickable(v, action, false); }

    /**
     * The first view registered for an action wins unless force is set. The touch listener only
     * animates a press scale to 0.94 and back, returning false so the view's own click handling
     * still runs and reaches the host.
     */
    private void clickable(final View v, final String action, boolean force) {
        if (action == null) return;
        if (force || !byAction.containsKey(action)) byAction.put(action, v);
        v.setClickable(true);
        v.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override public boolean onTouch(android.view.View view, android.view.MotionEvent e) {
                switch (e.getActionMasked()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        // Cancelling first lets a new press start from wherever a release
                        // animation had reached.
                        view.animate().cancel();
                        view.animate().scaleX(0.94f).scaleY(0.94f).setDuration(Motion.PRESS_DOWN)
                                .setInterpolator(new android.view.animation.DecelerateInterpolator(2f)).start();
                        break;
                    case android.view.MotionEvent.ACTION_UP:
                        view.animate().cancel();
                        view.animate().scaleX(1f).scaleY(1f).setDuration(Motion.PRESS_UP)
                                .setInterpolator(new android.view.animation.DecelerateInterpolator(1.6f)).start();
                        break;
                    case android.view.MotionEvent.ACTION_CANCEL:
                        view.animate().cancel();
                        view.animate().scaleX(1f).scaleY(1f).setDuration(Motion.PRESS_UP).start();
                        break;
                }
                return false;
            }
        });
        v.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View view) { host.onAction(action); }
        });
    }

    /** Page enter transition: fade in with a 12pt rise. */
    public void fadeIn(final int durationMs) {
        // Starts from the final state so the page stays visible if the posted step never runs.
        // That step then drops the page to transparent and 12pt lower and animates it back.
        setAlpha(1.0f);
        setTranslationY(0f);
        post(new Runnable() { public void run() {
            setAlpha(0f);
            setTranslationY(12f * scaleFactor);
            animate().alpha(1f).translationY(0f).setDuration(durationMs)
                    .setInterpolator(new android.view.animation.DecelerateInterpolator(1.8f)).start();
        }});
        // Snap to the final state if the animation has not arrived by then.
        postDelayed(new Runnable() { public void run() {
            // Checked durationMs + 120 ms after the call; an alpha still under 0.99 means the fade
            // did not complete, so the end state is set directly.
            if (getAlpha() < 0.99f) { animate().cancel(); setAlpha(1f); setTranslationY(0f); }
        }}, durationMs + 120);
    }

    /** Reset scroll to top. */
    public void scrollToTop() { if (scroller != null) scroller.scrollTo(0, 0); }

    // ── Helper views ────────────────────────────────────────────────────────

    static final class ShimmerView extends View {
        /**
         * Placeholder sweep in which a faint white band moves left to right over the dark fill,
         * redrawn about every 16 ms until stop or detach.
         */
        private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private float phase;
        private boolean running = true;
        /**
         * Each tick moves the band by 0.06 of the width and restarts it at -0.2 once it passes
         * 1.4, so one sweep takes about 27 ticks, roughly 430 ms.
         */
        private final Runnable tick = new Runnable() { public void run() {
            if (!running) return;
            phase += 0.06f;
            if (phase > 1.4f) phase = -0.2f;
            invalidate();
            postDelayed(this, 16);
        }};

        ShimmerView(android.content.Context c) {
            super(c);
            setBackgroundColor(Ui.SURFACE);
            postDelayed(tick, 16);
        }

        /**
         * Hides the view and ends the tick loop, which checks running before posting itself again.
         */
        void stop() { running = false; setVisibility(View.GONE); }

        @Override protected void onDetachedFromWindow() { running = false; super.onDetachedFromWindow(); }

        @Override protected void onDraw(android.graphics.Canvas canvas) {
            if (!running) return;
            int w = getWidth(), h = getHeight();
            // The gradient runs from 0.4 width before x to 0.2 width after it, so the band slides
            // fully in and out of the view.
            float x = w * phase;
            paint.setShader(new android.graphics.LinearGradient(x - w * 0.4f, 0, x + w * 0.2f, h,
                    new int[]{0x00FFFFFF, 0x18FFFFFF, 0x00FFFFFF},
                    new float[]{0f, 0.5f, 1f}, android.graphics.Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
        }
    }

    /** Vector glyph painted from the shared {@link Icons} path vocabulary. */
    static final class IconView extends View {
        /**
         * Draws the named glyph from Icons on a 24-unit grid scaled to the view width. A weight of
         * 0 or less selects fill style; otherwise the stroke width is 1.6 × weight × display
         * density, applied in the scaled grid space.
         */
        private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final String name;

        IconView(android.content.Context ctx, String raw, int color, float weight) {
            super(ctx);
            name = raw;
            paint.setColor(color);
            paint.setStrokeWidth(1.6f * weight * getResources().getDisplayMetrics().density);
            paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
            paint.setStyle(weight > 0 ? android.graphics.Paint.Style.STROKE : android.graphics.Paint.Style.FILL);
        }

        @Override protected void onDraw(android.graphics.Canvas canvas) {
            // One grid unit is width/24 pixels, so a 48 px view draws each unit as 2 px; the
            // height is not consulted.
            float s = getWidth() / 24f;
            canvas.save();
            canvas.scale(s, s);
            Icons.draw(new Icons.Sink() {
                @Override public void fill(float[] pts) {
                    // Filled polygons are painted without a stroke.
                    paint.setStyle(android.graphics.Paint.Style.FILL);
                    android.graphics.Path p = new android.graphics.Path();
                    p.moveTo(pts[0], pts[1]);
                    for (int i = 2; i < pts.length; i += 2) p.lineTo(pts[i], pts[i + 1]);
                    p.close();
                    canvas.drawPath(p, paint);
                }
                @Override public void line(float x1, float y1, float x2, float y2) {
                    paint.setStyle(android.graphics.Paint.Style.STROKE);
                    canvas.drawLine(x1, y1, x2, y2, paint);
                }
                @Override public void circle(float cx, float cy, float r) {
                    paint.setStyle(android.graphics.Paint.Style.STROKE);
                    canvas.drawCircle(cx, cy, r, paint);
                }
                @Override public void box(float x, float y, float bw, float bh, float radius, boolean filled) {
                    paint.setStyle(filled ? android.graphics.Paint.Style.FILL : android.graphics.Paint.Style.STROKE);
                    canvas.drawRoundRect(new android.graphics.RectF(x, y, x + bw, y + bh), radius, radius, paint);
                }
            }, name);
            canvas.restore();
        }
    }

    /** Ring arc that tracks a fraction. */
    static final class ArcView extends View {
        /**
         * Draws a faint full ring as a track, with a round-capped arc over it for the fraction.
         */
        private final android.graphics.Paint bg = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Paint fg = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.RectF box = new android.graphics.RectF();
        private float fraction;

        ArcView(android.content.Context c, float fraction, int color) {
            super(c);
            this.fraction = fraction;
            bg.setStyle(android.graphics.Paint.Style.STROKE);
            bg.setStrokeWidth(dp(2.5f));
            bg.setColor(0x33FFFFFF);
            fg.setStyle(android.graphics.Paint.Style.STROKE);
            fg.setStrokeWidth(dp(2.5f));
            fg.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            fg.setColor(color);
        }

        /**
         * Converts density-independent units to pixels.
         */
        private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

        public void setFraction(float f) { fraction = f; invalidate(); }

        @Override protected void onDraw(android.graphics.Canvas canvas) {
            // The box is inset by the stroke width so the ring's stroke stays inside the view
            // bounds.
            float pad = dp(2.5f);
            box.set(pad, pad, getWidth() - pad, getHeight() - pad);
            canvas.drawArc(box, 0, 360, false, bg);
            // The arc starts at 12 o'clock (-90°) and sweeps clockwise. A fraction of 0.25 gives
            // 90° ending at 3 o'clock, and 1 closes the ring.
            canvas.drawArc(box, -90, 360f * fraction, false, fg);
        }
    }
}

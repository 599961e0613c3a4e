/*
 * Measures text in a logical coordinate space 390 units wide. The constructor derives real pixels
 * per logical unit from the screen width and loads one TextPaint per font asset. Each measurement
 * sets that paint's size in real pixels, measures, then divides the result back into logical
 * units. Every call sets the size it needs before measuring, so earlier calls leave nothing behind
 * that changes later results. The nested Prefs class stores string values in a private
 * SharedPreferences file.
 */
package com.zalrimex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Metrics 的平台实现：缩放取自屏宽 / 390 逻辑宽，字体取自 assets，换行走 StaticLayout。
 * 测量前只改 paint 字号。
 */
public final class Metrics implements Ui.Metrics {
    private final float unit;
    /**
     * Indexed by font token: slot i holds the typeface from Ui.FONT_FILES[i], so fontToken must be
     * within that array's range.
     */
    private final TextPaint[] paints = new TextPaint[Ui.FONT_FILES.length];

    public Metrics(Context ctx) {
        // Example: a 1080-pixel-wide screen gives 1080 / 390 ≈ 2.77 real pixels per logical unit.
        this.unit = ctx.getResources().getDisplayMetrics().widthPixels / Ui.W;
        for (int i = 0; i < paints.length; i++) {
            TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            p.setTypeface(Typeface.createFromAsset(ctx.getAssets(), Ui.FONT_FILES[i]));
            paints[i] = p;
        }
    }

    /** 行距倍数。 */
    private static final float LINE_HEIGHT = 1.22f;

    /** 逻辑 px 到真实像素的缩放。 */
    public float scale() { return unit; }

    @Override
    public float textHeight(String text, int fontToken, float fontPx, float widthPx) {
        // Null or empty text measures as zero height, not as one empty line.
        if (text == null || text.length() == 0) return 0f;
        TextPaint paint = paints[fontToken];
        paint.setTextSize(fontPx * unit);
        // The width is converted to real pixels and floored at 1, because StaticLayout needs a
        // positive width.
        int w = Math.max(1, (int) (widthPx * unit));
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, w)
                .setLineSpacing(0f, LINE_HEIGHT)
                .setIncludePad(false)
                .build();
        // The layout height is in real pixels; dividing by unit returns logical units, so 55.4 px
        // at unit 2.77 gives 20.
        return layout.getHeight() / unit;
    }

    @Override
    public float textWidth(String text, int fontToken, float fontPx) {
        TextPaint paint = paints[fontToken];
        paint.setTextSize(fontPx * unit);
        // Null text is measured as empty and so yields 0.
        return paint.measureText(text == null ? "" : text) / unit;
    }

    /** 基于 SharedPreferences 的应用键值存储。 */
    public static final class Prefs implements Store.Kv {
        private final SharedPreferences sp;

        public Prefs(Context ctx) {
            sp = ctx.getSharedPreferences("zalrimex", Context.MODE_PRIVATE);
        }

        @Override
        public String get(String key) {
            // Missing keys return null.
            return sp.getString(key, null);
        }

        @Override
        public void put(String key, String value) {
            sp.edit().putString(key, value).apply();
        }
    }
}

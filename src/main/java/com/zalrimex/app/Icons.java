/*
 * Maps an icon key to a fixed sequence of drawing calls on a Sink, with every coordinate on a
 * 24-unit grid; the Sink decides how to scale and paint them. A null key or an unrecognised one
 * draws the film glyph, so every key produces a drawing.
 */
package com.zalrimex.app;

/**
 * Vector icon vocabulary for the cards and the player, drawn as lines,
 * circles, boxes and filled polygons.
 *
 * Coordinates are on a 24x24 grid and scaled to the destination.
 */
public final class Icons {

    private Icons() {}

    /** Draw target for the glyphs. */
    public interface Sink {
        void line(float x1, float y1, float x2, float y2);
        void circle(float cx, float cy, float r);
        void box(float x, float y, float w, float h, float corner, boolean filled);
        /**
         * The path is a flat list of x,y pairs; play, for example, passes three pairs for its
         * triangle.
         */
        void fill(float[] path);
    }

    public static void draw(Sink sink, String key) {
        if (key == null) key = "film";
        if ("home".equals(key)) {
            // A house outline whose door notch runs from x 10 to 14 up to y 14.
            sink.fill(new float[] { 4,11, 12,4, 20,11, 20,20, 14,20, 14,14, 10,14, 10,20, 4,20 });
        } else if ("grid".equals(key)) {
            // Four filled 7-unit squares with a 2-unit gap between them.
            sink.box(4, 4, 7, 7, 1.6f, true);
            sink.box(13, 4, 7, 7, 1.6f, true);
            sink.box(4, 13, 7, 7, 1.6f, true);
            sink.box(13, 13, 7, 7, 1.6f, true);
        } else if ("search".equals(key)) {
            // A ring with a handle line that starts just past the ring's edge and runs down to the
            // right.
            sink.circle(10.5f, 10.5f, 6.4f);
            sink.line(15.2f, 15.2f, 20, 20);
        } else if ("bookmark".equals(key)) {
            sink.fill(new float[] { 6,4, 18,4, 18,20, 12,15.4f, 6,20 });
        } else if ("bookmark_filled".equals(key)) {
            sink.fill(new float[] { 6,4, 18,4, 18,20, 12,15.4f, 6,20 });
        } else if ("play".equals(key)) {
            sink.fill(new float[] { 7.5f,4.5f, 20,12, 7.5f,19.5f });
        } else if ("pause".equals(key)) {
            sink.box(7, 5, 3.6f, 14, 1, true);
            sink.box(13.4f, 5, 3.6f, 14, 1, true);
        } else if ("download".equals(key)) {
            // The arrow shaft, the two sides of the arrowhead meeting at 12,15.4, then a baseline
            // under it.
            sink.line(12, 4, 12, 15);
            sink.line(7, 10.4f, 12, 15.4f);
            sink.line(17, 10.4f, 12, 15.4f);
            sink.line(5, 19.6f, 19, 19.6f);
        } else if ("back".equals(key)) {
            sink.line(14.5f, 5, 8, 12);
            sink.line(8, 12, 14.5f, 19);
        } else if ("close".equals(key)) {
            sink.line(6.5f, 6.5f, 17.5f, 17.5f);
            sink.line(17.5f, 6.5f, 6.5f, 17.5f);
        } else if ("check".equals(key)) {
            sink.line(5, 12.5f, 10, 17.5f);
            sink.line(10, 17.5f, 19, 7);
        } else {
            // film
            sink.box(3, 5, 18, 14, 2, false);
            sink.box(6.5f, 8.5f, 3, 3, 0.6f, true);
            sink.box(14.5f, 8.5f, 3, 3, 0.6f, true);
            sink.line(10.5f, 12, 13.5f, 12);
        }
    }
}

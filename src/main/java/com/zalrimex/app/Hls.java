/*
 * Downloads one film's HLS stream for offline use on a background thread and reports to a Callback
 * through a main-thread Handler. execute reads the playlist and, for a master playlist, follows
 * the last variant listed. It then resolves every segment URL, downloads the missing segments into
 * a per-film cache directory, concatenates them byte for byte, remuxes the result to mp4 and
 * copies that into the shared Movies collection. Progress counts the segments plus two more steps,
 * the join and the mux. Cancellation is a per-film flag in a static map; stop sets it and start
 * clears it.
 */
package com.zalrimex.app;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Offline downloads: fetches the HLS segments, joins them in order into one
 * transport stream, remuxes that into an mp4 with MediaMuxer and stores it
 * in Movies/Zalrimex (through MediaStore on API 29 and up, as a plain file
 * below).
 *
 * Callbacks arrive on the main thread.
 */
public final class Hls {

    /**
     * Bound to the main looper, so every callback posted through it runs on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    static void post(Runnable runnable) { MAIN.post(runnable); }

    private Hls() {}

    /** Cancellation flag per film id; checked between segments. */
    private static final java.util.Map<String, Boolean> CANCEL =
            java.util.Collections.synchronizedMap(new java.util.HashMap<String, Boolean>());

    public interface Callback {
        void progress(int percent);           // 0..100
        void done(String location);           // gallery uri or file path
        void failed(String reason);
        void stopped();
    }

    /**
     * Only sets the flag; it takes effect at the next check before a segment, so a running segment
     * download, join or mux continues until it ends.
     */
    public static void stop(String filmId) { CANCEL.put(filmId, Boolean.TRUE); }

    public static void start(final Context context, final Film film, final Callback cb) {
        // Clears a stop left over from an earlier run so a restart isn't cancelled at once.
        CANCEL.remove(film.id);
        new Thread(new Runnable() {
            public void run() {
                try {
                    execute(context, film, cb);
                } catch (final Exception failure) {
                    final String why = failure.getClass().getSimpleName()
                            + ": " + failure.getMessage();
                    // Read on the worker thread when the exception is caught, so an exception
                    // thrown after stop is reported as stopped rather than failed.
                    final boolean cancelled = CANCEL.containsKey(film.id);
                    MAIN.post(new Runnable() { public void run() {
                        if (cancelled) cb.stopped(); else cb.failed(why);
                    }});
                }
            }
        }, "hls-" + film.id).start();
    }

    private static void execute(Context context, Film film, Callback cb) throws Exception {
        // One cache directory per film id; segment files stay there across runs, so a restart
        // reuses them.
        File workDir = new File(context.getCacheDir(), "hls-" + film.id);
        if (!workDir.exists() && !workDir.mkdirs()) {
            throw new IllegalStateException("no cache dir");
        }

        // Master → variant → segment list.
        String playlist = fetch(film.hls);
        String base = film.hls;
        // Only a master playlist carries this tag; a media playlist is used directly.
        if (playlist.contains("#EXT-X-STREAM-INF")) {
            String variant = null;
            String[] lines = playlist.split("\n");
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].startsWith("#EXT-X-STREAM-INF")) {
                    // Takes the first non-blank, non-comment line after each tag; the outer loop
                    // keeps going, so the last variant listed wins.
                    for (int j = i + 1; j < lines.length; j++) {
                        String uri = lines[j].trim();
                        if (uri.length() > 0 && !uri.startsWith("#")) { variant = uri; break; }
                    }
                }
            }
            if (variant == null) throw new IllegalStateException("no variant");
            // The variant is resolved against the master URL, and its segments are later resolved
            // against the variant URL held in base.
            base = resolve(film.hls, variant);
            playlist = fetch(base);
        }

        java.util.List<String> segments = new java.util.ArrayList<String>();
        for (String raw : playlist.split("\n")) {
            String line = raw.trim();
            // Every non-blank line that isn't a tag or comment is taken as a segment URI, in
            // playlist order.
            if (line.length() > 0 && !line.startsWith("#")) segments.add(resolve(base, line));
        }
        if (segments.isEmpty()) throw new IllegalStateException("no segments");

        // Fetch segments in order; resume-friendly (existing files skipped).
        int total = segments.size();
        for (int i = 0; i < total; i++) {
            // Checked before each segment; cancelling returns without throwing and keeps the files
            // already fetched for a later resume.
            if (CANCEL.containsKey(film.id)) {
                MAIN.post(new Runnable() { public void run() { cb.stopped(); } });
                return;
            }
            File seg = new File(workDir, "seg-" + i + ".ts");
            // A segment file under 1024 bytes is treated as incomplete and fetched again.
            if (!seg.exists() || seg.length() < 1024) download(segments.get(i), seg);
            // Two extra steps are counted so downloads never report 100. With 8 segments this
            // gives 10 after the first and 80 after the last, then 90 after the join and 100 at
            // the end.
            final int pct = (int)Math.round(100.0 * (i + 1) / (total + 2));
            MAIN.post(new Runnable() { public void run() { cb.progress(pct); } });
        }

        // Byte-join the segments in order into one transport stream.
        File joined = new File(workDir, "joined.ts");
        // Overwrites any joined file from an earlier run; the segments are appended in index
        // order.
        FileOutputStream out = new FileOutputStream(joined);
        try {
            for (int i = 0; i < total; i++) {
                File seg = new File(workDir, "seg-" + i + ".ts");
                FileInputStream in = new FileInputStream(seg);
                byte[] data = new byte[64 * 1024];
                int read;
                try {
                    while ((read = in.read(data)) > 0) out.write(data, 0, read);
                } finally {
                    in.close();
                }
            }
        } finally {
            out.close();
        }

        final int pct2 = (int)Math.round(100.0 * (total + 1) / (total + 2));
        MAIN.post(new Runnable() { public void run() { cb.progress(pct2); } });

        // Join → MediaExtractor → MediaMuxer → Movies/Zalrimex.
        File finished = new File(workDir, "film.mp4");
        mux(joined, finished);

        // An output under 1024 bytes is treated as a failed remux and reported through failed.
        if (finished.length() < 1024) throw new IllegalStateException("mux produced nothing");

        final String location = insert(context, film, finished);
        if (location == null) throw new IllegalStateException("gallery refused the entry");
        MAIN.post(new Runnable() { public void run() { cb.progress(100); cb.done(location); } });
    }

    private static String resolve(String base, String ref) throws Exception {
        if (ref.startsWith("http")) return ref;
        // Resolved as a URL against the playlist's own: "seg.ts" stays in its folder, "/x/seg.ts"
        // starts again from the host.
        return new URL(new URL(base), ref).toString();
    }

    private static String fetch(String url) throws Exception {
        URL u = new URL(url);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        // HttpURLConnection throws here for HTTP error statuses, which ends the run through
        // start's failure path.
        java.io.InputStream in = c.getInputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        } finally {
            in.close();
        }
        return new String(b.toByteArray(), "UTF-8");
    }

    private static void download(String url, File to) throws Exception {
        URL u = new URL(url);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        java.io.InputStream in = c.getInputStream();
        // The data is written to a ".part" file and renamed only once complete, so an interrupted
        // download never sits under the segment name the size check would accept.
        File temp = new File(to.getAbsolutePath() + ".part");
        FileOutputStream out = new FileOutputStream(temp);
        byte[] buf = new byte[64 * 1024];
        int n;
        try {
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } finally {
            out.close();
            in.close();
        }
        if (!temp.renameTo(to)) throw new IllegalStateException("segment not stored");
    }

    private static void mux(File ts, File mp4) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(ts.getAbsolutePath());

        MediaMuxer muxer = new MediaMuxer(mp4.getAbsolutePath(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        int tracks = extractor.getTrackCount();
        // Maps each extractor track to its muxer track; all tracks must be added before
        // muxer.start.
        int[] destination = new int[tracks];
        for (int i = 0; i < tracks; i++) {
            destination[i] = muxer.addTrack(extractor.getTrackFormat(i));
        }
        muxer.start();

        final int CAP = 1024 * 1024;
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocateDirect(CAP);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        for (int track = 0; track < tracks; track++) {
            // One track is selected at a time, so the samples are written track after track rather
            // than interleaved.
            extractor.selectTrack(track);
            // Each track is read from the start of the stream.
            extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            while (true) {
                int size = extractor.readSampleData(buffer, 0);
                // A negative size means the selected track has no more samples.
                if (size < 0) break;
                info.offset = 0;
                info.size = size;
                info.presentationTimeUs = extractor.getSampleTime();
                info.flags = extractor.getSampleFlags();
                muxer.writeSampleData(destination[track], buffer, info);
                extractor.advance();
            }
            extractor.unselectTrack(track);
        }
        muxer.stop();
        muxer.release();
        extractor.release();
    }

    private static String insert(Context context, Film film, File mp4) throws Exception {
        // Characters that file names reject are replaced with spaces, so "A/B: C" becomes "A B
        // C".
        String title = film.displayTitle().replaceAll("[\\\\/:*?\"<>|]", " ").trim();
        // Falls back to a name built from the film id when the title is empty after cleanup.
        if (title.length() == 0) title = "Zalrimex " + film.id;
        String name = title + " (" + film.year + ").mp4";

        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_MOVIES + "/Zalrimex");
            // The entry stays pending, and hidden from other apps, while the file is copied; it is
            // cleared once the copy is done.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = context.getContentResolver().insert(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) return null;
            try {
                copy(mp4, context.getContentResolver().openOutputStream(uri));
            } catch (Exception e) {
                // A failed copy leaves no pending entry behind.
                context.getContentResolver().delete(uri, null, null);
                throw e;
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            context.getContentResolver().update(uri, values, null, null);
            return uri.toString();
        } else {
            // Below API 29 the file is written directly into the public Movies directory.
            File folder = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES), "Zalrimex");
            if (!folder.exists() && !folder.mkdirs()) return null;
            File target = new File(folder, name);
            copy(mp4, new FileOutputStream(target));
            return target.getAbsolutePath();
        }
    }

    private static void copy(File source, java.io.OutputStream out) throws Exception {
        FileInputStream in = new FileInputStream(source);
        byte[] buf = new byte[64 * 1024];
        int n;
        try {
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }
}

/*
 * The start. On a phone Android hosts MainActivity; here Robolectric is the host, and this driver
 * does the host's part and the user's and no more: it launches the real activity, lets the splash
 * run, then carries out the steps given in -Dsteps (separated by ';'):
 *   <action>      tap the view that PageView.viewFor returns for it (player overlay first)
 *   type:<text>   type into the search field
 *   wait:<ms>     let time pass
 *   back          the system back key
 *   relaunch      close the app and start it again with the same app data
 * After each step it prints the page key and the texts on screen and saves target/steps/NN-*.png.
 * Where a device would act, it stands in: the VideoView's prepared or error call and its clock,
 * the media extractor's tracks for a file (JoinedStream) and the shared Movies collection (Movies).
 */
package com.zalrimex.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Driver.JoinedStream.class)
public class Driver {
    private ActivityController<MainActivity> controller;
    /** The VideoView the host has already answered, so each stream is prepared once. */
    private VideoView answered;
    private int shot;

    @Test public void run() throws Exception {
        Movies.install();
        launch();
        show("launch");
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            if (step.startsWith("type:")) type(step.substring(5));
            else if (step.startsWith("wait:")) pass(Integer.parseInt(step.substring(5)));
            else if (step.equals("back")) back();
            else if (step.equals("relaunch")) relaunch();
            else if (!tap(step)) System.out.println("no view on screen for " + step);
            pass(600);
            show(step);
        }
        for (File f : Movies.stored()) System.out.println("stored " + f + " (" + f.length() + " bytes)");
    }

    // ----- the host's and the user's part, shared with the tests ---------------------------

    public MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        pass(2500);                                    // splash, then home
        return activity();
    }

    public MainActivity relaunch() {
        controller.pause().stop().destroy();
        answered = null;
        return launch();
    }

    public MainActivity activity() { return controller.get(); }

    /** Lets ms pass in 50 ms steps, in app time and in real time for the background threads. */
    public void pass(int ms) {
        for (int t = 0; t < ms; t += 50) {
            host();
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            VideoView v = video();
            if (v != null && v == answered && v.isPlaying()) v.seekTo(v.getCurrentPosition() + 50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the view that carries the action, as a user's tap would. */
    public boolean tap(String action) {
        View v = view(action);
        if (v == null) return false;
        v.performClick();
        ShadowLooper.idleMainLooper();
        return true;
    }

    /** The view that carries the action: the player overlay's first, then the page's. */
    public View view(String action) {
        View v = null;
        PageView overlay = field("playerOverlay");
        if (overlay != null) v = overlay.viewFor(action);
        PageView page = field("current");
        if (v == null && page != null) v = page.viewFor(action);
        return v;
    }

    public void type(String text) {
        EditText f = field("field");
        f.append(text);
        ShadowLooper.idleMainLooper();
    }

    public void back() { activity().onBackPressed(); ShadowLooper.idleMainLooper(); }

    public String page() {
        Ui.Page p = field("currentPage");
        return p == null ? "" : p.key;
    }

    /** Texts of the text views that show on screen, top to bottom as the tree holds them. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(activity().getWindow().getDecorView(), out);
        return out;
    }

    public VideoView video() { return field("video"); }

    /** The host's answer to a new VideoView: prepared when its stream answers, else an error. */
    private void host() {
        VideoView v = video();
        if (v == null || v == answered) return;
        answered = v;
        String uri = org.robolectric.Shadows.shadowOf(v).getVideoURIString();
        boolean ok;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
            c.setConnectTimeout(3000);
            ok = c.getResponseCode() == 200;
            c.disconnect();
        } catch (IOException e) {
            ok = false;
        }
        if (ok) org.robolectric.Shadows.shadowOf(v).getOnPreparedListener().onPrepared(null);
        else org.robolectric.Shadows.shadowOf(v).getOnErrorListener()
                .onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) {
        try {
            Field f = MainActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(activity());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0f) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0 && v.getGlobalVisibleRect(new Rect())) out.add(t.toString());
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private void show(String step) throws IOException {
        System.out.println("[" + step + "] page " + page());
        System.out.println("  " + String.join(" | ", texts()));
        View root = activity().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File dir = new File("target/steps");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", shot++, step.replaceAll("[^\\w:-]", "_").replace(':', '-')));
        try (FileOutputStream out = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    // ----- stand-ins for the device ----------------------------------------------------------

    /** A device's extractor parses the joined stream into tracks; this one hands its bytes on as one track. */
    @Implements(MediaExtractor.class)
    public static class JoinedStream extends ShadowMediaExtractor {
        @Implementation @Override protected void setDataSource(String path) {
            try {
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360);
                addTrack(DataSource.toDataSource(path), format, Files.readAllBytes(new File(path).toPath()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            super.setDataSource(path);
        }
    }

    /** The shared media collection: rows inserted under MediaStore are files under their RELATIVE_PATH. */
    public static class Movies extends ContentProvider {
        private static final List<File> ROWS = new ArrayList<>();

        public static void install() { ROWS.clear(); Robolectric.setupContentProvider(Movies.class, MediaStore.AUTHORITY); }

        public static List<File> stored() { return new ArrayList<>(ROWS); }

        @Override public boolean onCreate() { return true; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            File dir = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            dir.mkdirs();
            ROWS.add(new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            return Uri.withAppendedPath(uri, String.valueOf(ROWS.size()));
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            File f = ROWS.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }

        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 1; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }
}

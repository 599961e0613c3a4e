/*
 * Installs a process-wide default uncaught-exception handler that writes a report to one fixed
 * file in the app's files dir and then passes the failure on to the handler that was in place
 * before. The report holds the app version, the OS and device line, the thread name and the stack
 * trace. On a later launch, pending reads that file back as text and clear deletes it, so a caller
 * that shows the report and then clears it sees each crash once. Each new crash overwrites the
 * file, so only the latest one survives.
 */
package com.zalrimex.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Last-resort crash capture: every uncaught failure is written to a file in
 * the app's files dir before the previous handler runs, so it can be read
 * back on a later launch.
 */
public final class Crash {

    private static final String FILE = "last-crash.txt";

    private Crash() {}

    public static void install(final Context app) {
        // Captured before the replacement is set so the failure can still be forwarded; without
        // that call the platform's own crash handling would be skipped.
        final Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable fault) {
                // A failure while writing the report is swallowed so it cannot replace the
                // original fault or stop the forwarding below.
                try { write(app, fault, thread); } catch (Throwable ignored) {}
                if (previous != null) previous.uncaughtException(thread, fault);
            }
        });
    }

    /** App version as printed next to the trace. */
    public static String version(Context context) {
        try {
            android.content.pm.PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // Yields text such as "2.1 (34)"; a null versionName is concatenated as "null".
            return info.versionName + " (" + info.versionCode + ")";
        } catch (Exception failure) {
            // The lookup never throws out of here, because this runs inside the crash handler.
            return "unknown";
        }
    }

    private static void write(Context app, Throwable fault, Thread thread) throws Exception {
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);
        out.println("Zalrimex " + version(app));
        out.println("Android " + android.os.Build.VERSION.RELEASE + " (API "
                + android.os.Build.VERSION.SDK_INT + "), "
                + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
        out.println("Thread: " + thread.getName());
        out.println();
        fault.printStackTrace(out);
        out.flush();
        // FileOutputStream opened without append truncates the file, so only the latest crash is
        // kept.
        File file = new File(app.getFilesDir(), FILE);
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(text.toString().getBytes("UTF-8"));
        stream.close();
    }

    /** The saved trace, if a previous run crashed and it was not cleared. */
    public static String pending(Context context) {
        File file = new File(context.getFilesDir(), FILE);
        if (!file.exists()) return null;
        try {
            FileInputStream stream = new FileInputStream(file);
            // Reads the whole file in one call into a buffer sized from its length; an empty file
            // reads nothing and yields null.
            byte[] data = new byte[(int) file.length()];
            int read = stream.read(data);
            stream.close();
            return read > 0 ? new String(data, 0, read, "UTF-8") : null;
        } catch (Exception failure) {
            return null;
        }
    }

    public static void clear(Context context) {
        File file = new File(context.getFilesDir(), FILE);
        // The result of delete is ignored; a file that stays behind is simply reported again by
        // pending.
        if (file.exists()) file.delete();
    }
}

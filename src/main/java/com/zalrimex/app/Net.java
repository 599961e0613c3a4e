/*
 * Downloads the catalog on a new background thread and parses it with Film.Catalog.parse. A
 * catalog with at least one film is written back to the app's files directory as catalog.json, in
 * its toJson() form. It is then posted to the callback on the main thread. Any other outcome ends
 * silently without a callback, whether a non-200 status, an empty catalog or an exception. Callers
 * therefore only ever receive a catalog that has at least one film.
 */
package com.zalrimex.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络适配层：目录刷新。HttpURLConnection（零依赖），失败（断网/非 200/解析为空）一律静默；
 * 成功写 files/catalog.json，回调经主线程。
 */
public final class Net {
    private static final String URL_CATALOG = "https://catalog.example/api/v1/catalog.json";

    private Net() {}

    /** refresh 的结果回调（主线程投递）。 */
    public interface Result { void onCatalog(Film.Catalog fresh); }

    /** 后台拉取目录：成功落盘 + 主线程回调；任何失败静默。 */
    public static void refresh(Context ctx, final Result cb) {
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                HttpURLConnection c = null;
                try {
                    URL url = new URL(System.getProperty("zalrimex.catalog", URL_CATALOG));
                    c = (HttpURLConnection) url.openConnection();
                    // The timeouts bound the wait to 8 s to connect and 10 s per read; hitting
                    // either one throws and ends in the silent catch.
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(10000);
                    c.setRequestProperty("Accept", "application/json");
                    if (c.getResponseCode() != 200) return;
                    InputStream in = c.getInputStream();
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    // Reads 16 KB chunks into memory until read returns -1 at end of stream; the
                    // loop also stops if read returns 0.
                    byte[] chunk = new byte[16384];
                    int n;
                    while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
                    in.close();
                    // The body is decoded as UTF-8 whatever charset the response declares.
                    String body = new String(buf.toByteArray(), "UTF-8");
                    final Film.Catalog fresh = Film.Catalog.parse(body);
                    if (fresh.films.isEmpty()) return;      // 空目录 → 丢弃
                    try {                                   // 写入 files/catalog.json
                        File f = new File(ctx.getFilesDir(), "catalog.json");
                        FileOutputStream os = new FileOutputStream(f);
                        // The file stores the catalog re-serialized by toJson(), not the raw
                        // response body.
                        try {
                            os.write(fresh.toJson().getBytes("UTF-8"));
                        } finally {
                            os.close();
                        }
                    } catch (Exception ignore) { /* 落盘失败不影响本次内存刷新 */ }
                    // The post happens only after the write attempt has finished, so a successful
                    // write is already on disk when onCatalog runs.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() { cb.onCatalog(fresh); }
                    });
                } catch (Exception e) {
                    // 刷新失败静默
                } finally {
                    // Ends every reply, an early return or a failed read included.
                    if (c != null) c.disconnect();
                }
            }
        }, "catalog-refresh");
        t.start();
    }
}

/*
 * Shares one downloaded Typeface per font URL across callers. A request either hits typefaceMap,
 * joins the callback list of a download already running, or starts a new thread that downloads to
 * a temp file and then calls finish. finish caches a success, removes the waiting list and answers
 * every caller on it. A failure is not cached, so a later request downloads again. Both maps are
 * guarded by this object's lock, and results always reach callbacks through a post to the main
 * looper, never on the calling thread.
 */
package com.tapsdk.billboard.utils;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads each font URL once, keeps its Typeface, and answers every caller on the main thread.
 */
public class FontCacheUtil {

    private static final FontCacheUtil INSTANCE = new FontCacheUtil();

    private final Map<String, Typeface> typefaceMap = new HashMap<>();
    /**
     * Callers waiting for a download in flight, so a URL asked for twice is downloaded once.
     */
    private final Map<String, List<FontCallback>> waitingMap = new HashMap<>();

    private FontCacheUtil() {
    }

    public static FontCacheUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The lock is held while both maps are checked and the list is registered, so a caller can't
     * join a list that finish has already removed.
     */
    public synchronized void getTypeFaceByFontUrl(final String fontUrl, FontCallback callback) {
        List<FontCallback> callbacks = new ArrayList<>();
        callbacks.add(callback);
        if (typefaceMap.containsKey(fontUrl)) {
            answer(callbacks, typefaceMap.get(fontUrl), null);
            return;
        }
        if (waitingMap.containsKey(fontUrl)) {
            waitingMap.get(fontUrl).add(callback);
            return;
        }
        waitingMap.put(fontUrl, callbacks);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    finish(fontUrl, download(fontUrl), null);
                } catch (Exception e) {
                    finish(fontUrl, null, e);
                }
            }
        }).start();
    }

    private Typeface download(String fontUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(fontUrl).openConnection();
        // Typeface.createFromFile needs a file path, so the response body is copied to a temporary
        // .ttf file in 8 KB chunks.
        File fontFile = File.createTempFile("tds_billboard_font", ".ttf");
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(fontFile)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            connection.disconnect();
        }
        return Typeface.createFromFile(fontFile);
    }

    /**
     * Shares the lock with getTypeFaceByFontUrl, so the removed list holds every caller that
     * joined before this point.
     */
    private synchronized void finish(String fontUrl, Typeface typeface, Throwable error) {
        if (typeface != null) {
            typefaceMap.put(fontUrl, typeface);
        }
        answer(waitingMap.remove(fontUrl), typeface, error);
    }

    private void answer(final List<FontCallback> callbacks, final Typeface typeface, final Throwable error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (FontCallback callback : callbacks) {
                    if (typeface != null) {
                        callback.onSuccess(typeface);
                    } else {
                        callback.onFail(error);
                    }
                }
            }
        });
    }

    public interface FontCallback {
        void onSuccess(Typeface typeface);

        void onFail(Throwable t);
    }
}

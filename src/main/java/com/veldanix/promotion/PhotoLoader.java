/*
 * Runs each load call as a task on a fixed-size pool that fetches the URL and, on status 200,
 * streams the body into a new temp file in the context's cache dir. The result is posted to the
 * main looper, so listener callbacks run on the main thread in the order the downloads finish.
 * After shutdown, load throws RejectedExecutionException.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads photos in the background, at most the given number at once, each into a new file in
 * the app's cache dir, and tells the listener on the main thread.
 */
public class PhotoLoader {
    public interface Listener {
        void onPhotoLoaded(String photoUrl, String path);

        // resultCode is the HTTP status when the answer is not 200, -1 when there is no answer.
        void onPhotoFailedToLoad(String photoUrl, int resultCode);
    }

    private final File cacheDir;
    private final ExecutorService executor;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;

    public PhotoLoader(Context context, int threads, Listener listener) {
        this.cacheDir = context.getCacheDir();
        // Rejects a thread count below 1 with IllegalArgumentException; load calls beyond the
        // thread count wait in the pool's queue.
        this.executor = Executors.newFixedThreadPool(threads);
        this.listener = listener;
    }

    public void load(final String url) {
        this.executor.execute(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                // Stays -1 if opening the connection or reading the status throws, which is the
                // Listener's no-answer code.
                int resultCode = -1;
                File file = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    resultCode = connection.getResponseCode();
                    if (resultCode == HttpURLConnection.HTTP_OK) {
                        // A null suffix gives a unique name ending in .tmp, so parallel downloads
                        // never share a file; nothing here deletes it.
                        file = File.createTempFile("photo", null, PhotoLoader.this.cacheDir);
                        try (InputStream in = connection.getInputStream()) {
                            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    // Also overrides a 200 already read, so a failed copy is reported as -1 with
                    // no path.
                    resultCode = -1;
                }
                // file is set whenever resultCode is still 200 here, because only the 200 branch
                // keeps that code.
                final String path = resultCode == HttpURLConnection.HTTP_OK ? file.getPath() : null;
                final int code = resultCode;
                PhotoLoader.this.handler.post(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        if (path != null) {
                            PhotoLoader.this.listener.onPhotoLoaded(url, path);
                        } else {
                            PhotoLoader.this.listener.onPhotoFailedToLoad(url, code);
                        }
                    }
                });
            }
        });
    }

    public void shutdown() {
        // Queued loads never run, so they get no callback; threads of running loads are
        // interrupted.
        this.executor.shutdownNow();
    }
}

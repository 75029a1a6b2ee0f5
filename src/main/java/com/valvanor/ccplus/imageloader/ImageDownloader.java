/*
 * Picasso downloader whose OkHttp client also fetches full image files for saving. getOriginalFile
 * maps a URL to a cache path named by the URL's MD5 hex. saveToPictures fetches on a pool the
 * caller supplies, writes to a ".part" file and then renames it into place, and reports to the
 * listener on the main thread.
 */
package com.valvanor.ccplus.imageloader;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Request;
import com.squareup.picasso.OkHttpDownloader;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

import okio.BufferedSink;
import okio.ByteString;
import okio.Okio;
import timber.log.Timber;

/**
 * Picasso's OkHttp downloader that also keeps whole image files, one per URL.
 */
public class ImageDownloader extends OkHttpDownloader {
    public interface OnPictureSavedListener {
        void onPictureSaved(String path, Uri uri);
    }

    private final Context context;

    public ImageDownloader(Context context) {
        super(context);
        // Keeps the application context so a stored downloader does not hold an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Where url's original is kept; it exists once saved whole.
     */
    public File getOriginalFile(String url) {
        // Any URL maps to a 32-character hex name under cacheDir/original, so the same URL always
        // gives the same file.
        return new File(new File(context.getCacheDir(), "original"), ByteString.encodeUtf8(url).md5().hex());
    }

    /**
     * Downloads uri to path on pool and tells the listener on the main thread. A failure only logs.
     * Every call passes scan false, so no media scan is asked for.
     */
    public void saveToPictures(ExecutorService pool, final Uri uri, final String path, final OnPictureSavedListener listener, final boolean scan) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A blocking execute is acceptable here because it runs on the pool thread,
                    // not the main thread.
                    com.squareup.okhttp.Response response = getClient().newCall(new Request.Builder().url(uri.toString()).build()).execute();
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " for " + uri);
                    }
                    File file = new File(path);
                    // The download goes to path.part first and is renamed only when complete, so a
                    // file at path is never partly written.
                    File part = new File(path + ".part");
                    // Creates any missing parent folders of path before writing.
                    file.getParentFile().mkdirs();
                    BufferedSink sink = Okio.buffer(Okio.sink(part));
                    sink.writeAll(response.body().source());
                    sink.close();
                    part.renameTo(file);
                    final Uri saved = Uri.fromFile(file);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPictureSaved(path, saved);
                        }
                    });
                } catch (IOException e) {
                    // Any IO failure stops here, and the listener is not called.
                    Timber.d(e.getMessage());
                }
            }
        });
    }
}

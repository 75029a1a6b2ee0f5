/*
 * Keeps the single Application object in a static field so code without a Context can reach it,
 * and builds the shared thread pool and image downloader once when the process starts.
 */
package com.valvanor.ccplus;

import android.app.Application;
import android.preference.PreferenceManager;

import com.valvanor.ccplus.imageloader.ImageDownloader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CCApplicationDelegate extends Application {
    private static CCApplicationDelegate instance;

    public ExecutorService mThreadPool;
    public ImageDownloader mOkHttpDownloader;

    public static CCApplicationDelegate getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because ToastUtil and DataApi read getInstance() and get null until this line
        // has run.
        instance = this;
        // A cached pool makes new threads on demand and reuses idle ones, so queued tasks never
        // wait on a fixed limit.
        mThreadPool = Executors.newCachedThreadPool();
        mOkHttpDownloader = new ImageDownloader(this);
    }

    /**
     * The app server's base URL: the "server" setting, else R.string.server_url.
     */
    public String getServerUrl() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("server", getString(R.string.server_url));
    }
}

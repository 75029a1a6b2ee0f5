/*
 * Contract that a web screen implements so the JS bridge can reach its Activity, its thread pool
 * and its result routing without knowing the concrete class.
 */
package com.valvanor.ccplus.jsbridge;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

/**
 * The page's screen, for the JS bridge. A handler set here takes the next activity or WeChat pay
 * result, once.
 */
public interface BridgeInterface {
    Activity getActivity();

    ExecutorService getThreadPool();

    /**
     * requestHandler receives the result that comes back for requestCode.
     */
    void startActivityForResult(RequestHandler requestHandler, Intent intent, int requestCode);

    void setActivityResultCallback(RequestHandler requestHandler);
}

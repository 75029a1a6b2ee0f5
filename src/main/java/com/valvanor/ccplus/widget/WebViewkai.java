/*
 * Sets up an X5 WebView for a hosting Activity that must implement both
 * OnActivityForReceiveListener and BridgeInterface, or the constructor's casts throw. It turns on
 * JavaScript, adds JsBridge, forwards the title and page-finished events, and drives the progress
 * bar. For the page's file input it asks for CAMERA when needed, opens a picker, and returns the
 * chosen Uri. The Activity must forward its permission answers to onCameraPermissionGranted or
 * onCameraPermissionDenied, and its activity results to onActivityResult, or a file request never
 * completes.
 */
package com.valvanor.ccplus.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.valvanor.ccplus.R;
import com.valvanor.ccplus.jsbridge.BridgeInterface;
import com.valvanor.ccplus.jsbridge.JsBridge;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Wraps the page's X5 WebView for a screen that is its listener and BridgeInterface: progress,
 * the JS bridge, the file input behind CAMERA (request 192), and results for the page's JavaScript.
 */
public class WebViewkai {
    /**
     * Request code for the picker, kept apart from the one used for the CAMERA permission.
     */
    private static final int FILE_CHOOSER = 193;

    public interface OnActivityForReceiveListener {
        void onReceivedTitle(WebView view, String title);

        void onReceivedIcon(WebView view, Bitmap icon);

        void onPageFinished(WebView view, String url);
    }

    private final Activity activity;
    private final WebView webView;
    /**
     * Set when the page opens a file input and cleared once it is answered.
     */
    private ValueCallback<Uri[]> fileCallback;

    public WebViewkai(final Activity activity, WebView webView, final ProgressBar progressBar) {
        this.activity = activity;
        this.webView = webView;
        final OnActivityForReceiveListener listener = (OnActivityForReceiveListener) activity;
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge gets this wrapper so its handlers can call back into the page.
        webView.addJavascriptInterface(new JsBridge((BridgeInterface) activity, this), JsBridge.NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                listener.onPageFinished(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // For example, 40 shows the bar at 40 and 100 hides it.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                listener.onReceivedTitle(view, title);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // The callback is held until an answer arrives. The chooser opens now if CAMERA is
                // already granted, otherwise after the permission answer.
                fileCallback = callback;
                if (EasyPermissions.hasPermissions(activity, Manifest.permission.CAMERA)) {
                    onCameraPermissionGranted();
                } else {
                    EasyPermissions.requestPermissions(activity, activity.getString(R.string.camera_rc), 192, Manifest.permission.CAMERA);
                }
                // true tells the WebView the app will answer callback itself.
                return true;
            }
        });
    }

    /**
     * The page's file input goes on: a chooser of the image picker and the camera.
     */
    public void onCameraPermissionGranted() {
        // Does nothing when no file request is waiting, such as a CAMERA grant asked for
        // elsewhere.
        if (fileCallback != null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
            // The image picker is the main choice, and camera capture is offered beside it as an
            // extra initial intent.
            Intent chooser = Intent.createChooser(pick, null)
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
            activity.startActivityForResult(chooser, FILE_CHOOSER);
        }
    }

    public void onCameraPermissionDenied() {
        // Refusal answers the page with null, which cancels the file input so the page can use it
        // again.
        deliverFiles(null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER) {
            // At most one Uri is returned. A cancel, or a result with no data Uri, gives null.
            boolean picked = resultCode == Activity.RESULT_OK && data != null && data.getData() != null;
            deliverFiles(picked ? new Uri[]{data.getData()} : null);
        }
    }

    /**
     * Each callback is answered once and then dropped, since the WebView expects exactly one
     * answer per request.
     */
    private void deliverFiles(Uri[] files) {
        if (fileCallback != null) {
            fileCallback.onReceiveValue(files);
            fileCallback = null;
        }
    }

    public void onAliPayResult(String result) {
        // The page must define a global onAliPayResult function.
        callJs("onAliPayResult", result);
    }

    public void onWxPayResult(String result) {
        callJs("onWxPayResult", result);
    }

    /**
     * Calls the page's function with args as JSON, on the main thread.
     */
    public void callJs(String function, Object... args) {
        // For example, callJs("f", 1, "a") builds javascript:f.apply(null, [1,"a"]). Gson escapes
        // the strings so the arguments stay valid JavaScript literals.
        final String js = "javascript:" + function + ".apply(null, " + new Gson().toJson(args) + ")";
        // Posting to the UI thread lets callJs be called from any thread, while the WebView is
        // used only on the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(js);
            }
        });
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void reload() {
        webView.reload();
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public WebView getWebView() {
        return webView;
    }
}

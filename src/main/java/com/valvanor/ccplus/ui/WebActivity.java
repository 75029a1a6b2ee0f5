/*
 * Shows a web page in a WebView wrapped by WebViewkai, either loading a URL from the intent or
 * rendering HTML taken from StringUtil.dataCache. onCreate tints the status bar and then asks for
 * storage permission. Only once that permission is held does initViews inflate the layout, inject
 * views, register with EventBus, build the wrapper and load the page; until then mWebViewUtil is
 * null, which is why most handlers check it. As the BridgeInterface, the activity keeps one
 * pending RequestHandler, which takes activity results and "wx" pay results ahead of the wrapper
 * and is cleared before it is called.
 */
package com.valvanor.ccplus.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.tencent.smtt.sdk.WebView;
import com.valvanor.ccplus.CCApplicationDelegate;
import com.valvanor.ccplus.R;
import com.valvanor.ccplus.jsbridge.BridgeInterface;
import com.valvanor.ccplus.jsbridge.RequestHandler;
import com.valvanor.ccplus.model.PayEvent;
import com.valvanor.ccplus.utils.StringUtil;
import com.valvanor.ccplus.utils.ToActivity;
import com.valvanor.ccplus.utils.UIUtil;
import com.valvanor.ccplus.widget.ShareDialog;
import com.valvanor.ccplus.widget.WebViewkai;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.ExecutorService;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import timber.log.Timber;

public class WebActivity extends BaseActivity implements BridgeInterface, WebViewkai.OnActivityForReceiveListener {

    private static final long serialVersionUID = -8425604941600803634L;
    String title, url;
    TextView mTitleTv;
    ImageView closeIv;
    RelativeLayout mRoot;
    WebView mWebView;
    ProgressBar mProgressBar;

    TextView mYgToolsbarRefresh;
    TextView mYgToolsbarRight;

    String shareUrl, shareImageUrl;
    ShareDialog mShareDialog;

    WebViewkai mWebViewUtil;
    /**
     * Read from the "navi_up" extra; when true, finish() navigates up instead of closing.
     */
    boolean naviUp = false;


    /**
     * At most one pending bridge callback; the next activity result or "wx" PayEvent consumes it.
     */
    private RequestHandler mRequestHandler;

    /**
     * EasyPermissions calls this again once request 191 is granted, so initViews runs either at
     * once or after the grant. A denial reaches onPermissionsDenied, which finishes the screen.
     */
    @AfterPermissionGranted(191)
    public void SDCardTask() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            initViews();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.sdcard_perm_tip), 191, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    protected String getRationaleMessage(int rc) {
        // Any code other than 192 falls back to the storage rationale text.
        switch (rc) {
            case 191:
                return getString(R.string.sdcard_rc);
            case 192:
                return getString(R.string.camera_rc);
            default:
                return getString(R.string.sdcard_rc);
        }
    }

    private void initViews() {
        // The layout must be inflated before ButterKnife.inject, which looks the views up in this
        // activity.
        setContentView(R.layout.activity_web);

        ButterKnife.inject(this);
        EventBus.getDefault().register(this);

        mWebView = this.findViewById(R.id.yg_common_webview);
        mProgressBar = this.findViewById(R.id.toolbar_progress_bar);
        mWebViewUtil = new WebViewkai(this, mWebView, mProgressBar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // add statusbar padding
            if (mRoot.getPaddingTop() == 0) {
                mRoot.setPadding(mRoot.getPaddingLeft(), mRoot.getPaddingTop() + UIUtil.getStatusBarHeight(this),
                        mRoot.getPaddingRight(), mRoot.getPaddingBottom());
            }
        }
        loadIntentData();
    }

    private void setupToolbarActions(Intent intent) {
        // Refresh and share are shown only when the "extra" bundle has isActivity set to true. A
        // missing shareUrl becomes "", while a missing shareImage stays null.
        Bundle bundle = intent.getBundleExtra("extra");
        if (bundle != null) {
            if (bundle.getBoolean("isActivity", false)) {
                mYgToolsbarRefresh.setVisibility(View.VISIBLE);
                mYgToolsbarRight.setText("分享");
                shareUrl = bundle.getString("shareUrl", "");
                shareImageUrl = bundle.getString("shareImage");

                mYgToolsbarRefresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refresh();
                    }
                });

                mYgToolsbarRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        share();
                    }
                });
            }
        }
    }

    private void loadIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            title = intent.getStringExtra("url_title");
            url = intent.getStringExtra("url_url");
            naviUp = intent.getBooleanExtra("navi_up", false);

            // False sets the title and loads url; true renders cached HTML through loadHtml, with
            // the title passed in as content.
            final boolean loadhtmldata = intent.getBooleanExtra("loadhtmldata", false);

            setupToolbarActions(intent);

            Timber.d(title + " : " + url);
            if (!loadhtmldata) {
                mTitleTv.setText(title);
                mWebViewUtil.loadUrl(url);
            } else {
                loadHtml(title);
            }
        }
    }

    void refresh() {
        if (mWebViewUtil != null) {
            mWebViewUtil.reload();
        }
    }

    /**
     * The dialog is built once, so shareUrl and shareImageUrl are read only on the first call;
     * later calls show the same dialog. A null image URL leaves the dialog's image unset.
     */
    void share() {
        if (mShareDialog == null) {
            mShareDialog = new ShareDialog(WebActivity.this);
            mShareDialog.setShareUrl(shareUrl);
            mShareDialog.setShareTitle("霸王餐");
            mShareDialog.setShareContent("快来吃霸王餐~(≧▽≦)~啦啦啦");
            if (shareImageUrl != null) {
                mShareDialog.setShareImageUrl(shareImageUrl);
            }
        }
        mShareDialog.show();
    }

    void backTo(View v) {
        // Steps back through web history first and finishes only when there is none.
        if (mWebViewUtil != null && mWebViewUtil.canGoBack()) {
            mWebViewUtil.goBack();
        } else {
            this.finish();
        }
    }

    void close() {
        this.finish();
    }


    /**
     * Runs on the main looper; msg.obj must be a String. The asset base URL makes relative paths
     * in the HTML resolve against the app's assets.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            WebView webView = mWebViewUtil.getWebView();
            if (webView != null) {
                webView.loadDataWithBaseURL("file:///android_asset/",
                        (String) msg.obj, "text/html", "utf-8", null);
            }
        }
    };

    public void loadHtml(final String title) {
        // A missing or empty "html_data" entry loads nothing. Otherwise the text is combined with
        // the title, converted and posted, so the load runs after the current main-thread work.
        String htmlData = StringUtil.dataCache.get("html_data");
        if (!TextUtils.isEmpty(htmlData)) {
            htmlData = StringUtil.toHtml(StringUtil.combine(htmlData, title));
            mHandler.obtainMessage(1, htmlData).sendToTarget();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The field is cleared before the callback runs, so a handler that registers a new
        // callback during its own callback keeps it. With no pending handler, the result goes to
        // the wrapper.
        if (mRequestHandler != null) {
            RequestHandler handler = mRequestHandler;
            mRequestHandler = null;
            handler.onActivityResult(requestCode, resultCode, data);
        } else if (mWebViewUtil != null) {
            mWebViewUtil.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No content view is set here; initViews sets it only after the storage permission is
        // held.
        super.onCreate(savedInstanceState);
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintColor(getResources().getColor(R.color.topbar_2));
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow()
                        .setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        SDCardTask();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first so that the recreated instance reads the new extras in
        // loadIntentData. Below Honeycomb, the intent is stored but the page is not reloaded.
        setIntent(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            recreate();
        }
    }

    @Override
    protected void onDestroy() {

        // The WebView is emptied and destroyed before super.onDestroy. Any exception is printed
        // and ignored, so teardown goes on.
        if (mWebViewUtil != null && mWebViewUtil.getWebView() != null) {
            try {
                mWebViewUtil.getWebView().removeAllViews();
                mWebViewUtil.getWebView().destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onDestroy();
        // Clears the shared cache, so HTML used with loadhtmldata is not kept for a later
        // instance. A screen that is only recreated (rotation, new intent) keeps it.
        if (!isChangingConfigurations())
            StringUtil.dataCache.clear();

        EventBus.getDefault().unregister(this);

        url = null;
        mWebViewUtil = null;
    }

    @Override
    public void finish() {
        // close(), backTo, back key and storage denial all end here, so all of them honour naviUp.
        if (naviUp) {
            ToActivity.navigateUp(this);
        } else {
            super.finish();
        }
    }


    @Override
    public void onBackPressed() {

        // Finishes directly, without stepping back through web history.
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the back key as handled here, using the same history-first rule as
        // backTo.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 处理webview的返回事件
            if (mWebViewUtil != null && mWebViewUtil.canGoBack()) {
                mWebViewUtil.goBack();
            } else {
                this.finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onEventMainThread(PayEvent event) {
        // Events that arrive before the wrapper exists are dropped, even when a callback is
        // pending. Types other than "ali" and "wx" are ignored.
        if (event != null && mWebViewUtil != null) {
            Timber.d(event.toJson());

            if ("ali".equals(event.type)) {
                mWebViewUtil.onAliPayResult(event.result);
            } else if ("wx".equals(event.type)) {
                // A pending bridge callback takes the "wx" result, message included, before the
                // wrapper does.
                if (mRequestHandler != null) {
                    RequestHandler handler = mRequestHandler;
                    mRequestHandler = null;
                    handler.onPayResult(event.result, event.message);
                } else {
                    mWebViewUtil.onWxPayResult(event.result);
                }
            }
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        // Only request 192 (camera) is forwarded to the wrapper, and only once it exists.
        if (requestCode == 192 && mWebViewUtil != null) {
            mWebViewUtil.onCameraPermissionGranted();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        Timber.d("onPermissionsDenied");
        // Without storage permission the page is never loaded, so the screen closes.
        if (requestCode == 191) {
            Timber.d("sdcard Permissions Denied");
            finish();
        }
        if (requestCode == 192) {
            Timber.d("camera Permissions Denied");
            if (mWebViewUtil != null) {
                mWebViewUtil.onCameraPermissionDenied();
            }
        }
    }

    @Override
    public void startActivityForResult(RequestHandler requestHandler, Intent intent, int requestCode) {
        // The callback is stored before launching, so it is in place when onActivityResult
        // delivers the result.
        setActivityResultCallback(requestHandler);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void setActivityResultCallback(RequestHandler requestHandler) {
        this.mRequestHandler = requestHandler;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public ExecutorService getThreadPool() {
        // Bridge work runs on the application's shared pool rather than on a pool owned by this
        // activity.
        return CCApplicationDelegate.getInstance().mThreadPool;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        Timber.d(title);
        // Page titles replace the title set from the intent extra.
        mTitleTv.setText(title);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The close button is shown only while there is history to go back through, since back
        // alone then would not leave the screen.
        if (mWebViewUtil != null && mWebViewUtil.canGoBack()) {
            if (closeIv.getVisibility() != View.VISIBLE)
                closeIv.setVisibility(View.VISIBLE);
        } else {
            closeIv.setVisibility(View.GONE);
        }
    }
}

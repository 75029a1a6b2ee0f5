/*
 * Checks WebActivity under Robolectric by driving its WebView's Robolectric shadow. start grants
 * the given permissions, puts the fixed url into the intent and builds the activity through setup.
 * It keeps the controller in a field that later recreate, newIntent and destroy calls use. open
 * adds a title and the storage permission that the activity needs before it builds its web view.
 * inner and web reach the android WebView behind mWebView and its shadow, through which tests call
 * the chrome and view clients and read what was loaded.
 */
package com.valvanor.ccplus.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.tencent.mm.opensdk.modelpay.PayResp;
import com.valvanor.ccplus.Idle;
import com.valvanor.ccplus.R;
import com.valvanor.ccplus.jsbridge.JsBridge;
import com.valvanor.ccplus.model.PayEvent;
import com.valvanor.ccplus.utils.StringUtil;
import com.valvanor.ccplus.wxapi.WXPayEntryActivity;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * Every start loads this url through the url_url extra, so tests can compare loaded urls with
     * it.
     */
    static final String URL = "https://example.org/page";
    /**
     * A plain back key-down, passed straight to onKeyDown.
     */
    static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    /**
     * Reassigned by each start, so tests that start several activities control only the latest.
     */
    ActivityController<WebActivity> controller;

    WebActivity start(Intent intent, String... granted) {
        // Granted before the activity is built so its onCreate already sees them; with none
        // granted, it asks (see storagePermissionGatesViews).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        intent.setClass(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url_url", URL);
        controller = Robolectric.buildActivity(WebActivity.class, intent).setup();
        return controller.get();
    }

    WebActivity open(Intent intent) {
        return start(intent.putExtra("url_title", "Title"), Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static android.webkit.WebView inner(WebActivity activity) {
        // Casts the result of mWebView.getView(); the cast fails if that is not an
        // android.webkit.WebView.
        return (android.webkit.WebView) activity.mWebView.getView();
    }

    static ShadowWebView web(WebActivity activity) {
        return shadowOf(inner(activity));
    }

    @Test
    public void opensUrlWithTitleAndProgress() {
        WebActivity activity = open(new Intent());
        assertEquals("Title", activity.mTitleTv.getText().toString());
        assertEquals(URL, web(activity).getLastLoadedUrl());
        ProgressBar progress = activity.findViewById(R.id.toolbar_progress_bar);
        // Progress 40 shows the bar at 40, and 100 hides it.
        web(activity).getWebChromeClient().onProgressChanged(inner(activity), 40);
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        web(activity).getWebChromeClient().onProgressChanged(inner(activity), 100);
        assertEquals(View.GONE, progress.getVisibility());
        // A received page title replaces the title from the extra.
        web(activity).getWebChromeClient().onReceivedTitle(inner(activity), "Page");
        assertEquals("Page", activity.mTitleTv.getText().toString());
    }

    @Test
    public void loadsCachedHtmlOrNothing() {
        // With loadhtmldata, the activity is expected to take its body from this cache entry
        // rather than from the url.
        StringUtil.dataCache.put("html_data", "<p>menu</p>");
        WebActivity activity = open(new Intent().putExtra("loadhtmldata", true));
        // The data load is only seen after idling the main looper.
        shadowOf(getMainLooper()).idle();
        ShadowWebView.LoadDataWithBaseURL data = web(activity).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", data.baseUrl);
        // The page wraps the cached html in a full document, with the title as an h3 before it,
        // relative to the app assets.
        assertTrue(data.data.startsWith("<!DOCTYPE html>") && data.data.contains("<h3>Title</h3><p>menu</p>"));
        assertNull(web(activity).getLastLoadedUrl());
        // After recreate, the cached html is still loaded.
        controller.recreate();
        shadowOf(getMainLooper()).idle();
        assertTrue(web(controller.get()).getLastLoadDataWithBaseURL().data.contains("menu"));
        controller.destroy();

        activity = open(new Intent().putExtra("loadhtmldata", true));
        shadowOf(getMainLooper()).idle();
        // A second screen finds no cached html, so nothing is loaded as data.
        assertNull(web(activity).getLastLoadDataWithBaseURL());
    }

    @Test
    public void activityToolbarRefreshesAndShares() {
        Bundle extra = new Bundle();
        // These go in a Bundle nested under the "extra" key, not as separate intent extras.
        extra.putBoolean("isActivity", true);
        extra.putString("shareUrl", "https://example.org/s");
        extra.putString("shareImage", "https://example.org/s.png");
        WebActivity activity = open(new Intent().putExtra("extra", extra));
        activity.mYgToolsbarRefresh.performClick();
        assertEquals(1, web(activity).getReloadInvocations());
        assertEquals("分享", activity.mYgToolsbarRight.getText().toString());
        activity.mYgToolsbarRight.performClick();
        // The share button starts a chooser whose wrapped send intent carries the fixed phrase,
        // then the share url, then the share image, separated by spaces.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("快来吃霸王餐~(≧▽≦)~啦啦啦 https://example.org/s https://example.org/s.png", send.getStringExtra(Intent.EXTRA_TEXT));

        activity = open(new Intent());
        // Without the bundle, the refresh button is hidden and the right button is empty.
        assertEquals(View.GONE, activity.mYgToolsbarRefresh.getVisibility());
        assertEquals("", activity.mYgToolsbarRight.getText().toString());
    }

    @Test
    public void backWalksHistoryElseFinishes() {
        WebActivity activity = open(new Intent());
        web(activity).getWebViewClient().onPageFinished(inner(activity), URL);
        // With no history to go back to, the close icon stays hidden.
        assertEquals(View.GONE, activity.closeIv.getVisibility());
        for (int i = 0; i < 3; i++) {
            web(activity).pushEntryToHistory(URL + i);
        }
        // Three pushed entries give history, so the next finished page shows the close icon.
        web(activity).getWebViewClient().onPageFinished(inner(activity), URL);
        assertEquals(View.VISIBLE, activity.closeIv.getVisibility());
        activity.findViewById(R.id.yg_toolsbar_back).performClick();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        // The toolbar back button and the back key each step back once, 2 in all, and the screen
        // stays open.
        assertEquals(2, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(getMainLooper()).idle();
        // The close icon finishes the screen even with history left.
        activity.closeIv.performClick();
        assertTrue(activity.isFinishing());

        activity = open(new Intent());
        // With no history, the back key finishes the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertTrue(activity.isFinishing());

        // With navi_up the screen goes up (which Robolectric's task does not show) instead of finishing.
        activity = open(new Intent().putExtra("navi_up", true));
        activity.close();
        assertFalse(activity.isFinishing());
        // NavUtils resolves the parent activity to MainActivity.
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(activity).getComponent().getClassName());
    }

    @Test
    public void storagePermissionGatesViews() {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        WebActivity activity = start(new Intent());
        // Without the storage permission, no web view is built and the permission is requested
        // with code 191.
        assertNull(activity.mWebView);
        assertEquals(191, shadowOf(activity).getLastRequestedPermission().requestCode);
        // -1 is PERMISSION_DENIED: the screen finishes with the sdcard_rc toast.
        activity.onRequestPermissionsResult(191, storage, new int[]{-1});
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.sdcard_rc), ShadowToast.getTextOfLatestToast());

        activity = start(new Intent());
        // Granted in the shadow before the result arrives, so the app's permission state agrees
        // with the 0 (PERMISSION_GRANTED) passed in; the url then loads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        activity.onRequestPermissionsResult(191, storage, new int[]{0});
        assertEquals(URL, web(activity).getLastLoadedUrl());
    }

    @Test
    public void fileInputAsksForCamera() {
        WebActivity activity = open(new Intent());
        List<Uri[]> files = new ArrayList<>();
        // files::add serves as the ValueCallback<Uri[]>, and the chooser params are null.
        web(activity).getWebChromeClient().onShowFileChooser(inner(activity), files::add, null);
        // File input without the camera permission asks for it with code 192; denial answers the
        // page's callback with null.
        assertEquals(192, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(192, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertNull(files.get(0));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        web(activity).getWebChromeClient().onShowFileChooser(inner(activity), files::add, null);
        // With the camera granted, a chooser is started for result, and the picked data uri comes
        // back as a one-element array.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://images/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, files.get(1)[0]);
    }

    @Test
    public void pendingHandlerGetsOneResult() throws Exception {
        WebActivity activity = open(new Intent());
        // The bridge is registered with the page as the JavaScript interface "ccplus".
        JsBridge bridge = (JsBridge) web(activity).getJavascriptInterface("ccplus");
        // The first argument is an intent uri ("#Intent;...;end"), 7 is the request code and
        // "picked" is the page's handler name.
        bridge.startActivityForResult("#Intent;action=android.intent.action.PICK;end", 7, "picked");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, started.getAction());
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        // Only the first result reaches the handler, with 7 the request code, 0 RESULT_CANCELED
        // and null the data; the second result is dropped.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals("javascript:picked.apply(null, [7,0,null])", web(activity).getLastLoadedUrl());
    }

    @Test
    public void payResultsReachHandlerOnceElsePage() throws Exception {
        WebActivity activity = open(new Intent());
        JsBridge bridge = (JsBridge) web(activity).getJavascriptInterface("ccplus");
        bridge.aliPay("order=1");
        // The pay answer is expected to arrive after this call returns, so the test waits for a
        // call to onAliPayResult; String.valueOf keeps a null url from throwing.
        assertTrue(Idle.until(() -> String.valueOf(web(activity).getLastLoadedUrl()).startsWith("javascript:onAliPayResult.apply(null, [")));
        // 6001 is the status PayTask.pay always returns.
        assertTrue(web(activity).getLastLoadedUrl().contains("6001"));

        // wxPay registers "paid" as the handler for the next WeChat pay result.
        bridge.wxPay("{\"appId\":\"wx1\",\"prepayId\":\"p1\"}", "paid");
        PayResp resp = new PayResp();
        resp.errCode = -2;
        resp.errStr = "cancelled";
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        // WeChat's answer as its SDK reads it.
        Intent fromWeChat = new Intent().putExtras(answer).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_appPackage", "com.tencent.mm").putExtra("_mmessage_content", "pay")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a("pay", 0, "com.tencent.mm"));
        // Starting WXPayEntryActivity with the answer must call paid with the code -2 and the
        // message, both as strings.
        Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat).setup();
        assertEquals("javascript:paid.apply(null, [\"-2\",\"cancelled\"])", web(activity).getLastLoadedUrl());

        // The handler was used once, so a later pay event goes to the page's default onWxPayResult
        // with only the code.
        EventBus.getDefault().post(new PayEvent("wx", "0", null));
        assertEquals("javascript:onWxPayResult.apply(null, [\"0\"])", web(activity).getLastLoadedUrl());
    }

    /** Robolectric rebuilds the screen from the controller's first Intent; the new one is the old screen's. */
    @Test
    public void newIntentRecreatesWithItsExtras() {
        WebActivity old = open(new Intent());
        // newIntent swaps the old screen's intent, and that screen is destroyed once the looper
        // idles.
        controller.newIntent(new Intent().putExtra("url_title", "Next"));
        assertEquals("Next", old.getIntent().getStringExtra("url_title"));
        shadowOf(getMainLooper()).idle();
        assertTrue(old.isDestroyed());
        assertEquals("Title", controller.get().mTitleTv.getText().toString());
    }

    @Test
    public void teardownDestroysAndForgets() {
        WebActivity activity = open(new Intent());
        ShadowWebView web = web(activity);
        controller.destroy();
        // Destroying the controller destroys the WebView.
        assertTrue(web.wasDestroyCalled());
        // After destroy, a pay event must load nothing, so the last url is still the start url.
        EventBus.getDefault().post(new PayEvent("ali", "9000", null));
        assertEquals(URL, web.getLastLoadedUrl());
    }
}

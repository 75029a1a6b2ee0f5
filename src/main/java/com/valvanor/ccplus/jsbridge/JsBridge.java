/*
 * The object that page JavaScript calls. Each method starts a payment or an activity and sets up
 * how the answer comes back. An Alipay answer is posted on EventBus. WeChat answers and activity
 * results go to a JsRequestHandler that holds the name of the page's function, which turns them
 * into a call in the page through WebViewkai.callJs.
 */
package com.valvanor.ccplus.jsbridge;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valvanor.ccplus.model.PayEvent;
import com.valvanor.ccplus.widget.WebViewkai;

import de.greenrobot.event.EventBus;

import java.net.URISyntaxException;

/**
 * The page's window.ccplus. Results come back as a call of the JavaScript function it names.
 */
public class JsBridge {
    /**
     * WebViewkai adds the bridge under this name.
     */
    public static final String NAME = "ccplus";

    private final BridgeInterface bridge;
    private final WebViewkai webViewkai;

    public JsBridge(BridgeInterface bridge, WebViewkai webViewkai) {
        this.bridge = bridge;
        this.webViewkai = webViewkai;
    }

    /**
     * Alipay, on the bridge's thread pool; the result is posted as PayEvent "ali".
     */
    @JavascriptInterface
    public void aliPay(final String orderInfo) {
        bridge.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Alipay's pay call waits for the user's result, so it runs on the pool. Only the
                // result string is passed on, and message stays null.
                EventBus.getDefault().post(new PayEvent("ali", new PayTask().pay(orderInfo), null));
            }
        });
    }

    /**
     * WeChat pay with the PayReq fields in JSON; WeChat's answer (WXPayEntryActivity) reaches callback.
     */
    @JavascriptInterface
    public void wxPay(String payReqJson, String callback) {
        PayReq req = new Gson().fromJson(payReqJson, PayReq.class);
        // The handler is set before the request is sent, so WeChat's answer cannot arrive with no
        // handler in place.
        bridge.setActivityResultCallback(new JsRequestHandler(callback));
        // appId comes from the page's JSON, so the page chooses which WeChat app registration is
        // used.
        IWXAPI api = WXAPIFactory.createWXAPI(bridge.getActivity(), req.appId);
        api.registerApp(req.appId);
        api.sendReq(req);
    }

    /**
     * Starts intentUri's activity; callback gets (requestCode, resultCode, data URI or null).
     */
    @JavascriptInterface
    public void startActivityForResult(String intentUri, int requestCode, String callback) throws URISyntaxException {
        // Reads the intent from its Intent.toUri(0) form, the same form in which the result's data
        // goes back. A malformed string throws URISyntaxException back to the caller.
        bridge.startActivityForResult(new JsRequestHandler(callback), Intent.parseUri(intentUri, 0), requestCode);
    }

    /**
     * Inner class so it can reach webViewkai. There is one instance per request, bound to the name
     * of the page function to call.
     */
    private class JsRequestHandler implements RequestHandler {
        private final String callback;

        JsRequestHandler(String callback) {
            this.callback = callback;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // For example, callback "done", request 5, RESULT_OK (-1) and no data run
            // done.apply(null, [5,-1,null]) in the page.
            webViewkai.callJs(callback, requestCode, resultCode, data == null ? null : data.toUri(0));
        }

        @Override
        public void onPayResult(String result, String message) {
            // The pay result and its message become the function's two arguments.
            webViewkai.callJs(callback, result, message);
        }
    }
}

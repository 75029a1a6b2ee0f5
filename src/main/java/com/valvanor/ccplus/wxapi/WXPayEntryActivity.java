/*
 * Screen that WeChat's SDK opens when it returns from a payment. handleIntent reads the answer and
 * calls onResp, which posts it on EventBus and closes the screen.
 */
package com.valvanor.ccplus.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valvanor.ccplus.model.PayEvent;

import de.greenrobot.event.EventBus;

/**
 * WeChat opens this screen with its answer to a payment; the answer goes out as PayEvent "wx"
 * (result: WeChat's error code, 0 when paid).
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent the SDK does not recognise closes the screen at once.
        if (!WXAPIFactory.createWXAPI(this, null).handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are not handled; the screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay answers are posted; other response types just close the screen.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // errCode becomes a string, for example 0 becomes "0", and errStr becomes the message.
            EventBus.getDefault().post(new PayEvent("wx", String.valueOf(resp.errCode), resp.errStr));
        }
        finish();
    }
}

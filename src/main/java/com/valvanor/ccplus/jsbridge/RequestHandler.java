/*
 * One-shot receiver for a result the page asked for, either an activity result or a payment
 * result, depending on the request.
 */
package com.valvanor.ccplus.jsbridge;

import android.content.Intent;

/**
 * Takes one result that the page asked for through the JS bridge.
 */
public interface RequestHandler {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onPayResult(String result, String message);
}

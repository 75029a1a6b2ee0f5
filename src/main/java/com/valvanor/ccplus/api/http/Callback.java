/*
 * Contract for a DataApi outcome: success gets the parsed model and the raw response, failure gets
 * the wrapped error.
 */
package com.valvanor.ccplus.api.http;

import com.squareup.okhttp.Response;

/**
 * Hears how a DataApi call ended, on the main thread.
 */
public interface Callback {
    void success(Object result, Response response);

    void failure(HttpError error);
}

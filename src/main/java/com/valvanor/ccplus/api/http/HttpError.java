/*
 * The single checked exception that DataApi callers receive, with the underlying IOException or
 * parse error kept as its cause.
 */
package com.valvanor.ccplus.api.http;

/**
 * A DataApi call that failed: no connection, an HTTP error status or a reply that is not the
 * expected JSON.
 */
public class HttpError extends Exception {
    public HttpError(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Gson fills this from DataApi's praise replies, and toJson gives it back as JSON, for example
 * {"result":true,"praisedCount":3}.
 */
package com.valvanor.ccplus.model;

import com.google.gson.Gson;

/**
 * The server's answer to a praise toggle: whether it took, and the item's count after it.
 */
public class PraiseResult {
    public boolean result;
    public int praisedCount;

    public String toJson() {
        return new Gson().toJson(this);
    }
}

/*
 * Carries one payment outcome from the pay code to EventBus subscribers. toJson serialises it with
 * Gson, which leaves out null fields such as Alipay's message.
 */
package com.valvanor.ccplus.model;

import com.google.gson.Gson;

/**
 * A payment's result on EventBus; type is "ali" or "wx".
 */
public class PayEvent {
    public String type;
    public String result;
    public String message;

    public PayEvent(String type, String result, String message) {
        this.type = type;
        this.result = result;
        this.message = message;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}

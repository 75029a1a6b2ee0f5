package com.alipay.sdk.app;

/**
 * Stand-in for the Alipay SDK, which no registry here serves. It is billing: nothing is paid, and
 * every order answers unpaid (status 6001, cancelled).
 */
public class PayTask {
    /**
     * Returns at once, with no payment screen, unlike the SDK's pay.
     */
    public String pay(String orderInfo) {
        return "resultStatus={6001};memo={unpaid};result={}";
    }
}

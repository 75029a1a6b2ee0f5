/*
 * Short toasts from any thread that has a Looper, using the application Context, so no Activity is
 * needed. It needs the Application's onCreate to have run.
 */
package com.valvanor.ccplus.utils;

import android.widget.Toast;

import com.valvanor.ccplus.CCApplicationDelegate;

public class ToastUtil {
    public static void show(String text) {
        Toast.makeText(CCApplicationDelegate.getInstance(), text, Toast.LENGTH_SHORT).show();
    }

    public static void show(int resId) {
        show(CCApplicationDelegate.getInstance().getString(resId));
    }
}

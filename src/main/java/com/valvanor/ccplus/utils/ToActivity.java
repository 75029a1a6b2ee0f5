/*
 * Static navigation helper. NavUtils needs a parent activity declared in the manifest and throws
 * when there is none.
 */
package com.valvanor.ccplus.utils;

import android.app.Activity;
import android.support.v4.app.NavUtils;

public class ToActivity {
    /**
     * Goes up to the screen that the manifest names as activity's parent.
     */
    public static void navigateUp(Activity activity) {
        NavUtils.navigateUpFromSameTask(activity);
    }
}

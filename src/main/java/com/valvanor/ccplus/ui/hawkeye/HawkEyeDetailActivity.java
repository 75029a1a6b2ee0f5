/*
 * Reuses the feed detail screen. start only swaps in its own class, so the same id extra and the
 * same shared-image transition open this activity.
 */
package com.valvanor.ccplus.ui.hawkeye;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.valvanor.ccplus.ui.topic.FreshDetailActivity;

/**
 * A hawk-eye item's screen; it shows like a feed item's.
 */
public class HawkEyeDetailActivity extends FreshDetailActivity {

    public static void start(AppCompatActivity activity, View image, String id) {
        start(activity, image, id, HawkEyeDetailActivity.class);
    }
}

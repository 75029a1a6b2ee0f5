/*
 * Detail screen for one item. start builds an intent carrying the id and launches it with a
 * shared-element transition. onCreate shows that id as plain text.
 */
package com.valvanor.ccplus.ui.topic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * A feed item's screen, opened for the item's id with the feed's image as shared element.
 */
public class FreshDetailActivity extends AppCompatActivity {

    public static void start(AppCompatActivity activity, View image, String id) {
        start(activity, image, id, FreshDetailActivity.class);
    }

    /**
     * screen lets subclasses reuse this launch. The new screen's view needs the transition name
     * "image" for the shared image to animate.
     */
    protected static void start(AppCompatActivity activity, View image, String id, Class<?> screen) {
        Intent intent = new Intent(activity, screen).putExtra("id", id);
        ActivityCompat.startActivity(activity, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity, image, "image").toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // A missing id extra gives null, and the text is then empty.
        text.setText(getIntent().getStringExtra("id"));
        setContentView(text);
    }
}

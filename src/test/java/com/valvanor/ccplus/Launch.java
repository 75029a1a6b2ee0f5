/*
 * Robolectric run that starts the stub server, points the app at it through the "server" setting,
 * opens one screen, lets it settle, and prints the visible view tree with sizes and text. Nothing
 * is asserted; it fails only if something throws.
 */
package com.valvanor.ccplus;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvanor.ccplus.ui.MainActivity;
import com.valvanor.ccplus.ui.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the app under Robolectric against the stub app server; prints what the screen shows.
 * The launcher feed, or with -Durl=... (and -Dtitle=...) WebActivity on that URL.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        AppServer server = new AppServer();
        // commit writes the setting synchronously before the screen reads getServerUrl.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("server", server.url()).commit();
        String url = System.getProperty("url");
        // Granted up front so a storage permission request succeeds without a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With no url property the feed opens; with any url, WebActivity opens.
        Class<? extends Activity> screen = url == null ? MainActivity.class : WebActivity.class;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("url_url", url).putExtra("url_title", System.getProperty("title", url));
        // setup takes the activity through create, start, resume and becoming visible.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // The condition never holds, so this always waits the full six seconds for network replies
        // and images.
        Idle.until(() -> false);
        print(activity.getWindow().getDecorView(), "");
        server.stop();
    }

    private static void print(View view, String indent) {
        // Views that are not VISIBLE are skipped along with their children.
        if (view.getVisibility() == View.VISIBLE) {
            // For example, a line reads TextView 1080x48 "Title", indented two spaces per level of
            // depth.
            System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                    + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
            // Recurses only into ViewGroups, adding two spaces of indent at each level.
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

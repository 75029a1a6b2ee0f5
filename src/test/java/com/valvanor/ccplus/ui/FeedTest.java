/*
 * Drives MainActivity's feed list under Robolectric against a local AppServer on a free port.
 * startFeed starts the server and stores its url under the default preferences key "server" before
 * launching the activity. It then requires three items to be shown, and stopServer ends the server
 * after each test. The helpers reach an item view by adapter position only once layout has placed
 * it, failing the test if it never appears; praiseUntil clicks an item's praise counter and waits
 * for either its new text or a toast. The tests check rendering and image sizing, click routing,
 * praise outcomes decided by the server, list edits and item spacing.
 */
package com.valvanor.ccplus.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvanor.ccplus.CCApplicationDelegate;
import com.valvanor.ccplus.Idle;
import com.valvanor.ccplus.R;
import com.valvanor.ccplus.model.TopicEvent;
import com.valvanor.ccplus.model.WaterFallResp.Entity;
import com.valvanor.ccplus.model.WaterFallResp.ImageInfo;
import com.valvanor.ccplus.ui.adapter.WaterFallAdapter;
import com.valvanor.ccplus.ui.hawkeye.HawkEyeDetailActivity;
import com.valvanor.ccplus.ui.topic.FreshDetailActivity;
import com.valvanor.ccplus.widget.ScaleImageView;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import appserver.AppServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    AppServer server;
    MainActivity activity;
    RecyclerView list;

    @Before
    public void startFeed() throws Exception {
        server = new AppServer();
        // Committed before setupActivity so the server url is already stored when the activity
        // starts; each test gets a new server on a new port.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("server", server.url()).commit();
        activity = Robolectric.setupActivity(MainActivity.class);
        // The RecyclerView must be the first child of the content frame; the cast fails otherwise.
        list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The served feed is expected to show three items before any test body runs.
        assertTrue(Idle.until(() -> list.getChildCount() == 3));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Item position's view once laid out, or null. */
    View shown(int position) {
        // While a layout is pending, the holder's view may not yet show the current data, so null
        // is returned until layout has run.
        RecyclerView.ViewHolder holder = list.isLayoutRequested() ? null : list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    View item(int position) throws InterruptedException {
        // Fails the test if Idle.until never reports the item as laid out.
        assertTrue(Idle.until(() -> shown(position) != null));
        return shown(position);
    }

    String text(int position, int id) throws InterruptedException {
        return ((TextView) item(position).findViewById(id)).getText().toString();
    }

    int icon(int position) throws InterruptedException {
        // Robolectric's shadow gives the resource id the praise drawable was made from, so tests
        // can compare it with R.drawable ids.
        return shadowOf(((ImageView) item(position).findViewById(R.id.praise_in_waterfall_iv)).getDrawable()).getCreatedFromResId();
    }

    void praiseUntil(int position, String shown) throws InterruptedException {
        // Idles the main looper first so work posted by earlier steps settles before the click.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        item(position).findViewById(R.id.praise_in_waterfall_tv).performClick();
        // Either the counter's text or the latest toast may match, so error messages shown as
        // toasts pass through the same helper; a view not yet laid out counts as no match.
        assertTrue(Idle.until(() -> shown.equals(shown(position) == null ? null
                : ((TextView) shown(position).findViewById(R.id.praise_in_waterfall_tv)).getText().toString())
                || shown.equals(ShadowToast.getTextOfLatestToast())));
    }

    static Entity entity(String id) {
        Entity entity = new Entity();
        entity.id = id;
        entity.imageInfo = new ImageInfo();
        // 80x60 makes the expected image height width*60/80, e.g. 400 wide gives 300.
        entity.imageInfo.size = "80x60";
        return entity;
    }

    @Test
    public void showsServerItems() throws Exception {
        assertEquals("CC小编", text(0, R.id.name));
        assertEquals("霸王餐推荐官阿...", text(1, R.id.name));
        assertEquals("周末早午餐，菜单在这里", text(0, R.id.content));
        View wide = item(0).findViewById(R.id.image_in_waterfall);
        // The first served item is expected at width*60/80: a 400-pixel-wide image is 300 tall.
        assertEquals(wide.getWidth() * 60 / 80, wide.getHeight());

        ScaleImageView tall = item(1).findViewById(R.id.image_in_waterfall);
        assertTrue(tall.isTooHeight());
        // The tall item is held at exactly twice its width, and its shown bitmap is expected as
        // 20x40.
        assertEquals(tall.getWidth() * 2, tall.getHeight());
        assertTrue(Idle.until(() -> tall.getDrawable() instanceof BitmapDrawable));
        Bitmap top = ((BitmapDrawable) tall.getDrawable()).getBitmap();
        assertEquals(20 + "x" + 40, top.getWidth() + "x" + top.getHeight());
        // The downloader is expected to keep the original file for this url on disk.
        assertTrue(CCApplicationDelegate.getInstance().mOkHttpDownloader.getOriginalFile(server.url() + "img/tall.png").exists());
        // Bound again before the decode ends: its late result must not land.
        var pool = CCApplicationDelegate.getInstance().mThreadPool = Executors.newSingleThreadExecutor();
        // Adds a fourth item, at position 3, so the same holder can be bound to a different item.
        activity.mAdapter.addItems(Collections.singletonList(new Entity()));
        RecyclerView.ViewHolder holder = list.getChildViewHolder(item(1));
        activity.mAdapter.onBindViewHolder(holder, 1);
        // The holder moves from item 1 to item 3 before the decode started for item 1 ends.
        activity.mAdapter.onBindViewHolder(holder, 3);
        pool.submit(() -> 0).get();
        // Runs whatever the finished decode posted to the main thread; a height of 40 would mean
        // item 1's late bitmap landed on the rebound holder.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotEquals(40, ((BitmapDrawable) tall.getDrawable()).getBitmap().getHeight());

        // With the server stopped and the drawable cleared, rebinding item 1 must still produce a
        // bitmap, so the image has to come from data kept earlier rather than from the network.
        server.stop();
        tall.setImageDrawable(null);
        activity.mAdapter.notifyItemChanged(1);
        assertTrue(Idle.until(() -> shown(1) != null && ((ImageView) shown(1).findViewById(R.id.image_in_waterfall)).getDrawable() instanceof BitmapDrawable));
    }

    @Test
    public void clickOpensDetail() throws Exception {
        // Item 0 opens FreshDetailActivity with id f1; once hawk-eye mode is set, item 1 opens
        // HawkEyeDetailActivity with id f2.
        item(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FreshDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("f1", started.getStringExtra("id"));
        activity.mAdapter.setHawkEye(true);
        item(1).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HawkEyeDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("f2", started.getStringExtra("id"));
        // The activity's listener is expected not to handle long clicks.
        assertFalse(item(1).performLongClick());
    }

    /** Opening a detail screen freezes this screen's layout under Robolectric: a test of its own. */
    @Test
    public void listenerHearsClicks() throws Exception {
        List<String> heard = new ArrayList<>();
        WaterFallAdapter adapter = new WaterFallAdapter(new WaterFallAdapter.OnItemActionListener() {
            public void onItemClick(View view, Entity entity) { heard.add(entity.id); }
            // ArrayList.add always returns true, so the long click is reported as handled, and
            // each click records the id once.
            public boolean onItemLongClick(View view, Entity entity) { return heard.add(entity.id); }
        }, list, activity);
        list.setAdapter(adapter);
        adapter.replaceItems(Collections.singletonList(entity("a")));
        item(0).performClick();
        assertTrue(item(0).performLongClick());
        assertEquals(List.of("a", "a"), heard);
    }

    @Test
    public void serverAnswerDecidesPraise() throws Exception {
        // Each click flips the praise: 12 becomes 13, then goes back to 12, and the icon returns
        // to the unliked drawable.
        praiseUntil(0, "13");
        praiseUntil(0, "12");
        assertEquals(R.drawable.cc3_waterfall_item_unlike, icon(0));

        // Praises f1 on the server directly, so the app's next request, still asking to praise,
        // finds nothing to change; the server answers result false, and the app must show 点赞失败 and
        // keep 12.
        new URL(server.url() + "praise/fresh?id=f1&praise=true").openStream().close();
        praiseUntil(0, "点赞失败");
        assertEquals("12", text(0, R.id.praise_in_waterfall_tv));
        // In hawk-eye mode the answer is 13, which fits AppServer keeping hawkeye items apart from
        // fresh ones, where f1 is still unpraised.
        activity.mAdapter.setHawkEye(true);
        praiseUntil(0, "13");

        // AppServer has no item "unknown" and answers 404, which must surface as the net error
        // toast.
        activity.mAdapter.addItems(Collections.singletonList(entity("unknown")));
        praiseUntil(3, activity.getString(R.string.net_error_tip));
        // Clears toasts so the next check can't pass on the previous net error toast.
        ShadowToast.reset();
        server.stop();
        praiseUntil(0, activity.getString(R.string.net_error_tip));
        // A failed request leaves the counter at its last value, 13.
        assertEquals("13", text(0, R.id.praise_in_waterfall_tv));
    }

    @Test
    public void listChanges() throws Exception {
        WaterFallAdapter adapter = activity.mAdapter;
        adapter.addItems(Collections.singletonList(entity("f9")));
        // Null lists are expected to change nothing: three served items plus f9 make 4.
        adapter.addItems(null);
        adapter.replaceItems(null);
        assertEquals(4, adapter.getItemCount());
        // Removing f2 shifts later items up, so position 1 now shows the third served item, still
        // sized at width*60/80.
        adapter.removeById("f2");
        assertEquals(3, adapter.getItemCount());
        assertEquals("新店开业", text(1, R.id.content));
        View wide = item(1).findViewById(R.id.image_in_waterfall);
        assertEquals(wide.getWidth() * 60 / 80, wide.getHeight());

        TopicEvent event = new TopicEvent();
        event.id = "f1";
        event.isPraised = true;
        event.praisedCount = 99;
        // An EventBus TopicEvent for f1 must update that item's count and switch its icon to
        // liked.
        EventBus.getDefault().post(event);
        assertEquals("99", text(0, R.id.praise_in_waterfall_tv));
        assertEquals(R.drawable.cc3_waterfall_item_like, icon(0));

        Entity square = entity("s");
        adapter.replaceItems(Collections.singletonList(square));
        int width = item(0).getWidth();
        // Changing the size on the same entity and calling notifyItemChanged keeps the old ratio,
        // so a width of 300 still gives 225; only replaceItems at the next step picks up 60x60,
        // making the height equal the width.
        square.imageInfo.size = "60x60";
        adapter.notifyItemChanged(0);
        assertEquals(width * 60 / 80, item(0).findViewById(R.id.image_in_waterfall).getHeight());
        adapter.replaceItems(Collections.singletonList(square));
        assertEquals(width, item(0).findViewById(R.id.image_in_waterfall).getHeight());

        adapter.clearItems();
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void spacingAroundItems() throws Exception {
        // With spacing 10, each side gets 5 and the bottom 10, while the top gets 10 only for
        // positions 0 and 1; the state argument is passed as null.
        WaterFallAdapter.SpacesItemDecoration spaces = new WaterFallAdapter.SpacesItemDecoration(10);
        for (int position = 0; position < 3; position++) {
            Rect out = new Rect();
            spaces.getItemOffsets(out, item(position), list, null);
            assertEquals(new Rect(5, position < 2 ? 10 : 0, 5, 10), out);
        }
    }
}

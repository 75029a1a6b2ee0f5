/*
 * Builds the feed screen in code: a two-column staggered RecyclerView with 8dp gaps, filled once
 * from DataApi.waterFall during create. It also listens on EventBus for TopicEvent so counts
 * changed on other screens appear in the feed. The register in onCreate and the unregister in
 * onDestroy must stay paired.
 */
package com.valvanor.ccplus.ui;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.squareup.okhttp.Response;
import com.valvanor.ccplus.CCApplicationDelegate;
import com.valvanor.ccplus.R;
import com.valvanor.ccplus.api.DataApi;
import com.valvanor.ccplus.api.http.Callback;
import com.valvanor.ccplus.api.http.HttpError;
import com.valvanor.ccplus.model.TopicEvent;
import com.valvanor.ccplus.model.WaterFallResp;
import com.valvanor.ccplus.ui.adapter.WaterFallAdapter;
import com.valvanor.ccplus.utils.ToastUtil;

import de.greenrobot.event.EventBus;

/**
 * The launcher: the app server's waterfall feed in two columns.
 */
public class MainActivity extends BaseActivity implements WaterFallAdapter.OnItemActionListener {
    WaterFallAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        // 8dp converted to pixels; a density of 2.0 gives 16 px.
        recyclerView.addItemDecoration(new WaterFallAdapter.SpacesItemDecoration((int) (8 * getResources().getDisplayMetrics().density)));
        mAdapter = new WaterFallAdapter(this, recyclerView, this);
        // The base URL is read once here, so a later change to the server setting does not reach
        // this adapter.
        mAdapter.setBaseUrl(CCApplicationDelegate.getInstance().getServerUrl());
        recyclerView.setAdapter(mAdapter);
        setContentView(recyclerView);
        // Registering after mAdapter exists means an arriving event always has an adapter to
        // update.
        EventBus.getDefault().register(this);

        DataApi.waterFall(new Callback() {
            @Override
            public void success(Object result, Response response) {
                // This runs on the main thread through DataApi, so the adapter can be changed
                // directly. The cast matches the WaterFallResp class that waterFall passes.
                mAdapter.replaceItems(((WaterFallResp) result).data);
            }

            @Override
            public void failure(HttpError error) {
                // A failure only shows a toast. The list stays empty and there is no retry.
                ToastUtil.show(R.string.net_error_tip);
            }
        });
    }

    /**
     * EventBus finds this method by its name and calls it on the main thread for each posted
     * TopicEvent.
     */
    public void onEventMainThread(TopicEvent event) {
        mAdapter.updateFromTopicEvent(event);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super stops events from reaching a destroyed screen and lets
        // EventBus release the activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(View view, WaterFallResp.Entity entity) {
    }

    @Override
    public boolean onItemLongClick(View view, WaterFallResp.Entity entity) {
        // false leaves the long click unconsumed.
        return false;
    }
}

/*
 * Binds the toolbar and root views of a WebActivity to its fields and wires two click handlers,
 * using ButterKnife's injector contract. inject looks up each required view by id in source, casts
 * it and assigns it, so a missing id fails with a message naming the field or method. The close
 * and back views get debouncing listeners that call close() and backTo(view); reset later nulls
 * the fields but leaves the listeners in place.
 */
package com.valvanor.ccplus.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.valvanor.ccplus.R;

public class WebActivity$$ViewInjector<T extends WebActivity> implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        target.mTitleTv = finder.castView(finder.findRequiredView(source, R.id.yg_toolsbar_title, "field 'mTitleTv'"), R.id.yg_toolsbar_title, "field 'mTitleTv'");
        // One lookup serves both the closeIv field and the close() listener, so the description
        // string names both for the error raised when the id is absent.
        View closeView = finder.findRequiredView(source, R.id.yg_toolsbar_close, "field 'closeIv' and method 'close'");
        target.closeIv = finder.castView(closeView, R.id.yg_toolsbar_close, "field 'closeIv'");
        closeView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.close();
            }
        });
        target.mRoot = finder.castView(finder.findRequiredView(source, R.id.web_root_layout, "field 'mRoot'"), R.id.web_root_layout, "field 'mRoot'");
        target.mYgToolsbarRefresh = finder.castView(finder.findRequiredView(source, R.id.yg_toolsbar_refresh, "field 'mYgToolsbarRefresh'"), R.id.yg_toolsbar_refresh, "field 'mYgToolsbarRefresh'");
        target.mYgToolsbarRight = finder.castView(finder.findRequiredView(source, R.id.yg_toolsbar_right, "field 'mYgToolsbarRight'"), R.id.yg_toolsbar_right, "field 'mYgToolsbarRight'");
        // The back view is only needed for its listener, so it is not stored on the target.
        View backView = finder.findRequiredView(source, R.id.yg_toolsbar_back, "method 'backTo'");
        backView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.backTo(view);
            }
        });
    }

    @Override
    public void reset(T target) {
        // Only the five injected fields are cleared; the click listeners set in inject stay on
        // their views.
        target.mTitleTv = null;
        target.closeIv = null;
        target.mRoot = null;
        target.mYgToolsbarRefresh = null;
        target.mYgToolsbarRight = null;
    }
}

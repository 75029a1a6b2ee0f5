package com.valvanor.ccplus.widget;

import butterknife.internal.DebouncingOnClickListener;

/**
 * ButterKnife's debounced click listener: after one click, clicks are ignored until the next main
 * loop turn.
 */
public abstract class DebouncingClickListener extends DebouncingOnClickListener {
}

package com.lzc.recyclermod;

import android.support.v7.widget.RecyclerView;

/**
 * Stand-in for com.lzc.recyclermod, which no registry here serves: the adapter position of a
 * holder's item in its RecyclerView.
 */
public class RecyclerViewUtils {
    public static int getAdapterPosition(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        return recyclerView.getChildAdapterPosition(holder.itemView);
    }
}

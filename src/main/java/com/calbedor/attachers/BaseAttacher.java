package com.calbedor.attachers;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.calbedor.CalbedorCallbacks;

/**
 * Follows a list's scrolling and calls onLoadMore once its last item shows, unless a load is
 * running or all items are loaded.
 */
public class BaseAttacher {
    private final RecyclerView recyclerView;
    private final CalbedorCallbacks callbacks;

    public BaseAttacher(RecyclerView recyclerView, CalbedorCallbacks callbacks) {
        this.recyclerView = recyclerView;
        this.callbacks = callbacks;
    }

    public BaseAttacher start() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                checkEndReached();
            }
        });
        return this;
    }

    private void checkEndReached() {
        int itemCount = recyclerView.getAdapter().getItemCount();
        int lastVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        if (lastVisible == itemCount - 1 && !callbacks.isLoading() && !callbacks.hasLoadedAllItems()) {
            callbacks.onLoadMore();
        }
    }
}

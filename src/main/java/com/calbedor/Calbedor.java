package com.calbedor;

import android.support.v7.widget.RecyclerView;

import com.calbedor.attachers.BaseAttacher;

/**
 * Lazy loading for a RecyclerView: Calbedor.with(list, callbacks).start() asks for more items
 * when the list is scrolled to its end.
 */
public final class Calbedor {

    public static BaseAttacher with(RecyclerView recyclerView, CalbedorCallbacks callbacks) {
        return new BaseAttacher(recyclerView, callbacks);
    }
}

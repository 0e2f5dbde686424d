/*
 * A RecyclerView that drops its adapter as soon as it is detached from the window, so the adapter
 * and its item views are no longer held by the view once it leaves the screen.
 */
package com.elnobex.Leo.magalhaes;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the views already shown, rather than keeping them for
        // a later adapter.
        swapAdapter(null, true);
    }
}

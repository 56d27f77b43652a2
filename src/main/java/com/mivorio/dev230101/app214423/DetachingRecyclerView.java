/*
 * A RecyclerView that drops its adapter whenever it is taken off the window and otherwise behaves
 * as the stock widget.
 */
package com.mivorio.dev230101.app214423;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Swapping in null unregisters this view from the old adapter, and true recycles the
        // current child views instead of keeping them.
        swapAdapter(null, true);
    }
}

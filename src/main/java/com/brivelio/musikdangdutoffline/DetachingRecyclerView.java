/*
 * A RecyclerView that, once detached from its window, swaps its adapter for null and removes and
 * recycles its existing views, so this view stops holding the adapter and its item views.
 */
package com.brivelio.musikdangdutoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    // Constructors:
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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // drop the adapter so its views are released with this view
        this.swapAdapter(null, true);
    }
}

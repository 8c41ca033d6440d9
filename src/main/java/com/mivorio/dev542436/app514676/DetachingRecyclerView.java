package com.mivorio.dev542436.app514676;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/* A RecyclerView that releases its adapter when it is detached from the window.
*/
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) { super(context); }
    public DetachingRecyclerView(Context context, AttributeSet attrs) { super(context, attrs); }
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true drops the adapter's existing views, so a detached list holds no adapter;
        // after reattaching it shows nothing until an adapter is set again.
        swapAdapter(null, true);
    }
}

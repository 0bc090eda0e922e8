package net.mivorio.dev341420.app413745;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Subclass of {@link RecyclerView} that clears its adapter when it detaches from the window,
 * so that the adapter reference is released.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView (Context context) {
        super(context);
    }

    public DetachingRecyclerView (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs on every detach, so a view that is attached again shows no items until an adapter is
     * set anew.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        swapAdapter(null, true);  // clear adapter reference
    }
}

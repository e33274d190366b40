package com.dallavan.weatherapp.customviews;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

/**
 * A custom {@link SwipeRefreshLayout} that supports multiple child views triggering a refresh gesture
 * when pulled.  Children should be set using the {@link #setSwipeableChildren(int...)} method.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    private View[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Utility that wraps View.canScrollVertically in a compatible way.
     */
    private static boolean canScrollUp(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return ViewCompat.canScrollVertically(view, -1);
        } else {
            // For list views, scrolled up means a later first visible row, or a first row whose
            // top sits above the top padding.
            if (view instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) view;
                return absListView.getChildCount() > 0
                       && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                        .getTop() < absListView.getPaddingTop());
            } else {
                return view.getScrollY() > 0;
            }
        }
    }

    /**
     * Set children that trigger a swipe refresh when pulled down.
     *
     * @param ids ids of the children to set
     */
    public void setSwipeableChildren(final int... ids) {
        // The ids are resolved once, here, so children must already be inflated; an id with no
        // matching view leaves a null entry.
        assert ids != null;
        swipeableChildren = new View[ids.length];

        for (int i = 0; i < ids.length; i++) {
            swipeableChildren[i] = findViewById(ids[i]);
        }
    }

    @Override
    public boolean canChildScrollUp() {
        // With no swipeable children registered, this reports that a child can scroll up, so the
        // pull-to-refresh gesture never triggers.
        if (swipeableChildren != null && swipeableChildren.length > 0) {
            // Iterate through the scrollable children and check if any of them can not scroll up
            for (View view : swipeableChildren) {
                // Hidden or unresolved children are skipped; a single visible child sitting at its
                // top is enough to allow the refresh gesture.
                if (view != null && view.isShown() && !canScrollUp(view)) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }
}

package com.jalbeza.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The page of verses. With toolbarScroll on, its vertical drags are offered to the parent
 * CoordinatorLayout first, so the toolbar scrolls away with the text and comes back with it.
 */
public class NestedScrollWebView extends WebView {
    public boolean toolbarScroll = true;

    private final int[] consumed = new int[2];
    private final int[] offset = new int[2];
    private int lastY;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!toolbarScroll) {
            return super.onTouchEvent(event);
        }
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                int dy = lastY - y;
                lastY = y;
                // The toolbar takes its part of the drag first; the page scrolls by the rest.
                if (dispatchNestedPreScroll(0, dy, consumed, offset)) {
                    dy -= consumed[1];
                    event.offsetLocation(0, -offset[1]);
                }
                int oldScrollY = getScrollY();
                super.onTouchEvent(event);
                int scrolled = getScrollY() - oldScrollY;
                dispatchNestedScroll(0, scrolled, 0, dy - scrolled, offset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                break;
        }
        super.onTouchEvent(event);
        // the page keeps the whole gesture, so the nested scroll lasts until it ends
        return true;
    }
}

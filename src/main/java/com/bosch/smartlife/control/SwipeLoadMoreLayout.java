/*
 * Reuses the pull-to-refresh gesture as a load-more trigger: a pull calls the listener, and
 * endLoading must be called afterwards to hide the spinner.
 */
package com.bosch.smartlife.control;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * 下拉加载更多（列表为倒序，下拉时加载更早的记录）
 */
public class SwipeLoadMoreLayout extends SwipeRefreshLayout {

    public interface OnLoadMoreListener {
        void loadMore();
    }

    public SwipeLoadMoreLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        // Replaces any refresh listener set earlier.
        setOnRefreshListener(listener::loadMore);
    }

    public void endLoading() {
        setRefreshing(false);
    }
}

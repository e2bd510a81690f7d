/*
 * A NestedScrollView with load-more on scroll. It adds an inflated footer to its first child when
 * that child is taller than 1.5 times the view, and it calls onLoadMore once scrolling reaches
 * within 5 px of the content bottom. isLoading blocks repeat calls until stopLoading, which also
 * removes the footer, and setLoadable turns loading off or back on. Each scroll change is also
 * sent, with scrollY and the old top, to an optional Handler.
 */
package com.bosch.smartlife.control;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.smartlife.R;

public class ScrollRefreshView extends NestedScrollView {

    /**
     * Slack in pixels before the bottom at which loading starts.
     */
    final int REFRESH_VALUE = 5;
    boolean isLoading = false;
    boolean isLoadDisable = false;
    boolean isFooterShow = false;

    /**
     * The first child must be a ViewGroup, because the footer is added to it.
     */
    ViewGroup child;
    int childHeight;
    int viewHeight;

    public interface OnLoadMore {
        void loadMore();
    }

    public OnLoadMore onLoadMore;

    View footer;

    private Handler scrollChangeHandler;

    public ScrollRefreshView(Context context) {
        this(context, null);
    }

    public ScrollRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        footer = inflater.inflate(R.layout.load_more, null, false);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        child = (ViewGroup) this.getChildAt(0);
        // Cached for onScrollChanged and setLoadable; once the footer is attached, this height
        // includes it.
        childHeight = child.getMeasuredHeight();

        viewHeight = getHeight();


        if (!isFooterShow && !isLoadDisable) {

            // With a viewHeight of 1000, the footer is added once the child is taller than 1500.
            if (childHeight > viewHeight + viewHeight * 0.5) {
                // add footer
                child.addView(footer);

                isFooterShow = true;
            }
        }

        if (isFooterShow) {

            // Runs after the add check, so a child that shrinks to 1500 or less loses its footer
            // on the next layout.
            if (childHeight <= viewHeight + viewHeight * 0.5) {
                // remove footer
                child.removeView(footer);

                isFooterShow = false;
            }

        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        float y = getScrollY();

        // With viewHeight 1000 and childHeight 3000, this fires once scrollY is 1995 or more.
        if (viewHeight + y + REFRESH_VALUE >= childHeight) {

            // Requiring the footer means content too short for a footer never triggers loading.
            if (!isLoading && !isLoadDisable && isFooterShow) {
                isLoading = true;

                if (onLoadMore != null)
                    onLoadMore.loadMore();
            }

        }

        if (scrollChangeHandler != null) {
            // A fresh message is sent for each scroll step, carrying scrollY as a float and oldt
            // as an int.
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putFloat("scrollY", y);
            bundle.putInt("oldt", oldt);
            message.setData(bundle);

            scrollChangeHandler.sendMessage(message);
        }
    }

    public void setOnLoadMore(OnLoadMore onLoadMore) {
        this.onLoadMore = onLoadMore;
    }

    /**
     * Call this when a load finishes. Removing the footer lets the next layout add it again if the
     * content is still tall enough.
     */
    public void stopLoading() {
        isLoading = false;

        if (isFooterShow) {
            // remove footer
            child.removeView(footer);

            isFooterShow = false;
        }
    }

    /**
     * False removes the footer and blocks loading. True adds the footer back if the child height
     * cached at the last layout qualifies, and it re-enables loading either way.
     */
    public void setLoadable(boolean canLoad) {

        if (!canLoad) {
            if (isFooterShow) {
                // remove footer
                child.removeView(footer);

                isFooterShow = false;
            }
            isLoadDisable = true;
            isLoading = false;
        }

        if (!isFooterShow && canLoad) {
            if (childHeight > viewHeight + viewHeight * 0.5) {
                // add footer
                child.addView(footer);

                isFooterShow = true;
            }
            isLoadDisable = false;
            isLoading = false;
        }
    }

    public void setScrollChangeHandler(Handler scrollChangeHandler) {
        this.scrollChangeHandler = scrollChangeHandler;
    }

}

/*
 * A ListView that adds a non-selectable header and footer row and turns vertical drags into
 * refresh and load-more calls on an AbOnListViewListener. onTouchEvent records the Y of the press
 * and, on release, compares the travel with a 60dp threshold. A downward drag at the top starts a
 * refresh, and an upward drag at the bottom starts load-more, which a footer tap also triggers.
 * Each start turns on that row's spinner, and the owner must call stopRefresh or stopLoadMore when
 * the work ends to hide it.
 */
package com.chinaums.mposplugin.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chinaums.mposplugin.DensityUtil;
import com.chinaums.mposplugin.R;

/**
 * 列表：顶部下拉松开刷新，底部点击或上拉松开加载更多（列表项没有侧滑操作）
 */
public class SwipeListView extends ListView {

    /** 列表头/尾：进度圈加提示文字 */
    public static class ListHeaderView extends LinearLayout {
        private final ProgressBar progressBar;
        private final TextView hint;

        public ListHeaderView(Context context, int hintRes) {
            super(context);
            setGravity(Gravity.CENTER);
            int padding = DensityUtil.dip2px(context, 10);
            setPadding(padding, padding, padding, padding);
            progressBar = new ProgressBar(context);
            progressBar.setVisibility(GONE);
            addView(progressBar, new LayoutParams(DensityUtil.dip2px(context, 24), DensityUtil.dip2px(context, 24)));
            hint = new TextView(context);
            hint.setText(hintRes);
            addView(hint);
        }

        public void setHeaderProgressBarDrawable(Drawable drawable) {
            progressBar.setIndeterminateDrawable(drawable);
        }

        void setLoading(boolean loading) {
            // Only the spinner changes; the hint text stays visible while loading.
            progressBar.setVisibility(loading ? VISIBLE : GONE);
        }
    }

    private final ListHeaderView headerView;
    private final ListHeaderView footerView;
    private final int pullDistance;
    private boolean pullRefreshEnable;
    private boolean pullLoadEnable;
    private AbOnListViewListener listener;
    private float downY;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullDistance = DensityUtil.dip2px(context, 60);
        headerView = new ListHeaderView(context, R.string.umsmpospi_list_pull_refresh);
        footerView = new ListHeaderView(context, R.string.umsmpospi_list_load_more);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        // Added with isSelectable false, so tapping these rows does not fire the list's item
        // click; the footer relies on the click listener set just above.
        addHeaderView(headerView, null, false);
        addFooterView(footerView, null, false);
    }

    public ListHeaderView getHeaderView() {
        return headerView;
    }

    public ListHeaderView getFooterView() {
        return footerView;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        // The visibility follows the flag, and onTouchEvent checks the same flag before
        // refreshing, so both must be changed together through this setter.
        headerView.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footerView.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setAbOnListViewListener(AbOnListViewListener listener) {
        this.listener = listener;
    }

    /** 列表项不侧滑，唯一使用的模式 0 即“无” */
    public void setSwipeMode(int swipeMode) {
    }

    public void setAnimationTime(long animationTime) {
    }

    public void setSwipeOpenOnLongPress(boolean swipeOpenOnLongPress) {
    }

    public void stopRefresh() {
        headerView.setLoading(false);
    }

    public void stopLoadMore() {
        footerView.setLoading(false);
    }

    private void loadMore() {
        // Needs both the flag and a listener; a tap or pull while disabled does nothing and shows
        // no spinner.
        if (pullLoadEnable && listener != null) {
            footerView.setLoading(true);
            listener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            float dy = ev.getY() - downY;
            // dy is positive for a downward drag. The first visible position must be 0, which is
            // the header row, so a pull on a list that is scrolled down is ignored.
            if (dy > pullDistance && getFirstVisiblePosition() == 0 && pullRefreshEnable && listener != null) {
                headerView.setLoading(true);
                listener.onRefresh();
            } else if (-dy > pullDistance && getLastVisiblePosition() == getCount() - 1) {
                loadMore();
            }
        }
        // Always passed on, so normal scrolling and item clicks keep working; the pull logic only
        // watches the events.
        return super.onTouchEvent(ev);
    }
}

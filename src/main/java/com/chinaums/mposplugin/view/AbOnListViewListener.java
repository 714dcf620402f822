package com.chinaums.mposplugin.view;

/**
 * 滚动加载回调接口
 *
 */
public interface AbOnListViewListener {

    /**
     * 刷新数据
     */
    public void onRefresh();

    /**
     * 加载更多数据
     */
    public void onLoadMore();

}

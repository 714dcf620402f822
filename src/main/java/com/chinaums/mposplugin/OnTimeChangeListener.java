/*
 * Declares a single callback that receives the newly chosen Date each time the selection changes.
 */
package com.chinaums.mposplugin;

import java.util.Date;

/**
 * 滚轮变化监听
 */
public interface OnTimeChangeListener {
    void onTimeChanged(Date date);
}

/*
 * Draws a vertical, looping list of strings, five rows tall, with the selected item centred
 * between two divider lines. The position is initPosition plus totalScrollY measured in item
 * heights. Finger drags change totalScrollY directly, flings go to WheelFlingListener, scrollBy
 * schedules WheelScrollTask2 for inertia, and smoothScroll schedules WheelScrollTask to snap to
 * the nearest row when a gesture ends. Both tasks run on one background scheduler, and each new
 * schedule cancels the previous future, so only one runs at a time. onItemSelected recomputes
 * selectedItem from the current offset and notifies the listener.
 */
package com.chinaums.mposplugin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.chinaums.mposplugin.DensityUtil;
import com.chinaums.mposplugin.WheelFlingListener;
import com.chinaums.mposplugin.WheelScrollTask;
import com.chinaums.mposplugin.WheelScrollTask2;
import com.chinaums.mposplugin.WheelViewHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 滚轮：竖向滚动选择一项，惯性滚动与对齐由 WheelScrollTask2 / WheelScrollTask 驱动
 */
public class WheelView extends View {

    public enum ACTION {
        CLICK, FLING, DAGGLE
    }

    public enum DividerType {
        FILL, WRAP
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    private static final int VISIBLE_ITEMS = 5;

    private final Handler handler = new WheelViewHandler(this);
    private final GestureDetector gestureDetector;
    /**
     * A single thread, so scroll ticks never run concurrently with each other.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> future;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint();

    private List<String> items = new ArrayList<String>();
    private String label = "";
    private boolean loop = true;
    private boolean centerLabel = true;
    private boolean alphaGradient;
    private DividerType dividerType = DividerType.FILL;
    private float itemHeight;
    private float totalScrollY;
    private int initPosition;
    private int selectedItem;
    private float lastY;
    private OnItemSelectedListener listener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new WheelFlingListener(this));
        // With long press off, holding the finger still is not reported as a long press.
        gestureDetector.setIsLongpressEnabled(false);
        textPaint.setTextSize(DensityUtil.dip2px(context, 18));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xFF2A2A2A);
        dividerPaint.setColor(0xFFD5D5D5);
        // The row height is 2.2 times the text size; it is both the scroll unit and, times five,
        // the view height.
        itemHeight = textPaint.getTextSize() * 2.2f;
    }

    public void setItems(List<String> items, String label) {
        this.items = items;
        this.label = label;
        invalidate();
    }

    public void setCurrentItem(int index) {
        initPosition = index;
        selectedItem = index;
        // Resetting the scroll leaves initPosition as the only source of position, so indexAt(0)
        // returns index at once.
        totalScrollY = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return selectedItem;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setDividerColor(int color) {
        dividerPaint.setColor(color);
    }

    public void setDividerType(DividerType dividerType) {
        this.dividerType = dividerType;
    }

    public void setCenterLabel(boolean centerLabel) {
        this.centerLabel = centerLabel;
    }

    public void setAlphaGradient(boolean alphaGradient) {
        this.alphaGradient = alphaGradient;
    }

    /**
     * Returns the WheelViewHandler created with this view instead of the View's own handler.
     */
    @Override
    public Handler getHandler() {
        return handler;
    }

    public float getTotalScrollY() {
        return totalScrollY;
    }

    public void setTotalScrollY(float totalScrollY) {
        this.totalScrollY = totalScrollY;
    }

    public boolean isLoop() {
        return loop;
    }

    public float getItemHeight() {
        return itemHeight;
    }

    public int getInitPosition() {
        return initPosition;
    }

    public int getItemsCount() {
        return items.size();
    }

    public void cancelFuture() {
        if (future != null && !future.isCancelled()) {
            future.cancel(true);
            // Cleared so that later calls do nothing until something is scheduled again.
            future = null;
        }
    }

    /** 惯性滚动 */
    public void scrollBy(float velocityY) {
        cancelFuture();
        future = executor.scheduleWithFixedDelay(new WheelScrollTask2(this, velocityY), 0, 5, TimeUnit.MILLISECONDS);
    }

    /** 滚动到最近的一项 */
    public void smoothScroll(ACTION action) {
        cancelFuture();
        // The offset into the current row, kept non-negative because Java's % keeps the sign. With
        // itemHeight 40 and totalScrollY -50, -50 % 40 is -10 and the result is 30.
        float offset = (totalScrollY % itemHeight + itemHeight) % itemHeight;
        // Past half a row the distance is itemHeight minus offset, otherwise minus offset. Offset
        // 30 of 40 gives +10 and offset 12 gives -12; the result is truncated to int.
        int distance = (int) (offset > itemHeight / 2 ? itemHeight - offset : -offset);
        future = executor.scheduleWithFixedDelay(new WheelScrollTask(this, distance), 0, 10, TimeUnit.MILLISECONDS);
    }

    public void onItemSelected() {
        selectedItem = indexAt(0);
        if (listener != null) {
            listener.onItemSelected(selectedItem);
        }
    }

    private int indexAt(int row) {
        int count = items.size();
        // Math.round picks the row nearest the centre, so the index changes at the half-row point.
        // For example, initPosition 5, totalScrollY 70 and itemHeight 40 give 5 + 2 = 7.
        int index = initPosition + Math.round(totalScrollY / itemHeight) + row;
        // Wraps both ways into 0..count-1 so the wheel loops; index -1 with 60 items gives 59.
        return ((index % count) + count) % count;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is always five rows whatever the height spec says; the width takes the size
        // the parent offers.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (itemHeight * VISIBLE_ITEMS));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (items.isEmpty()) {
            return;
        }
        float center = getHeight() / 2f;
        // The remainder lies within half a row either side, using the same rounding as indexAt, so
        // rows slide smoothly while the index switches at half a row.
        float shift = totalScrollY - Math.round(totalScrollY / itemHeight) * itemHeight;
        // Rows -3..3 are drawn: one beyond each edge of the five visible rows, so rows that are
        // partly in view are filled in while scrolling.
        for (int row = -VISIBLE_ITEMS / 2 - 1; row <= VISIBLE_ITEMS / 2 + 1; row++) {
            float y = center + row * itemHeight - shift;
            String text = items.get(indexAt(row));
            // With centerLabel only the middle row gets the unit label; otherwise every row does.
            if (row == 0 || !centerLabel) {
                text = text + label;
            }
            // The distance is 0 at the centre and reaches 1 at 2.5 rows away. With alphaGradient
            // the alpha falls linearly with it; otherwise it is 255 for the centre row and 150 for
            // the rest.
            float distance = Math.min(1f, Math.abs(y - center) / (itemHeight * VISIBLE_ITEMS / 2f));
            textPaint.setAlpha(alphaGradient ? (int) (255 * (1 - distance)) : (row == 0 ? 255 : 150));
            // Subtracting half of descent plus ascent (ascent is negative) centres the glyphs
            // vertically on y.
            canvas.drawText(text, getWidth() / 2f, y - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
        // WRAP insets the dividers by a quarter of the width on each side.
        float left = dividerType == DividerType.FILL ? 0 : getWidth() / 4f;
        float right = getWidth() - left;
        // The dividers frame the centre row, half a row above and below the middle.
        canvas.drawLine(left, center - itemHeight / 2, right, center - itemHeight / 2, dividerPaint);
        canvas.drawLine(left, center + itemHeight / 2, right, center + itemHeight / 2, dividerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the detector reports the event as handled, the drag handling below is skipped for
        // it.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any running inertia or snap so the finger takes over.
                cancelFuture();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Uses raw screen Y, so moving the finger up raises totalScrollY and brings later
                // items to the centre.
                totalScrollY += lastY - event.getRawY();
                lastY = event.getRawY();
                invalidate();
                break;
            default:
                // Any other action, such as UP or CANCEL, snaps to the nearest row.
                smoothScroll(ACTION.DAGGLE);
                break;
        }
        return true;
    }
}

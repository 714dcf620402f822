/*
 * Captures a handwritten signature. Touch moves build a Path that is drawn live; when the finger
 * lifts, the stroke is committed to an offscreen white bitmap through cacheCanvas and the path is
 * reset. onDraw paints the bitmap first and the stroke in progress over it. Every bitmap created
 * is also appended to bitmapList, so after clearCacheBitmap the next stroke or getBitmap call
 * allocates a fresh bitmap and the list grows by one.
 */
package com.chinaums.mposplugin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 签名板：手指划过的笔迹画在白底位图上；落笔后隐藏提示、确认按钮可用
 */
public class PaintView extends View {
    public boolean isPainted = false;

    private final TextView hintView;
    private final Button okButton;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final List<Bitmap> bitmapList = new ArrayList<Bitmap>();
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;
    private float lastX;
    private float lastY;

    public PaintView(Context context, TextView hintView, Button okButton) {
        super(context);
        this.hintView = hintView;
        this.okButton = okButton;
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first real size allocates the cache; later size changes keep the existing
        // bitmap and its strokes, unscaled.
        if (w > 0 && h > 0 && cacheBitmap == null) {
            newCache(w, h);
        }
    }

    private void newCache(int w, int h) {
        cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        cacheBitmap.eraseColor(Color.WHITE);
        cacheCanvas = new Canvas(cacheBitmap);
        bitmapList.add(cacheBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cacheBitmap != null) {
            canvas.drawBitmap(cacheBitmap, 0, 0, null);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Smooths the stroke: the previous point is the control point and the curve ends
                // at the midpoint between it and the current point. For example, last (10,10) and
                // now (20,30) end the curve at (15,20).
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                // A stroke can end before onSizeChanged has given a size, so the cache is made
                // here at no less than 1x1 and createBitmap never gets a zero dimension.
                if (cacheCanvas == null) {
                    newCache(Math.max(getWidth(), 1), Math.max(getHeight(), 1));
                }
                cacheCanvas.drawPath(path, paint);
                // Clearing the live path after committing it keeps onDraw from drawing the same
                // stroke twice.
                path.reset();
                isPainted = true;
                if (hintView != null) {
                    hintView.setVisibility(View.GONE);
                }
                if (okButton != null) {
                    // Puts the confirm button in its pressed look once anything has been drawn.
                    okButton.setPressed(true);
                }
                break;
            default:
                break;
        }
        // Stored after every event, so the next MOVE uses this point as its control point.
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    /** 擦掉笔迹，重新显示提示 */
    public void clear() {
        path.reset();
        isPainted = false;
        if (cacheBitmap != null) {
            // Erases in place rather than reallocating, so the bitmap held in bitmapList and any
            // reference from getBitmap stay the same object.
            cacheBitmap.eraseColor(Color.WHITE);
        }
        if (hintView != null) {
            hintView.setVisibility(View.VISIBLE);
        }
        invalidate();
    }

    public Bitmap getBitmap() {
        if (cacheBitmap == null) {
            newCache(Math.max(getWidth(), 1), Math.max(getHeight(), 1));
        }
        return cacheBitmap;
    }

    /** 不再持有笔迹位图（由调用方回收 getBitmapList 中的位图） */
    public void clearCacheBitmap() {
        cacheBitmap = null;
        cacheCanvas = null;
    }

    public List<Bitmap> getBitmapList() {
        return bitmapList;
    }

    public boolean isBtnCanuse() {
        return isPainted;
    }
}

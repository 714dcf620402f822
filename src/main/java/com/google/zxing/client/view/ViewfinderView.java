/*
 * Draws the scanner overlay above the camera preview: a mask outside the camera's framing
 * rectangle, corner bitmaps, a gradient border, a scan-line bitmap sliding down the frame, and
 * dots for candidate result points. Geometry is computed lazily on the first onDraw that gets a
 * framing rectangle from the CameraManager, so setCameraManager must be called before the view is
 * drawn. Each onDraw advances the line, draws the points and posts a delayed invalidate, so the
 * view keeps redrawing itself. A point passed to addPossibleResultPoint is drawn large on the next
 * frame and small on the one after.
 */
package com.google.zxing.client.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.chinaums.mposplugin.DensityUtil;
import com.chinaums.mposplugin.R;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.camera.CameraManager;

import java.util.Collection;
import java.util.HashSet;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as the laser scanner animation and result points.
 *
 */
public final class ViewfinderView extends View {

    private static final int OPAQUE = 0xFF;
    /**
     * Pixels the scan line moves down per frame.
     */
    private static final int SPEEN_DISTANCE = 10;
    /**
     * Static, so every constructor call overwrites the value shared by all instances.
     */
    private static float density;
    private static final int CORNER_WIDTH = 10;
    private static final long ANIMATION_DELAY = 10L;
    private int CORNER_PADDING;

    private CameraManager cameraManager;
    private Paint paint;
    private Bitmap lineBitmap;
    private Rect src = new Rect();
    private Rect dst = new Rect();
    private final int maskColor;
    private int canvasWidth;
    private int canvasHeight;
    boolean isFirst;
    private final int resultPointColor;
    private int ScreenRate;
    /**
     * Y coordinate of the scan line's vertical centre.
     */
    private int slideTop;
    /**
     * Stays null until initParams gets a framing rectangle; onDraw uses this to decide whether
     * geometry still needs computing.
     */
    private Rect frame;
    private Rect bottomRect;
    private Rect topRect;
    private Rect rightRect;
    private Rect leftRecr;
    private Collection<ResultPoint> possibleResultPoints;
    private Collection<ResultPoint> lastPossibleResultPoints;

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A negative dp value is passed; drawRectEdges adds this to left/top and subtracts it from
        // right/bottom, so a negative result places the corners outside the frame.
        CORNER_PADDING = DensityUtil.dip2px(context, -CORNER_WIDTH);
        density = context.getResources().getDisplayMetrics().density;
        //将dp转换成像素
        ScreenRate = (int)(17 * density);
        paint = new Paint();
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.umsmpospi_viewfinder_mask);
        lineBitmap = BitmapFactory.decodeResource(resources, R.drawable.umsmpospi_scanr_line);
        // src covers the whole line bitmap, so the full image is scaled into dst.
        src.right = lineBitmap.getWidth();
        src.bottom = lineBitmap.getHeight();
        resultPointColor = resources.getColor(R.color.cscanb_title_bg);
        possibleResultPoints = new HashSet<ResultPoint>(5);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    private void initParams() {
        frame = cameraManager.getFramingRect();
        if(frame == null) {
            return;
        }

        slideTop = frame.top;

        // For a 720x1280 canvas and frame (100,200,500,600): top (0,0,720,200), left
        // (0,200,100,601), right (501,200,720,601), bottom (0,601,720,1280).
        topRect = new Rect(0, 0, canvasWidth, frame.top);
        leftRecr = new Rect(0, frame.top, frame.left, frame.bottom + 1);
        rightRect = new Rect(frame.right + 1, frame.top, canvasWidth, frame.bottom + 1);
        bottomRect = new Rect(0, frame.bottom + 1, canvasWidth, canvasHeight);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Canvas size is known only here, so setup runs on draw and is retried each frame while
        // the framing rectangle is null.
        if(frame == null) {
            canvasWidth = canvas.getWidth();
            canvasHeight = canvas.getHeight();
            initParams();

            if(frame == null) {
                return;
            }
        }
        paint.setColor(maskColor);
        canvas.drawRect(topRect, paint);
        canvas.drawRect(leftRecr, paint);
        canvas.drawRect(rightRect, paint);
        canvas.drawRect(bottomRect, paint);
        drawRectEdges(canvas, frame);
        drawBlueEdges(canvas, frame);

        slideTop += SPEEN_DISTANCE;
        // With top 200 and bottom 600, the line wraps back after 40 frames.
        if(slideTop >= frame.bottom) {
            slideTop = frame.top;
        }

        int middle = slideTop;
        dst.left = frame.left + ScreenRate;
        dst.right = frame.right - ScreenRate;
        // Centres the bitmap on slideTop at its natural height; integer halving drops one pixel
        // for odd heights.
        dst.top = middle - src.bottom / 2;
        dst.bottom = middle + src.bottom / 2;

        canvas.drawBitmap(lineBitmap, src, dst, null);

        Collection<ResultPoint> currentPossible = possibleResultPoints;
        Collection<ResultPoint> currentLast = lastPossibleResultPoints;
        if(currentPossible.isEmpty()) {
            // The previous set is still held in currentLast and drawn below, so old points
            // disappear one frame after new ones stop.
            lastPossibleResultPoints = null;
        } else {
            // A fresh set collects points for the next frame while this frame's points become the
            // "last" set, drawn smaller next time.
            possibleResultPoints = new HashSet<ResultPoint>(5);
            lastPossibleResultPoints = currentPossible;
            paint.setAlpha(OPAQUE);
            paint.setColor(resultPointColor);

            for(ResultPoint point : currentPossible) {
                // Point coordinates are treated as offsets from the frame's top-left corner.
                canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 6.0F, paint);
            }
        }
        if(currentLast != null) {
            paint.setAlpha(OPAQUE / 2);
            paint.setColor(resultPointColor);

            for(ResultPoint point : currentLast) {
                canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 3.0F, paint);
            }
        }

        // Schedules the next frame, which drives the animation.
        postInvalidateDelayed(ANIMATION_DELAY, frame.left - 10, frame.top - 10, frame.right - 10, frame.bottom - 10);
    }

    /**
     * Uses its own Paint with a diagonal gradient between two colours; each group of four
     * coordinates is one line, inset 5 px so the 10 px stroke lies inside the frame edge.
     */
    private void drawBlueEdges(Canvas canvas, Rect rect)  {
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.cscanb_boder));
        paint.setStrokeWidth(10F);
        paint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom, getResources().getColor(R.color.cscanb_boder), getResources().getColor(R.color.cscanb_boder2), Shader.TileMode.REPEAT));
        // Start and end points of the four border lines
        int[] lineCoords = new int[] {
                rect.left,      rect.top + 5,     rect.right, rect.top + 5,
                rect.right - 5, rect.top + 10,    rect.right - 5, rect.bottom,
                rect.right - 10,rect.bottom - 5,  rect.left,  rect.bottom - 5,
                rect.left + 5,  rect.bottom - 10, rect.left + 5,  rect.top + 10
        };
        // Canvas.drawLines takes floats, so the ints are copied over.
        float[] lineCoordsF = new float[lineCoords.length];
        for(int i = 0; i < lineCoords.length; i++) {
            lineCoordsF[i] = lineCoords[i];
        }
        canvas.drawLines(lineCoordsF, paint);
    }

    public void drawViewfinder() {
        invalidate();
    }

    /**
     * Adds a possible result point
     *
     * @param point point to add
     */
    public void addPossibleResultPoint(ResultPoint point) {
        possibleResultPoints.add(point);
    }

    /**
     * Decodes the four corner bitmaps on every call and recycles them after drawing; the bottom
     * pair is shifted 2 px down.
     */
    private void drawRectEdges(Canvas canvas, Rect frame) {
        paint.setColor(Color.WHITE);
        paint.setAlpha(OPAQUE);
        Resources res = this.getResources();
        Bitmap corner1 = BitmapFactory.decodeResource(res, R.drawable.scan_zs);
        Bitmap corner2 = BitmapFactory.decodeResource(res, R.drawable.scan_ys);
        Bitmap corner3 = BitmapFactory.decodeResource(res, R.drawable.scan_zx);
        Bitmap corner4 = BitmapFactory.decodeResource(res, R.drawable.scan_yx);

        canvas.drawBitmap(corner1, frame.left + CORNER_PADDING, frame.top + CORNER_PADDING, paint);
        canvas.drawBitmap(corner2, frame.right - CORNER_PADDING - corner2.getWidth(), frame.top + CORNER_PADDING, paint);
        canvas.drawBitmap(corner3, frame.left + CORNER_PADDING, frame.bottom - CORNER_PADDING - corner3.getHeight() + 2, paint);
        canvas.drawBitmap(corner4, frame.right - CORNER_PADDING - corner4.getWidth(), frame.bottom - CORNER_PADDING - corner4.getHeight() + 2, paint);

        corner1.recycle();
        corner2.recycle();
        corner3.recycle();
        corner4.recycle();

    }

}

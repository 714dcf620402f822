// Stand-in for the youth banner library (JitPack only): a frame that shows its pages one after another.
package com.youth.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {

    private ImageLoader imageLoader;
    private List<?> images = new ArrayList<Object>();
    private int delayTime = 2000;
    private int current;
    private final ImageView imageView;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            current = (current + 1) % images.size();
            show();
        }
    };

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Banner setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    /**
     * The transformer is dropped, so pages switch with no animation; the library applies it to its
     * pager's page changes.
     */
    public Banner setBannerAnimation(Class<?> transformer) {
        return this;
    }

    public Banner setDelayTime(int delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    public Banner setImages(List<?> images) {
        this.images = images;
        return this;
    }

    public Banner start() {
        current = 0;
        show();
        return this;
    }

    private void show() {
        removeCallbacks(next);
        if (imageLoader == null || images.isEmpty()) {
            return;
        }
        imageLoader.displayImage(getContext(), images.get(current), imageView);
        if (images.size() > 1) {
            postDelayed(next, delayTime);
        }
    }
}

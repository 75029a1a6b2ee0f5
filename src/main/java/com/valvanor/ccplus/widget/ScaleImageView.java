/*
 * ImageView whose height follows its width by a stored aspect ratio. Callers get a ratio from
 * calculateScale and apply it with setScale, which triggers a new layout.
 */
package com.valvanor.ccplus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * height = width / scale, scale being the image's width / height. An image taller than MIN_SCALE
 * allows is too tall: it gets MIN_SCALE and shows only its top.
 */
public class ScaleImageView extends ImageView {
    public static final float MIN_SCALE = 0.5f;

    private float scale = 1f;
    private boolean tooHeight;

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float calculateScale(int width, int height) {
        // Zero or negative sizes fall back to square. For example, 300x900 gives 0.33, which is
        // under MIN_SCALE, so the result is 0.5 and tooHeight becomes true.
        float imageScale = width > 0 && height > 0 ? (float) width / height : 1f;
        // calculateScale also changes tooHeight as a side effect, so call it before reading
        // isTooHeight.
        tooHeight = imageScale < MIN_SCALE;
        return tooHeight ? MIN_SCALE : imageScale;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
        // requestLayout makes onMeasure run again with the new ratio.
        requestLayout();
    }

    public boolean isTooHeight() {
        return tooHeight;
    }

    public void setTooHeight(boolean tooHeight) {
        this.tooHeight = tooHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored. A width of 400 at scale 0.5 measures 400x800, and at scale 2
        // it measures 400x200.
        setMeasuredDimension(width, (int) (width / scale));
    }
}

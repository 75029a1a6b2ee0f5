package com.qiyesq.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Stand-in for com.qiyesq.common.utils, which no registry here serves: Picasso transformations.
 */
public class TransformPicasso {
    /**
     * Crops the image's centre square to a circle of at most radius pixels.
     */
    public static Transformation circle(final float radius) {
        return new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                int size = Math.min(source.getWidth(), source.getHeight());
                Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                Canvas canvas = new Canvas(circle);
                canvas.translate((size - source.getWidth()) / 2f, (size - source.getHeight()) / 2f);
                canvas.drawCircle(source.getWidth() / 2f, source.getHeight() / 2f, Math.min(radius, size / 2f), paint);
                source.recycle();
                return circle;
            }

            @Override
            public String key() {
                return "circle" + radius;
            }
        };
    }
}

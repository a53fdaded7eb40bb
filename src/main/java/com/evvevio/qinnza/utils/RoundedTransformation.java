/*
 * Rounds a bitmap's corners: a clamped BitmapShader draws the source into a rounded rectangle of
 * the same size on a new bitmap, which Picasso uses in place of the source.
 */
package com.evvevio.qinnza.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds a bitmap's corners by the given radius in pixels.
 */
public class RoundedTransformation implements Transformation {
    private final float mRadius;

    public RoundedTransformation(float radius) {
        mRadius = radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // ARGB_8888 gives the output an alpha channel, so the corners cut away stay transparent.
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()),
                mRadius, mRadius, paint);
        // Picasso expects a transformation that returns a new bitmap to recycle the source.
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        // Picasso caches transformed images by this key, so each radius needs its own, e.g.
        // "rounded(8.0)".
        return "rounded(" + mRadius + ")";
    }
}

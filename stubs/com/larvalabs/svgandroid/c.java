package com.larvalabs.svgandroid;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

/**
 * Stand-in for the svg-android renderer, under the names the app calls it by: it draws no SVG but
 * a plain grey disc as the weather icon.
 */
public class c {

    public static c a(Resources resources, int resId) {
        return new c();
    }

    public PictureDrawable Ng() {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(48, 48);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY);
        canvas.drawCircle(24, 24, 20, paint);
        picture.endRecording();
        return new PictureDrawable(picture);
    }
}

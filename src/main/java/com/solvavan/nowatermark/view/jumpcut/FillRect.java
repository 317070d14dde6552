/*
 * Draws a solid, anti-aliased rectangle in one color; callers set its bounds with setBounds before
 * draw, and the same Rect object is reused on every call.
 */
package com.solvavan.nowatermark.view.jumpcut;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

class FillRect {
    private Rect bounds;
    private Paint paint;

    FillRect(int color) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        bounds = new Rect();
    }

    void setBounds(int left, int top, int right, int bottom) {
        bounds.set(left, top, right, bottom);
    }

    void draw(Canvas canvas) {
        canvas.drawRect(bounds, paint);
    }
}

/*
 * Draws an anti-aliased stroked rectangle border in one color. The stroke width is kept so callers
 * can shift the bounds by half of it, since a stroke is centered on the rectangle's edge.
 */
package com.solvavan.nowatermark.view.jumpcut;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

class OutlineRect {
    private Rect bounds;
    private Paint paint;
    private int strokeWidth;

    OutlineRect(int strokeWidth, int color) {
        this.strokeWidth = strokeWidth;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        bounds = new Rect();
    }

    int getStrokeWidth() {
        return strokeWidth;
    }

    void setBounds(int left, int top, int right, int bottom) {
        bounds.set(left, top, right, bottom);
    }

    void draw(Canvas canvas) {
        canvas.drawRect(bounds, paint);
    }
}

/*
 * Positions and draws a drawable at its intrinsic size, translating the canvas so the icon, whose
 * own bounds start at the origin, appears at the stored position. setIcon must come before
 * setPosition, getWidth or getHeight, which throw when no icon is set; draw skips silently
 * instead.
 */
package com.solvavan.nowatermark.view.jumpcut;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

class Indicator {
    private Rect bounds;
    private Drawable icon;

    Indicator() {
        bounds = new Rect();
    }

    int getHeight() {
        if (icon == null)
            throw new RuntimeException("drawable is null on indicator");
        return icon.getIntrinsicHeight();
    }

    void setPosition(int x, int y) {
        bounds.set(x, y, x + getWidth(), y + getHeight());
    }

    void draw(Canvas canvas) {
        if (icon == null)
            return;
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        icon.draw(canvas);
        canvas.restore();
    }

    void setIcon(Drawable drawable) {
        icon = drawable;
        icon.setBounds(0, 0, getWidth(), getHeight());
    }

    Rect getBounds() {
        return bounds;
    }

    int getWidth() {
        if (icon == null)
            throw new RuntimeException("drawable is null on indicator");
        return icon.getIntrinsicWidth();
    }
}

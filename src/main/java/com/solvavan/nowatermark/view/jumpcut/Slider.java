/*
 * Draws a drawable handle at its intrinsic size and tests touches against a separate hit area.
 * layout sets both the drawn bounds and the hit bounds; setPressed toggles the selected drawable
 * state so a state-list icon can show the pressed look.
 */
package com.solvavan.nowatermark.view.jumpcut;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

class Slider {
    private static final int[] SELECTED_STATE = {android.R.attr.state_selected};
    private static final int[] EMPTY_STATE = {};
    private Drawable icon;
    private Rect bounds;
    private Rect hitBounds;

    Slider() {
        bounds = new Rect();
        hitBounds = new Rect();
    }

    int getHeight() {
        if (icon == null)
            throw new RuntimeException("drawable is null on slider");
        return icon.getIntrinsicHeight();
    }

    void layout(int x, int y, int inset) {
        bounds.set(x, y, x + getWidth(), y + getHeight());

        hitBounds.set(bounds);
        // Rect.inset with a negative dx widens the hit area by that many pixels on each side;
        // Section passes -gap, so a 20 px icon with a 10 px gap accepts touches over 40 px.
        hitBounds.inset(inset, 0);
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

    void setPressed(boolean selected) {
        icon.setState(selected ? SELECTED_STATE : EMPTY_STATE);
    }

    boolean contains(int x, int y) {
        return hitBounds.contains(x, y);
    }

    Rect getBounds() {
        return bounds;
    }

    int getWidth() {
        if (icon == null)
            throw new RuntimeException("drawable is null on slider");
        return icon.getIntrinsicWidth();
    }
}

/*
 * Shows an image with a draggable crop frame on top and reports the chosen area in bitmap pixels.
 * On each layout, the frame and its bounds are reset to the area the image covers on screen. Touch
 * events go to the inner CropRegion, which picks a handle on touch down and then resizes or moves
 * the frame on each move. Each frame is drawn as a dimmed mask with a clear hole, a border, thirds
 * guides, corner and midpoint markers, and a centred size label. When a ratio is fixed through
 * setCropRatio, only the corner handles and the whole-frame drag can be used.
 */
package com.solvavan.nowatermark.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.solvavan.nowatermark.R;

public class ImageCropView extends AppCompatImageView {
    private final int frameColor;
    private final int cornerColor;

    private Paint borderPaint;
    private Paint maskPaint;
    private TextPaint textPaint;
    /**
     * Holds the frame's current edges and bounds in view pixels; onDraw, onLayout, onTouchEvent
     * and the public getters all read or write this one instance.
     */
    private CropRegion cropRegion;

    /**
     * Set on the first move event that changes or drags the frame, and never cleared after that.
     */
    private boolean moved;
    /**
     * Smallest frame side in view pixels. onLayout recomputes it, and every resize check in
     * onTouchMove and setCropRatio compares against it.
     */
    private int minCropSize = 60;

    public ImageCropView(Context context) {
        super(context);
        frameColor = getResources().getColor(R.color.colorAccent);
        cornerColor = getResources().getColor(R.color.colorAccent);
        initPaints();
    }

    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        frameColor = getResources().getColor(R.color.colorAccent);
        cornerColor = getResources().getColor(R.color.colorAccent);
        initPaints();
    }

    public ImageCropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        frameColor = getResources().getColor(R.color.colorAccent);
        cornerColor = getResources().getColor(R.color.colorAccent);
        initPaints();
    }

    /**
     * Frame state and hit testing. left/top/right/bottom are the frame, and the min/max fields are
     * the image bounds it must stay inside.
     */
    private class CropRegion {
        int left, top, right, bottom;
        int minLeft, minTop, maxRight, maxBottom;

        // 0-3: corners, 4-7: edge midpoints, 101: whole region drag, -1: none
        int activeHandle = -1;
        /**
         * Hit radius in view pixels: a handle is hit inside a 60x60 square centred on it.
         */
        int touchSlop = 30;

        float lastTouchX, lastTouchY;
        boolean fixedRatio;
        /**
         * Height divided by width. A value of 0.5 makes the frame half as tall as it is wide.
         */
        float aspectRatio = 1;
        /**
         * Bitmap pixels per view pixel once onLayout has run for a BitmapDrawable. getCropRect and
         * drawSizeText multiply by it.
         */
        float scale;

        private void resetHandle() {
            activeHandle = -1;
        }

        /**
         * Moves the whole frame by the pointer's movement since the last event, keeping its width
         * and height the same.
         */
        private void drag(float x, float y) {
            int offsetX = (int) (x - lastTouchX);
            int offsetY = (int) (y - lastTouchY);

            // When a step would cross a bound, the frame stops flush against it and the opposite
            // edge moves the same amount. With minLeft 0, left 10 and a step of -25, both edges
            // move by -10.
            if (left + offsetX < minLeft) {
                right -= (left - minLeft);
                left = minLeft;
            } else if (right + offsetX > maxRight) {
                left += (maxRight - right);
                right = maxRight;
            } else {
                left += offsetX;
                right += offsetX;
            }

            if (top + offsetY < minTop) {
                bottom -= (top - minTop);
                top = minTop;
            } else if (bottom + offsetY > maxBottom) {
                top += (maxBottom - bottom);
                bottom = maxBottom;
            } else {
                top += offsetY;
                bottom += offsetY;
            }

            // Saving the point makes the next call measure movement from this event rather than
            // from touch down.
            lastTouchX = x;
            lastTouchY = y;
        }

        /**
         * Compares each axis separately, so the hit area is a square, not a circle.
         */
        private boolean isNearPoint(int left, int top, float x, float y) {
            return Math.abs(x - left) < touchSlop && Math.abs(y - top) < touchSlop;
        }

        /**
         * Picks a handle in priority order: corners, then edge midpoints, then the interior. On a
         * small frame where these areas overlap, a corner wins. Returns false when nothing is hit.
         */
        private boolean onTouchDown(float x, float y) {
            lastTouchX = x;
            lastTouchY = y;
            if (isNearPoint(left, top, x, y)) {
                activeHandle = 0;
                return true;
            } else if (isNearPoint(right, top, x, y)) {
                activeHandle = 1;
                return true;
            } else if (isNearPoint(right, bottom, x, y)) {
                activeHandle = 2;
                return true;
            } else if (isNearPoint(left, bottom, x, y)) {
                activeHandle = 3;
                return true;
            }
            // Edge midpoints can only be grabbed when the ratio is free, matching the markers
            // drawn in drawCropOverlay.
            if (!fixedRatio) {
                if (isNearPoint(left + (right - left) / 2, top, x, y)) {
                    activeHandle = 4;
                    return true;
                } else if (isNearPoint(right, top + (bottom - top) / 2, x, y)) {
                    activeHandle = 5;
                    return true;
                } else if (isNearPoint(left + (right - left) / 2, bottom, x, y)) {
                    activeHandle = 6;
                    return true;
                } else if (isNearPoint(left, top + (bottom - top) / 2, x, y)) {
                    activeHandle = 7;
                    return true;
                }
            }
            // The interior test uses strict inequalities, so a touch exactly on an edge outside
            // every handle square is not treated as a drag.
            if (x > left && x < right && y > top && y < bottom) {
                activeHandle = 101;
                return true;
            }
            return false;
        }

        /**
         * Applies the move to the active handle and returns true whenever a handle is active, even
         * if the move was rejected. This keeps the gesture with this view.
         */
        private boolean onTouchMove(float x, float y) {
            if (activeHandle >= 0) {
                // With a fixed ratio, the pointer's y is ignored. The new width comes from x and
                // the height from width times aspectRatio, so only corners 0 to 3 are handled
                // here.
                if (fixedRatio) {
                    int currentHeight;
                    switch (activeHandle) {
                        case 0:
                            // Corner 0 keeps the bottom-right point fixed. With aspectRatio 0.5
                            // and right - x = 200, the height is 100 and top becomes bottom - 100.
                            currentHeight = (int) ((right - x) * aspectRatio);
                            int h1 = bottom - currentHeight;
                            // The move is applied only if all four checks pass. Otherwise this
                            // event leaves the frame unchanged, so it cannot leave the bounds or
                            // shrink below minCropSize.
                            if (right - x > minCropSize && x > minLeft && currentHeight > minCropSize && h1 > minTop) {
                                left = (int) x;
                                top = h1;
                            }
                            break;
                        case 1:
                            currentHeight = (int) ((x - left) * aspectRatio);
                            int h2 = bottom - currentHeight;
                            if (x - left > minCropSize && x < maxRight && currentHeight > minCropSize && h2 > minTop) {
                                right = (int) x;
                                top = h2;
                            }
                            break;
                        case 2:
                            currentHeight = (int) ((x - left) * aspectRatio);
                            int h3 = top + currentHeight;
                            if (x - left > minCropSize && x < maxRight && currentHeight > minCropSize && h3 < maxBottom) {
                                right = (int) x;
                                bottom = h3;
                            }
                            break;
                        case 3:
                            currentHeight = (int) ((right - x) * aspectRatio);
                            int h4 = top + currentHeight;
                            if (right - x > minCropSize && x > minLeft && currentHeight > minCropSize && h4 < maxBottom) {
                                left = (int) x;
                                bottom = h4;
                            }
                            break;
                    }
                } else {
                    // In free mode each axis is checked on its own, so a corner stopped on one
                    // axis can still move on the other.
                    switch (activeHandle) {
                        case 0:
                            if (right - x > minCropSize && x > minLeft) {
                                left = (int) x;
                            }
                            if (bottom - y > minCropSize && y > minTop) {
                                top = (int) y;
                            }
                            break;
                        case 1:
                            if (x - left > minCropSize && x < maxRight) {
                                right = (int) x;
                            }
                            if (bottom - y > minCropSize && y > minTop) {
                                top = (int) y;
                            }
                            break;
                        case 2:
                            if (x - left > minCropSize && x < maxRight) {
                                right = (int) x;
                            }
                            if (y - top > minCropSize && y < maxBottom) {
                                bottom = (int) y;
                            }
                            break;
                        case 3:
                            if (right - x > minCropSize && x > minLeft) {
                                left = (int) x;
                            }
                            if (y - top > minCropSize && y < maxBottom) {
                                bottom = (int) y;
                            }
                            break;
                        case 4:
                            if (bottom - y > minCropSize && y > minTop) {
                                top = (int) y;
                            }
                            break;
                        case 5:
                            if (x - left > minCropSize && x < maxRight) {
                                right = (int) x;
                            }
                            break;
                        case 6:
                            if (y - top > minCropSize && y < maxBottom) {
                                bottom = (int) y;
                            }
                            break;
                        case 7:
                            if (right - x > minCropSize && x > minLeft) {
                                left = (int) x;
                            }
                            break;
                    }
                }
                // A whole-frame drag matches no switch case above and is handled here in both
                // modes.
                if (activeHandle == 101) {
                    drag(x, y);
                }
                return true;
            }
            return false;
        }
    }

    private void drawVerticalGuide(int x, Canvas canvas) {
        canvas.drawLine(x, cropRegion.top, x, cropRegion.bottom, borderPaint);
    }

    private void drawHorizontalGuide(int y, Canvas canvas) {
        canvas.drawLine(cropRegion.left, y, cropRegion.right, y, borderPaint);
    }

    private void drawCropOverlay(Canvas canvas) {
        // Draws the mask on a separate layer so that CLEAR removes only the mask inside the frame
        // and not the image below. restoreToCount then blends the layer onto the view.
        int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), maskPaint, Canvas.ALL_SAVE_FLAG);
        canvas.drawRect(0, 0, getWidth(), getHeight(), maskPaint);
        // Filling the whole view first and then clearing the frame leaves the dim colour only
        // outside the crop area.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRect(cropRegion.left, cropRegion.top, cropRegion.right, cropRegion.bottom, maskPaint);
        // The xfermode is cleared because maskPaint is reused. Without this, the next frame's
        // full-view fill would clear instead of dim.
        maskPaint.setXfermode(null);
        canvas.restoreToCount(sc);

        // borderPaint is shared by the border, guides and markers, so its width and colour are set
        // again before each group.
        borderPaint.setStrokeWidth(4.0f);
        borderPaint.setColor(frameColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        int cropWidth = cropRegion.right - cropRegion.left;
        int cropHeight = cropRegion.bottom - cropRegion.top;
        canvas.drawRect(cropRegion.left, cropRegion.top, cropRegion.right, cropRegion.bottom, borderPaint);

        borderPaint.setStrokeWidth(1.0f);
        // Thirds guides use integer division. With a width of 301, they fall at left + 100 and
        // left + 200.
        drawVerticalGuide(cropRegion.left + cropWidth / 3, canvas);
        drawVerticalGuide(cropRegion.left + cropWidth / 3 * 2, canvas);
        drawHorizontalGuide(cropRegion.top + cropHeight / 3, canvas);
        drawHorizontalGuide(cropRegion.top + cropHeight / 3 * 2, canvas);

        borderPaint.setTextAlign(Paint.Align.CENTER);
        borderPaint.setColor(cornerColor);

        // Each corner marker is two strokes that run 30 px along the edges and stick out 5 px past
        // the corner.
        borderPaint.setStrokeWidth(10.0f);
        //上横
        canvas.drawLine(cropRegion.left - 5, cropRegion.top, cropRegion.left + 30, cropRegion.top, borderPaint);
        //上左
        canvas.drawLine(cropRegion.left, cropRegion.top - 5, cropRegion.left, cropRegion.top + 30, borderPaint);

        //上横
        canvas.drawLine(cropRegion.right - 30, cropRegion.top, cropRegion.right + 5, cropRegion.top, borderPaint);
        //上右
        canvas.drawLine(cropRegion.right, cropRegion.top - 5, cropRegion.right, cropRegion.top + 30, borderPaint);

        //下横
        canvas.drawLine(cropRegion.right - 30, cropRegion.bottom, cropRegion.right + 5, cropRegion.bottom, borderPaint);
        //下右
        canvas.drawLine(cropRegion.right, cropRegion.bottom - 30, cropRegion.right, cropRegion.bottom + 5, borderPaint);

        //下横
        canvas.drawLine(cropRegion.left - 5, cropRegion.bottom, cropRegion.left + 30, cropRegion.bottom, borderPaint);
        //下左
        canvas.drawLine(cropRegion.left, cropRegion.bottom - 30, cropRegion.left, cropRegion.bottom + 5, borderPaint);

        // The 50 px midpoint bars are drawn only in free mode, the same condition onTouchDown uses
        // to hit-test midpoints.
        if (!cropRegion.fixedRatio) {
            //上
            canvas.drawLine(cropRegion.left + cropWidth / 2 - 25, cropRegion.top, cropRegion.left + cropWidth / 2 + 25, cropRegion.top, borderPaint);
            //右
            canvas.drawLine(cropRegion.right, cropRegion.top + cropHeight / 2 - 25, cropRegion.right, cropRegion.top + cropHeight / 2 + 25, borderPaint);
            //下
            canvas.drawLine(cropRegion.left + cropWidth / 2 - 25, cropRegion.bottom, cropRegion.left + cropWidth / 2 + 25, cropRegion.bottom, borderPaint);
            //左
            canvas.drawLine(cropRegion.left, cropRegion.top + cropHeight / 2 - 25, cropRegion.left, cropRegion.top + cropHeight / 2 + 25, borderPaint);
        }
    }

    private void initPaints() {
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setDither(true);

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setDither(true);
        // A translucent black used for the dimmed area outside the frame.
        maskPaint.setColor(0x90000000);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(frameColor);

        cropRegion = new CropRegion();
        moved = false;
    }

    /**
     * Works out where the drawable sits on screen from the image matrix's scale and translation
     * plus padding, clipped to the view. For a 1000x500 image scaled by 0.6 and moved 40 down, it
     * gives (0, 40, 600, 340). Returns an empty rect when there is no drawable.
     */
    private RectF getBitmapRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return new RectF();
        }
        final float[] matrixValues = new float[9];
        getImageMatrix().getValues(matrixValues);
        final float scaleX = matrixValues[Matrix.MSCALE_X];
        final float scaleY = matrixValues[Matrix.MSCALE_Y];
        final float leftOffset = matrixValues[Matrix.MTRANS_X] + getPaddingLeft();
        final float topOffset = matrixValues[Matrix.MTRANS_Y] + getPaddingTop();

        if (cropRegion != null) {
            // Stores the view-per-bitmap scale. For a BitmapDrawable, onLayout replaces it right
            // after with the inverse, bitmap-per-view.
            cropRegion.scale = scaleX;
        }

        final int intrinsicWidth = drawable.getIntrinsicWidth();
        final int intrinsicHeight = drawable.getIntrinsicHeight();
        final int width = Math.round(intrinsicWidth * scaleX);
        final int height = Math.round(intrinsicHeight * scaleY);
        // Negative offsets are clamped to 0 and the far edges to the view size, so the rect never
        // goes outside the view.
        final float left = Math.max(leftOffset, 0);
        final float top = Math.max(topOffset, 0);
        final float right = Math.min(width + left, getWidth());
        final float bottom = Math.min(height + top, getHeight());
        return new RectF(left, top, right, bottom);
    }

    /**
     * A positive ratio fits the largest centred frame of that height-to-width ratio inside the
     * image bounds and fixes the ratio. A zero or negative ratio frees it and keeps the current
     * frame. Returns false, changing nothing, when the fitted frame would be smaller than
     * minCropSize on either side.
     */
    public boolean setCropRatio(float ratio) {
        if (cropRegion != null) {
            if (ratio > 0) {
                cropRegion.fixedRatio = true;
                int width = cropRegion.maxRight - cropRegion.minLeft;
                int height = cropRegion.maxBottom - cropRegion.minTop;
                int heightAtFullWidth = (int) (width * ratio);
                int widthAtFullHeight = (int) (height / ratio);
                int left, right, top, bottom;
                // heightAtFullWidth is the height needed at full width. For a 600x400 image, ratio 0.5
                // needs 300 and fits, giving a top inset of 50. Ratio 1 needs 600 and does not
                // fit, so width becomes 400 with a left inset of 100.
                if (heightAtFullWidth < height) {
                    left = cropRegion.minLeft;
                    right = cropRegion.maxRight;
                    top = cropRegion.minTop + (height - heightAtFullWidth) / 2;
                    bottom = top + heightAtFullWidth;
                } else {
                    top = cropRegion.minTop;
                    bottom = cropRegion.maxBottom;
                    left = cropRegion.minLeft + (width - widthAtFullHeight) / 2;
                    right = left + widthAtFullHeight;
                }

                // fixedRatio was already set above, so a rejected ratio still leaves the ratio
                // mode on with the previous aspectRatio and frame.
                if (bottom - top < minCropSize || right - left < minCropSize) {
                    return false;
                }
                cropRegion.aspectRatio = ratio;
                cropRegion.left = left;
                cropRegion.right = right;
                cropRegion.top = top;
                cropRegion.bottom = bottom;
            } else {
                // Only the mode changes here. The current frame and aspectRatio are kept and
                // reused if a ratio is fixed again.
                cropRegion.fixedRatio = false;
            }

            invalidate();
        }

        return true;
    }

    public boolean isMoved() {
        return moved;
    }

    /**
     * Returns {x, y, width, height} of the frame in bitmap pixels, measured from the image's
     * top-left. With a scale of 2 and left 50 px past minLeft, x is 100. Values are truncated.
     */
    public int[] getCropRect() {
        int right = cropRegion.right, left = cropRegion.left;
        float scale = cropRegion.scale;
        int bottom = cropRegion.bottom, top = cropRegion.top;
        int sx = (int) ((left - cropRegion.minLeft) * scale);
        int sy = (int) ((top - cropRegion.minTop) * scale);
        int width = (int) ((right - left) * scale);
        int height = (int) ((bottom - top) * scale);
        return new int[]{sx, sy, width, height};
    }

    /**
     * Returns null when there is no drawable or it is not a BitmapDrawable.
     */
    public Bitmap getImageBitmap() {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCropOverlay(canvas);
        drawSizeText(canvas);
    }

    /**
     * Labels the frame's size in bitmap pixels at its centre. The width is rounded and the height
     * rounded up.
     */
    private void drawSizeText(Canvas canvas) {
        int w = cropRegion.right - cropRegion.left;
        int h = cropRegion.bottom - cropRegion.top;
        String wh = Math.round(w * cropRegion.scale) + "x" + (int) Math.ceil(h * cropRegion.scale);
        float textWidth = textPaint.measureText(wh);
        int x = (int) (cropRegion.left + w / 2 - textWidth / 2);
        // Adding half of the negated (ascent + descent) to the centre places the baseline so the
        // text is centred vertically.
        int y = (int) (cropRegion.top + h / 2 - (textPaint.descent() + textPaint.ascent()) / 2);
        canvas.drawText(wh, x, y, textPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Each layout resets the frame to cover the whole displayed image, so any earlier user
        // changes are dropped.
        RectF rect = getBitmapRect();
        cropRegion.left = (int) rect.left;
        cropRegion.minLeft = cropRegion.left;
        cropRegion.top = (int) rect.top;
        cropRegion.minTop = cropRegion.top;
        cropRegion.right = (int) rect.right;
        cropRegion.maxRight = cropRegion.right;
        cropRegion.bottom = (int) rect.bottom;
        cropRegion.maxBottom = cropRegion.bottom;

        Drawable drawable = getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            // Bitmap width divided by displayed width. A 1200 px bitmap shown 600 px wide gives 2.
            cropRegion.scale = bitmapDrawable.getIntrinsicWidth() / (0f + cropRegion.maxRight - cropRegion.minLeft);
            // Keeps the frame at least 20 bitmap pixels wide but never under 60 view pixels. A
            // scale of 0.25 gives 80, and a scale of 2 gives 10, raised to 60.
            minCropSize = (int) (20 / cropRegion.scale);
            if (minCropSize <= 60) {
                minCropSize = 60;
            }
        }

        // Refits the fixed ratio inside the new bounds, since the reset above filled the whole
        // image.
        if (cropRegion.fixedRatio) {
            setCropRatio(cropRegion.aspectRatio);
        }

        // Text size is 5 percent of the displayed image width.
        textPaint.setTextSize((cropRegion.maxRight - cropRegion.minLeft) * 0.05f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        // Returning true for a hit on touch down makes the view receive the moves that follow. A
        // miss is passed to the superclass.
        if (action == MotionEvent.ACTION_DOWN) {
            if (!cropRegion.onTouchDown(x, y)) {
                return super.onTouchEvent(event);
            }
        } else if (MotionEvent.ACTION_MOVE == action) {
            // A move outside any active handle is passed to the superclass instead of being
            // consumed.
            if (cropRegion.onTouchMove(x, y)) {
                moved = true;
                invalidate();
            } else {
                return super.onTouchEvent(event);
            }
        } else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
            // Clearing the handle makes later moves without a new touch-down hit return false.
            cropRegion.resetHandle();
        }
        return true;
    }

}

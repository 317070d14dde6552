/*
 * Draws a crop box over the area where a source of the size given to setSource fits inside the
 * view, and maps that box back to source pixels. The view dims everything outside the box and adds
 * a thirds grid, corner marks and a size label, but it does not draw the image itself. setSource
 * stores the size and requests a layout. onLayout fits the source into the view, resets the box to
 * that fitted rect, and derives the source-per-view scale and the minimum box size. On each touch,
 * the inner SelectionBox's pressAt picks a handle on down and dragTo moves or resizes the box on
 * each move. getCropRect returns the box as an even-sized x, y, width and height in source pixels.
 */
package com.solvavan.nowatermark.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.transfer.AppUtils;

/**
 * 裁剪View
 */

public class CropView extends View {
    /**
     * Stays null until setSource is called; until then getCropRect returns null and the displayed
     * image rect is empty.
     */
    private SourceSize source;
    /* 绘图Paint */
    private Paint linePaint;

    /* 调色板Paint */
    private Paint dimPaint;
    /* 文字显示Paint */
    private Paint textPaint;
    /* 坐标 */
    private SelectionBox cropBox;

    /**
     * These field initializers run before the constructor body calls initPaints, so textPaint can
     * already use strokeColor.
     */
    private final int strokeColor = getResources().getColor(R.color.colorPrimary);
    private final int cornerColor = getResources().getColor(R.color.colorPrimary);

    /* 最小尺寸 */
    private int minSize = 100;

    /* 选框是否被拖动过 */
    private boolean modified;

    /* 默认选中框选中模式 0 - 无比例，1 - 一比一*/
    private int defaultSelectedMode = 0;

    /**
     * Pixel size of the source image, as given to setSource.
     */
    private class SourceSize {
        private int width;
        private int height;
    }

    /**
     * Holds the box and its limits in view pixels. minLeft to maxBottom are the displayed image
     * bounds set in onLayout. scale converts view pixels to source pixels. aspectRatio is height
     * divided by width and is used only while fixedRatio is set. activeHandle keeps the handle
     * chosen by pressAt until resetHandle clears it.
     */
    private class SelectionBox {
        /* 比例 */
        float aspectRatio = 1;
        /* 图片缩放比例 */
        float scale;
        /* 是否定比例 */
        boolean fixedRatio;
        /* 控制坐标 */
        int left, top, right, bottom;
        /* 边界坐标 */
        int minLeft, minTop, maxRight, maxBottom;
        /* Touch 坐标 */
        float lastX, lastY;
        /* 拖拽点标识（0-左上角，1-右上角，2-右下角，3-左下角，4-上中点，5-右中点，6-下中点，7-左中点，101-移动） */
        int activeHandle = -1;
        /* 默认Hander范围 */
        int touchSlop = 130;
        /* touch 触摸盲区 */
        int touchPadding = AppUtils.dipToPx(10f);

        /**
         * Called on ACTION_UP and ACTION_CANCEL, so dragTo ignores moves until the next pressAt
         * picks a handle.
         */
        private void resetHandle() {
            activeHandle = -1;

        }

        /**
         * Shifts the box by the finger's travel since the last event and keeps its size. If the
         * shift would cross a bound, the box is pushed against that bound instead. With left 50,
         * right 250, minLeft 40 and offsetX -30, right becomes 240 and left 40, so the box is
         * still 200 wide. Each axis is clamped on its own.
         */
        private void moveBy(float formX, float formY) {
            int offsetX = (int) (formX - lastX);
            int offsetY = (int) (formY - lastY);
            if (left + offsetX < minLeft) {
                right = right - (left - minLeft);
                left = minLeft;
            } else if (right + offsetX > maxRight) {
                left = left + (maxRight - right);
                right = maxRight;
            } else {
                left += offsetX;
                right += offsetX;
            }

            if (top + offsetY < minTop) {
                bottom = bottom - (top - minTop);
                top = minTop;
            } else if (bottom + offsetY > maxBottom) {
                top = top + (maxBottom - bottom);
                bottom = maxBottom;
            } else {
                top += offsetY;
                bottom += offsetY;
            }
            // Storing the point makes the next offset count from this event rather than from the
            // press point.
            lastX = formX;
            lastY = formY;
        }

        /**
         * The zone is a square, not a circle: the point counts only when it lies strictly within
         * touchSlop pixels on both axes.
         */
        private boolean isNearPoint(int pX, int pY, float tX, float tY) {
            if (Math.abs(tX - pX) < touchSlop
                    && Math.abs(tY - pY) < touchSlop) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Returns false only when no handle is active. Otherwise it returns true, even if every
         * guard below rejects the point and the box stays as it was. In free mode, a moved edge is
         * taken only while the box stays larger than minSize and the edge stays strictly inside
         * the bounds. A rejected axis does not stop the other axis.
         */
        private boolean dragTo(float formX, float formY) {
            if (activeHandle < 0) {
                return false;
            }
            if (!fixedRatio) {
                if (activeHandle == 0) {
                    //左上角
                    if (right - formX > minSize && formX > minLeft) {
                        left = (int) formX;
                    }
                    if (bottom - formY > minSize && formY > minTop) {
                        top = (int) formY;
                    }
                } else if (activeHandle == 1) {
                    //右上角
                    if (formX - left > minSize && formX < maxRight) {
                        right = (int) formX;
                    }
                    if (bottom - formY > minSize && formY > minTop) {
                        top = (int) formY;
                    }
                } else if (activeHandle == 2) {
                    //右下角
                    if (formX - left > minSize && formX < maxRight) {
                        right = (int) formX;
                    }
                    if (formY - top > minSize && formY < maxBottom) {
                        bottom = (int) formY;
                    }
                } else if (activeHandle == 3) {
                    //左下角
                    if (right - formX > minSize && formX > minLeft) {
                        left = (int) formX;
                    }
                    if (formY - top > minSize && formY < maxBottom) {
                        bottom = (int) formY;
                    }
                } else if (activeHandle == 4) {
                    //顶部中心点
                    if (bottom - formY > minSize && formY > minTop) {
                        top = (int) formY;
                    }
                } else if (activeHandle == 5) {
                    //右边中心点
                    if (formX - left > minSize && formX < maxRight) {
                        right = (int) formX;
                    }
                } else if (activeHandle == 6) {
                    //底部中心点Y
                    if (formY - top > minSize && formY < maxBottom) {
                        bottom = (int) formY;
                    }
                } else if (activeHandle == 7) {
                    //左边中心点
                    if (right - formX > minSize && formX > minLeft) {
                        left = (int) formX;
                    }
                }
            } else {
                // With a fixed ratio only corners resize: the opposite side stays put and height
                // follows width. With right 600, formX 200 and aspectRatio 1.5, width 400 gives
                // height 600. top then becomes bottom - 600, but only if that stays above minTop.
                if (activeHandle == 0) {
                    //左上角
                    int height = (int) ((right - formX) * aspectRatio);
                    if (right - formX > minSize
                            && formX > minLeft
                            && height > minSize
                            && (bottom - height) > minTop) {
                        left = (int) formX;
                        top = bottom - height;
                    }
                } else if (activeHandle == 1) {
                    //右上角
                    int height = (int) ((formX - left) * aspectRatio);
                    if (formX - left > minSize && formX < maxRight && height > minSize && (bottom - height) > minTop) {
                        right = (int) formX;
                        top = bottom - height;
                    }
                } else if (activeHandle == 2) {
                    //右下角
                    int height = (int) ((formX - left) * aspectRatio);
                    if (formX - left > minSize && formX < maxRight && height > minSize && (top + height) < maxBottom) {
                        right = (int) formX;
                        bottom = top + height;
                    }
                } else if (activeHandle == 3) {
                    //左下角
                    int height = (int) ((right - formX) * aspectRatio);
                    if (right - formX > minSize && formX > minLeft && height > minSize && (top + height) < maxBottom) {
                        left = (int) formX;
                        bottom = top + height;
                    }
                }
            }
            // The move handle is checked outside the ratio branches, so moving works in both
            // modes.
            if (activeHandle == 101) {
                //拖动整个选框
                moveBy(formX, formY);
            }

            return true;
        }

        /**
         * Records the press point for moveBy, then picks a handle. The interior, inset by
         * touchPadding, is tested first, so a press deeper than touchPadding inside the box always
         * moves it, even where the wider corner zones overlap. Corners are tested next in the
         * order top-left, top-right, bottom-right, bottom-left, so on a small box the earlier
         * corner wins where zones overlap.
         */
        private boolean pressAt(float formX, float formY) {
            lastX = formX;
            lastY = formY;
            if (formX > left + touchPadding
                    && formX < right - touchPadding
                    && formY > top + touchPadding
                    && formY < bottom - touchPadding) {
                //点击选框内部
                activeHandle = 101;
                return true;
            }
            if (isNearPoint(left, top, formX, formY)) {
                //点击左上角
                activeHandle = 0;
                return true;
            } else if (isNearPoint(right, top, formX, formY)) {
                //点击右上角
                activeHandle = 1;
                return true;
            } else if (isNearPoint(right, bottom, formX, formY)) {
                //点击右下角
                activeHandle = 2;
                return true;
            } else if (isNearPoint(left, bottom, formX, formY)) {
                //点击左下角
                activeHandle = 3;
                return true;
            }
            // Edge midpoints act as handles only in free mode. This matches the midpoint bars
            // drawCropFrame draws and the fixed branch of dragTo, which has no cases for them.
            if (!fixedRatio) {
                if (isNearPoint(left + (right - left) / 2, top, formX, formY)) {
                    //点击上中点
                    activeHandle = 4;
                    return true;
                } else if (isNearPoint(right, top + (bottom - top) / 2, formX, formY)) {
                    //点击右中点
                    activeHandle = 5;
                    return true;
                } else if (isNearPoint(left + (right - left) / 2, bottom, formX, formY)) {
                    //下中点
                    activeHandle = 6;
                    return true;
                } else if (isNearPoint(left, top + (bottom - top) / 2, formX, formY)) {
                    //点击左中点
                    activeHandle = 7;
                    return true;
                }
            }

            // A false result leaves activeHandle as it was, and onTouchEvent then passes the event
            // to View.
            return false;
        }
    }

    public CropView(Context context) {
        super(context);
        initPaints();
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void drawHorizontalLine(int y, Canvas canvas) {
        canvas.drawLine(cropBox.left, y, cropBox.right, y, linePaint);
    }

    /**
     * The whole view is filled on an offscreen layer, the box area is cleared with CLEAR, and
     * restoring the layer composites the result, so only the area outside the box is dimmed.
     */
    private void drawCropFrame(Canvas canvas) {
        int saverCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), dimPaint, Canvas.ALL_SAVE_FLAG);
        canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
        dimPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRect(cropBox.left, cropBox.top, cropBox.right, cropBox.bottom, dimPaint);
        // dimPaint is reused for the next frame's full fill, so its xfermode must be reset here.
        dimPaint.setXfermode(null);
        canvas.restoreToCount(saverCount);
        // linePaint is shared by all the strokes, so width, colour and style are set again before
        // each group of lines.
        linePaint.setStrokeWidth(4);
        linePaint.setColor(strokeColor);
        linePaint.setStyle(Paint.Style.STROKE);
        int imgWidth = cropBox.right - cropBox.left;
        int imgHeight = cropBox.bottom - cropBox.top;

        canvas.drawRect(cropBox.left, cropBox.top, cropBox.right, cropBox.bottom, linePaint);

        //Draw three columns and three rows.
        linePaint.setStrokeWidth(1);
        // Grid positions use integer division: with a 301-pixel width, the lines fall at left +
        // 100 and left + 200.
        drawVerticalLine(cropBox.left + imgWidth / 3, canvas);
        drawVerticalLine(cropBox.left + imgWidth / 3 * 2, canvas);
        drawHorizontalLine(cropBox.top + imgHeight / 3, canvas);
        drawHorizontalLine(cropBox.top + imgHeight / 3 * 2, canvas);

        //Draw four corner.
        linePaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(cornerColor);
        // Each corner mark overhangs its corner by 5 pixels and runs 30 pixels along the edge.
        linePaint.setStrokeWidth(10);
        //topleft-horizontal
        canvas.drawLine(cropBox.left - 5, cropBox.top, cropBox.left + 30, cropBox.top, linePaint);
        //topleft-vertical
        canvas.drawLine(cropBox.left, cropBox.top - 5, cropBox.left, cropBox.top + 30, linePaint);

        //topright-horizontal
        canvas.drawLine(cropBox.right - 30, cropBox.top, cropBox.right + 5, cropBox.top, linePaint);
        //topright-vertical
        canvas.drawLine(cropBox.right, cropBox.top - 5, cropBox.right, cropBox.top + 30, linePaint);

        //bottomright-horizontal
        canvas.drawLine(cropBox.right - 30, cropBox.bottom, cropBox.right + 5, cropBox.bottom, linePaint);
        //bottomright-vertical
        canvas.drawLine(cropBox.right, cropBox.bottom - 30, cropBox.right, cropBox.bottom + 5, linePaint);

        //bottomleft-horizontal
        canvas.drawLine(cropBox.left - 5, cropBox.bottom, cropBox.left + 30, cropBox.bottom, linePaint);
        //bottomleft-vertical
        canvas.drawLine(cropBox.left, cropBox.bottom - 30, cropBox.left, cropBox.bottom + 5, linePaint);

        // The 50-pixel midpoint bars appear only in free mode, where pressAt accepts midpoint
        // handles.
        if (!cropBox.fixedRatio) {
            //top-center-horizontal
            canvas.drawLine(cropBox.left + imgWidth / 2 - 25, cropBox.top, cropBox.left + imgWidth / 2 + 25, cropBox.top, linePaint);
            // bottom-center-horizontal
            canvas.drawLine(cropBox.left + imgWidth / 2 - 25, cropBox.bottom, cropBox.left + imgWidth / 2 + 25, cropBox.bottom, linePaint);
            // left-center-vertical
            canvas.drawLine(cropBox.left, cropBox.top + imgHeight / 2 - 25, cropBox.left, cropBox.top + imgHeight / 2 + 25, linePaint);
            // right-center-vertical
            canvas.drawLine(cropBox.right, cropBox.top + imgHeight / 2 - 25, cropBox.right, cropBox.top + imgHeight / 2 + 25, linePaint);
        }
    }

    /**
     * Each constructor calls this. dimPaint's colour is black with alpha 0xc0.
     */
    private void initPaints() {
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setDither(true);

        dimPaint = new Paint();
        dimPaint.setAntiAlias(true);
        dimPaint.setDither(true);
        dimPaint.setColor(0xc0000000);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(strokeColor);

        cropBox = new SelectionBox();
    }

    private void drawVerticalLine(int x, Canvas canvas) {
        canvas.drawLine(x, cropBox.top, x, cropBox.bottom, linePaint);
    }

    /**
     * Shows the box size in source pixels, with the width rounded and the height rounded up. It
     * can therefore differ from getCropRect, which truncates and makes both sizes even. The
     * baseline is the box centre minus half of descent plus ascent; ascent is negative, so the
     * text is vertically centred.
     */
    private void drawSizeLabel(Canvas canvas) {
        int imgWidth = cropBox.right - cropBox.left;
        int imgHeight = cropBox.bottom - cropBox.top;
        String text = Math.round(imgWidth * cropBox.scale) + "x"
                + (int) Math.ceil(imgHeight * cropBox.scale);
        canvas.drawText(text,
                (int) (cropBox.left + imgWidth / 2 - textPaint.measureText(text) / 2), (int) (cropBox.top + imgHeight / 2 - (textPaint.descent() + textPaint.ascent()) / 2),
                textPaint);
    }

    private SourceSize getCropSource() {
        return source;
    }

    /**
     * Fits the source into the view and centers it along the other axis. Example: a 1920x1080
     * source in a 1080x1920 view gives rateW 0.5625, a displayed height of 607.5 and h 656.25, so
     * the rect is (0, 656.25, 1080, 1263.75). A source no wider in proportion than the view takes
     * the height-fitting branch.
     */
    private RectF getSourceRect() {
        SourceSize cropSource = getCropSource();
        if (cropSource == null) {
            return new RectF(0, 0, 0, 0);
        }
        RectF rectF;
        float w, h;

        // Cross-multiplying compares the source and view aspect ratios without division.
        if (cropSource.width * getHeight() > cropSource.height * getWidth()) {
            float rateW = (float) getWidth() / cropSource.width;
            h = (getHeight() - rateW * cropSource.height) / 2;
            w = getWidth();
            rectF = new RectF(0, h, w, getHeight() - h);
        } else {
            float rateH = (float) getHeight() / cropSource.height;
            w = (getWidth() - rateH * cropSource.width) / 2;
            h = getHeight();
            rectF = new RectF(w, 0, getWidth() - w, h);
        }
        return rectF;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * 设置裁剪比例
     *
     * @param ratio 0表示无比例裁剪，大于0表示指定比例
     * @return 结果值
     */
    public boolean setAspectRatio(float ratio) {
        // A positive ratio is height over width. The largest box with that ratio inside the image
        // bounds is chosen and centred. With bounds of 1080 by 607 and ratio 1, the result is a
        // 607-pixel square whose left is minLeft + 236. With no cropBox, the method still returns
        // true.
        if (cropBox != null) {
            if (ratio > 0) {
                // 定比例裁剪
                cropBox.fixedRatio = true;
                // 先尽可能的扩大至最大无比例裁剪视图，然后根据ratio测量。
                int imgWidth = cropBox.maxRight - cropBox.minLeft;
                int imgHeight = cropBox.maxBottom - cropBox.minTop;
                int viewWidth, viewHeight, viewX, viewY;
                float heightAtFullWidth = imgWidth * ratio;

                if (heightAtFullWidth < imgHeight) {
                    viewHeight = (int) heightAtFullWidth;
                    viewWidth = imgWidth;
                    viewY = cropBox.minTop + (imgHeight - viewHeight) / 2;
                    viewX = cropBox.minLeft;
                } else {
                    viewWidth = (int) (imgHeight / ratio);
                    viewHeight = imgHeight;
                    viewX = cropBox.minLeft + (imgWidth - viewWidth) / 2;
                    viewY = cropBox.minTop;
                }

                // If that box would be under minSize on either side, false is returned. By then
                // fixedRatio has already been set to true, while aspectRatio and the box keep
                // their old values.
                if (viewHeight >= minSize
                        && viewWidth >= minSize) {
                    cropBox.aspectRatio = ratio;
                    cropBox.left = viewX;
                    cropBox.right = viewX + viewWidth;
                    cropBox.top = viewY;
                    cropBox.bottom = viewY + viewHeight;
                } else {
                    return false;
                }
            } else {
                // 自由裁剪
                cropBox.fixedRatio = false;
            }
            invalidate();
        }

        return true;
    }

    /**
     * Maps the box from view pixels to source pixels, measured from the image's top-left. It clips
     * width and height to the source, then rounds each down to an even number. With scale 1.5, a
     * box 101 view pixels wide gives 151, which is trimmed to 150. Clipping comes first, so the
     * trimmed size still fits. Before the first layout after setSource, the bounds and scale are
     * those of the earlier layout, and scale starts at zero.
     */
    public int[] getCropRect() {
        if (source == null) {
            return null;
        } else {
            int x, y, width, height;
            SelectionBox crop = cropBox;
            x = (int) ((crop.left - crop.minLeft) * crop.scale);
            y = (int) ((crop.top - crop.minTop) * crop.scale);
            width = (int) ((crop.right - crop.left) * crop.scale);
            height = (int) ((crop.bottom - crop.top) * crop.scale);
            if (x + width > source.width) {
                width = source.width - x;
            }
            if (y + height > source.height) {
                height = source.height - y;
            }

            if (width % 2 != 0) {
                width--;
            }

            if (height % 2 != 0) {
                height--;
            }

            return new int[]{x, y, width, height};
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCropFrame(canvas);
        // The label is drawn last, so it sits over the grid lines.
        drawSizeLabel(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every layout pass resets the box to the whole displayed image, replacing any earlier
        // selection. Without a source the rect is empty and scale keeps its previous value.
        RectF sourceRect = getSourceRect();
        cropBox.left = (int) sourceRect.left;
        cropBox.minLeft = cropBox.left;
        cropBox.top = (int) sourceRect.top;
        cropBox.minTop = cropBox.top;
        cropBox.right = (int) sourceRect.right;
        cropBox.maxRight = cropBox.right;
        cropBox.bottom = (int) sourceRect.bottom;
        cropBox.maxBottom = cropBox.bottom;

        SourceSize cropSource = getCropSource();
        if (cropSource != null) {
            // scale is source pixels per view pixel, taken from widths only because the fit keeps
            // the aspect ratio. A 1920-wide source shown 1080 wide gives about 1.78. Then 20 /
            // 1.78 truncates to 11, so minSize stays at 100 view pixels.
            cropBox.scale = cropSource.width / (float) (cropBox.maxRight - cropBox.minLeft + 0);
            // 限制裁剪后图片不小于20px.
            int offSize = (int) (20f / cropBox.scale);
            minSize = offSize > 100 ? offSize : 100;
            // Mode 1 sets a centred square and then returns to free mode, so the square is only a
            // starting shape.
            if (1 == defaultSelectedMode) {
                setAspectRatio(1f);
                setAspectRatio(0f);
            }
        }
        // A ratio set earlier is applied again to the new bounds. In mode 1, fixedRatio was just
        // cleared, so this step is skipped there.
        if (cropBox.fixedRatio) {
            setAspectRatio(cropBox.aspectRatio);
        }
        // Text size is 5 percent of the displayed image width.
        textPaint.setTextSize((cropBox.maxRight - cropBox.minLeft) * 0.05f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction is not masked, so secondary-pointer actions match none of the branches and are
        // simply consumed. The coordinates are those of the first pointer.
        int action = event.getAction();
        float x = event.getX(), y = event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            // Returning true for a down that hits a handle keeps the following moves coming to
            // this view. A miss falls back to View's handling.
            if (!cropBox.pressAt(x, y)) {
                return super.onTouchEvent(event);
            }
        } else if (MotionEvent.ACTION_MOVE == action) {
            if (!cropBox.dragTo(x, y)) {
                return super.onTouchEvent(event);
            }
            // Set on any accepted move. Only setSource clears it.
            modified = true;
            invalidate();
        } else if (MotionEvent.ACTION_UP == action
                || MotionEvent.ACTION_CANCEL == action) {
            cropBox.resetHandle();
        }
        return true;
    }

    /**
     * Read only in onLayout while a source is set, so a new value takes effect on the next layout.
     */
    public void setDefaultSelectedMode(int defaultSelectedMode) {
        this.defaultSelectedMode = defaultSelectedMode;
    }

    /**
     * The bounds and scale are recomputed only in onLayout, so a layout is requested as well, as
     * invalidate alone does not trigger one.
     */
    public void setSource(int w, int h) {
        source = new SourceSize();
        source.width = w;
        source.height = h;
        modified = false;
        requestLayout();
        invalidate();
    }
}

/*
 * Models one span on the strip: an outlined, filled rectangle with a slider handle outside each
 * side. Touch handling calls hitTest first to record which handle is pressed, then drag resizes
 * from that handle or slide moves the whole span, asking a SectionListener that can accept, refuse
 * or defer a resize. A deferred resize is repeated by SectionHandler on the main looper while the
 * listener allows it. SectionFactory reads styling from a TypedArray once and builds sections that
 * share the same icon drawables.
 */
package com.solvavan.nowatermark.view.jumpcut;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

class Section implements Comparable<Section> {
    private FillRect fill;
    private OutlineRect outline;
    private Slider leftSlider, rightSlider;
    private Rect bounds;
    private boolean fixed;
    /**
     * width mirrors bounds.width() and is refreshed by setBounds; minWidth is the lower limit that
     * drag clamps a resize to.
     */
    private int width, minWidth;
    private int index;
    private SectionListener listener;
    private boolean rightPressed, leftPressed;
    private boolean focused;
    private SectionHandler handler;
    /**
     * Extra hit margin, in pixels, added on each side of both slider handles.
     */
    private int gap;

    /**
     * Construct a section
     * @param fixed is this section fixed or not
     * @param left left slider icon
     * @param right right slider icon
     * @param strokeWidth the stroke width of the outline
     * @param outlineColor the outline color
     * @param fillColor the fill color
     * @param gap the left and right slider icon gap, the unit is px
     */
    Section(boolean fixed, Drawable left, Drawable right, int strokeWidth, int outlineColor, int fillColor, int gap) {
        this.fixed = fixed;
        this.gap = gap;
        bounds = new Rect();
        leftSlider = new Slider();
        leftSlider.setIcon(left);
        leftSlider.setPressed(false);
        rightSlider = new Slider();
        rightSlider.setIcon(right);
        rightSlider.setPressed(false);
        outline = new OutlineRect(strokeWidth, outlineColor);
        fill = new FillRect(fillColor);
        handler = new SectionHandler(Looper.getMainLooper());
    }

    int getMinWidth() {
        return minWidth;
    }

    @Override
    public int compareTo(Section another) {
        // Orders by left edge only, so two sections starting at the same x compare as equal even
        // when their widths differ.
        return bounds.left < another.getBounds().left ? -1 : (bounds.left == another.getBounds().left ? 0 : 1);
    }

    void onScroll(int newX) {}

    /**
     * Set outer size of the section
     */
    void setBounds(int left, int top, int right, int bottom) {
        bounds.set(left, top, right, bottom);
        width = bounds.width();
        // A stroke straddles its path, so the fill is shrunk vertically and the outline widened
        // horizontally by half the stroke: with a 4 px stroke and bounds 100..300, the outline
        // path runs 98..302 and its inner edge meets the fill at 100 and 300.
        fill.setBounds(left, top + outline.getStrokeWidth()/2, right, bottom - outline.getStrokeWidth()/2);
        outline.setBounds(left - outline.getStrokeWidth()/2, top, right + outline.getStrokeWidth()/2, bottom);
        // The left handle sits just outside the left edge and the right handle just outside the
        // right edge, both aligned to the top.
        leftSlider.layout(left - leftSlider.getWidth(), top, -gap);
        rightSlider.layout(right, top, -gap);
    }

    void setEdgeWidth(int newWidth, boolean onRight) {
        // Resizes while pinning one edge: onRight true keeps left and moves right, false keeps
        // right and moves left. Bounds 100..300 with newWidth 150 give 100..250 or 150..300.
        int left = bounds.left, top = bounds.top, right = bounds.left + newWidth, bottom = bounds.bottom;
        if (!onRight) {
            right = bounds.right;
            left = right - newWidth;
        }
        setBounds(left, top, right, bottom);
    }

    void draw(Canvas canvas) {
        outline.draw(canvas);
        fill.draw(canvas);
        // Handles are drawn only for active sections, meaning non-fixed or focused ones.
        if (isActive()) {
            leftSlider.draw(canvas);
            rightSlider.draw(canvas);
        }
    }

    void setListener(SectionListener l) {
        listener = l;
    }

    void setFocused(boolean focused) {
        this.focused = focused;
    }

    /**
     * Slide to X position. The position relative to the content.
     * @param onRight true to move the section by its pressed slider, false to center the section on x
     * @param x absolute position relative to content
     */
    void slide(boolean onRight, int x) {
        // Pending repeats started by drag are dropped first, so a deferred edge resize stops once
        // the whole section is slid.
        handler.removeMessages(SectionHandler.RIGHT);
        handler.removeMessages(SectionHandler.LEFT);

        int delta = 0;
        boolean rightPin = false;
        // With onRight true, the pressed handle's edge is put on x: left handle pins left to x,
        // right handle pins right to x; with neither pressed nothing moves and the listener gets
        // pos 0 and delta 0.
        if (onRight) {
            if (leftPressed) {
                delta = x - bounds.left;
                setBounds(x, bounds.top, x + width, bounds.bottom);
            } else if (rightPressed) {
                rightPin = true;
                delta = x - width - bounds.left;
                setBounds(x - width, bounds.top, x, bounds.bottom);
            }
        } else {
            rightPin = rightPressed;
            // Centering example: width 200, left 100 and x 400 give a new left of 300 and a delta
            // of 200.
            delta = x - width/2 - bounds.left;
            setBounds(x - width/2, bounds.top, x - width/2 + width, bounds.bottom);
        }

        // pos is 1 when the right edge was the reference and 0 otherwise; delta is how far the
        // left edge moved.
        if (listener != null)
            listener.onSlideMoved(this, rightPin ? 1 : 0, delta);
    }

    boolean containsPoint(int x, int y) {
        return bounds.contains(x, y);
    }

    boolean containsRect(Rect rect) {
        return bounds.contains(rect);
    }

    int getIndex() {
        return index;
    }

    void setMinWidth(int min) {
        minWidth = min;
    }

    /**
     * Left handle resizes to width - delta, so a positive delta shrinks; right handle to width +
     * delta. onSlideRequest answers 1 to apply, -1 to start a repeat, and any other value to
     * ignore; with no listener the resize is applied.
     */
    void drag(int delta, int x) {
        if (!isActive())
            return;

        Message msg;
        if (leftPressed) {
            // Width 200, minWidth 50 and delta 180 give 20, clamped to 50; setEdgeWidth then keeps
            // the right edge and moves the left one.
            int newWidth = width - delta < minWidth ? minWidth : width - delta;
            int result = 1;

            if (listener != null)
                result = listener.onSlideRequest(this, 0, delta);

            if (result == 1) {
                width = newWidth;
                setEdgeWidth(width, false);
                if (listener != null)
                    listener.onSlideEnd(this, 0);
            } else if (result == -1) {
                // Starts a repeat that reposts every 50 ms until onSlideAllowed returns false or
                // slide clears it. A repeat already running is replaced, so only one runs.
                handler.removeMessages(SectionHandler.LEFT);
                msg = handler.obtainMessage();
                msg.what = SectionHandler.LEFT;
                // arg1 is the step size SectionHandler passes to onSlideAllowed on each repeat.
                msg.arg1 = 10;
                msg.sendToTarget();
            }
        } else if (rightPressed) {
            int newWidth = width + delta < minWidth ? minWidth : width + delta;
            int result = 1;

            if (listener != null)
                result = listener.onSlideRequest(this, 1, delta);

            if (result == 1) {
                width = newWidth;
                setWidth(width);
                if (listener != null)
                    listener.onSlideEnd(this, 1);
            } else if (result == -1) {
                // Same single-repeat rule as the left handle, using the RIGHT message code.
                handler.removeMessages(SectionHandler.RIGHT);
                msg = handler.obtainMessage();
                msg.what = SectionHandler.RIGHT;
                msg.arg1 = 10;
                msg.sendToTarget();
            }
        }
    }

    Rect getBounds() {
        return bounds;
    }

    void setIndex(int index) {
        this.index = index;
    }

    void offset(int dx, int dy) {
        setBounds(bounds.left + dx, bounds.top + dy, bounds.right + dx, bounds.bottom + dy);
    }

    int getWidth() {
        return width;
    }

    void setWidth(int width) {
        setEdgeWidth(width, true);
    }

    boolean hitTest(int x, int y) {

        // Press flags are only updated for active sections; an inactive one keeps its old flags
        // but always returns false.
        if (isActive()) {
            leftPressed = leftSlider.contains(x, y);
            rightPressed = rightSlider.contains(x, y);
            leftSlider.setPressed(leftPressed);
            rightSlider.setPressed(rightPressed);
        }

        return isActive() && (leftPressed || rightPressed);
    }

    boolean isFixed() {
        return fixed;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Section other = (Section) obj;

        if (fixed != other.isFixed())
            return false;

        // Equality uses only fixed and the bounds; index, width, focus and colors do not count.
        if (bounds == null || !bounds.equals(other.bounds))
            return false;

        return true;
    }

    boolean isFocused() {
        return focused;
    }

    /**
     * A fixed section becomes active, showing and accepting handles, only while focused.
     */
    boolean isActive() {
        return focused || !fixed;
    }

    /**
     * Clears only the icons' selected state; leftPressed and rightPressed keep their values until
     * the next hitTest.
     */
    void resetSliderState() {
        leftSlider.setPressed(false);
        rightSlider.setPressed(false);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("\tsection(%s)\n\t\trect  \t\t%s\n\t\tls rect\t\t%s\n\t\trs rect\t\t%s\n",
                super.toString(), bounds.toString(), leftSlider.getBounds().toString(),
                rightSlider.getBounds().toString()));
        return builder.toString();
    }

    interface SectionListener {
        int onSlideRequest(Section section, int pos, int delta);
        boolean onSlideAllowed(Section section, int pos, int delta);
        void onSlideMoved(Section section, int pos, int delta);
        void onSlideEnd(Section section, int pos);
    }

    class SectionHandler extends Handler {
        static final int LEFT = 1;
        static final int RIGHT = 0;

        SectionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // LEFT maps to pos 1 with step +arg1 and RIGHT to pos 0 with step -arg1; other codes
            // are ignored. With no listener, allowed stays true, so only removeMessages ends the
            // repeat.
            boolean allowed = true;
            int pos;
            int delta;
            switch (msg.what) {
                case LEFT:
                    pos = 1;
                    delta = msg.arg1;
                    break;
                case RIGHT:
                    pos = 0;
                    delta = -msg.arg1;
                    break;
                default:
                    return;
            }

            if (listener != null)
                allowed = listener.onSlideAllowed(Section.this, pos, delta);

            if (allowed) {
                // The Looper recycles the handled message after dispatch, so a fresh one is
                // obtained carrying the same code and step.
                Message newMsg = obtainMessage();
                newMsg.what = msg.what;
                newMsg.arg1 = msg.arg1;

                sendMessageDelayed(newMsg, 50);
            }
        }
    }

    static class SectionFactory {
        private List<Section> sections;
        private int lastMinWidth;
        private int lastScroll;
        private Drawable leftIcon;
        private Drawable rightIcon;
        private int gap;

        private int outlineColor = 0xFFFFFFFF;
        private int outlineWidth;
        private int fillColor = 0x6600AFFE;

        /**
         * Reads attributes by index: 0 outline color, 1 outline width (default 2 dp), 2 fill
         * color, 7 handle gap (default 10 dp), 5 and 6 the left and right handle icons, falling
         * back to fixed drawable resource ids when absent.
         */
        SectionFactory(Context context, TypedArray ta) {
            sections = new ArrayList<>();

            gap = dpToPx(context, 10);
            outlineColor = ta.getColor(0, outlineColor);
            outlineWidth = ta.getDimensionPixelOffset(1, dpToPx(context, 2));
            fillColor = ta.getColor(2, fillColor);
            gap = ta.getDimensionPixelOffset(7, gap);

            Drawable left = ta.getDrawable(5);
            leftIcon = left == null? context.getResources().getDrawable(2131230948) : left;
            Drawable right = ta.getDrawable(6);
            rightIcon = right == null? context.getResources().getDrawable(2131230949) : right;
        }

        private int dpToPx(Context context, float dp) {
            // Uses the display density and truncates: at density 2.0, 10 dp gives 20 px.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        }

        Section createSection(boolean fixed, int minWidth, int scroll) {
            if (lastMinWidth != minWidth)
                lastMinWidth = minWidth;
            if (lastScroll != scroll)
                lastScroll = scroll;

            // Each section made here is kept in the factory's list and gets the same icon drawable
            // objects, not copies.
            Section section = new Section(fixed, leftIcon, rightIcon, outlineWidth, outlineColor, fillColor, gap);
            section.setMinWidth(minWidth);
            section.onScroll(scroll);

            sections.add(section);
            return section;
        }
    }
}

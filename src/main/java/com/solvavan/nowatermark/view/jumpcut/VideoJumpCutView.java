/*
 * Shows a horizontal strip of video frames with one or more selection sections over it and a
 * playback indicator, and turns pixel positions into milliseconds in proportion to the strip's
 * width and total duration. Touch drags, the fling Scroller, section slider callbacks and the
 * PlaybackHandler all move the same rectangles. Each shifts the timeline and the sections by one
 * delta, so their relative positions stay in step, and then reports the indicator's time to
 * IndicatorListener. NORMAL mode works on one selected section and CUT mode on a sorted list of
 * sections, where the focused one is active. setVideoPath starts loading, and the onLoadStarted
 * callback lays everything out before drawing is enabled. adjustSelection starts a 50 ms polling
 * loop that makes the view follow the player.
 */
package com.solvavan.nowatermark.view.jumpcut;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import com.solvavan.nowatermark.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 视频时间轴剪辑控件
 * 显示视频帧时间轴、可拖动的选择区间和播放游标，支持普通和剪辑两种模式
 */
public class VideoJumpCutView extends View implements VideoFrameStrip.FrameCallback,
        Section.SectionListener {
    /**
     * 打印调试信息
     */
    public static boolean debugLog = false;

    /**
     * 播放进度监听器，游标位置改变时回调
     * {@link IndicatorListener#onIndicatorChanged(long, boolean)}
     */
    private IndicatorListener indicatorListener;

    /**
     * 选择区间改变监听器
     * {@link SectionChangedListener#onSectionChanged(long)}方法会告诉当前选择的区间的总毫秒时间
     */
    private SectionChangedListener sectionListener;

    /**
     * 视频帧时间轴
     */
    private VideoFrameStrip timeline;

    /**
     * 当前播放位置游标
     */
    private Indicator indicator;
    /**
     * 是否绘制选择区间，默认是
     */
    private boolean drawSection;
    /**
     * 剪辑模式下当前区间的时长，每一次调用{@link #notifySectionChanged()}时会更新
     */
    private long cutDuration;
    /**
     * 区间的最小毫秒时长
     */
    private long minDuration;
    /**
     * Holds the NORMAL-mode selected section and the CUT-mode section list; any pixel shift
     * applied to the timeline has to be applied to these sections as well, or their times change.
     */
    private SegmentManager segmentManager;
    /**
     * 松手后时间轴惯性滚动的控制器
     */
    private Scroller scroller;
    /**
     * 获取拖动的移动速度
     * 用于惯性滚动时间轴
     */
    private VelocityTracker velocityTracker;
    /**
     * Builds sections from the view's styled attributes; it is created in initialize while the
     * TypedArray is still open.
     */
    private Section.SectionFactory segmentFactory;
    /**
     * 模式，控制调整区间选择范围、滑动、选中后区间和帧的展现形式，见{@link Mode}
     */
    private Mode mode = Mode.NORMAL;
    /**
     * 区间的左右两边与容器的左右两边保留的边距
     */
    private int edgeMargin;
    /**
     * A non-empty previous value makes setVideoPath reset sections and mode first; the value is
     * also copied into every CutSegment returned by getCutSegment.
     */
    private String videoPath;
    /**
     * Coordinates of ACTION_DOWN, used to hit-test the active section and, when the gesture ends
     * without movement, to find the tapped section.
     */
    private float touchDownX;
    private float touchDownY;
    /**
     * X of the previous touch event; each ACTION_MOVE scrolls by the difference from it, so
     * movement is incremental rather than measured from the down point.
     */
    private float lastTouchX;
    /**
     * Scroller x that has already been applied to the timeline; computeScroll applies only currX
     * minus this value. It is reset to 0 on every ACTION_DOWN so a new fling starts its deltas
     * fresh.
     */
    private int lastScrollX;
    /**
     * 播放时刷新游标位置的处理器
     */
    private PlaybackHandler playbackHandler;
    /**
     * 滑块是否被点击，是否可拖动
     */
    private boolean dragSegment;
    /**
     * Set by onSlideAllowed while a slider edge is pushing the timeline; while it is true
     * ACTION_MOVE skips its own scrolling, and ACTION_UP clears it.
     */
    private boolean scrolling;
    /**
     * False until an ACTION_MOVE is handled after ACTION_DOWN; on ACTION_UP a false value makes
     * the gesture a tap.
     */
    private boolean moved;

    /**
     * 普通模式下区间的预览时长
     */
    private long previewDuration;
    /**
     * 视频起始时间毫秒
     */
    private long startTime;
    /**
     * When true the initial section is placed at startTime and playback ends by section duration;
     * when false the player position is shifted back by startTime and compared with the whole
     * timeline duration.
     */
    private boolean offsetToStartTime;

    public VideoJumpCutView(Context context) {
        this(context, null);
    }

    public VideoJumpCutView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here; attrs may be null when the one-argument form is used, and
     * obtainStyledAttributes then returns only defaults.
     */
    public VideoJumpCutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    /**
     * Truncates toward zero, e.g. 40 dp at density 2.0 gives 80 px.
     */
    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Delegates to the frame strip's own mapping; before a timeline exists every width derived
     * from it is 0.
     */
    private int timeToPx(long timeMs) {
        if (timeline != null) {
            return timeline.timeToX(timeMs);
        } else {
            return 0;
        }
    }

    /**
     * Duration is the section's share of the timeline width times the total duration; e.g. a 200
     * px section on a 1000 px timeline of 60000 ms gives 0.2 × 60000 = 12000 ms. It returns 0 for
     * no section or an unset duration.
     */
    private long segmentToDuration(Section segment) {
        long totalDuration = timeline.getTotalDuration();
        if (segment != null && totalDuration > 0) {
            float ratio = (float) segment.getWidth() / timeline.getBounds().width();
            return (long) (ratio * totalDuration);
        } else {
            return 0;
        }
    }

    /**
     * The 40 dp margin is computed before the attribute read so the attribute can override it;
     * resetState runs last because it needs segmentManager.
     */
    private void initialize(Context context, AttributeSet attrs) {
        // Drawing stays off until onLoadStarted's posted runnable turns it on, so onDraw never
        // sees a timeline without bounds or a missing section.
        setWillNotDraw(true);
        scroller = new Scroller(context);
        // 区间的左右两边与容器的左右两边保留一个距离，规避滑块和场景边缘重合，无法点击区域
        edgeMargin = dpToPx(40);
        timeline = new VideoFrameStrip();
        timeline.setCallback(this);
        segmentManager = new SegmentManager();  // 区间管理器维护当前显示的滑块

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.VideoJumpCutView);
        segmentFactory = new Section.SectionFactory(context, array);

        // A margin from the layout attributes replaces the 40 dp default; otherwise the default is
        // kept.
        edgeMargin = array.getDimensionPixelOffset(3, edgeMargin);
        Drawable indicatorIcon = array.getDrawable(4);
        if (indicatorIcon == null) {
            // Fallback drawable when the layout gives no indicator icon.
            indicatorIcon = context.getResources().getDrawable(2131230915);
        }
        indicator = new Indicator();
        indicator.setIcon(indicatorIcon);

        // Recycled once SectionFactory's constructor and the reads above are done; nothing may
        // read the array after this.
        array.recycle();

        // 额外的几个默认配置
        minDuration = 500;
        previewDuration = 3300;
        cutDuration = 1000;
        offsetToStartTime = true;

        // 重置滑块和模式
        resetState();
    }

    /**
     * True when a width exceeds the track between the two edge margins; e.g. a 1080 px view with
     * an 80 px margin allows 920 px, so 921 is past the end.
     */
    private boolean isPastTrackEnd(int pxWidth) {
        return pxWidth > getMeasuredWidth() - edgeMargin * 2;
    }

    /**
     * Start time comes from the section's left offset inside the timeline; e.g. section left 300,
     * timeline left 100, width 1000, 50000 ms gives 200/1000 × 50000 = 10000 ms. A null section
     * gives 0.
     */
    private long getSegmentStartTime(Section activeSegment) {
        long timeMs = 0;
        long totalDuration = timeline.getTotalDuration();
        if (activeSegment != null && totalDuration > 0) {
            int segmentOffset = activeSegment.getBounds().left - timeline.getBounds().left;
            timeMs = (long) (((float) segmentOffset / timeline.getBounds().width()) * totalDuration);
        }
        return timeMs;
    }

    /**
     * A section wider than the usable track cannot be shown whole, so scrolling and playback then
     * anchor on the indicator instead of the section.
     */
    private boolean isSegmentOverflowing(Section activeSegment) {
        return activeSegment != null && isPastTrackEnd(activeSegment.getWidth());
    }

    /**
     * 获取当前时间轴指示器的时间位置的毫秒时间
     */
    private long getIndicatorTime() {
        // The track is the timeline width minus the indicator width, so the indicator's last
        // position maps to the full duration; e.g. timeline 1000 px, indicator 20 px, offset 490
        // gives 490/980 × 60000 = 30000 ms. Section start times divide by the full width instead.
        long timeMs = 0;
        long totalDuration = timeline.getTotalDuration();
        if (totalDuration > 0) {
            int barTrackWidth = timeline.getBounds().width() - indicator.getWidth();
            int indicatorOffset = indicator.getBounds().left - timeline.getBounds().left;
            timeMs = (long) (((float) indicatorOffset / barTrackWidth) * totalDuration);
        }
        return timeMs;
    }

    /**
     * 获取当前持有的滑块的总时间
     */
    private long currentSectionDuration() {
        // In CUT mode this is the first focused section and may be null, which yields 0.
        Section activeSegment = segmentManager.getActiveSegment(mode);
        return segmentToDuration(activeSegment);
    }

    /**
     * Stores the measured duration only in the field that belongs to the current mode, leaving the
     * other mode's value unchanged, then reports it.
     */
    private void notifySectionChanged() {
        long sectionDuration = currentSectionDuration();
        switch (mode) {
            case NORMAL:
                previewDuration = sectionDuration;
                break;
            case CUT:
                cutDuration = sectionDuration;
                break;
        }
        if (sectionListener != null) {
            sectionListener.onSectionChanged(sectionDuration);
        }
    }

    /**
     * Turns section drawing back on, empties the CUT list and returns to NORMAL; selectedSegment
     * itself is not cleared here.
     */
    private void resetState() {
        this.drawSection = true;
        segmentManager.clearSegments();
        this.mode = Mode.NORMAL;
    }

    /**
     * Decides whether a slider edge may move by offset px: 1 allows it, 0 blocks it at a
     * neighbouring section or the timeline end, and -1 means it is within those limits but reaches
     * the view's edge margin. Pin 0 is the left edge and pin 1 the right; e.g. left 150 with
     * offset -20 gives 130, which exceeds a 0 + 80 margin, so 1.
     */
    @Override
    public int onSlideRequest(Section seg, int pin, int offset) {
        switch (pin) {
            case 0:
                Rect segmentClampBounds = seg.getBounds();
                Section prevSegment = segmentManager.getPreviousSegment(seg);
                // 滑块的左边，不能超过另外一个滑块的右边界，不超过时间轴的左边界
                if ((prevSegment == null || segmentClampBounds.left + offset > prevSegment.getBounds().right) &&
                        (prevSegment != null || segmentClampBounds.left + offset > timeline.getBounds().left)) {
                    // 左边需大于容器左边+边界
                    if (segmentClampBounds.left + offset > getLeft() + edgeMargin) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
                // The left edge would reach the previous section's right edge or, without a
                // previous one, the timeline's left edge.
                return 0;
            case 1:
                int segmentContainerWidth = getWidth();
                Rect frameSegmentClampBounds = seg.getBounds();
                Section nextSegment = segmentManager.getNextSegment(seg);
                // 滑块的右边，不能超过另外一个滑块的左边界，不超过时间轴的右边界
                if ((nextSegment == null || (frameSegmentClampBounds.right + offset) < nextSegment.getBounds().left) &&
                        ((nextSegment == null) ? (frameSegmentClampBounds.right + offset < timeline.getBounds().right) : true)) {
                    // 右边需小于容器右边-边界
                    if (frameSegmentClampBounds.right + offset < segmentContainerWidth - edgeMargin) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
                // The right edge would reach the next section's left edge or, without a next one,
                // the timeline's right edge.
                return 0;
            default:
                return 1;
        }
    }

    @Override
    public void onFrameAdded() {
        // postInvalidate can be called from any thread, so frame notifications need not arrive on
        // the UI thread.
        postInvalidate();
    }

    @Override
    public void onSlideEnd(Section seg, int pin) {
        switch (pin) {
            // 视频片段左边，时间轴指示器位置调整
            case 0:
                indicator.setPosition(seg.getBounds().left, seg.getBounds().top);
                seg.setIndex(seg.getBounds().left - timeline.getBounds().left);
                invalidate();
                if (indicatorListener != null) {
                    indicatorListener.onIndicatorChanged(getIndicatorTime(), false);
                }
                break;
            // 视频片段右边，时间轴指示器位置调整
            case 1:
                indicator.setPosition(seg.getBounds().right - indicator.getWidth(), seg.getBounds().top);
                invalidate();
                if (indicatorListener != null) {
                    indicatorListener.onIndicatorChanged(getIndicatorTime(), false);
                }
                break;
            default:
                return;
        }
        notifySectionChanged();
    }

    @Override
    public void onLoadStarted() {
        // By default the timeline starts at the view's horizontal center; the section always
        // starts at the timeline's left edge, and the indicator is placed there too.
        int containerWidth = getMeasuredWidth();
        // 时间轴默认从容器中心开始
        int timelineLeft = containerWidth / 2;
        int timelineTop = getTop();
        int timelineRight = timeline.getBounds().width() + timelineLeft;
        int timelineBottom = getMeasuredHeight() + timelineTop;

        // 初始播放时间轴显示和游标位置
        // 如果开启了区间的显示（默认开启）
        if (drawSection) {
            // The section is created at the minDuration width and is widened to the preview width
            // by setBounds below.
            Section segment = segmentFactory.createSection(false, timeToPx(minDuration),
                    timeline.getBounds().height());

            long totalDuration = timeline.getTotalDuration();
            // 如果预览的时长超过了总时长，那么预览时长 = 总时长
            if (previewDuration > totalDuration) {
                previewDuration = totalDuration;
            }

            long desiredDuration = previewDuration;

            int desiredWidth = timeToPx(desiredDuration);
            int totalWidth = timeToPx(totalDuration);
            // Keeps the section no wider than the whole video.
            if (desiredWidth > totalWidth) {
                desiredWidth = totalWidth;
            }

            // 时间轴未超出可用宽度时，区间居中显示
            if (!isPastTrackEnd(totalWidth)) {
                // Centers the section when the whole timeline fits; e.g. container 1080 and
                // section 400 give a left edge of (1080 - 400) / 2 = 340.
                timelineLeft = (containerWidth - desiredWidth) / 2;
                timelineRight = timelineLeft + timeline.getBounds().width();
            }

            timeline.setBounds(timelineLeft, timelineTop, timelineRight, timelineBottom);
            segment.setListener(this);
            segment.resetSliderState();
            segment.setBounds(timelineLeft, timelineTop, desiredWidth + timelineLeft, timelineBottom);

            // 如果开始显示时间非0，并且开启了区间显示， 并且配置了播放起始位置偏移到起始位置
            if (startTime > 0 && drawSection && offsetToStartTime) {
                // The timeline moves left by the start time's width so the section, which keeps
                // its screen position, covers startTime; the index records that offset.
                int startOffsetPx = timeToPx(startTime);
                segment.setIndex(startOffsetPx);
                timeline.offset(-startOffsetPx, 0);
            }
            segmentManager.addSegment(segment);
        } else {
            timeline.setBounds(timelineLeft, timelineTop, timelineRight, timelineBottom);
        }


        // 游标放在区间的左边界
        indicator.setPosition(timelineLeft, timelineTop);

        // Posted to the message queue so drawing is enabled and listeners are told only after this
        // callback returns; the section listener gets previewDuration directly rather than a
        // duration measured from the width.
        post(new Runnable() {
            @Override
            public void run() {
                VideoJumpCutView.this.setWillNotDraw(false);
                if (sectionListener != null) {
                    sectionListener.onSectionChanged(previewDuration);  // 设置好初始化就展现的区间
                }
                if (indicatorListener != null) {
                    indicatorListener.onIndicatorChanged(getIndicatorTime(), false);  // 设置好游标的位置
                }
            }
        });
    }

    @Override
    public void onSlideMoved(Section seg, int pin, int offset) {
        switch (mode) {
            case CUT:
                for(Section t : segmentManager.getSegments()) {
                    if(t.equals(seg)) {
                        continue;
                    }
                    t.offset(offset, 0);
                }
                // no break by design
            case NORMAL: {
                timeline.offset(offset, 0);
                seg.setIndex(seg.getBounds().left - timeline.getBounds().left);
                break;
            }
        }
        Rect segmentBounds = seg.getBounds();
        if (pin == 0) {
            indicator.setPosition(segmentBounds.left, segmentBounds.top);
        } else if (pin == 1) {
            indicator.setPosition(segmentBounds.right - indicator.getWidth(), segmentBounds.top);
        }

        invalidate();
        if (indicatorListener != null) {
            indicatorListener.onIndicatorChanged(getIndicatorTime(), false);
        }
    }

    /**
     * 游标当前位置，是否已经完全进入区间
     * @return true 完全进入
     */
    public boolean isIndicatorInSegment(){
        // Only sections in the CUT list are checked; the NORMAL selected section is not part of
        // that list.
        for(Section t : segmentManager.getSegments()) {
            if (t.containsRect(indicator.getBounds())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onSlideAllowed(Section seg, int pin, int offset) {
        Rect timelineBounds = timeline.getBounds();
        Rect segmentBounds = seg.getBounds();
        if (pin == 1 && timelineBounds.left + offset > segmentBounds.left) {  // left
            offset = segmentBounds.left - timelineBounds.left;
        } else if (pin == 0 && timelineBounds.right + offset < segmentBounds.right) {  // right
            offset = segmentBounds.right - timelineBounds.right;
        }

        boolean rightPin = pin == 1;

        boolean allowed = offset != 0;

        if (allowed) {
            // Blocks finger scrolling in onTouchEvent until ACTION_UP.
            scrolling = true;
            // Width grows by the absolute offset whatever the direction.
            int edgeWidth = seg.getWidth() + Math.abs(offset);
            // 不小于最小宽度
            edgeWidth = edgeWidth < seg.getMinWidth() ? seg.getMinWidth() : edgeWidth;
            seg.setEdgeWidth(edgeWidth, rightPin);

            for(Section t : segmentManager.getSegments()) {
                if(t.equals(seg)) {
                    continue;
                }
                t.offset(offset, 0);
            }

            timeline.offset(offset, 0);
            seg.setIndex(seg.getBounds().left - timeline.getBounds().left);

            invalidate();
            if (indicatorListener != null) {
                indicatorListener.onIndicatorChanged(getIndicatorTime(), false);
            }
            notifySectionChanged();
        }

        return allowed;
    }

    @Override
    public void computeScroll() {
        if (timeline == null) return;
        if (scroller.computeScrollOffset()) {
            int currX = scroller.getCurrX();
            int deltaX = currX - lastScrollX;

            Section seg = segmentManager.getSelectedSegment();
            // Looks only at the NORMAL selected section, so with none set no step is applied in
            // either mode.
            if (seg == null) return;

            Rect timelineBounds = timeline.getBounds();
            Rect segmentBounds;
            Rect indicatorBounds;
            switch (mode) {
                case NORMAL:
                    if (!isSegmentOverflowing(seg)) {
                        segmentBounds = seg.getBounds();
                        if (deltaX > 0 && timelineBounds.left + deltaX > segmentBounds.left) {  // left
                            deltaX = segmentBounds.left - timelineBounds.left;
                        } else if (deltaX < 0 && timelineBounds.right + deltaX < segmentBounds.right) {  // right
                            deltaX = segmentBounds.right - timelineBounds.right;
                        }
                        break;
                    }
                    // 区间超出屏幕时，与剪辑模式一样以游标为界
                case CUT:
                    indicatorBounds = indicator.getBounds();
                    // E.g. timeline left 100, indicator left 500 and deltaX 450 give 550 > 500, so
                    // deltaX becomes 400 and the timeline stops with its left edge under the
                    // indicator.
                    if (deltaX > 0 && timelineBounds.left + deltaX > indicatorBounds.left) {  // left
                        deltaX = indicatorBounds.left - timelineBounds.left;
                    } else if (deltaX < 0 && timelineBounds.right + deltaX < indicatorBounds.right) {  // right
                        deltaX = indicatorBounds.right - timelineBounds.right;
                    }

                    // Nothing moves; the check after the switch then aborts the animation.
                    if(deltaX == 0) {
                        break;
                    }

                    switch (mode) {
                        case CUT:
                            for(Section s : segmentManager.getSegments()) {
                                if (s.getBounds().contains(indicatorBounds)) {
                                    s.setFocused(true);
                                } else {
                                    s.setFocused(false);
                                }
                                s.offset(deltaX, 0);
                            }
                            break;
                        case NORMAL:
                            // Reached only when the NORMAL section overflows, so it scrolls with
                            // the timeline.
                            seg.offset(deltaX, 0);
                    }

                    break;
            }

            if(deltaX == 0) {
                // A clamped step of 0 ends the fling at once instead of letting it run out.
                scroller.abortAnimation();
            } else {
                timeline.offset(deltaX, 0);
                postInvalidate();
                if (indicatorListener != null) {
                    indicatorListener.onIndicatorChanged(getIndicatorTime(), false);
                }
                lastScrollX = currX;
            }
        }
    }

    public void clearTrack() {
        if (timeline != null) {
            // Clears only the decoded frames; bounds, sections and duration stay as they are.
            timeline.clearFrames();
        }
    }

    public void deleteCutSegment() {
        // Removes the focused CUT section; with none focused, remove(null) changes nothing.
        // Durations are not reported again.
        segmentManager.getSegments().remove(segmentManager.getActiveSegment(Mode.CUT));
        invalidate();
    }

    /**
     * Prepares playback from the active section. For a fitting NORMAL section the indicator jumps
     * to the section start. Otherwise the indicator goes to the view center, the section moves so
     * its left edge is under it, and the other sections and timeline shift by the same delta. It
     * then reports the time with changed=true and starts the polling loop. Without an active
     * section it does nothing.
     */
    public void adjustSelection() {
        Section seg = segmentManager.getActiveSegment(mode);
        if (seg != null) {
            boolean overflowing = isSegmentOverflowing(seg);

            Rect indicatorBounds;
            List<Section> segmentList;
            int containerCenterX;
            if (mode == Mode.NORMAL && !overflowing) {
                indicatorBounds = indicator.getBounds();
                indicator.setPosition(seg.getBounds().left, indicatorBounds.top);
            } else {
                indicatorBounds = indicator.getBounds();
                containerCenterX = getWidth() / 2;
                segmentList = segmentManager.getSegments();
                if(mode == Mode.CUT && (segmentList == null || segmentList.size() == 0)) {
                    int delta = containerCenterX - indicatorBounds.left;
                    indicatorBounds.offset(delta, 0);
                    timeline.offset(delta, 0);

                } else {
                    indicator.setPosition(containerCenterX, indicatorBounds.top);

                    Rect indicatorRect = indicator.getBounds();
                    int indicatorLeft = indicatorRect.left;
                    if(mode == Mode.CUT && seg == null) {
                        seg = segmentList.get(0);
                        seg.setFocused(true);
                    }
                    // The distance the section moves to reach the indicator; the other sections
                    // and the timeline get the same delta so all times stay unchanged.
                    int delta = indicatorLeft - seg.getBounds().left;
                    seg.setBounds(indicatorLeft, seg.getBounds().top, seg.getWidth() + indicatorLeft,
                            seg.getBounds().bottom);
                    if(segmentList != null) {
                        for (Section s : segmentList) {
                            if(s.equals(seg)) {
                                continue;
                            }
                            s.setFocused(false);
                            s.offset(delta, 0);
                        }
                    }
                    timeline.offset(delta, 0);
                }
            }
            invalidate();
            if (indicatorListener != null) {
                indicatorListener.onIndicatorChanged(getIndicatorTime(), true);
            }

            if (playbackHandler == null) {
                playbackHandler = new PlaybackHandler();
            }
            // The overflow flag decides whether playback moves only the indicator or scrolls the
            // content under it.
            playbackHandler.prepare(overflowing);
            playbackHandler.scheduleTick();
        }
    }

    public void cancelPendingUpdate() {
        // Removing the pending tick ends the loop, since each tick schedules the next; ACTION_MOVE
        // calls this so any touch drag stops playback tracking.
        if (playbackHandler != null) {
            playbackHandler.cancelTick();
        }
    }

    public long getCutDuration() {
        return cutDuration;
    }

    public List<CutSegment> getCutSegment() {
        // Gives one CutSegment per CUT list section in list order, which addSegment keeps sorted.
        // With an empty list it gives one from the NORMAL selected section, whose start and
        // duration are 0 when there is no such section.
        List<CutSegment> segments = new ArrayList<>();
        List<Section> selectedSegments = segmentManager.getSegments();
        if (selectedSegments != null && selectedSegments.size() > 0) {
            for (Section s : selectedSegments) {
                segments.add(new CutSegment(videoPath, getSegmentStartTime(s), segmentToDuration(s)));
            }
        } else {
            Section seg = segmentManager.getSelectedSegment();
            segments.add(new CutSegment(videoPath, getSegmentStartTime(seg), segmentToDuration(seg)));
        }
        return segments;
    }

    public long getMaxDuration() {
        return timeline.getTotalDuration();
    }

    public Mode getMode() {
        return mode;
    }

    public long getPreviewDuration() {
        return previewDuration;
    }

    public int getSectionCount() {
        int size = 0;
        switch (mode) {
            case CUT:
                size = segmentManager.getSegments().size();
                break;
            case NORMAL:
                // NORMAL always reports one section, even before one has been created.
                size = 1;
        }
        return size;
    }

    public long getSectionDuration() {
        return currentSectionDuration();
    }

    public long getSectionStartTime() {
        // NORMAL uses the selected section; CUT uses the first focused section, or else the first
        // in the list; with none the result is 0.
        Section segment = null;
        List<Section> selectedSegments;
        switch (mode) {
            case NORMAL:
                segment = segmentManager.getSelectedSegment();
                break;
            case CUT:
                selectedSegments = segmentManager.getSegments();
                for(Section s : selectedSegments) {
                    if (s.isFocused()) {
                        segment = s;
                        break;
                    }
                }
                if (segment == null && selectedSegments != null && selectedSegments.size() > 0) {
                    segment = selectedSegments.get(0);
                }
                break;
        }

        return getSegmentStartTime(segment);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        timeline.draw(canvas);
        if (drawSection) {
            Section selectedSeg;
            switch (mode) {
                case NORMAL:
                    selectedSeg = segmentManager.getSelectedSegment();
                    selectedSeg.draw(canvas);
                    break;
                case CUT:
                    selectedSeg = null;
                    for(Section seg : segmentManager.getSegments()) {
                        if (seg.isFocused()) {
                            selectedSeg = seg;
                            continue;
                        } else {
                            seg.draw(canvas);
                        }
                    }

                    // 选中的区间最后绘制，显示在最上层
                    if(selectedSeg != null) {
                        selectedSeg.draw(canvas);
                    }
                    break;
            }
        }
        indicator.draw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int timelineLeft = timeline.getBounds().left;
        int timelineTop = getTop();
        int timelineRight = timeline.getBounds().right;
        int timelineBottom = timelineTop + getMeasuredHeight();

        timeline.setBounds(timelineLeft, timelineTop, timelineRight, timelineBottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        Section seg = segmentManager.getActiveSegment(mode);

        boolean hitSeg;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                lastScrollX = 0;
                touchDownX = ev.getX();
                lastTouchX = touchDownX;
                touchDownY = ev.getY();
                hitSeg = seg != null && seg.hitTest((int) touchDownX, (int) touchDownY);
                dragSegment = hitSeg && (drawSection);
                invalidate();
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                velocityTracker.clear();
                velocityTracker.addMovement(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                // Any movement stops playback tracking.
                cancelPendingUpdate();

                velocityTracker.addMovement(ev);

                // A slider edge is already scrolling the timeline through onSlideAllowed, so the
                // finger's own scroll is skipped.
                if (scrolling) {
                    break;
                }

                moved = true;
                float moveX = ev.getX();
                ev.getY();

                float dx = moveX - lastTouchX;

                if (dragSegment) {
                    if (seg != null) {
                        seg.drag((int) dx, 0);
                    }
                } else {
                    Rect indicatorBounds;
                    Rect timelineBounds;
                    int offSet;
                    switch (mode) {
                        case CUT:
                            // 剪辑时，游标始终固定在可视区域中心
                            indicatorBounds = indicator.getBounds();
                            indicator.setPosition(getWidth() / 2 - indicator.getWidth(), indicatorBounds.top);

                            // Same clamp as in computeScroll: the timeline's edge may go up to the
                            // indicator but not past it.
                            timelineBounds = timeline.getBounds();
                            offSet = (int) dx;
                            if(dx > 0) {
                                if (timelineBounds.left + dx > indicatorBounds.left) {
                                    offSet = indicatorBounds.left - timelineBounds.left;
                                }
                            } else if (dx < 0) {
                                if (timelineBounds.right + dx < indicatorBounds.right) {  // right
                                    offSet = indicatorBounds.right - timelineBounds.right;
                                }
                            }

                            if(offSet != 0) {
                                timeline.offset(offSet, 0);

                                for(Section s : segmentManager.getSegments()) {
                                    s.offset(offSet, 0);
                                    // Indexes are refreshed because each section's offset into the
                                    // timeline is what setMode restores later.
                                    s.setIndex(s.getBounds().left - timeline.getBounds().left);
                                }

                                if (indicatorListener != null) {
                                    indicatorListener.onIndicatorChanged(getIndicatorTime(), false);
                                }
                            }

                            // Focuses whichever section now contains the indicator and unfocuses
                            // the rest, which changes the active CUT section.
                            segmentManager.findSegmentOver(indicatorBounds);
                            break;
                        case NORMAL:
                            if(seg == null) {
                                break;
                            }

                            // For a fitting section the indicator is pinned to the section start
                            // and the timeline slides under the stationary section, clamped so the
                            // section stays inside it; e.g. timeline right 1200, section right
                            // 1100, dx -150 give 1050 < 1100, so the shift becomes -100.
                            if (drawSection && !isSegmentOverflowing(seg)) {
                                indicatorBounds = indicator.getBounds();
                                indicator.setPosition(seg.getBounds().left, indicatorBounds.top);

                                offSet = (int) dx;
                                timelineBounds = timeline.getBounds();
                                if (dx > 0 && timelineBounds.left + dx > seg.getBounds().left) {  // left
                                    offSet = seg.getBounds().left - timelineBounds.left;
                                } else if (dx < 0 && timelineBounds.right + dx < seg.getBounds().right) {  // right
                                    offSet = seg.getBounds().right - timelineBounds.right;
                                }

                                if (offSet == 0) {
                                    break;
                                }

                                timeline.offset(offSet, 0);

                                seg.setIndex(seg.getBounds().left - timeline.getBounds().left);

                                if (indicatorListener != null) {
                                    indicatorListener.onIndicatorChanged(getIndicatorTime(), false);
                                }

                            } else {
                                // When the section overflows or sections are hidden, the indicator
                                // is anchored to the center and the section scrolls with the
                                // timeline.
                                indicatorBounds = indicator.getBounds();
                                int containerCenterX = getWidth() / 2;
                                indicator.setPosition(containerCenterX - indicator.getWidth(), indicatorBounds.top);

                                offSet = (int) dx;
                                timelineBounds = timeline.getBounds();
                                if (dx > 0 && timelineBounds.left + dx > indicatorBounds.left) {  // left
                                    offSet = indicatorBounds.left - timelineBounds.left;
                                } else if (dx < 0 && timelineBounds.right + dx < indicatorBounds.right) {  // right
                                    offSet = indicatorBounds.right - timelineBounds.right;
                                }

                                if (offSet == 0) {
                                    break;
                                }

                                seg.offset(offSet, 0);
                                timeline.offset(offSet, 0);

                                seg.setIndex(seg.getBounds().left - timeline.getBounds().left);

                                if (indicatorListener != null) {
                                    indicatorListener.onIndicatorChanged(getIndicatorTime(), false);
                                }
                            }

                            break;
                    }
                    invalidate();
                }
                // Updated even when the shift was clamped, so later movement is measured from the
                // finger and not from the clamped position.
                lastTouchX = moveX;
                break;

            case MotionEvent.ACTION_UP:
                velocityTracker.addMovement(ev);

                if (scrolling) {
                    scrolling = false;
                }

                if (moved) {
                    if (dragSegment && seg != null) {
                        seg.slide(isSegmentOverflowing(seg), getWidth() / 2);
                    } else {
                        // Velocity is in px per second; half of it is passed with an unbounded x
                        // range, so the clamping in computeScroll is what stops the fling at the
                        // ends.
                        velocityTracker.computeCurrentVelocity(1000);
                        float vX = velocityTracker.getXVelocity();
                        scroller.fling(getScrollX(), getScrollY(),
                                (int) vX / 2, 0,
                                Integer.MIN_VALUE, Integer.MAX_VALUE,
                                0, 0);
                        invalidate();
                    }
                } else {
                    // 点击区间时，将该区间移到容器中心
                    Section touchedSegment = segmentManager.findSegmentAt((int) touchDownX, (int) touchDownY);
                    if (touchedSegment != null) {
                        // Moves the tapped section's left edge to the view center; findSegmentAt
                        // has already focused it and unfocused the others. Every section and the
                        // timeline get the same shift.
                        int offSet = getWidth() / 2 - touchedSegment.getBounds().left;
                        for(Section s : segmentManager.segments) {
                            s.offset(offSet, 0);
                        }
                        timeline.offset(offSet, 0);
                        invalidate();
                        if (indicatorListener != null) {
                            indicatorListener.onIndicatorChanged(getIndicatorTime(), false);
                        }
                    }
                }
                break;
        }
        return true;
    }

    public void setCutDuration(long cutDuration) {
        // Only stores the value; no section is resized until setDuration is called.
        this.cutDuration = cutDuration;
    }

    /**
     * 开启或关闭区间的绘制
     */
    public void setDrawSection(boolean drawSection) {
        this.drawSection = drawSection;
    }

    public void setDuration(long timeMs) {
        // Non-positive durations are rejected before any state changes.
        if (timeMs <= 0) {
            throw new RuntimeException("duration is must be great than 0, current is " + timeMs);
        }

        if (debugLog) Log.i("VideoJumpCutView", "set duration " + timeMs);

        // Resizes the active section to timeMs and recenters it; with no active section nothing
        // but the log happens, and the section listener is not notified.
        Section seg = segmentManager.getActiveSegment(mode);

        int offSet;
        if (seg != null) {
            int px = timeToPx(timeMs);
            seg.setWidth(px);  // 根据时长更新当前滑块的宽度

            switch (mode) {
                case NORMAL:
                    previewDuration = timeMs;
                    // A fitting section is centered, e.g. (1080 - 400) / 2 = 340; an overflowing
                    // one starts at the view center. The timeline moves by the same delta so the
                    // section's times stay unchanged.
                    int startOffsetPx = isSegmentOverflowing(seg) ? getWidth() : getWidth() - seg.getWidth();
                    startOffsetPx = startOffsetPx / 2;
                    offSet = startOffsetPx - seg.getBounds().left;
                    seg.offset(offSet, 0);
                    indicator.setPosition(startOffsetPx, indicator.getBounds().top);

                    timeline.offset(offSet, 0);

                    break;
                case CUT:
                    cutDuration = timeMs;
                    indicator.setPosition(getWidth() / 2, indicator.getBounds().top);
                    // The indicator goes to the center and the section is centered on the
                    // indicator's left edge, with the timeline and all other sections shifted
                    // alike.
                    int segmentLeft = indicator.getBounds().left - px / 2;
                    offSet = segmentLeft - seg.getBounds().left;
                    seg.offset(offSet, 0);
                    timeline.offset(offSet, 0);

                    List<Section> segmentList = segmentManager.getSegments();
                    for(Section s : segmentList) {
                        if (s.equals(seg)) {
                            continue;
                        }
                        s.offset(offSet, 0);
                    }
                    break;
            }

            // 如果选取的区间，与它的相邻节点有重叠，那么需要缩短
            Section nextSegment = segmentManager.getNextSegment(seg);
            // Trims the overlap; e.g. right 900 and next left 850 remove 50 px from the width.
            if (nextSegment != null && seg.getBounds().right > nextSegment.getBounds().left) {
                seg.setWidth(seg.getWidth() - (seg.getBounds().right - nextSegment.getBounds().left));
            }

            // 不超出时间轴右边界
            if (seg.getBounds().right > timeline.getBounds().right) {
                // Trims the part past the timeline's end in the same way.
                seg.setWidth(seg.getWidth() - (seg.getBounds().right - timeline.getBounds().right));
            }

            seg.resetSliderState(); // restore slider state

            invalidate();
            if (indicatorListener != null) {
                indicatorListener.onIndicatorChanged(getIndicatorTime(), false);
            }
        }
    }

    public void setMaxDuration(long milliseconds) {
        if (timeline != null) {
            // Sets the total duration, which every pixel-to-time conversion divides by; before it
            // is set those conversions return 0.
            timeline.setDuration(milliseconds);
        }
    }

    public void setMinDuration(long milliseconds) {
        this.minDuration = milliseconds;
    }

    /**
     * NORMAL empties the CUT list and recenters the selected section as setDuration does, then
     * rebuilds the timeline from the section's index, e.g. start 340 with index 500 puts the
     * timeline left at -160. CUT moves the indicator to the center minus its width and notifies
     * only if it actually moved.
     */
    public void setMode(Mode mode) {
        this.mode = mode;

        if (mode == Mode.NORMAL) {
            segmentManager.clearSegments();
            Section seg = segmentManager.getSelectedSegment();
            if (seg == null) {
                return;
            }

            int startOffsetPx = isSegmentOverflowing(seg) ? getWidth() : getWidth() - seg.getWidth();
            startOffsetPx = startOffsetPx / 2;
            seg.setBounds(startOffsetPx, timeline.getBounds().top,
                    seg.getWidth() + startOffsetPx, timeline.getBounds().bottom);
            indicator.setPosition(startOffsetPx, indicator.getBounds().top);

            int deltaX = startOffsetPx - seg.getIndex();
            timeline.setBounds(deltaX, timeline.getBounds().top, timeline.getBounds().width() + deltaX,
                    timeline.getBounds().bottom);
        } else if (mode == Mode.CUT) {
            Rect indicatorBound = indicator.getBounds();
            int containerWidth = getWidth();
            int containerCenterX = containerWidth / 2;
            int indicatorLeft = containerCenterX - indicator.getWidth();
            if (indicatorLeft != indicatorBound.left) {
                indicator.setPosition(indicatorLeft, indicatorBound.top);
                if (indicatorListener != null) {
                    indicatorListener.onIndicatorChanged(getIndicatorTime(), false);
                }
            }
        }

        invalidate();
    }

    /**
     * 如果是区间播放，那么区间起始位置是否偏移到{@link #startTime}
     */
    public void setOffsetToStartTime(boolean offsetToStartTime) {
        this.offsetToStartTime = offsetToStartTime;
    }

    public void setOnIndicatorChangedListener(IndicatorListener listener) {
        this.indicatorListener = listener;
    }

    public void setOnSectionChangedListener(SectionChangedListener listener) {
        this.sectionListener = listener;
    }

    public void setPreviewDuration(long previewDuration) {
        this.previewDuration = previewDuration;
    }

    public void setStartTime(long startTime) {
        // Read by onLoadStarted to place the section and by each playback tick, so it should be
        // set before loading starts.
        this.startTime = startTime;
        if (timeline != null) {
            timeline.setStartTime(startTime);
        }
    }

    public void setVideoPath(String videoPath) {
        // Any earlier path resets sections and mode before the new video loads.
        if (!TextUtils.isEmpty(this.videoPath)) {
            resetState();
        }
        this.videoPath = videoPath;
        this.timeline.loadVideo(videoPath);
    }

    /**
     * 时间轴模式
     */
    public enum Mode {
        /**
         * 普通模式，使用单个选择区间
         */
        NORMAL,
        /**
         * 剪辑模式，使用区间列表
         */
        CUT,
    }

    /**
     * 监听区间改变，回调当前区间的毫秒时长
     */
    public interface SectionChangedListener {
        /**
         * Called with the active section's duration after edge changes, and once with
         * previewDuration after loading starts.
         */
        void onSectionChanged(long duration);
    }

    /**
     * 监听指示器（游标）改变
     */
    public interface IndicatorListener {
        /**
         * 游标指向的播放毫秒时间改变
         *
         * @param time 游标当前指向的播放毫秒时间
         */
        void onIndicatorChanged(long time, boolean changed);

        /**
         * 获取当前播放位置毫秒时间
         */
        long getPlaybackPosition();

        /**
         * 所有选择的区间播放完毕
         */
        void onSectionEnded();

        /**
         * 开始播放下一个区间，回调该区间的起始毫秒时间
         */
        void onSectionStart(long time);
    }

    /**
     * Keeps two separate selections: selectedSegment for NORMAL mode and a sorted list for CUT
     * mode, where focus flags on the list sections mark the active one.
     */
    private class SegmentManager {
        /**
         * Kept sorted in each section's natural order; getNextSegment and getPreviousSegment rely
         * on that order.
         */
        private List<Section> segments;
        private Section selectedSegment;

        SegmentManager() {
            segments = new ArrayList<>();
        }

        /**
         * 获取触点所在的区间
         */
        private Section findSegmentAt(int x, int y) {
            Section result = null;
            for(Section seg : segments) {
                if (seg.containsPoint(x, y)) {
                    seg.setFocused(true);
                    result = seg;
                } else {
                    seg.setFocused(false);
                }

            }

            return result;
        }

        /**
         * Same focus rule as findSegmentAt, testing whether a section wholly contains the
         * indicator rectangle.
         */
        private Section findSegmentOver(Rect indicatorBounds) {
            Section result = null;
            for(Section seg : segments) {
                if (seg.containsRect(indicatorBounds)) {
                    seg.setFocused(true);
                    result = seg;
                } else {
                    seg.setFocused(false);
                }

            }

            return result;
        }

        /**
         * NORMAL returns the selected section; CUT returns the first focused list section, or null
         * when none is focused.
         */
        private Section getActiveSegment(Mode mode) {
            Section result = null;

            switch (mode) {
                case NORMAL:
                    result = selectedSegment;
                    break;
                case CUT:
                    for(Section s : segments) {
                        if (s.isFocused()) {
                            result = s;
                            break;
                        }
                    }

                    break;
            }
            return result;
        }

        /**
         * 清除所有的选择片段
         */
        private void clearSegments() {
            segments.clear();
        }

        /**
         * 添加一个区间，区分非固定点选择区间{@link Section#isFixed()}
         */
        private void addSegment(Section section) {
            // Sections reporting isFixed join the list, where an equal section already present is
            // ignored and the list is re-sorted on each add; any other section replaces
            // selectedSegment.
            if (section.isFixed()) {
                if (!segments.contains(section)) {
                    segments.add(section);
                    Collections.sort(segments);
                }
            } else {
                selectedSegment = section;
            }
        }

        private Section getNextSegment(Section seg) {
            Section result = null;
            // Pre-increment turns the found index into the next one; the result is null when seg
            // is absent or last.
            int index = segments.indexOf(seg);
            if (index >= 0 && segments.size() > ++index) {
                result = segments.get(index);
            }
            return result;
        }

        private List<Section> getSegments() {
            return segments;
        }

        private Section getSelectedSegment() {
            return selectedSegment;
        }

        /**
         * 获取给定区间段的前一个区间段
         */
        private Section getPreviousSegment(Section seg) {
            Section result = null;
            // The index > 0 test means the first section has no previous one; the pre-decrement
            // then reads the preceding entry.
            int index = segments.indexOf(seg);
            if (index > 0 && segments.size() > --index) {
                result = segments.get(index);
            }
            return result;
        }
    }

    /**
     * 播放处理器，按播放进度移动游标、区间和时间轴
     * <ul>
     * <li>区间未超出屏幕时，只移动游标</li>
     * <li>否则移动区间和时间轴，其它区间跟随移动</li>
     * <li>区间播放结束，切换到下一个区间或通知播放完毕</li>
     * </ul>
     */
    private class PlaybackHandler extends Handler {
        /**
         * 剪辑模式下所有区间的集合
         */
        private List<Section> segmentList;
        /**
         * 当前播放的区间
         */
        private Section currentSegment;
        /**
         * 区间是否超出可视宽度
         */
        private boolean overflowing;
        /**
         * 当前区间的总毫秒时长，无区间时为时间轴的总时长
         */
        private long segmentDuration;
        /**
         * 游标在当前区间内可移动的像素宽度，无区间时为时间轴宽度
         */
        private int segmentWidth;

        /**
         * 是否为多选区间，如果true，应该移动区间{@link #segmentList}
         */
        private boolean multiSegment;

        /**
         * 当前播放的区间下标
         */
        private int segmentIndex;

        /**
         * 删除待处理的刷新消息
         */
        private void cancelTick() {
            // what == 1 is the only message this handler sends.
            removeMessages(1);
        }

        private void rescheduleMessage(Message msg) {
            // A delivered Message is recycled by the Looper after handleMessage returns, so a
            // fresh one carries the same what and the delay kept in arg1.
            Message reMsg = obtainMessage();
            reMsg.what = msg.what;
            reMsg.arg1 = msg.arg1;
            sendMessageDelayed(reMsg, reMsg.arg1);
        }

        /**
         * 播放前处理，获得当前片段信息，计算该片段所跨越的像素宽度和毫秒时长
         */
        private void prepare(boolean overflowing) {
            // All fields are cleared first so nothing from an earlier run carries over; in CUT
            // mode segmentIndex becomes the focused section's position, or stays 0 for the first.
            segmentList = null;
            currentSegment = null;
            multiSegment = false;
            segmentIndex = 0;
            this.overflowing = overflowing;
            segmentDuration = 0;
            segmentWidth = 0;
            switch (mode) {
                case NORMAL:
                    currentSegment = segmentManager.getSelectedSegment();
                    break;
                case CUT:
                    segmentList = segmentManager.getSegments();
                    multiSegment = true;
                    for(int i = 0; i < segmentList.size();i++) {
                        Section seg = segmentList.get(i);
                        if(seg.isFocused()) {
                            segmentIndex = i;
                            currentSegment = seg;
                            break;
                        }
                    }
                    if(currentSegment == null && segmentList != null && segmentList.size() > 0) {
                        currentSegment = segmentList.get(0);
                    }

                    break;
            }

            if (currentSegment == null) {  // 没有任何滑块
                // With no section at all, the whole timeline is the playback range.
                segmentDuration = timeline.getTotalDuration();
                segmentWidth = timeline.getBounds().width();
            } else {
                segmentDuration = segmentToDuration(currentSegment);
                // The indicator width is subtracted so the indicator's right edge stops at the
                // section's right edge.
                segmentWidth = currentSegment.getWidth() - indicator.getWidth();
            }
        }

        /**
         * 开始刷新
         */
        private void scheduleTick() {
            // arg1 stores the 50 ms interval so rescheduleMessage can reuse it for every later
            // tick.
            Message msg = obtainMessage();
            msg.what = 1;
            msg.arg1 = 50;
            sendMessageDelayed(msg, msg.arg1);
        }

        @Override
        public void handleMessage(Message msg) {
            // Without a listener the tick is dropped and not rescheduled, which ends the loop.
            if (msg.what == 1 && indicatorListener != null) {
                long playbackPosition = indicatorListener.getPlaybackPosition();  // 当前播放进度毫秒时间

                long finalDuration = segmentDuration;
                if (offsetToStartTime) {
                    finalDuration = segmentDuration;
                } else {
                    playbackPosition -= startTime;
                    finalDuration = timeline.getTotalDuration();
                }

                // End test: e.g. section start 10000 ms, duration 3000 ms and position 13050 give
                // 3050 >= 3000, so this section is over.
                if(playbackPosition - getSegmentStartTime(currentSegment) >= finalDuration) {
                    segmentIndex++;
                    // NORMAL plays a single section, so it ends here without rescheduling.
                    if(!multiSegment) {
                        indicatorListener.onSectionEnded();  // 当前区间播放完毕
                        return;
                    }

                    if(segmentList == null) {
                        indicatorListener.onSectionEnded();  // 当前区间播放完毕
                        return;
                    }

                    // 下一个区间不存在，已经播放完了
                    if(segmentList.size() <= segmentIndex) {
                        indicatorListener.onSectionEnded();  // 当前区间播放完毕
                        return;
                    }
                    Section nextSegment = segmentList.get(segmentIndex);

                    // 整体区间向左移动，使下一个区间接上游标
                    int segmentContinuous = nextSegment.getBounds().left - currentSegment.getBounds().right - indicator.getWidth();
                    for(Section seg : segmentList) {
                        seg.offset(-segmentContinuous, 0);
                    }

                    timeline.offset(-segmentContinuous, 0);
                    currentSegment = nextSegment;

                    invalidate();
                    indicatorListener.onSectionStart(getSegmentStartTime(currentSegment));

                    // The next ticks measure against the new section's duration and width.
                    segmentDuration = segmentToDuration(currentSegment);  // 修改新区间的总时间
                    segmentWidth = currentSegment.getWidth() - indicator.getWidth(); //  修改新区间的总窗口像素数
                } else {
                    // 按播放进度计算游标的位移
                    int deltaX = (int) (((float) (playbackPosition - getIndicatorTime()) / finalDuration) * segmentWidth);
                    // 游标不超出当前区间的右边界，无区间时不超出时间轴的右边界
                    if (currentSegment != null && finalDuration == segmentDuration) {
                        if (indicator.getBounds().right + deltaX > currentSegment.getBounds().right) {
                            deltaX = currentSegment.getBounds().right - indicator.getBounds().right;
                        }
                    } else {
                        if (indicator.getBounds().right + deltaX > timeline.getBounds().right) {
                            deltaX = timeline.getBounds().right - indicator.getBounds().right;
                        }
                    }

                    if(!multiSegment && !overflowing) {
                        // 区间未超出屏幕时只移动游标
                        indicator.getBounds().offset(deltaX, 0);
                    } else {
                        // The indicator stays put and the content moves left by deltaX under it.
                        if (currentSegment != null) {
                            currentSegment.offset(-deltaX, 0);
                            currentSegment.setFocused(true);
                        }

                        // 剪辑模式下，其它区间一起移动
                        if(multiSegment && segmentList != null) {
                            for(Section seg : segmentList) {
                                if(seg.equals(currentSegment)) {
                                    continue;
                                }

                                seg.offset(-deltaX, 0);
                                // Focus follows the indicator, so the section under it becomes the
                                // active one.
                                seg.setFocused(seg.containsRect(indicator.getBounds()));
                            }
                        }

                        // We are forced to scroll
                        timeline.offset(-deltaX, 0);
                    }

                    // Reports the player's own position with changed=true, not the time recomputed
                    // from pixels.
                    indicatorListener.onIndicatorChanged(playbackPosition, true);
                    invalidate();
                }
                // Every tick that does not end playback schedules the next one.
                rescheduleMessage(msg);
            }
        }
    }
}

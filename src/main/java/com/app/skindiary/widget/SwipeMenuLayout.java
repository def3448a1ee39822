/*
 * Lays out the content child and the menu children in one row, and reveals the menu by scrolling
 * this view horizontally between 0 and menuWidth(). dispatchTouchEvent feeds a velocity tracker
 * and closes another open row on each down. onInterceptTouchEvent and startDrag decide whether a
 * gesture is a horizontal drag or a closing tap, and onTouchEvent follows the finger, then on
 * release picks open or closed by fling speed or by the halfway point. smoothTo animates the
 * scroll, and report tells the listener once per change of state. The static reference links all
 * rows, so only the one opened last is held open.
 */
package com.app.skindiary.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * List row with a hidden menu: the first child is the content and fills the row, the following
 * children (the delete button) sit to its right and are revealed by swiping the row to the left.
 * Only one row is open at a time; touching another row closes the open one, and tapping the
 * content of an open row closes it instead of clicking it.
 */
public class SwipeMenuLayout extends ViewGroup {

    public interface OnExpandListener {
        void onExpanded();

        void onClosed();
    }

    private static final int ANIMATION_MS = 200;
    /**
     * Shared by every instance: the row that last started opening. It is weak, so a row that has
     * left the list can still be collected.
     */
    private static WeakReference<SwipeMenuLayout> opened;

    private final int touchSlop;
    private final int minFling;
    private boolean swipeEnable = true;
    /** Target state: true from the moment the row starts opening. */
    private boolean expanded;
    /** Last state reported to the listener. */
    private boolean reportedOpen;
    private OnExpandListener listener;
    private ValueAnimator animator;
    private VelocityTracker tracker;
    private float downX, downY, lastX;
    private boolean dragging;
    /**
     * Set on a down inside the visible content of an open row; the release then closes the row.
     */
    private boolean closingTap;

    public SwipeMenuLayout(Context context) {
        this(context, null);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        // A release only counts as a fling at four times the platform's least fling speed; slower
        // releases are decided by position.
        minFling = vc.getScaledMinimumFlingVelocity() * 4;
    }

    public void setSwipeEnable(boolean enable) {
        swipeEnable = enable;
    }

    public void setOnExpandListener(OnExpandListener listener) {
        this.listener = listener;
    }

    public boolean isExpand() {
        return expanded;
    }

    /** Opens the menu with an animation. */
    public void smoothExpand() {
        smoothTo(true);
    }

    /** Closes the menu with an animation. */
    public void smoothClose() {
        smoothTo(false);
    }

    /** Closes the menu at once, without animation. */
    public void quickClose() {
        // Cancelling marks the running animation cancelled, so its end callback does not report;
        // the close is reported directly below.
        if (animator != null) {
            animator.cancel();
        }
        expanded = false;
        scrollTo(0, 0);
        report(false);
    }

    /**
     * Sum of the measured widths of the visible children after the first. With only the content
     * child it is 0 and the row cannot open. It is only valid after onMeasure.
     */
    private int menuWidth() {
        int w = 0;
        for (int i = 1; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) {
                w += getChildAt(i).getMeasuredWidth();
            }
        }
        return w;
    }

    private void smoothTo(final boolean open) {
        // Cancels any earlier animation, whose listener then skips its report, so only the latest
        // target is reported.
        if (animator != null) {
            animator.cancel();
        }
        expanded = open;
        if (open) {
            SwipeMenuLayout other = opened == null ? null : opened.get();
            // Opening one row closes whichever other row last opened.
            if (other != null && other != this) {
                other.smoothClose();
            }
            opened = new WeakReference<>(this);
        }
        // Starts from the current scroll, so a half-dragged row goes on from where the finger left
        // it, always over 200 ms.
        animator = ValueAnimator.ofInt(getScrollX(), open ? menuWidth() : 0);
        animator.setDuration(ANIMATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((Integer) animation.getAnimatedValue(), 0);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    report(open);
                }
            }
        });
        animator.start();
    }

    private void report(boolean open) {
        // Repeats are dropped: smoothClose on a row that is already closed fires no onClosed.
        if (reportedOpen == open) {
            return;
        }
        reportedOpen = open;
        if (listener != null) {
            if (open) {
                listener.onExpanded();
            } else {
                listener.onClosed();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        View content = getChildAt(0);
        // The first pass with the parent's spec finds the content's natural size. The content is
        // then measured again, exactly, to the resolved inner size, so it fills the row.
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        int width = resolveSize(content.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(content.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        content.measure(MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY));
        for (int i = 1; i < getChildCount(); i++) {
            View menu = getChildAt(i);
            int w = menu.getLayoutParams().width;
            // A fixed width in the layout params is kept. MATCH_PARENT and WRAP_CONTENT are
            // negative, so such menus measure to their own width. Every menu gets the row's inner
            // height.
            menu.measure(w >= 0 ? MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY));
        }
        // The row's size comes from the content alone; the menus lie past its right edge until
        // scrolled in.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        if (expanded && (animator == null || !animator.isRunning())) {
            // After a relayout, for example when a menu's width changes, a row that is open and
            // not animating is scrolled to the new full menu width.
            scrollTo(menuWidth(), 0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (tracker == null) {
            tracker = VelocityTracker.obtain();
        }
        // Each event reaches the tracker before any child or intercept sees it, so the velocity
        // covers the whole gesture.
        tracker.addMovement(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            SwipeMenuLayout other = opened == null ? null : opened.get();
            if (other != null && other != this && other.isExpand()) {
                // Closing happens on the down itself, even when a child of this row then takes the
                // gesture.
                other.smoothClose();
            }
        }
        boolean handled = super.dispatchTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Recycled after super has run, so onTouchEvent can still read the velocity on the up.
            tracker.recycle();
            tracker = null;
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // A tap on the content of an open row only closes the row.
                closingTap = expanded && ev.getX() < getWidth() - getScrollX();
                // Returning true takes the whole gesture, so the content never sees the tap. For
                // example, with width 400 and scroll 120 the content shows for x < 280: a down at
                // 200 is taken, while a down at 300 lands on the menu and goes to its button.
                return closingTap;
            case MotionEvent.ACTION_MOVE:
                return startDrag(ev);
        }
        return false;
    }

    private boolean startDrag(MotionEvent ev) {
        if (!dragging && swipeEnable) {
            float dx = ev.getX() - downX;
            // The move must pass the slop and be more horizontal than vertical. With slop 8, dx
            // -20 and dy 5 start a drag, while dx -20 and dy 30 are left to the list's scrolling.
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                dragging = true;
                // Resetting lastX stops the row jumping by the slop distance on the first drag
                // step.
                lastX = ev.getX();
                if (animator != null) {
                    // A drag can catch a row mid-animation; the cancelled animation does not
                    // report.
                    animator.cancel();
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                // Reached when no child took the down. Returning false when swiping is off and the
                // row is closed lets the rest of the gesture go elsewhere.
                return swipeEnable || expanded;
            case MotionEvent.ACTION_MOVE:
                if (startDrag(ev)) {
                    // A finger moving left raises the scroll and shows more menu: scroll 0, lastX
                    // 300 and x 280 give 20, clamped to 0..menuWidth().
                    int x = getScrollX() + (int) (lastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(menuWidth(), x)), 0);
                    lastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // Velocity in pixels per second; negative is leftward.
                    tracker.computeCurrentVelocity(1000);
                    float vx = tracker.getXVelocity();
                    if (vx < -minFling) {
                        smoothTo(true);
                    } else if (vx > minFling) {
                        smoothTo(false);
                    } else {
                        // Neither fast enough: a row more than half open opens fully. With a 120
                        // px menu, scroll 70 opens it and scroll 50 closes it.
                        smoothTo(getScrollX() > menuWidth() / 2);
                    }
                } else if (closingTap) {
                    smoothTo(false);
                }
                // A plain tap on a closed row ends here without a change of state.
                dragging = false;
                closingTap = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }
}

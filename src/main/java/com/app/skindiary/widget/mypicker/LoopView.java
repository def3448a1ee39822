package com.app.skindiary.widget.mypicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.app.skindiary.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Wheel picker: a column of strings scrolled vertically, the item in the middle slot being the
 * selection. Dragging moves the wheel, a fling runs LoopTimerTask, a tap above or below the
 * middle runs MyTimerTask to that item; when the wheel stops it snaps to the nearest item
 * (snapToNearestItem) and reports it through LoopListener.onItemSelect (notifyItemSelected). The
 * wheel wraps round unless setNotLoop() is called.
 * <p>
 * Geometry: every item is lineSpacingMultiplier * textHeight pixels high. totalScrollY is the
 * offset from the initial item positon; growing it brings later items to the middle, so the
 * selection is positon + totalScrollY / (lineSpacingMultiplier * textHeight), rounded.
 */
public class LoopView extends View {

    private static final int VISIBLE_ITEMS = 5;

    final Handler handler = new MessageHandler(this);
    volatile int totalScrollY;
    boolean isLoop = true;
    int positon;
    float lineSpacingMultiplier = 2.0F;
    int textHeight;
    List<String> arrayList = new ArrayList<>();

    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint otherPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final GestureDetector gestureDetector;
    private Timer timer;
    private LoopListener listener;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float textSize = getResources().getDimension(R.dimen.widget_loop_text_size);
        centerPaint.setTextSize(textSize);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.setColor(getResources().getColor(R.color.widget_text_dark));
        otherPaint.setTextSize(textSize * 0.9f);
        otherPaint.setTextAlign(Paint.Align.CENTER);
        otherPaint.setColor(getResources().getColor(R.color.widget_text_light));
        linePaint.setColor(getResources().getColor(R.color.widget_divider));
        Paint.FontMetrics fm = centerPaint.getFontMetrics();
        // Font metrics can be empty (no font engine), so the text size is the least height.
        textHeight = Math.max((int) Math.ceil(fm.descent - fm.ascent), (int) Math.ceil(textSize));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                cancelTimer();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                totalScrollY = clamp(totalScrollY + (int) distanceY);
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                startTimer();
                timer.schedule(new LoopTimerTask(LoopView.this, velocityY, timer), 0, 10);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int offset = Math.round((e.getY() - getHeight() / 2f) / (lineSpacingMultiplier * textHeight));
                if (offset != 0) {
                    int target = getSelectItem(LoopView.this) + offset;
                    if (!isLoop) {
                        target = Math.max(0, Math.min(arrayList.size() - 1, target));
                    }
                    startTimer();
                    timer.schedule(new MyTimerTask(LoopView.this, target, timer), 0, 10);
                }
                return true;
            }
        });
    }

    public void setArrayList(List<String> list) {
        arrayList = list == null ? new ArrayList<String>() : new ArrayList<>(list);
        if (positon >= arrayList.size()) {
            positon = 0;
        }
        totalScrollY = 0;
        requestLayout();
        invalidate();
    }

    /** The item shown in the middle before the user scrolls. */
    public void setInitPosition(int position) {
        cancelTimer();
        positon = position < 0 || (!arrayList.isEmpty() && position >= arrayList.size()) ? 0 : position;
        totalScrollY = 0;
        invalidate();
    }

    /** Index in the list of the item in the middle slot. */
    public int getSelectedItem() {
        return getSelectItem(this);
    }

    public void setListener(LoopListener listener) {
        this.listener = listener;
    }

    /** Stops the wheel at the first and last items instead of wrapping round. */
    public void setNotLoop() {
        isLoop = false;
    }

    static int getSelectItem(LoopView view) {
        int size = view.arrayList.size();
        if (size == 0) {
            return 0;
        }
        int index = view.positon + Math.round(view.totalScrollY / (view.lineSpacingMultiplier * view.textHeight));
        if (view.isLoop) {
            return (index % size + size) % size;
        }
        return Math.max(0, Math.min(size - 1, index));
    }

    /**
     * End of a scroll: snap to the nearest item, then report it (message 3000 →
     * notifyItemSelected()).
     */
    static void snapToNearestItem(LoopView view) {
        float itemHeight = view.lineSpacingMultiplier * view.textHeight;
        view.totalScrollY = (int) (Math.round(view.clamp(view.totalScrollY) / itemHeight) * itemHeight);
        view.invalidate();
        view.handler.sendEmptyMessage(3000);
    }

    /** Reports the selected item to the listener. */
    void notifyItemSelected() {
        if (listener != null && !arrayList.isEmpty()) {
            listener.onItemSelect(getSelectItem(this));
        }
    }

    private int clamp(int scrollY) {
        if (isLoop || arrayList.isEmpty()) {
            return scrollY;
        }
        float itemHeight = lineSpacingMultiplier * textHeight;
        int min = (int) (-positon * itemHeight);
        int max = (int) ((arrayList.size() - 1 - positon) * itemHeight);
        return Math.max(min, Math.min(max, scrollY));
    }

    private void startTimer() {
        cancelTimer();
        timer = new Timer();
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (arrayList.isEmpty()) {
            return super.onTouchEvent(event);
        }
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // A drag that ended without a fling or a tap scroll snaps at once.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && timer == null) {
            snapToNearestItem(this);
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelTimer();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = 0;
        for (String s : arrayList) {
            textWidth = Math.max(textWidth, centerPaint.measureText(s));
        }
        int width = (int) textWidth + 2 * textHeight + getPaddingLeft() + getPaddingRight();
        int height = (int) (lineSpacingMultiplier * textHeight * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = lineSpacingMultiplier * textHeight;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, linePaint);
        int size = arrayList.size();
        if (size == 0) {
            return;
        }
        int scrollY = totalScrollY;
        int steps = (int) Math.floor(scrollY / itemHeight);
        float offset = scrollY - steps * itemHeight;
        float x = getWidth() / 2f;
        int half = (int) Math.ceil(getHeight() / itemHeight / 2) + 1;
        for (int i = -half; i <= half; i++) {
            int index = positon + steps + i;
            if (isLoop) {
                index = (index % size + size) % size;
            } else if (index < 0 || index >= size) {
                continue;
            }
            float y = centerY + i * itemHeight - offset;
            Paint paint = Math.abs(y - centerY) < itemHeight / 2 ? centerPaint : otherPaint;
            Paint.FontMetrics fm = paint.getFontMetrics();
            canvas.drawText(arrayList.get(index), x, y - (fm.ascent + fm.descent) / 2, paint);
        }
    }
}

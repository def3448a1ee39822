/*
 * Draws a column of 27 index letters and turns touches on it into letter reports. setDatas builds
 * the set of letters that start a patient name, and onDraw and onTouchEvent both ask hasLetter, so
 * letters with no patient are drawn light and never sent to the listener. The letter size is
 * fitted to the height in refreshFontSize, which runs at construction and on every size change.
 * The touched field is shared by onTouchEvent and onDraw: it picks the highlighted letter and the
 * pressed background, and -1 means no finger is down.
 */
package com.app.skindiary.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.app.skindiary.R;
import com.app.skindiary.bean.PatientBean;
import com.app.skindiary.utils.FirstLetterUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Letter index A..Z and # down the side of the patient list. Touching or sliding over it reports
 * the letter under the finger. After setDatas, letters with no patient are greyed and not
 * reported.
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String letter);
    }

    public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener listener;
    /** Letters that have patients; null until setDatas, meaning every letter counts. */
    private Set<String> present;
    /**
     * Index into LETTERS under the finger, or -1 when no finger is down; onDraw reads it for the
     * highlight.
     */
    private int touched = -1;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTextAlign(Paint.Align.CENTER);
        refreshFontSize();
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Records which letters start a patient name ('#' for names that do not start with A..Z).
     */
    public void setDatas(List<PatientBean> patients) {
        // A fresh set on each call, so a null list gives an empty set and every letter is greyed,
        // unlike the null set before the first call, where every letter counts.
        present = new HashSet<>();
        if (patients != null) {
            for (PatientBean p : patients) {
                present.add(letterOf(p.getPatientName()));
            }
        }
        invalidate();
    }

    private static String letterOf(String name) {
        // FirstLetterUtil is skipped for null or empty names, and a null or empty result falls
        // back to '#' on the next line.
        String first = name == null || name.isEmpty() ? "" : FirstLetterUtil.getFirstLetter(name);
        char c = first == null || first.isEmpty() ? '#' : Character.toUpperCase(first.charAt(0));
        // Only A..Z keep their own slot: a first letter "b" becomes "B", while a digit such as '3'
        // goes to "#".
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }

    /** Fits the letters to the current height, up to the largest size. */
    public void refreshFontSize() {
        float max = getResources().getDimension(R.dimen.widget_side_bar_max_text);
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout the height is 0 and the largest size is used. For a 540 px inner height
        // each letter gets 540 / 27 = 20 px, and 80% of that gives 16 px unless the dimension is
        // smaller.
        paint.setTextSize(h > 0 ? Math.min(max, h / (float) LETTERS.length * 0.8f) : max);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width comes from a dimension resolved against the parent's spec and is then forced
        // EXACTLY, so only the height is left to the parent.
        int width = resolveSize(getResources().getDimensionPixelSize(R.dimen.widget_side_bar_width), widthMeasureSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refreshFontSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) LETTERS.length;
        float x = getWidth() / 2f;
        Paint.FontMetrics fm = paint.getFontMetrics();
        if (touched >= 0) {
            canvas.drawColor(getResources().getColor(R.color.widget_side_bar_pressed));
        }
        for (int i = 0; i < LETTERS.length; i++) {
            int color = i == touched ? R.color.widget_accent
                    : hasLetter(LETTERS[i]) ? R.color.widget_text_dark : R.color.widget_text_light;
            paint.setColor(getResources().getColor(color));
            paint.setFakeBoldText(i == touched);
            // Centres each letter in its cell: the cell middle minus (ascent + descent) / 2. For
            // example, ascent -12 and descent 4 move the baseline 4 px below the middle.
            float y = getPaddingTop() + cell * i + cell / 2f - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(LETTERS[i], x, y, paint);
        }
    }

    private boolean hasLetter(String letter) {
        return present == null || present.contains(letter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float cell = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) LETTERS.length;
                // For a 540 px inner height a cell is 20 px, so a touch at y = 105 gives index 5,
                // "F". A touch above or below the bar clamps to "A" or "#", and a zero height
                // gives index 0.
                int index = cell <= 0 ? -1 : (int) ((event.getY() - getPaddingTop()) / cell);
                index = Math.max(0, Math.min(LETTERS.length - 1, index));
                // The listener hears only changes, so sliding within one cell does not repeat. A
                // greyed letter still takes the highlight but is not reported.
                if (index != touched) {
                    touched = index;
                    if (listener != null && hasLetter(LETTERS[index])) {
                        listener.onTouchingLetterChanged(LETTERS[index]);
                    }
                    invalidate();
                }
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the slide along the bar.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting the finger clears the highlight and reports nothing.
                touched = -1;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}

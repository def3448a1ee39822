/*
 * Shows a clear mark as the right compound drawable only while the field holds text and is
 * enabled, and empties the field when an ACTION_UP lands at or right of the mark's left edge. A
 * right drawable set in the layout becomes the mark; otherwise the platform's delete icon is used.
 */
package com.app.skindiary.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear mark at its right end. The mark shows while the field holds text; tapping
 * it empties the field.
 */
public class ClearWriteEditText extends EditText {

    private Drawable clearDrawable;

    public ClearWriteEditText(Context context) {
        this(context, null);
    }

    public ClearWriteEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearWriteEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Index 2 is the right drawable. setCompoundDrawables needs bounds, so a mark without them
        // gets a square 1.2 times the text size, e.g. 40 px text gives 48 px.
        Drawable right = getCompoundDrawables()[2];
        clearDrawable = right != null ? right : context.getResources().getDrawable(android.R.drawable.ic_delete);
        if (clearDrawable.getBounds().isEmpty()) {
            int size = (int) (getTextSize() * 1.2f);
            clearDrawable.setBounds(0, 0, size, size);
        }
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showClear(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Covers text set from the layout, which the superclass constructor applied before the
        // watcher was added.
        showClear(length() > 0);
    }

    private void showClear(boolean show) {
        Drawable[] d = getCompoundDrawables();
        Drawable wanted = show && isEnabled() ? clearDrawable : null;
        // Identity comparison makes the setter run only when the right drawable actually changes.
        if (d[2] != wanted) {
            setCompoundDrawables(d[0], d[1], wanted, d[3]);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable right = getCompoundDrawables()[2];
        if (right != null && event.getAction() == MotionEvent.ACTION_UP) {
            Rect bounds = right.getBounds();
            // Example: width 600, right padding 20, mark 48 and drawable padding 8 give a tap zone
            // from x = 524 to the right edge.
            int left = getWidth() - getPaddingRight() - bounds.width() - getCompoundDrawablePadding();
            if (event.getX() >= left) {
                // The release still reaches EditText before the text is cleared.
                super.onTouchEvent(event);
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}

/*
 * Keeps an ordered list of Tag objects and rebuilds one chip TextView per tag in refresh(), so
 * child i always shows tags.get(i). Taps change the checked flag on the Tag objects themselves,
 * which the caller also holds, and then only restyle the chips, while a delete removes the tag and
 * rebuilds. onMeasure and onLayout run the same left-to-right wrapping walk, one to size the view
 * and one to place the chips.
 */
package com.app.skindiary.widget.tag;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.skindiary.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Tags laid out as chips that wrap onto new lines. Tapping a chip selects it: in single-select
 * mode (the default) it replaces the previous choice, and tapping the chosen chip again clears
 * it; otherwise each chip toggles. In delete mode every chip carries a × and tapping it removes
 * the tag. setMaxNumber caps how many tags addTag accepts.
 */
public class TagListView extends ViewGroup {

    private final List<Tag> tags = new ArrayList<>();
    private boolean singleSelect = true;
    private boolean deleteMode;
    /**
     * Checked only by addTag; setTags accepts any number of tags.
     */
    private int maxNumber = Integer.MAX_VALUE;
    private final int spacing;

    public TagListView(Context context) {
        this(context, null);
    }

    public TagListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        spacing = getResources().getDimensionPixelSize(R.dimen.widget_tag_spacing);
    }

    /**
     * Existing checks are left as they are; the new mode applies from the next tap or addTag.
     */
    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        // Rebuilds so the × drawable is added to or removed from every chip.
        refresh();
    }

    public void setMaxNumber(int maxNumber) {
        this.maxNumber = maxNumber;
    }

    public void setTags(List<Tag> list) {
        tags.clear();
        if (list != null) {
            tags.addAll(list);
        }
        refresh();
    }

    /** Adds a tag at the end unless the list already holds the maximum number. */
    public void addTag(Tag tag) {
        if (tags.size() >= maxNumber) {
            return;
        }
        // Unchecks the others first, so in single-select mode at most one tag stays checked.
        if (singleSelect && tag.isChecked()) {
            clearChecks();
        }
        tags.add(tag);
        refresh();
    }

    /** All tags shown, selected or not. */
    public List<Tag> getTags() {
        // A new list, so adding to it or removing from it does not change the view; the Tag
        // objects are the same ones.
        return new ArrayList<>(tags);
    }

    public List<Tag> getSelectTags() {
        List<Tag> selected = new ArrayList<>();
        for (Tag t : tags) {
            if (t.isChecked()) {
                selected.add(t);
            }
        }
        return selected;
    }

    /** Title of the first selected tag, or "" when none is selected. */
    public String getSingleString() {
        for (Tag t : tags) {
            if (t.isChecked()) {
                // First checked tag in list order; its title may be null.
                return t.getTitle();
            }
        }
        return "";
    }

    private void clearChecks() {
        for (Tag t : tags) {
            t.setChecked(false);
        }
    }

    private void refresh() {
        // Rebuilding every child keeps child order equal to list order, which the click handler's
        // restyling loop relies on.
        removeAllViews();
        for (Tag tag : tags) {
            addView(createChip(tag));
        }
    }

    private TextView createChip(final Tag tag) {
        Resources res = getResources();
        TextView chip = new TextView(getContext());
        chip.setText(tag.getTitle());
        // getDimension already returns pixels, so the size is set in pixel units.
        chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.widget_tag_text_size));
        chip.setTextColor(res.getColorStateList(R.color.widget_tag_text));
        chip.setBackgroundResource(R.drawable.widget_tag_bg);
        int ph = res.getDimensionPixelSize(R.dimen.widget_tag_padding_h);
        int pv = res.getDimensionPixelSize(R.dimen.widget_tag_padding_v);
        chip.setPadding(ph, pv, ph, pv);
        // The selected state drives both the text colour state list and the background.
        chip.setSelected(tag.isChecked());
        if (deleteMode) {
            Drawable remove = res.getDrawable(android.R.drawable.ic_delete);
            int size = (int) chip.getTextSize();
            // The × is a square as tall as the text, placed at the chip's end.
            remove.setBounds(0, 0, size, size);
            chip.setCompoundDrawables(null, null, remove, null);
            chip.setCompoundDrawablePadding(pv);
        }
        chip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteMode) {
                    // Tag does not override equals, so this removes this very object.
                    tags.remove(tag);
                    refresh();
                    return;
                }
                // The new state is read before clearChecks, which would also clear this tag.
                // Tapping the chosen chip gives false, and none remain checked; tapping another
                // gives true after the others are cleared.
                boolean check = !tag.isChecked();
                if (singleSelect) {
                    clearChecks();
                }
                tag.setChecked(check);
                for (int i = 0; i < getChildCount(); i++) {
                    // Restyles in place without a rebuild, pairing child i with tag i.
                    getChildAt(i).setSelected(tags.get(i).isChecked());
                }
            }
        });
        return chip;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Under an UNSPECIFIED width the limit is unbounded and chips never wrap.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int inner = maxWidth - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, lineHeight = 0, usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // AT_MOST caps a chip at the inner width, so a very long title is narrowed rather than
            // overflowing.
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, inner), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // A chip wraps only when the line already holds one, so a chip as wide as the line
            // still gets a line to itself.
            if (x > 0 && x + child.getMeasuredWidth() > inner) {
                x = 0;
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            x += child.getMeasuredWidth();
            usedWidth = Math.max(usedWidth, x);
            // With inner 200, spacing 10 and chips 80, 90 and 50: x becomes 90, then 190 with 180
            // used, and the third chip (190 + 50 > 200) starts a second line. usedWidth leaves out
            // the trailing spacing.
            x += spacing;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        int width = resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(y + lineHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Repeats the measuring walk on the actual width, so chips land where onMeasure counted
        // them when that width matches the measure spec.
        int inner = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x > 0 && x + child.getMeasuredWidth() > inner) {
                x = 0;
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            int left = getPaddingLeft() + x;
            int top = getPaddingTop() + y;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + spacing;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
    }
}

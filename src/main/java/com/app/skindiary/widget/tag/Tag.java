package com.app.skindiary.widget.tag;

/**
 * One chip of a TagListView: an id chosen by the caller, the text shown and whether it is
 * selected.
 */
public class Tag {

    private int id;
    private String title;
    private boolean checked;

    public Tag() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}

package com.app.skindiary.photo;

/**
 * Callbacks for a photo menu's delete, backup and save actions.
 */
public interface OnPhotoDeleteListener {
    /**
     * 菜单栏中的操作
     */
    public void onDeleteMenuClick();

    public void onBackUpMenuClick();

    public void onSaveMenuClick();

}

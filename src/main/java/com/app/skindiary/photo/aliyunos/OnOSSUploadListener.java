package com.app.skindiary.photo.aliyunos;

import com.app.skindiary.bean.PhotoBean;

/**
 * Result of one object-store upload or delete, reported per photo. It may arrive on the OSS SDK's
 * worker thread, so receivers switch to the UI thread themselves. isTaskFinish is true for the
 * last photo of the list.
 */
public interface OnOSSUploadListener {
    void onUpload(boolean isSuccess, PhotoBean photo, boolean isTaskFinish);
}

/*
 * Callback fired once the cloud photo update task has finished.
 */
package com.app.skindiary.asynctask.listener;

public interface OnUpdataCloudPhotoListener {
    /**
     * 更新云端图片数据完成
     */
    void onUpdataCloudPhotoFinish();
}

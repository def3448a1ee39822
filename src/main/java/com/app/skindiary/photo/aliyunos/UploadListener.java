package com.app.skindiary.photo.aliyunos;

//定义上传结果回调
public interface UploadListener {
    /**
     * Receives the public URL of a finished upload; onFail carries no detail.
     */
    void onSuccess(String url);
    void onFail();
}

/*
 * Downloads a list of PhotoBean records from cloud storage off the main thread and passes each
 * photo's outcome to an optional listener. The constructor stores the list and the listener.
 * doInBackground sets up the OSS manager with an endpoint and credentials, then hands the list to
 * its download call. Each download callback logs the URL and forwards the success flag and bean to
 * onDownloadFinish.
 */
package com.app.skindiary.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.app.skindiary.App;
import com.app.skindiary.bean.PhotoBean;
import com.app.skindiary.photo.aliyunos.MyOSSManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Description 下载云端图片
 */

public class SaveDownLoadPhotoAsyncTask extends AsyncTask<String, String, Boolean> {

    private List<PhotoBean> ps;
    private final WeakReference photosReference;
    private List<byte[]> photos;
    private int data = 0;
    private OnDownLoadFinishedListener listener;

    public SaveDownLoadPhotoAsyncTask(List<PhotoBean> ps, OnDownLoadFinishedListener listener) {
        photosReference = new WeakReference(photos);
        photos = new ArrayList<byte[]>();
        this.ps = ps;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // 从云端下载图片
        MyOSSManager.getInstance().init(App.getAppContext(), "oss-cn-hangzhou.aliyuncs.com", "YOUR_ACCESS_KEY_ID",
                "YOUR_ACCESS_KEY_SECRET").download(ps, new MyOSSManager.OnOSSDownloadListener() {
            @Override
            public void onDownload(boolean isSuccess, PhotoBean photoBean, boolean isTaskFinish) {

                Log.i("ttt", "onDownload : " + photoBean.getPhotoUrl() + " isSuccess" + isSuccess);

                // With no listener, the per-photo results are only written to the log.
                if (listener != null) {
                    listener.onDownloadFinish(isSuccess, photoBean);
                }
            }
        });

        // The result is true whatever the callbacks reported, so success per photo can only be
        // learned through the listener.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean s) {
        super.onPostExecute(s);
    }

    public interface OnDownLoadFinishedListener {

        public void onDownloading();

        public void onDownloadFinish(boolean isSuccess, PhotoBean b);
    }

}

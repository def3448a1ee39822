package com.app.skindiary.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.app.skindiary.utils.CameraUtil;
import com.app.skindiary.utils.Constant;
import com.app.skindiary.utils.TakePhotoResultUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SavePhotoAsyncTask extends AsyncTask<String, String, Boolean> {

    private final WeakReference imageViewReference;
    private List<byte[]> photos;
    private int data = 0;

    public SavePhotoAsyncTask(List<byte[]> photos) {
        imageViewReference = new WeakReference(photos);
        this.photos = photos;
    }

    /**
     * Wraps the single photo in a new list so that doInBackground treats both constructors the
     * same way.
     */
    public SavePhotoAsyncTask( byte[] photo) {
        imageViewReference = new WeakReference(photos);
        photos = new ArrayList<byte[]>();
        photos.add(photo);
    }

    @Override
    protected Boolean doInBackground(String... strings) {

        Log.d("tag", "-------------->savePhotosToSDCard:"+photos.size());

        // A failed save is logged and skipped. The remaining photos are still attempted, and the
        // task still returns true.
        for (int i = 0; i < photos.size(); i++) {
            try {
                CameraUtil.fastSavePhoto(Constant.SIMPLE_DATE_FORMATER, photos.get(i), CameraUtil.checkPatientPhotoPathExist());
                Log.d("tag", "-------------->保存图片成功:"+i);
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("tag", "-------------->保存图片失败:"+i);
            }
        }
        // Runs after every photo has been attempted, including ones that failed to save.
        TakePhotoResultUtil.getInstance().clearPhotos();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean s) {
        super.onPostExecute(s);
    }

}

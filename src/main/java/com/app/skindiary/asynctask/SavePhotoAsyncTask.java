package com.app.skindiary.asynctask;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.app.skindiary.App;
import com.app.skindiary.utils.CameraUtil;
import com.app.skindiary.utils.Constant;
import com.app.skindiary.utils.TakePhotoResultUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SavePhotoAsyncTask extends AsyncTask<String, String, Boolean> {

    private final WeakReference photosReference;
    private List<byte[]> photos;
    private int data = 0;

    public SavePhotoAsyncTask(List<byte[]> photos) {
        photosReference = new WeakReference(photos);
        this.photos = photos;
    }

    /**
     * Wraps the single photo in a new list so that doInBackground treats both constructors the
     * same way.
     */
    public SavePhotoAsyncTask( byte[] photo) {
        photosReference = new WeakReference(photos);
        photos = new ArrayList<byte[]>();
        photos.add(photo);
    }

    @Override
    protected Boolean doInBackground(String... strings) {

        Log.d("tag", "-------------->savePhotosToSDCard:"+photos.size());

        // A failed save is logged and skipped. The remaining photos are still attempted; the failed
        // ones stay in the store and the task returns false.
        List<byte[]> failed = new ArrayList<byte[]>();
        for (int i = 0; i < photos.size(); i++) {
            try {
                CameraUtil.fastSavePhoto(Constant.SIMPLE_DATE_FORMATER, photos.get(i), CameraUtil.checkPatientPhotoPathExist());
                Log.d("tag", "-------------->保存图片成功:"+i);
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("tag", "-------------->保存图片失败:"+i);
                failed.add(photos.get(i));
            }
        }
        // Runs after every photo has been attempted; only the saved ones leave the store.
        TakePhotoResultUtil.getInstance().replaceAllPhotoBytesBy(failed);
        return failed.isEmpty();
    }

    @Override
    protected void onPostExecute(Boolean s) {
        super.onPostExecute(s);
        if (!s)
            Toast.makeText(App.getAppContext(), "保存图片失败，请重试", Toast.LENGTH_SHORT).show();
    }

}

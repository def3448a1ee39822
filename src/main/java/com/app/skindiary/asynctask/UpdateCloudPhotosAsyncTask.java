/*
 * Empties the current photo folder off the main thread, then tells an optional listener that the
 * work is done. Both constructors copy each photo's URL into a string list, which deleteFile
 * writes to the log. The three-argument constructor also stores the context and listener and opens
 * the DB instance. doInBackground walks the folder recursively, deleting plain files and keeping
 * the directories. onPostExecute then calls onUpdataCloudPhotoFinish on the main thread.
 */
package com.app.skindiary.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.app.skindiary.asynctask.listener.OnUpdataCloudPhotoListener;
import com.app.skindiary.db.DB;
import com.app.skindiary.net.response.GetPhotosResponse;
import com.app.skindiary.utils.CameraUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class UpdateCloudPhotosAsyncTask extends AsyncTask<String, String, Boolean> {

    private final WeakReference photosReference;
    private List<String> photos;
    private int data = 0;
    private DB db;
    private Context ctx;
    private OnUpdataCloudPhotoListener listener;
    private List<GetPhotosResponse.DataBean.PhotosBean> ps;

    /**
     * This constructor leaves ctx, db and listener null. A listener has to be added through
     * setOnUpdataCloudPhotoListener, or completion is never reported.
     */
    public UpdateCloudPhotosAsyncTask(Context ctx, List<GetPhotosResponse.DataBean.PhotosBean> photos) {
        photosReference = new WeakReference(photos);
        ps = photos;
        initPhoto(photos);
    }

    public UpdateCloudPhotosAsyncTask(Context ctx, List<GetPhotosResponse.DataBean.PhotosBean> photos,
                                      OnUpdataCloudPhotoListener listener) {
        photosReference = new WeakReference(photos);
        this.ctx = ctx;
        ps = photos;

        this.listener = listener;

        // If opening the DB throws, the exception is only printed and db stays null; construction
        // still succeeds.
        try {
            db = DB.getInstance(ctx);
        } catch (IOException e) {
            e.printStackTrace();
        }
        initPhoto(photos);
    }

    /**
     * Builds a fresh list on each call, holding one URL per bean in the same order; an empty input
     * gives an empty list.
     */
    private void initPhoto(List<GetPhotosResponse.DataBean.PhotosBean> photos) {
        this.photos = new ArrayList<String>();
        for (int i = 0; i < photos.size(); i++) {
            this.photos.add(photos.get(i).getPhotoUrl());
        }
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        String currentFolderPath = CameraUtil.getCurrentFolderPath();

        File file = new File(currentFolderPath);

        deleteFile(file);
        // True is returned whether or not any file was removed, because the results of File.delete
        // are ignored.
        return true;
    }

    public void setOnUpdataCloudPhotoListener(OnUpdataCloudPhotoListener listener) {
        this.listener = listener;
    }

    public void deleteFile(File file) {
        // A path that does not exist is skipped without error, so a missing folder still ends the
        // task with true.
        if (file.exists()) {

            // delete all files, the folders themselves are kept
            Log.d("tag", "---------->" + photos + "   " + file.getAbsolutePath());
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                // Each child goes back through deleteFile, so nested folders are emptied to any
                // depth but never removed themselves.
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]); // 递归删除文件夹中的文件
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean s) {
        super.onPostExecute(s);
        // The listener runs on every completion, regardless of how many deletes succeeded.
        if (listener != null) {
            listener.onUpdataCloudPhotoFinish();
        }
    }
}

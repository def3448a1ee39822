/*
 * Keeps the photos captured in a session as raw bytes, with a parallel list of quarter-size
 * thumbnails, held by a single lazily created instance. Every add, remove, clear and replace
 * changes both lists together, so index i in each always refers to the same photo. A landscape
 * flag is stored alongside the photos for callers to set and read.
 */
package com.app.skindiary.utils;

import android.graphics.Bitmap;

import com.app.skindiary.utils.other.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class TakePhotoResultUtil {
    private static TakePhotoResultUtil INSTANCE;
    /**
     * Both lists are static but are created only in the private constructor, so they exist once
     * getInstance has run.
     */
    private static List<byte[]> photoResultsTemp;
    private static List<Bitmap> thumbBitmaps;
    /**
     * Defaults to true until setOrientationLandSpace changes it.
     */
    private boolean isLandSpace = true;

    private TakePhotoResultUtil() {
        photoResultsTemp = new ArrayList<>();

        thumbBitmaps = new ArrayList<>();
    }

    /**
     * 取得する
     *
     * @return
     */
    public static TakePhotoResultUtil getInstance() {
        if (INSTANCE == null)
            INSTANCE = new TakePhotoResultUtil();
        return INSTANCE;
    }

    /**
     * バイト値を保存する
     *
     * @param photoBytes
     * @return
     */
    public boolean savePhotoBytes(byte[] photoBytes) {
        boolean add = photoResultsTemp.add(photoBytes);
        Bitmap bitmap = ImageUtils.getBitmap(photoBytes, 0);
        // Each thumbnail dimension is a quarter of the decoded bitmap's, using integer division,
        // so 4000×3000 becomes 1000×750.
        Bitmap resultPic = ImageUtils.compressByScale(bitmap, bitmap.getWidth() / 4, bitmap.getHeight() / 4);
        thumbBitmaps.add(resultPic);
        return add;
    }


    /**
     * バイト値を消す
     *
     * @param pos
     */
    public void removePhotoBytes(int pos) {
        // The bytes are removed first, so an out-of-range index throws before the thumbnail list
        // changes.
        photoResultsTemp.remove(pos);
        thumbBitmaps.remove(pos);

    }

    /**
     * Returns the stored list itself, so changes made by the caller bypass the thumbnail list.
     */
    public List<byte[]> getPhotoResultsTemp() {
        return photoResultsTemp;
    }


    /**
     * 写真をクリアする
     */
    public void clearPhotos() {
        photoResultsTemp.clear();
        thumbBitmaps.clear();
    }


    /**
     * バイトを置き換える
     *
     * @param photoBytes
     * @return
     */
    public boolean replaceAllPhotoBytesBy(List<byte[]> photoBytes) {
        // Clearing first makes this a full replacement rather than an append.
        clearPhotos();
        // ArrayList.addAll reports true only when photoBytes is non-empty.
        boolean isFinish = photoResultsTemp.addAll(photoBytes);
        for (int i = 0; i < photoBytes.size(); i++) {

            Bitmap bitmap = ImageUtils.getBitmap(photoBytes.get(i), 0);

            Bitmap resultPic = ImageUtils.compressByScale(bitmap, bitmap.getWidth() / 4, bitmap.getHeight() / 4);
            thumbBitmaps.add(resultPic);
        }
        return isFinish;
    }

    /**
     * 画面のレイアウトを設定する
     *
     * @param orientation
     */
    public void setOrientationLandSpace(boolean orientation) {
        isLandSpace = orientation;
    }

    /**
     * 画面のレイアウトを取得する
     *
     * @return
     */
    public boolean getOrientationLandSpace() {
        return isLandSpace;
    }


    public List<Bitmap> getThumbBitmaps() {
        return thumbBitmaps;
    }
}

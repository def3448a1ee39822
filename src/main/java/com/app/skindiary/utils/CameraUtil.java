/*
 * Camera and photo-file helpers: they decode captured JPEG bytes into bitmaps, watermark or fade
 * them, choose a preview size, write photos under a per-account or shared folder, and record each
 * photo in the database through App.getDb(). The save methods all follow one path: a name is built
 * from the caller's date format plus a random int, generatePath picks and creates the folder,
 * saveToSDCard writes the file and asks the media scanner to index it, and then a PhotoBean is
 * filled in and saved. Three of the save methods read and reuse PhotosManager's pending check
 * photo when one is set.
 */
package com.app.skindiary.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.app.skindiary.App;
import com.app.skindiary.bean.PatientBean;
import com.app.skindiary.bean.PhotoBean;
import com.app.skindiary.db.DB;
import com.app.skindiary.manager.PhotosManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * 摄像头辅助类，检测保存路径并保存照片
 */

public class CameraUtil {

    /**
     * Supplies the signed suffix added to each timestamp-based file name, so two saves within the
     * same formatted second can still get different names.
     */
    public static Random random = new Random(10000);

    /**
     * Ensures the base photo folder exists before returning its absolute path.
     */
    public static String getPatientPhotoPath() {
        File saveFolder = checkPatientPhotoPathExist();
        return saveFolder.getAbsolutePath();
    }

    /**
     * Uri.parse is given the bare absolute path, so the resulting Uri has no scheme, unlike the
     * Uri.fromFile form used in sendUpdatePhotoMediaBroadCast.
     */
    public static Uri getPatientPhotoUri() {
        File saveFolder = checkPatientPhotoPathExist();
        return Uri.parse(saveFolder.getAbsolutePath());
    }

    /**
     * Decodes at 2 bytes per pixel (RGB_565, no alpha) and then rotates by 90 degrees, so width
     * and height swap: a 1920x1080 decode comes back as 1080x1920.
     */
    public static Bitmap bytesToBitmap(byte[] bytes) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;

        Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
        Matrix m = new Matrix();
        m.setRotate(90);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(),
                b.getHeight(), m, true);
    }

    /**
     * Plain decode with default options and no rotation; saveToSDCard uses it for landscape shots.
     */
    public static Bitmap bytesToBitmapNoRoration(byte[] bytes) {

        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * 找到符合长宽比例的图片尺寸
     *
     * @param sizes 尺寸列表
     */
    public static Camera.Size findBestPictureSize(List<Camera.Size> sizes, Camera.Size defaultSize, float minRatio) {
        // Filters the caller's list in place through the iterator, so the list passed in must
        // support removal and loses its rejected entries.
        for (Iterator<Camera.Size> it = sizes.iterator(); it.hasNext(); ) {
            Camera.Size size = it.next();
            // Drops sizes whose height/width is at or below minRatio; with minRatio 0.7, 640x480
            // (0.75) passes and 1280x720 (0.5625) is removed.
            if (((float) size.height / size.width) <= minRatio) {
                it.remove();
            } else {
                // Also drops anything smaller than 480*320 = 153600 pixels; 640x480 (307200)
                // stays.
                if (size.width * size.height < 480 * 320) {
                    it.remove();
                }
            }
        }
        // The first survivor in the camera's own order wins, with no further ranking; if nothing
        // survives, defaultSize is returned.
        return sizes.isEmpty() ? defaultSize : sizes.get(0);
    }

    /**
     * Returns null when src is null; otherwise watermark must be non-null or its getWidth call
     * throws.
     */
    public static byte[] Watermark(Bitmap src, Bitmap watermark, int alpha) {

        byte[] bs = null;
        if (src != null) {
            int w = src.getWidth();
            int h = src.getHeight();
            int ww = watermark.getWidth();
            int wh = watermark.getHeight();

            Paint paint = new Paint();// 建立画笔
            paint.setAlpha(alpha);
            paint.setAntiAlias(true);

            // Output is always ARGB_8888 at src's size, whatever config src was decoded with.
            Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);// 创建一个新的和SRC长度宽度一样的位图

            Canvas cv = new Canvas(newb);

            cv.drawBitmap(src, 0, 0, null);// 在 0，0坐标开始画入src
            // 此处可修改offset属性来调整添加到图片上的位置
            cv.drawBitmap(watermark, 0, h / 2, paint);// 在src的左侧中部画入水印

            cv.save(Canvas.ALL_SAVE_FLAG);// 保存

            cv.restore();// 恢复

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Encoded as JPEG quality 85, so any transparency in the composite is lost in the
            // returned bytes.
            newb.compress(Bitmap.CompressFormat.JPEG, 85, baos);
            bs = baos.toByteArray();
        }
        return bs;
    }

    /**
     * Same compositing as the overload above, but the watermark comes from a drawable resource via
     * scaleBitmap, is centred along the bottom quarter, and is encoded at JPEG quality 100.
     */
    public static byte[] Watermark(Bitmap src, int resid, int alpha) {

        byte[] bs = null;
        // The resource is only decoded when src is present, so a null src returns null without
        // touching resources.
        Bitmap watermark = src != null ? scaleBitmap(resid, src) : null;
        if (src != null) {
            int w = src.getWidth();
            int h = src.getHeight();
            int ww = watermark.getWidth();
            int wh = watermark.getHeight();

            Paint paint = new Paint();// 建立画笔
            paint.setAlpha(alpha);
            paint.setAntiAlias(true);

            Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);// 创建一个新的和SRC长度宽度一样的位图

            Canvas cv = new Canvas(newb);

            cv.drawBitmap(src, 0, 0, null);// 在 0，0坐标开始画入src
            // 此处可修改offset属性来调整添加到图片上的位置
            cv.drawBitmap(watermark, w / 2 - ww / 2, h - h / 4, paint);// 在src的底部居中画入水印

            cv.save(Canvas.ALL_SAVE_FLAG);// 保存

            cv.restore();// 恢复

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            newb.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            bs = baos.toByteArray();
        }
        return bs;
    }

    /**
     * Decodes the resource through the application context and returns a copy scaled to 0.3 on
     * both axes; the postScale factor alone sets the result size, so a 1000x400 logo becomes
     * 300x120.
     */
    private static Bitmap scaleBitmap(int resID, Bitmap src) {
        Bitmap b = BitmapFactory.decodeResource(App.getAppContext().getResources(), resID);// 设置显示的logo
        Matrix m = new Matrix();

        float w = src.getWidth() + 90;
        float h = src.getHeight();

        float xScale = b.getWidth() / w;

        float yScale = b.getHeight() / h;
        m.postScale(0.3f, 0.3f);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(),
                b.getHeight(), m, true);
    }


    /**
     * Redraws src through a paint with the given alpha (Paint clamps it to 0 to 255), giving a new
     * ARGB_8888 bitmap; src itself is not modified.
     */
    public static Bitmap getAlphaPhoto(Bitmap src, int alpha) {//src 是要修改的bitmap,alpha是透明度大小

        if (src == null) {
            return null;
        }

        int w = src.getWidth();
        int h = src.getHeight();

        Paint paint = new Paint();// 建立画笔
        paint.setAlpha(alpha);// 设置透明度
        paint.setAntiAlias(true);// 消除锯齿，让图片显示高清

        Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);// 创建空的bitmap

        Canvas cv = new Canvas(newb);// 在cv上创建newb

        cv.drawBitmap(src, 0, 0, paint);// 在 0，0坐标开始画入src
        cv.save(Canvas.ALL_SAVE_FLAG);// 保存
        cv.restore();// 恢复
        return newb;
    }

    public static Bitmap fileToBitmap(String photoPath) {
        return BitmapFactory.decodeFile(photoPath);
    }

    public static Bitmap byteToBitmap(byte[] photo) {
        return BitmapFactory.decodeByteArray(photo, 0, photo.length);
    }

    /**
     * Always JPEG quality 85; b must be non-null.
     */
    public static byte[] bitmapTobytes(Bitmap b) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 85, baos);
        return baos.toByteArray();
    }

    /**
     * Time-based name plus random suffix; with Constant.SIMPLE_DATE_FORMATER that is 14 time
     * digits followed by the signed int, so the name can contain a '-'.
     */
    public static void fastSavePhoto(SimpleDateFormat sdf, byte[] bytes, File saveFolder) throws IOException {
        Date d = new Date();
        DB db = App.getDb();
        // Create and update times keep only the day (yyyy-MM-dd), not the time of day.
        SimpleDateFormat tmpSdf = new SimpleDateFormat("yyyy-MM-dd");
        String date = tmpSdf.format(d);

        String name = sdf.format(d) + random.nextInt();
        String path = generatePath(saveFolder, name);
        // The file is written before any database work, so a later failure leaves the file on disk
        // without a record.
        saveToSDCard(bytes, path);

        PhotoBean p = null;
        // With no pending check photo a blank bean is built; otherwise the pending bean is reused
        // and only its file and time fields are overwritten.
        if (PhotosManager.getInstance().getCheckPhoto() == null) {
            p = new PhotoBean();
            p.setTag("");
            p.setPatient("");
            p.setSickPart("");
            p.setPhotoStatus("");
            p.setPhotoMode("");
            p.setBackupNote("");
        } else {
            p = PhotosManager.getInstance().getCheckPhoto();
        }

        p.setFileName(name);
        p.setFilePath(path);
        p.setThumbPath(path);
        p.setCreateTime(date);
        p.setUpdateTime(date);
        db.saveRecord(p);
        // Clears the pending photo after saving; the two patient variants below do not clear it.
        PhotosManager.getInstance().clearCheckPhoto();
    }

    /**
     * Like fastSavePhoto, but a freshly built bean takes the patient's name and id; a pending
     * check photo still takes priority and the patient is then ignored.
     */
    public static void savePhotoAsNewPatient(SimpleDateFormat sdf, byte[] bytes, File saveFolder, PatientBean patient) throws IOException {
        Date d = new Date();
        DB db = App.getDb();
        SimpleDateFormat tmpSdf = new SimpleDateFormat("yyyy-MM-dd");
        String date = tmpSdf.format(d);
        String name = sdf.format(d) + random.nextInt();
        String path = generatePath(saveFolder, name);

        saveToSDCard(bytes, path);

        PhotoBean p = null;
        if (PhotosManager.getInstance().getCheckPhoto() == null) {
            p = new PhotoBean();
            p.setTag("");
            p.setPatient(patient.getPatientName());
            p.setId(patient.getId());
            p.setPatientId("" + patient.getId());
            p.setSickPart("");
            p.setPhotoStatus("");
            p.setPhotoMode("");
            p.setBackupNote("");
        } else {
            p = PhotosManager.getInstance().getCheckPhoto();
        }

        p.setFileName(name);
        p.setFilePath(path);
        p.setThumbPath(path);
        p.setCreateTime(date);
        p.setUpdateTime(date);
        db.saveRecord(p);
    }

    /**
     * Its body matches savePhotoAsNewPatient step for step: same file writing, same bean selection
     * and same record save.
     */
    public static void savePhotoWithExistPatient(SimpleDateFormat sdf, byte[] bytes, File saveFolder, PatientBean patient) throws IOException {
        Date d = new Date();
        DB db = App.getDb();
        SimpleDateFormat tmpSdf = new SimpleDateFormat("yyyy-MM-dd");
        String date = tmpSdf.format(d);
        String name = sdf.format(d) + random.nextInt();
        String path = generatePath(saveFolder, name);
        saveToSDCard(bytes, path);

        PhotoBean p = null;
        if (PhotosManager.getInstance().getCheckPhoto() == null) {
            p = new PhotoBean();
            p.setTag("");
            p.setPatient(patient.getPatientName());
            p.setId(patient.getId());
            p.setPatientId("" + patient.getId());
            p.setSickPart("");
            p.setPhotoStatus("");
            p.setPhotoMode("");
            p.setBackupNote("");
        } else {
            p = PhotosManager.getInstance().getCheckPhoto();
        }

        p.setFileName(name);
        p.setFilePath(path);
        p.setThumbPath(path);
        p.setCreateTime(date);
        p.setUpdateTime(date);
        db.saveRecord(p);
    }

    /**
     * Always builds a new bean and copies the caller's metadata into it, so photo itself is not
     * changed; returns whatever DB.saveRecord returns for the new record.
     */
    public static long SavePhoto(SimpleDateFormat sdf, byte[] bytes,
                                 File saveFolder, PhotoBean photo) throws IOException {

        Date d = new Date();
        DB db = App.getDb();
        SimpleDateFormat tmpSdf = new SimpleDateFormat("yyyy-MM-dd");
        String name = sdf.format(d) + random.nextInt();
        String path = generatePath(saveFolder, name);
        saveToSDCard(bytes, path);
        String date = tmpSdf.format(d);
        PhotoBean p = new PhotoBean();
        updatePhotoInfo(photo, name, path, date, p);
        return db.saveRecord(p);
    }

    /**
     * Sets the file path and the thumbnail path to the same file, and copies tag and mode through
     * their string getters.
     */
    public static void updatePhotoInfo(PhotoBean photo, String name, String path, String date, PhotoBean p) {
        p.setFileName(name);
        p.setFilePath(path);
        p.setThumbPath(path);
        p.setCreateTime(date);
        p.setUpdateTime(date);

        p.setTag(photo.getTagString());
        p.setPatient(photo.getPatient());
        p.setPatientId(photo.getPatientId());
        p.setSickPart(photo.getSickPart());
        p.setPhotoStatus(photo.getPhotoStatus());
        p.setPhotoMode(photo.getPhotoModeString());
        p.setBackupNote(photo.getBackupNote());

        p.setRecordList(photo.getRecordList());
    }

    @NonNull
    public static String generatePath(File saveFolder, String name) {
        String photoPath = null;
        String folderPath = null;

        // Logged-in users get a subfolder named by the stored account; otherwise the shared
        // "common" folder is used, e.g. <saveFolder>/common/<name>.jpg.
        if (SharedUtil.getBoolean(Constant.IS_LOGIN)) {
            folderPath = saveFolder.getAbsolutePath() + "/" + SharedUtil.getString(Constant.USER_ACCOUNT);
            photoPath = folderPath + "/" + name + ".jpg";
        } else {
            folderPath = saveFolder.getAbsolutePath() + "/" + Constant.COMMON;
            photoPath = folderPath + "/" + name + ".jpg";
        }
        // Creates the folder, but not the file, so the returned path is ready for a
        // FileOutputStream.
        checkPatientPhotoPathExist(folderPath);
        return photoPath;
    }

    public static void deleteDir(String pPath) {
        File dir = new File(pPath);
        deleteDirWihtFile(dir);
    }

    /**
     * Returns quietly for null, missing or non-directory input.
     */
    public static void deleteDirWihtFile(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        for (File file : dir.listFiles()) {
            if (file.isFile())
                file.delete(); // 删除所有文件
            else if (file.isDirectory())
                deleteDirWihtFile(file); // 递规的方式删除文件夹
        }
        // Children go first because File.delete only removes an empty directory.
        dir.delete();// 删除目录本身
    }

    /**
     * Same account/common choice as generatePath, but always rooted at Constant.PHOTO_SAVE_PATH
     * and returning only the folder.
     */
    public static String getCurrentFolderPath() {
        String folderPath = Constant.PHOTO_SAVE_PATH;
        if (SharedUtil.getBoolean(Constant.IS_LOGIN)) {
            folderPath = folderPath + "/" + SharedUtil.getString(Constant.USER_ACCOUNT);
        } else {
            folderPath = folderPath + "/" + Constant.COMMON;
        }
        checkPatientPhotoPathExist(folderPath);
        return folderPath;
    }

    private static void saveToSDCard(byte[] bytes, String path) throws IOException {
        // try-with-resources closes the stream before the media-scanner broadcast below, so the
        // scanner sees the finished file.
        try (OutputStream out = new FileOutputStream(path)) {
            // 横屏拍摄时重新解码并压缩后写入
            if (TakePhotoResultUtil.getInstance().getOrientationLandSpace()) {
                // The matrix is identity, so pixels and orientation stay the same; this branch
                // re-encodes the shot as JPEG quality 85 instead of writing the camera bytes
                // unchanged.
                Bitmap oldBitmap = CameraUtil.bytesToBitmapNoRoration(bytes);

                Matrix m = new Matrix();
                Bitmap newBm = Bitmap.createBitmap(oldBitmap, 0, 0,
                        oldBitmap.getWidth(), oldBitmap.getHeight(), m, true);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                newBm.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                out.write(baos.toByteArray());

            } else {
                out.write(bytes);
            }
        }
        Log.d("tag", "-------------->save:" + bytes.length);
        File photo = new File(path);
        sendUpdatePhotoMediaBroadCast(photo);
    }

    /**
     * 通知相册更新
     */
    public static void sendUpdatePhotoMediaBroadCast(File photoFile) {
        Intent intent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);// 启动媒体扫描
        Uri uri = Uri.fromFile(photoFile);
        intent.setData(uri);
        App.getAppContext().sendBroadcast(intent);
    }


    /**
     * Creates the base photo folder when it is missing or is not a directory; the mkdirs result is
     * not checked, so the returned File may still not exist.
     */
    public static File checkPatientPhotoPathExist() {
        File f = new File(Constant.PHOTO_SAVE_PATH);
        if (!f.exists() || !f.isDirectory()) {
            f.mkdirs();
        }
        return f;
    }

    public static File checkPatientPhotoPathExist(String path) {
        File f = new File(path);
        if (!f.exists() || !f.isDirectory()) {
            f.mkdirs();
        }
        return f;
    }

    /**
     * 删除照片
     *
     * @param filePath 照片文件地址，同时用于删除数据库记录
     * @param path     本地SD卡地址
     * @param url      传给数据库删除记录的地址
     */
    public static void deletePhoto(String filePath, String path, String url) {
        // Each file is deleted only if present, so either argument may point at nothing without
        // error.
        File tf = new File(filePath);
        File ff = new File(path);
        if (tf.exists()) {
            tf.delete();
        }
        if (ff.exists()) {
            ff.delete();
        }
        // The scan request goes out for path whether or not a file was deleted there.
        CameraUtil.sendUpdatePhotoMediaBroadCast(ff);
        try {
            // A database IOException is printed and swallowed, so callers cannot tell whether the
            // record was removed.
            DB.getInstance(App.getAppContext()).deleteRecord(filePath, url);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies byte for byte in 1444-byte chunks; a missing source makes this a silent no-op, and
     * any exception is printed and swallowed rather than rethrown.
     */
    public static void copyPhoto(String oldPath, String newPath) {
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) {
                try (InputStream inStream = new FileInputStream(oldPath);
                     FileOutputStream fs = new FileOutputStream(newPath)) {
                    byte[] buffer = new byte[1444];
                    while ((byteread = inStream.read(buffer)) != -1) {
                        bytesum += byteread;
                        System.out.println(bytesum);
                        fs.write(buffer, 0, byteread);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();

        }

    }

}

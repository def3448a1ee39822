/*
 * Keeps an in-memory, insertion-ordered cache of PhotoBean objects keyed by thumbnail path, shared
 * through one lazily created instance. Callers fill it with setData or addPhoto, read the live map
 * through getPhotos, and change or remove entries with updatePhoto and deletePhoto. Those two also
 * write through to the local DB, and a successful update clears the isDataNewest flag. A
 * separately held checkPhoto carries one selected photo between callers, and static helpers
 * convert between PhotoBean and the network request and response types.
 */
package com.app.skindiary.manager;

import android.util.Log;
import android.widget.Toast;

import com.app.skindiary.App;
import com.app.skindiary.bean.PhotoBean;
import com.app.skindiary.db.DB;
import com.app.skindiary.net.requst.AddPhotoRequest;
import com.app.skindiary.net.response.GetPhotosResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 管理本地照片数据
 */

public class PhotosManager {
    private static PhotosManager INSTANCE;
    /**
     * Holds a single PhotoBean handed over through setCheckPhoto until clearCheckPhoto sets it
     * back to null.
     */
    private PhotoBean checkPhoto;
    private boolean isDataNewest = true;

    /**
     * Keyed by thumbPath, so a bean added again with the same thumbPath replaces the old value but
     * keeps its original position in iteration order.
     */
    private Map<String, PhotoBean> photos;

    private PhotosManager() {
        photos = new LinkedHashMap<>();
    }

    /**
     * Every caller shares this one instance, and with it one photos map and one checkPhoto.
     */
    public static PhotosManager getInstance() {
        if (INSTANCE == null) {
            synchronized (PhotosManager.class) {
                // 二次检查，因为如果执行到这里说明有一个线程已经创建好了实例对象，保证后续进入的线程不会再创建对象
                if (INSTANCE == null) {
                    INSTANCE = new PhotosManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Clears and refills the existing map instead of swapping the reference, so a map already
     * returned by getPhotos sees the new contents.
     */
    public void setData(Map<String, PhotoBean> list) {
        photos.clear();
        photos.putAll(list);
    }

    /**
     * Each bean is keyed by its thumbPath, so when two beans share a thumbPath the later one in
     * the list wins.
     */
    public void setData(List<PhotoBean> list) {
        photos.clear();
        for (PhotoBean bean : list) {
            photos.put(bean.getThumbPath(), bean);
        }
    }

    /**
     * 照片列表转换成patient map
     *
     * @param list
     * @return
     */
    public Map<String, PhotoBean> photosToPatientsMap(List<PhotoBean> list) {
        // Keyed by patientId, so each patient keeps only its last photo in list order; for photos
        // A then B of one patient, the map holds B.
        Map<String, PhotoBean> map = new LinkedHashMap<>();
        for (PhotoBean photo : list) {
            map.put(photo.getPatientId(), photo);
        }
        return map;
    }

    public boolean addPhoto(PhotoBean item) {
        photos.put(item.getThumbPath(), item);
        return true;
    }

    /**
     * Returns the live cache, so callers that modify it change the manager's state directly.
     */
    public Map<String, PhotoBean> getPhotos() {
        return photos;
    }

    /**
     * Looks up the cached bean by thumbPath; with no match it returns false without touching the
     * DB.
     */
    public boolean updatePhoto(PhotoBean photo) {
        boolean isSuccess = false;
        if (photos.get(photo.getThumbPath()) != null) {
            // Fields are copied into the cached object rather than replacing it, so references
            // held elsewhere see the change.
            photos.get(photo.getThumbPath()).setBackupNote(photo.getBackupNote());
            photos.get(photo.getThumbPath()).setCreateTime(photo.getCreateTime());
            photos.get(photo.getThumbPath()).setFileName(photo.getFileName());
            photos.get(photo.getThumbPath()).setFilePath(photo.getFilePath());
            photos.get(photo.getThumbPath()).setIsBackUp(photo.getIsBackUp());
            photos.get(photo.getThumbPath()).setPatient(photo.getPatient());
            // String concatenation turns a null patientId into the text "null".
            photos.get(photo.getThumbPath()).setPatientId("" + photo.getPatientId());
            photos.get(photo.getThumbPath()).setPhotoMode(photo.getPhotoMode());
            photos.get(photo.getThumbPath()).setPhotoStatus(photo.getPhotoStatus());
            photos.get(photo.getThumbPath()).setSickPart(photo.getSickPart());
            photos.get(photo.getThumbPath()).setTag(photo.getTagString());
            photos.get(photo.getThumbPath()).setTime(photo.getTime());
            photos.get(photo.getThumbPath()).setUpdateTime(photo.getUpdateTime());
            photos.get(photo.getThumbPath()).setRecordList(photo.getRecordList());
            // The cache already holds the new values before the DB write; an IOException is only
            // printed and leaves isSuccess false.
            try {
                String savedFileName = DB.getInstance(App.getAppContext()).updateRecord(photo);
                if (savedFileName == photo.getFileName()) {
                    isSuccess = true;
                    //更改本地数据后，将最新数据标志置为false
                    isDataNewest = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }

    public boolean deletePhoto(PhotoBean photo) {
        boolean isSuccess = false;
        // The entry leaves the cache before the DB call, whatever the DB result turns out to be.
        photos.remove(photo.getThumbPath());

        try {
            long deletedCount = DB.getInstance(App.getAppContext()).deleteRecord(photo.getThumbPath(), photo.getPhotoUrl());
            if (deletedCount != -1) {
                isSuccess = true;
                // Toast.makeText needs a thread with a Looper, so this method is meant to run on
                // the UI thread.
                Toast.makeText(App.getAppContext(), "删除成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(App.getAppContext(), "删除失败", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    public PhotoBean getCheckPhoto() {
        return checkPhoto;
    }

    public void setCheckPhoto(PhotoBean photoBean) {
        this.checkPhoto = photoBean;
    }

    public void clearCheckPhoto() {
        checkPhoto = null;
    }

    /**
     * Linear scan over all cached photos; a null patientID or an empty cache returns false.
     */
    public boolean checkPatientExistByID(String patientID) {
        if (photos.size() == 0) {
            return false;
        }
        for (PhotoBean photo : photos.values()) {
            if (photo != null) {
                if (patientID != null && patientID.equals(photo.getPatientId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts true and is cleared by a successful updatePhoto.
     */
    public boolean isDataNewest() {
        return isDataNewest;
    }

    public void setDataNewest(boolean newest) {
        isDataNewest = newest;
    }

    public static AddPhotoRequest photo2AddPhotoRequest(PhotoBean photo) {
        AddPhotoRequest addPhotoRequest = new AddPhotoRequest();
        addPhotoRequest.setPhotoUrl(photo.getPhotoUrl());
        addPhotoRequest.setComments(photo.getBackupNote() == null ? "" : photo.getBackupNote());
        // A null or empty patientId becomes 0; any other value goes through Integer.parseInt,
        // which throws NumberFormatException on non-numeric text.
        addPhotoRequest.setPatientUid(photo.getPatientId() != null && !photo.getPatientId().equals("") ? Integer.parseInt(photo.getPatientId()) : 0);
        addPhotoRequest.setTag(joinTags(photo.getTag()));
        addPhotoRequest.setMode(photo.getPhotoMode());
        addPhotoRequest.setPosition(photo.getSickPart());
        addPhotoRequest.setStatus(photo.getPhotoStatus());
        // Voice notes are sent as a Gson JSON string, and only when a record list exists.
        if (photo.getRecordList() != null) {
            //录音内容
            addPhotoRequest.setVoiceNotes(new Gson().toJson(photo.getRecordList()));
        }
        return addPhotoRequest;
    }

    public static PhotoBean photoRequestBean2PhotoBean(GetPhotosResponse.DataBean.PhotosBean photoBean, String name, String path, String url) {
        PhotoBean bean = new PhotoBean();
        bean.setId(photoBean.getId());
        bean.setFileName(name);//设置图片文件名称
        bean.setFilePath(path);
        // File path and thumb path are both the local path, so the bean is keyed in the cache by
        // that path.
        bean.setThumbPath(path);
        bean.setPhotoUrl(url);
        bean.setBackupNote(photoBean.getComments());

        bean.setPatientId("" + photoBean.getPatientId());
        bean.setTag(photoBean.getTag());
        bean.setPhotoMode(photoBean.getMode());
        bean.setSickPart(photoBean.getPosition());
        bean.setPhotoStatus(photoBean.getStatus());
        String createTime = photoBean.getCreateTime();
        // Keeps the first three slash-separated parts joined by dashes, so "x/y/z" becomes
        // "x-y-z"; any later parts are dropped, and fewer than three parts throws
        // ArrayIndexOutOfBoundsException.
        String[] split = createTime.split("/");
        String time = split[0] + "-" + split[1] + "-" + split[2];
        bean.setCreateTime(time);
        bean.setUpdateTime(time);

        // Photos built from the server response are marked as already backed up.
        bean.setIsBackUp("true");
        Log.d("tag", "-------------->photoRequestBean2PhotoBean:" + bean);
        return bean;
    }

    /**
     * Joins with commas and strips the trailing one: ["a","b"] gives "a,b", and an empty array
     * gives "".
     */
    private static String joinTags(String[] tagStrings) {
        String listString = "";
        for (String s : tagStrings) {
            listString += s + ",";
        }
        if (listString != null && !listString.equals("")) {
            return listString.substring(0, listString.length() - 1);
        } else {
            return listString;
        }
    }

    private static String getString(List<String> tags) {
        String listString = "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tags.size(); i++) {
            sb.append(tags.get(i)).append(",");
        }
        // With tags ["x"] the builder holds "x," (length 2), which trims to "x"; an empty list
        // leaves "".
        if (sb.length() > 1)
            listString = sb.toString().substring(0, sb.length() - 1);
        return listString;
    }

}

/*
 * Stores and reads a skin-photo diary in a local SQLite database through one shared instance,
 * using a photo table and a patient table. Photo rows are turned into PhotoBean objects column by
 * column. The attached Record list is kept as a Gson JSON array in one text column, written as
 * "[]" when empty and parsed back into a list on read. Photo rows belong to an account through the
 * ACCOUNT column, filled from the saved user_account preference. Patient rows belong to an owner
 * through PATIENT_USER, which holds that account when the isLogin preference is true and "common"
 * otherwise. Callers get the object through getInstance, which opens the writable database once,
 * and every method then works on that same handle.
 */
package com.app.skindiary.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.app.skindiary.bean.PatientBean;
import com.app.skindiary.bean.PhotoBean;
import com.app.skindiary.bean.Record;
import com.app.skindiary.utils.Constant;
import com.app.skindiary.utils.SharedUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DB {

    private DataBaseHelper dbHelper;
    /**
     * Single writable handle opened in the constructor; every query, insert, update and delete in
     * this class goes through it, and no method here closes it.
     */
    private SQLiteDatabase sqliteDatabase;
    /**
     * Lazily created singleton; stays null until the first getInstance call builds it.
     */
    private static DB db;

    public static final String DB_NAME_STRING = "Skiary.db";
    public static final int VERSION = 4;
    /*
     * photodb表：   所有图片的详细信息
     */
    public static final String RECORD_DB_NAME_STRING = "photodb";
    /**
     * Patient rows are keyed by cloudid and CID, and each row's owner is held in PATIENT_USER.
     */
    public static final String RECORD_DB_NAME_STRING_PATIENT = "patient";


    // 将构造方法私有化，并传入一个context参数
    private DB(Context context) throws IOException {
        dbHelper = new DataBaseHelper(context, DB_NAME_STRING, null, VERSION);
        // Opening the writable handle in the constructor means a failure to open the database
        // shows up when the singleton is first built, not on a later query.
        sqliteDatabase = dbHelper.getWritableDatabase();
    }

    // 获取DataBase的实例
    public synchronized static DB getInstance(Context context) throws IOException {
        // The check and the creation run inside one synchronized method, so two threads cannot
        // build two instances; only the Context from the first call is used, and later arguments
        // are ignored.
        if (db == null) {
            db = new DB(context);
        }
        return db;
    }

    /**
     * 删除当前账户的数据：
     */
    public void deleteData() {
        // Only photo rows whose ACCOUNT equals the saved account are removed; patient rows and
        // other accounts' photos stay.
        String account = SharedUtil.getString("user_account");
        String[] deleteargs = {account};
        sqliteDatabase.delete(RECORD_DB_NAME_STRING, "ACCOUNT=?", deleteargs);
    }

    /**
     * 从数据库中读取保存的存放照片的记录list
     *
     * @return
     */
    public List<PhotoBean> getData() {
        List<PhotoBean> dataList = new ArrayList<PhotoBean>();
        String account = SharedUtil.getString("user_account");
        String[] selectArgs = {account};
        // Selects only the current account's photo rows, which are mapped in cursor order.
        Cursor cursor = sqliteDatabase.query(RECORD_DB_NAME_STRING, null, "ACCOUNT=?", selectArgs, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                PhotoBean data = new PhotoBean();
                data.setId(cursor.getInt(cursor
                        .getColumnIndex(Constant.DB_COLOUM_STRING_ID)));
                data.setFilePath(cursor.getString(cursor
                        .getColumnIndex(Constant.DB_COLOUM_STRING_FILE_PATH)));
                data.setFileName(cursor.getString(cursor
                        .getColumnIndex(Constant.DB_COLOUM_STRING_FILE_NAME)));
                data.setPatient(cursor.getString(cursor
                        .getColumnIndex(Constant.DB_COLOUM_STRING_PATIENT)));

                // CID holds the patient id that links a photo to a patient; getPhotosByPatientId
                // matches against this same value.
                data.setPatientId(cursor.getString(cursor.getColumnIndex("CID")));
                data.setBackupNote(cursor.getString(cursor
                        .getColumnIndex(Constant.DB_COLOUM_STRING_BACK_UP_NOTE)));
                data.setSickPart(cursor.getString(cursor
                        .getColumnIndex(Constant.DB_COLOUM_STRING_SICK_PART)));
                data.setTag(cursor.getString(cursor
                        .getColumnIndex(Constant.DB_COLOUM_STRING_TAG)));
                data.setThumbPath(cursor.getString(cursor
                        .getColumnIndex(Constant.DB_COLOUM_STRING_THUMB_PATH)));
                data.setPhotoMode(cursor.getString(cursor
                        .getColumnIndex(Constant.DB_COLOUM_STRING_PHOTO_MODE)));
                data.setCreateTime(cursor.getString(cursor
                        .getColumnIndex(Constant.DB_COLOUM_STRING_CREATE_TIME)));
                data.setUpdateTime(cursor.getString(cursor
                        .getColumnIndex(Constant.DB_COLOUM_STRING_UPDATE_TIME)));
                data.setPhotoStatus(cursor.getString(cursor
                        .getColumnIndex(Constant.DB_COLOUM_STRING_PHOTO_STATUS)));
                data.setIsBackUp(cursor.getString(cursor
                        .getColumnIndex("is_back_up")));
                data.setPhotoUrl(cursor.getString(cursor
                        .getColumnIndex(Constant.DB_COLOUM_STRING_PHOTO_URL)));

                // Starts as an empty list, so a row whose JSON column is null or empty still gives
                // the bean a non-null list.
                List<Record> recordList = new ArrayList<Record>();
                String recordListJson = cursor.getString(cursor.getColumnIndex(Constant.DB_COLOUM_STRING_RECORD_LIST));

                //将照片记录的属性集接转化为bean list,保存到photo中
                if(!TextUtils.isEmpty(recordListJson)){
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<Record>>(){}.getType();
                    recordList = gson.fromJson(recordListJson, type);
                }

                data.setRecordList(recordList);
                // A row is returned only if it has a local file path or a remote URL; for example,
                // a row with file path "" and URL "" is read but dropped, while one with only a
                // URL is kept.
                if (!TextUtils.isEmpty(data.getFilePath()) || !TextUtils.isEmpty(data.getPhotoUrl()))
                    dataList.add(data);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return dataList;
    }


    /**
     * 获取指定患者的所有照片：
     * @param patientId
     * @return
     */
    public ArrayList<PhotoBean> getPhotosByPatientId(String patientId) {
        ArrayList<PhotoBean> dataList = new ArrayList<PhotoBean>();
        // Reads every photo row with no ACCOUNT or CID condition; the patient match is done in
        // Java below, so photos of every account are considered.
        Cursor cursor = sqliteDatabase.query(RECORD_DB_NAME_STRING, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                PhotoBean data = new PhotoBean();
                data.setId(cursor.getInt(cursor.getColumnIndex(Constant.DB_COLOUM_STRING_ID)));
                data.setFilePath(cursor.getString(cursor.getColumnIndex(Constant.DB_COLOUM_STRING_FILE_PATH)));
                data.setFileName(cursor.getString(cursor.getColumnIndex(Constant.DB_COLOUM_STRING_FILE_NAME)));
                data.setPatient(cursor.getString(cursor.getColumnIndex(Constant.DB_COLOUM_STRING_PATIENT)));

                data.setPatientId(cursor.getString(cursor.getColumnIndex("CID")));
                data.setBackupNote(cursor.getString(cursor.getColumnIndex(Constant.DB_COLOUM_STRING_BACK_UP_NOTE)));
                data.setSickPart(cursor.getString(cursor.getColumnIndex(Constant.DB_COLOUM_STRING_SICK_PART)));
                data.setTag(cursor.getString(cursor.getColumnIndex(Constant.DB_COLOUM_STRING_TAG)));
                data.setThumbPath(cursor.getString(cursor.getColumnIndex(Constant.DB_COLOUM_STRING_THUMB_PATH)));
                data.setPhotoMode(cursor.getString(cursor.getColumnIndex(Constant.DB_COLOUM_STRING_PHOTO_MODE)));
                data.setCreateTime(cursor.getString(cursor.getColumnIndex(Constant.DB_COLOUM_STRING_CREATE_TIME)));
                data.setUpdateTime(cursor.getString(cursor.getColumnIndex(Constant.DB_COLOUM_STRING_UPDATE_TIME)));
                data.setPhotoStatus(cursor.getString(cursor.getColumnIndex(Constant.DB_COLOUM_STRING_PHOTO_STATUS)));
                data.setIsBackUp(cursor.getString(cursor.getColumnIndex("is_back_up")));
                data.setPhotoUrl(cursor.getString(cursor.getColumnIndex(Constant.DB_COLOUM_STRING_PHOTO_URL)));

                List<Record> recordList = new ArrayList<Record>();
                String recordListJson = cursor.getString(cursor.getColumnIndex(Constant.DB_COLOUM_STRING_RECORD_LIST));

                //将照片记录的属性集接转化为bean list,保存到photo中
                if (!TextUtils.isEmpty(recordListJson)) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<Record>>() {}.getType();
                    recordList = gson.fromJson(recordListJson, type);
                }

                data.setRecordList(recordList);

                // Rows with a null CID never match, and the match is exact string equality, so
                // "12" does not match "012". Unlike getData, rows with no file path and no URL are
                // not dropped here.
                if (data.getPatientId() != null && data.getPatientId().equals(patientId)) {
                    dataList.add(data);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return dataList;
    }

    /**
     * 根据缩略图路径，获取相片信息
     *
     * @param path
     * @return
     */
    public PhotoBean queryData(String path) {
        // Stays null when no row has this thumb path, and that null is what the caller gets back.
        PhotoBean data = null;
        String selectStr = "select * from " + RECORD_DB_NAME_STRING + " where " + Constant.DB_COLOUM_STRING_THUMB_PATH + " =?";
        Cursor cursor = sqliteDatabase.rawQuery(selectStr, new String[]{path});
        // Only the first matching row is mapped; any further rows with the same thumb path are
        // ignored.
        if (cursor.moveToFirst()) {
            data = new PhotoBean();
            data.setId(cursor.getInt(cursor
                    .getColumnIndex(Constant.DB_COLOUM_STRING_ID)));
            data.setFilePath(cursor.getString(cursor
                    .getColumnIndex(Constant.DB_COLOUM_STRING_FILE_PATH)));
            data.setFileName(cursor.getString(cursor
                    .getColumnIndex(Constant.DB_COLOUM_STRING_FILE_NAME)));
            data.setPatient(cursor.getString(cursor
                    .getColumnIndex(Constant.DB_COLOUM_STRING_PATIENT)));

            data.setPatientId(cursor.getString(cursor.getColumnIndex("CID")));
            data.setBackupNote(cursor.getString(cursor
                    .getColumnIndex(Constant.DB_COLOUM_STRING_BACK_UP_NOTE)));
            data.setSickPart(cursor.getString(cursor
                    .getColumnIndex(Constant.DB_COLOUM_STRING_SICK_PART)));
            data.setTag(cursor.getString(cursor
                    .getColumnIndex(Constant.DB_COLOUM_STRING_TAG)));
            data.setThumbPath(cursor.getString(cursor
                    .getColumnIndex(Constant.DB_COLOUM_STRING_THUMB_PATH)));
            data.setPhotoMode(cursor.getString(cursor
                    .getColumnIndex(Constant.DB_COLOUM_STRING_PHOTO_MODE)));
            data.setCreateTime(cursor.getString(cursor
                    .getColumnIndex(Constant.DB_COLOUM_STRING_CREATE_TIME)));
            data.setUpdateTime(cursor.getString(cursor
                    .getColumnIndex(Constant.DB_COLOUM_STRING_UPDATE_TIME)));
            data.setPhotoStatus(cursor.getString(cursor
                    .getColumnIndex(Constant.DB_COLOUM_STRING_PHOTO_STATUS)));
            data.setIsBackUp(cursor.getString(cursor
                    .getColumnIndex("is_back_up")));
            data.setPhotoUrl(cursor.getString(cursor
                    .getColumnIndex(Constant.DB_COLOUM_STRING_PHOTO_URL)));

            List<Record> recordList = new ArrayList<Record>();
            String recordListJson = cursor.getString(cursor.getColumnIndex(Constant.DB_COLOUM_STRING_RECORD_LIST));

            //将照片记录的属性集接转化为bean list,保存到photo中
            if (!TextUtils.isEmpty(recordListJson)) {
                Gson gson = new Gson();
                Type type = new TypeToken<List<Record>>() {}.getType();
                recordList = gson.fromJson(recordListJson, type);
            }

            data.setRecordList(recordList);
        }
        if (cursor != null)
            cursor.close();
        return data;

    }

    /**
     * 根据查询远程数据是否在本地存在：
     *
     * @param urlpath
     * @return
     */
    public boolean exist(String urlpath) {
        String selectStr = "select * from "+ RECORD_DB_NAME_STRING +" where "+ Constant.DB_COLOUM_STRING_PHOTO_URL +" =?";
        Cursor cursor = sqliteDatabase.rawQuery(selectStr, new String[]{urlpath});
        // moveToFirst is true exactly when the query gave at least one row, so a row with this
        // photo URL from any account counts as existing.
        boolean isExist = cursor.moveToFirst();
        if (cursor != null)
            cursor.close();
        return isExist;

    }


    /**
     * Inserts a new photo row built from every bean field and returns the new row id, or -1 when
     * SQLite reports a failure, as insert does.
     */
    public long saveRecord(PhotoBean photo) {
        Log.d("tag", "------------------>saveRecord:" + photo.toString());

        ContentValues values = new ContentValues();
        values.put(Constant.DB_COLOUM_STRING_ID,
                photo.getId());
        values.put(Constant.DB_COLOUM_STRING_FILE_PATH,
                photo.getFilePath());
        values.put(Constant.DB_COLOUM_STRING_FILE_NAME,
                photo.getFileName());
        values.put(Constant.DB_COLOUM_STRING_PATIENT,
                photo.getPatient());
        // The patient id goes into CID, the column the read methods map back through setPatientId.
        values.put("CID", photo.getPatientId());

        values.put(Constant.DB_COLOUM_STRING_BACK_UP_NOTE,
                photo.getBackupNote());
        values.put(Constant.DB_COLOUM_STRING_SICK_PART,
                photo.getSickPart());
        // Tag and photo mode are stored through their string getters, and the readers hand those
        // strings back to setTag and setPhotoMode.
        values.put(Constant.DB_COLOUM_STRING_TAG, photo.getTagString());
        values.put(Constant.DB_COLOUM_STRING_THUMB_PATH,
                photo.getThumbPath());
        values.put(Constant.DB_COLOUM_STRING_PHOTO_MODE,
                photo.getPhotoModeString());
        values.put(Constant.DB_COLOUM_STRING_CREATE_TIME,
                photo.getCreateTime());
        values.put(Constant.DB_COLOUM_STRING_UPDATE_TIME,
                photo.getUpdateTime());
        values.put(Constant.DB_COLOUM_STRING_PHOTO_STATUS,
                photo.getPhotoStatus());
        values.put("is_back_up", photo.getIsBackUp());
        values.put(Constant.DB_COLOUM_STRING_PHOTO_URL, photo.getPhotoUrl());

        // Stamps the row with the current saved account, so getData and deleteData, which filter
        // on ACCOUNT, will see it.
        values.put(Constant.DB_COLOUM_STRING_ACCOUNT, SharedUtil.getString("user_account"));


        // Written as "[]" rather than null when there are no records, and the readers parse that
        // back into an empty list.
        String recordListString = "[]";
        //将照片记录bean集合转换成字符串存储：
        if (photo.getRecordList() != null && photo.getRecordList().size() > 0) {
            Gson gson = new Gson();
            recordListString = gson.toJson(photo.getRecordList());
        }
        values.put(Constant.DB_COLOUM_STRING_RECORD_LIST, recordListString);

        return sqliteDatabase.insert(RECORD_DB_NAME_STRING, null, values);
    }


    public long deleteRecord(String thumbPath,String url) {
        // A null thumb path becomes the string "null" through the + "" concatenation, so it matches
        // only rows storing that literal text. Rows are deleted by URL only when there is one (a
        // local-only photo's URL is ""). The returned count covers the thumb path delete only; the
        // URL delete's count is not kept.
        long deletedCount = sqliteDatabase.delete(RECORD_DB_NAME_STRING,
                Constant.DB_COLOUM_STRING_THUMB_PATH + " = ?", new String[]{thumbPath + ""});
        if (!TextUtils.isEmpty(url)) {
            sqliteDatabase.delete(RECORD_DB_NAME_STRING,
                    Constant.DB_COLOUM_STRING_PHOTO_URL + " = ?", new String[]{url + ""});
        }
        return deletedCount;
    }


    /**
     * Chooses the row key by whether the photo has a remote URL. With a null or empty URL it
     * updates by file path through updateRecordByPath and returns "". Otherwise it updates every
     * row with that URL and returns the bean's file name.
     */
    public String updateRecord(PhotoBean photo) {
        String fileName = "";
        if(TextUtils.isEmpty(photo.getPhotoUrl())){
            updateRecordByPath(photo.getFilePath(),photo);
        }else {
            Log.d("tag", "------------------>updateRecord:" + photo.toString());
            // The values cover every column that saveRecord writes except ACCOUNT, so an update
            // keeps the row's original account.
            ContentValues values = new ContentValues();
            values.put(Constant.DB_COLOUM_STRING_ID,
                    photo.getId());
            values.put(Constant.DB_COLOUM_STRING_FILE_PATH,
                    photo.getFilePath());
            values.put(Constant.DB_COLOUM_STRING_FILE_NAME,
                    photo.getFileName());
            values.put(Constant.DB_COLOUM_STRING_PATIENT,
                    photo.getPatient());
            values.put("CID", photo.getPatientId());
            values.put(Constant.DB_COLOUM_STRING_BACK_UP_NOTE,
                    photo.getBackupNote());
            values.put(Constant.DB_COLOUM_STRING_SICK_PART,
                    photo.getSickPart());
            values.put(Constant.DB_COLOUM_STRING_TAG, photo.getTagString());
            values.put(Constant.DB_COLOUM_STRING_THUMB_PATH,
                    photo.getThumbPath());
            values.put(Constant.DB_COLOUM_STRING_PHOTO_MODE,
                    photo.getPhotoModeString());
            values.put(Constant.DB_COLOUM_STRING_CREATE_TIME,
                    photo.getCreateTime());
            values.put(Constant.DB_COLOUM_STRING_UPDATE_TIME,
                    photo.getUpdateTime());
            values.put(Constant.DB_COLOUM_STRING_PHOTO_STATUS,
                    photo.getPhotoStatus());
            values.put(Constant.DB_COLOUM_STRING_PHOTO_URL, photo.getPhotoUrl());
            values.put("is_back_up", photo.getIsBackUp());

            String recordListString = "[]";
            //将照片记录bean集合转换成字符串存储：
            if (photo.getRecordList() != null && photo.getRecordList().size() > 0) {
                Gson gson = new Gson();
                recordListString = gson.toJson(photo.getRecordList());
            }
            values.put(Constant.DB_COLOUM_STRING_RECORD_LIST, recordListString);

            // The ID column is rewritten as well, so the bean's id replaces whatever id the
            // matched rows had.
            sqliteDatabase.update(RECORD_DB_NAME_STRING, values, Constant.DB_COLOUM_STRING_PHOTO_URL + " = ?", new String[]{photo.getPhotoUrl() });
            fileName = photo.getFileName();
            // Re-reads the row by thumb path only for the log line; the result is not returned.
            PhotoBean photoBean = queryData(photo.getThumbPath());
            Log.d("tag", "after updateRecord::" + photoBean);
        }
        return fileName;
    }

    /**
     * Updates all photo rows whose file path equals path, writing the same columns as updateRecord
     * with ACCOUNT left out. It returns the bean's file name whether or not any row matched.
     */
    public String updateRecordByPath(String path,PhotoBean photo) {
            Log.d("tag", "------------------>updateRecord:" + photo.toString());
            ContentValues values = new ContentValues();
            values.put(Constant.DB_COLOUM_STRING_ID,
                    photo.getId());
            values.put(Constant.DB_COLOUM_STRING_FILE_PATH,
                    photo.getFilePath());
            values.put(Constant.DB_COLOUM_STRING_FILE_NAME,
                    photo.getFileName());
            values.put(Constant.DB_COLOUM_STRING_PATIENT,
                    photo.getPatient());
            values.put("CID", photo.getPatientId());
            values.put(Constant.DB_COLOUM_STRING_BACK_UP_NOTE,
                    photo.getBackupNote());
            values.put(Constant.DB_COLOUM_STRING_SICK_PART,
                    photo.getSickPart());
            values.put(Constant.DB_COLOUM_STRING_TAG, photo.getTagString());
            values.put(Constant.DB_COLOUM_STRING_THUMB_PATH,
                    photo.getThumbPath());
            values.put(Constant.DB_COLOUM_STRING_PHOTO_MODE,
                    photo.getPhotoModeString());
            values.put(Constant.DB_COLOUM_STRING_CREATE_TIME,
                    photo.getCreateTime());
            values.put(Constant.DB_COLOUM_STRING_UPDATE_TIME,
                    photo.getUpdateTime());
            values.put(Constant.DB_COLOUM_STRING_PHOTO_STATUS,
                    photo.getPhotoStatus());
            values.put(Constant.DB_COLOUM_STRING_PHOTO_URL, photo.getPhotoUrl());
            values.put("is_back_up", photo.getIsBackUp());

            String recordListString = "[]";
            //将照片记录bean集合转换成字符串存储：
            if (photo.getRecordList() != null && photo.getRecordList().size() > 0) {
                Gson gson = new Gson();
                recordListString = gson.toJson(photo.getRecordList());
            }
            values.put(Constant.DB_COLOUM_STRING_RECORD_LIST, recordListString);

            // The key comes from the path argument, not from the bean, so a caller can pass the
            // old path while the bean already holds a new file path, and the row takes the new
            // one.
            sqliteDatabase.update(RECORD_DB_NAME_STRING, values, Constant.DB_COLOUM_STRING_FILE_PATH + " = ?", new String[]{path });
        return photo.getFileName();
    }

    /***
     * 清空照片表
     */
    public int deleteAllRecords() {
        // A null where-clause removes photo rows of every account, not just the current one.
        return sqliteDatabase.delete(RECORD_DB_NAME_STRING, null, null);
    }

    //------------------------------------Patient数据库操作-------------------------------------------
    public Map<String, PatientBean> getPatientDatas() {
        // The LinkedHashMap keyed by CID keeps cursor order. If two visible rows share a CID, the
        // later row's bean replaces the earlier one but keeps the earlier position.
        Map<String, PatientBean> dataList = new LinkedHashMap<>();
        String account = SharedUtil.getString("user_account");
        // Reads all patient rows, and ownership is filtered in Java by PATIENT_USER below.
        Cursor cursor = sqliteDatabase.query(RECORD_DB_NAME_STRING_PATIENT, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                PatientBean data = new PatientBean();
                // cloudid is read as text and parsed, so the bean id is an int.
                data.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("cloudid"))));
                String user = cursor.getString(cursor.getColumnIndex("PATIENT_USER"));
                data.setPatientId(cursor.getString(cursor.getColumnIndex("CID")));
                data.setPatientName(cursor.getString(cursor.getColumnIndex("PATIENT_NAME")));
                data.setPatientIconPath(cursor.getString(cursor.getColumnIndex("PATIENT_ICON_PATH")));
                data.setPatientGender(cursor.getInt(cursor.getColumnIndex("PATIENT__GENDER")));
                data.setPatientBirth(cursor.getString(cursor.getColumnIndex("PATIENT_BIRTH")));
                Log.d("tag", "---------------->user:" + user);
                // Visibility mirrors savePatientRecord: when logged in, only rows saved under the
                // current account are kept, and when not, only rows saved as "common". For
                // example, with isLogin false, a row saved by account a1 while logged in is
                // skipped.
                if (SharedUtil.getBoolean("isLogin")) {
                    if (user.equals(account)) {
                        dataList.put(data.getPatientId(), data);
                    }
                } else {
                    if (user.equals("common")) {
                        dataList.put(data.getPatientId(), data);
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        Log.d("tag", "---------------->getPatientDatas:" + dataList.toString());

        return dataList;
    }


    /**
     * Finds a patient by cloudid with a full scan of the patient table and no PATIENT_USER filter,
     * so it can return a patient saved under any account or as "common".
     */
    public PatientBean queryPatientData(int id) {
        PatientBean data = null;
        Cursor cursor = sqliteDatabase.query(RECORD_DB_NAME_STRING_PATIENT, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                data = new PatientBean();
                data.setId(Integer.parseInt(cursor.getString(cursor
                        .getColumnIndex("cloudid"))));
                data.setPatientId(cursor.getString(cursor.getColumnIndex("CID")));
                data.setPatientName(cursor.getString(cursor
                        .getColumnIndex("PATIENT_NAME")));
                data.setPatientIconPath(cursor.getString(cursor
                        .getColumnIndex("PATIENT_ICON_PATH")));
                data.setPatientGender(cursor.getInt(cursor
                        .getColumnIndex("PATIENT__GENDER")));
                data.setPatientBirth(cursor.getString(cursor
                        .getColumnIndex("PATIENT_BIRTH")));
                // The first row whose parsed cloudid equals id wins. The cursor is closed here
                // because this early return skips the closing code after the loop.
                if (data.getId() == id) {
                    Log.d("tag", "------------------------------>queryPatientData:" + data + " " + id);
                    cursor.close();
                    return data;
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        // No row has this cloudid.
        return null;
    }

    /**
     * Inserts one patient row and returns the new row id, or -1 on failure.
     */
    public long savePatientRecord(PatientBean patient) {

        ContentValues values = new ContentValues();
        values.put("cloudid",
                patient.getId());
        String account = SharedUtil.getString("user_account");

        // Tagging the row with the account, or with "common" when not logged in, decides in which
        // login state getPatientDatas will list it later.
        if (SharedUtil.getBoolean("isLogin")) {
            values.put("PATIENT_USER",
                    account);
        } else {
            values.put("PATIENT_USER",
                    "common");
        }
        values.put("CID", patient.getPatientId());
        values.put("PATIENT_NAME",
                patient.getPatientName());
        values.put("PATIENT_ICON_PATH",
                patient.getPatientIconPath());
        values.put("PATIENT__GENDER",
                patient.getPatientGender());
        values.put("PATIENT_BIRTH",
                patient.getPatientBirth());

        return sqliteDatabase.insert(RECORD_DB_NAME_STRING_PATIENT, null, values);

    }


    /**
     * Removes every patient row whose cloudid equals id, for any PATIENT_USER. The int becomes its
     * decimal string for the selection argument (7 becomes "7"), and the int row count is widened
     * to long.
     */
    public long deletePatientRecord(int id) {
        return sqliteDatabase.delete(RECORD_DB_NAME_STRING_PATIENT,
                "cloudid= ?", new String[]{ id + ""});
    }


    /**
     * Patient overload of updateRecord: rewrites the columns of rows whose cloudid equals the
     * bean's id and returns how many rows changed, 0 when none match. PATIENT_USER is not written,
     * so each row keeps the owner it was saved with.
     */
    public int updateRecord(PatientBean patient) {
        ContentValues values = new ContentValues();
        values.put("cloudid",
                patient.getId());
        values.put("CID", patient.getPatientId());
        values.put("PATIENT_NAME",
                patient.getPatientName());
        values.put("PATIENT_ICON_PATH",
                patient.getPatientIconPath());
        values.put("PATIENT__GENDER",
                patient.getPatientGender());
        values.put("PATIENT_BIRTH",
                patient.getPatientBirth());

        int sqlNum = sqliteDatabase.update(RECORD_DB_NAME_STRING_PATIENT, values, "cloudid = ?", new String[]{patient.getId() + ""});
        Log.d("tag", "数据库更新：" + patient + sqlNum);
        return sqlNum;
    }


    /*
      * 清空患者表
     */
    public int deleteAllPtientRecords() {
        // Empties the patient table for every owner, logged-in accounts and "common" alike.
        return sqliteDatabase.delete(RECORD_DB_NAME_STRING_PATIENT, null, null);
    }
}

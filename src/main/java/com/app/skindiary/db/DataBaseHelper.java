/*
 * Creates and migrates the local SQLite database, which holds a photodb table of photo records and
 * a patient table of patient profiles. On a fresh install onCreate builds both tables from the two
 * schema strings. When the stored version is older than the version given to the constructor,
 * onUpgrade runs instead. For databases below version 4 it adds three columns to photodb, calls
 * CameraUtil.deleteDir on the current photo folder, and resets a per-account flag in shared
 * preferences.
 */
package com.app.skindiary.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.app.skindiary.utils.CameraUtil;
import com.app.skindiary.utils.Constant;
import com.app.skindiary.utils.SharedUtil;

public class DataBaseHelper extends SQLiteOpenHelper {
    /**
     * Most column names come from Constant, while CID and is_back_up are written inline. onUpgrade
     * never runs on a fresh install, so any column it adds must also be listed here.
     */
    public static final String CREATE_RECORD_STRING = "create table photodb("
            + "id integer primary key autoincrement,"
            + Constant.DB_COLOUM_STRING_ID + " integer,"
            + Constant.DB_COLOUM_STRING_FILE_PATH + " text,"
            + Constant.DB_COLOUM_STRING_FILE_NAME + " text,"
            + Constant.DB_COLOUM_STRING_PATIENT + " text,"
            + "CID text,"
            + Constant.DB_COLOUM_STRING_BACK_UP_NOTE + " text,"
            + Constant.DB_COLOUM_STRING_SICK_PART + " text,"
            + Constant.DB_COLOUM_STRING_TAG + " text,"
            + Constant.DB_COLOUM_STRING_THUMB_PATH + " text,"
            + Constant.DB_COLOUM_STRING_PHOTO_MODE + " text,"
            + Constant.DB_COLOUM_STRING_CREATE_TIME + " text,"
            + Constant.DB_COLOUM_STRING_UPDATE_TIME + " text,"
            + Constant.DB_COLOUM_STRING_PHOTO_STATUS + " text,"
            + "is_back_up text,"
            + Constant.DB_COLOUM_STRING_PHOTO_URL + " text,"
            + Constant.DB_COLOUM_STRING_RECORD_LIST + " text,"
            + Constant.DB_COLOUM_STRING_ACCOUNT + " text)";


    public static final String CREATE_PATIENT_STRING = "create table patient("
            + "id integer primary key autoincrement,"
            + "cloudid text ,"
            + "PATIENT_USER text ,"
            + "CID text ,"
            + "PATIENT_NAME text,"
            + "PATIENT_ICON_PATH text,"
            + "PATIENT__GENDER integer,"
            + "PATIENT_BIRTH text)";


    /**
     * On first open, SQLiteOpenHelper compares version with the version stored in the file to
     * choose between onCreate and onUpgrade.
     */
    public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_RECORD_STRING);
        db.execSQL(CREATE_PATIENT_STRING);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 添加了用户登陆后所需要判断的新的字段
        if (oldVersion < 4) {
            // Only databases older than version 4 take this branch: an upgrade from 3 to 5 runs it
            // once, while 4 to 5 skips it. ALTER TABLE ADD leaves null in the new columns for
            // existing rows.
            db.execSQL("ALTER TABLE photodb ADD PHOTO_URL varchar(200);");
            db.execSQL("ALTER TABLE photodb ADD RECORD_LIST varchar(500);");
            db.execSQL("ALTER TABLE photodb ADD ACCOUNT varchar(50);");

            // 删除已存在的所有照片本地照片文件
            String path = CameraUtil.getCurrentFolderPath();
            CameraUtil.deleteDir(path);
            // 重新创建一个文件夹
            path = CameraUtil.getCurrentFolderPath();

            // The account string itself is the preference key, so only the account saved under
            // user_account is reset.
            String account = SharedUtil.getString("user_account");
            // 将SharedPreference中存储的用户记录情况设置为“未有自云端下载”
            SharedUtil.putBoolean(account, false);
        }
    }
}

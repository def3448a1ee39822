/*
 * Wraps one SharedPreferences file named "config", opened in private mode, behind static put and
 * get methods for strings, ints, booleans and JSON lists. init must run before any other method,
 * because it alone assigns both static fields. Every put goes through the single shared editor and
 * calls commit immediately. Lists are stored as a Gson JSON string and read back only as photo
 * beans.
 */
package com.app.skindiary.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.skindiary.net.HttpException;
import com.app.skindiary.net.response.GetPhotosResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 存储パメータ
 */

public class SharedUtil {
    private static SharedPreferences sharedPreferences;
    /**
     * The one editor is reused for every write instead of creating a new one per call.
     */
    private static SharedPreferences.Editor editor;


    /**
     * 初期化
     *
     * @param context
     */
    public static void init(Context context) {

        sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);

        editor = sharedPreferences.edit();

    }


    /**
     * 文字列を書き込む
     *
     * @param key
     * @param value
     */
    public static void putString(String key, String value) {
        editor.putString(key, value);
        // commit writes synchronously and returns success as a boolean, which is ignored here.
        editor.commit();
    }

    /**
     * 文字列を取得する
     *
     * @param key
     * @return
     */
    public static String getString(String key) {
        // A missing key yields the empty string, not null.
        return sharedPreferences.getString(key, "");
    }

    /**
     * 文字列を取得する
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public static String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }


    /**
     * 整数値を書き込む
     *
     * @param key
     * @param value
     */
    public static void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * 整数値を取得
     *
     * @param key
     * @return
     */
    public static int getInt(String key) {
        // A missing key yields 1, not 0, so callers cannot tell a stored 1 from an absent value.
        return sharedPreferences.getInt(key, 1);
    }


    /**
     * 布林値を書き込む
     *
     * @param key
     * @param value
     */
    public static void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Serializes any list to JSON under the key; reading it back through getParcelArray assumes
     * the elements have the PhotosBean shape.
     */
    public static <T> void putParcelArray(String key, List<T> list) throws HttpException {
        editor.putString(key, new Gson().toJson(list));
        editor.commit();
    }

    public static List<GetPhotosResponse.DataBean.PhotosBean> fromJson2Array(String data) throws Exception {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
        // builds PhotosBean objects instead of generic maps.
        return gson.fromJson(data, new TypeToken<List<GetPhotosResponse.DataBean.PhotosBean>>() {
        }.getType());
    }

    public static List<GetPhotosResponse.DataBean.PhotosBean> getParcelArray(String key) throws Exception {
        String json = sharedPreferences.getString(key, "");
        return fromJson2Array(json);
    }


    /**
     * 布林値を取得
     *
     * @param key
     * @return
     */
    public static boolean getBoolean(String key) {
        // A missing key yields false.
        return sharedPreferences.getBoolean(key, false);
    }


    /**
     * 布林値を取得
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

}

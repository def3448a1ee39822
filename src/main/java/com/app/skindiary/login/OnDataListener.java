/*
 * Callbacks keyed by request code: doInBackground makes a result, onSuccess and onFailure report
 * outcomes.
 */
package com.app.skindiary.login;

import com.app.skindiary.net.HttpException;

public interface OnDataListener {
    Object doInBackground(int requestCode, String id) throws HttpException;//請求訊號

    void onSuccess(int requestCode, Object result);//回傳成功訊號

    void onFailure(int requestCode, int state, Object result);//回傳錯誤訊號
}

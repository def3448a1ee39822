/*
 * Base class for the app's activities. On creation it registers with EventBus, fixes portrait
 * orientation, routes the volume keys to the music stream, and gets the shared AsyncTaskManager
 * and a new RequestAction. The request overloads hand this activity to the manager as its
 * OnDataListener; the default doInBackground, onSuccess and onFailure here do little, so
 * subclasses override them. getPermission and onRequestPermissionsResult route every runtime
 * permission outcome into the abstract grantPermission. LogoutEvent and ExitEvent both finish the
 * activity, and analytics are resumed and paused with the lifecycle.
 */
package com.app.skindiary.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.skindiary.LogoutEvent;
import com.app.skindiary.login.AsyncTaskManager;
import com.app.skindiary.login.OnDataListener;
import com.app.skindiary.net.ExitEvent;
import com.app.skindiary.net.HttpException;
import com.app.skindiary.net.RequestAction;
import com.app.skindiary.utils.LoginUtil;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Description : 所有子Activity都应该继承该类
 */
public abstract class BaseActivity extends FragmentActivity implements OnDataListener {
    /**
     * 运行时权限请求码
     */
    private static final int REQUEST_PERMISSION_CODE = 14;
    protected Context mContext;
    public AsyncTaskManager mAsyncTaskManager;
    protected RequestAction action;
    private int currentPremission;
    /**
     * Remembers the permission last passed to getPermission, so a denied or interrupted result can
     * still report which one was asked for.
     */
    private String requestedPermission;
    private Drawable mBtnBackDrawable;
    protected Button mBtnLeft, mBtnRight;

    protected TextView mTitle;
    protected LinearLayout mHeadLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is paired with unregister in onDestroy; without it, the subscriber methods never
        // receive LogoutEvent or ExitEvent.
        EventBus.getDefault().register(this);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mContext = this;
        // The application context is passed rather than this activity, so the shared manager is
        // not tied to one screen.
        mAsyncTaskManager = AsyncTaskManager.getInstance(getApplicationContext());
        action = new RequestAction(mContext);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with a null parent and passing the View on means every layout ID goes through
        // the View overload, and the root's layout_ attributes from the XML are not applied.
        View v = LayoutInflater.from(this).inflate(layoutResID, null);
        setContentView(v);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Baidu and Umeng statistics are notified in matching pairs here and in onPause, so both
        // can time how long the screen is visible.
        StatService.onResume(this);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
        MobclickAgent.onPause(this);
    }

    /**
     * Runs on the main thread, so finish is called on the UI thread whichever thread posted the
     * event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LogoutEvent event) {
        finish();
    }

    /**
     * mHeadLayout, mBtnLeft and mBtnRight are not set in onCreate. A subclass must assign them
     * before these visibility helpers are used.
     */
    public void setHeadVisibility(int visibility) {
        mHeadLayout.setVisibility(visibility);
    }

    public void setHeadLeftButtonVisibility(int visibility) {
        mBtnLeft.setVisibility(visibility);
    }

    public void setHeadRightButtonVisibility(int visibility) {
        mBtnRight.setVisibility(visibility);
    }

    public void onHeadLeftButtonClick(View v) {
        finish();
    }

    /**
     * Empty hook that subclasses override to react to the right header button.
     */
    public void onHeadRightButtonClick(View v) {

    }

    public Button getHeadLeftButton() {
        return mBtnLeft;
    }


    public void setHeadLeftButton(Button leftButton) {
        this.mBtnLeft = leftButton;
    }

    public Button getHeadRightButton() {
        return mBtnRight;
    }

    public void setHeadRightButton(Button rightButton) {
        this.mBtnRight = rightButton;
    }

    public Drawable getHeadBackButtonDrawable() {
        return mBtnBackDrawable;
    }

    public void setBackButtonDrawable(Drawable backButtonDrawable) {
        this.mBtnBackDrawable = backButtonDrawable;
    }

    public void request(int requestCode) {
        // Requests are dropped without notice while the manager is null, for example before
        // onCreate has run.
        if (mAsyncTaskManager != null)
            mAsyncTaskManager.request(requestCode, this);
    }

    protected void checkNetWork() {
        if (!LoginUtil.isNetworkConnected(mContext, true)) {
            Toast.makeText(mContext, "网络状态较差，请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    protected boolean checkNetWorkvalid() {
        return LoginUtil.isNetworkConnected(mContext, true);
    }

    public void request(String id, int requestCode) {
        if (mAsyncTaskManager != null)
            mAsyncTaskManager.request(id, requestCode, this);
    }

    public void request(int requestCode, boolean isCheckNetwork) {
        if (mAsyncTaskManager != null)
            mAsyncTaskManager.request(requestCode, isCheckNetwork, this);
    }

    public void cancelRequest() {
        if (mAsyncTaskManager != null) {
            mAsyncTaskManager.cancelRequest();
        }

    }

    /**
     * The default background work returns null; subclasses override it for each requestCode they
     * send.
     */
    public Object doInBackground(int requestCode, String id) throws HttpException {
        return null;
    }

    public void onSuccess(int requestCode, Object result) {
    }

    /**
     * 获取权限
     */
    protected void getPermission(String premission) {
        // If the permission is already held, grantPermission is called at once with true and no
        // system dialog appears.
        if (ContextCompat.checkSelfPermission(this, premission)
                != PackageManager.PERMISSION_GRANTED) {
            // 申请权限
            requestedPermission = premission;
            ActivityCompat.requestPermissions(this,
                    new String[]{premission},
                    REQUEST_PERMISSION_CODE);
        } else {
            grantPermission(true, premission);
        }
    }

    /**
     * 运行权限处理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // Only a single granted result counts as success. An interrupted request delivers
            // empty arrays and is treated as a denial of the permission that was asked for.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only one permission is requested at a time, so permissions[0] is the one that
                // was asked for.
                grantPermission(true, permissions[0]);
            } else {
                grantPermission(false, requestedPermission);
            }
        }
    }

    /**
     * 权限申请结果回调
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected abstract void grantPermission(Boolean isGranted, String premissions);


    /**
     * Only STATE_NETWORK_ERROR and STATE_REQUEST_ERROR show a toast. Any other state is ignored.
     */
    public void onFailure(int requestCode, int state, Object result) {
        switch (state) {
            case AsyncTaskManager.STATE_NETWORK_ERROR:// 网络不能用
                Toast.makeText(mContext, "当前网络不可用", Toast.LENGTH_SHORT).show();
                break;
            case AsyncTaskManager.STATE_REQUEST_ERROR:// 请求出错
                Toast.makeText(mContext, "网络问题请稍后重试", Toast.LENGTH_SHORT).show();
                break;

        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //在点击EditText以外的区域，隐藏软键盘。
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a focused view, the touch is consumed only if the keyboard was actually hidden; on
        // that path super.onTouchEvent is not called.
        boolean handled = false;
        if (this.getCurrentFocus() != null) {
            InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            handled = mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } else {
            handled = super.onTouchEvent(event);
        }
        return handled;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This matches the register in onCreate, so a destroyed activity no longer receives
        // LogoutEvent or ExitEvent.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ExitEvent bean) {
        finish();
    }

}

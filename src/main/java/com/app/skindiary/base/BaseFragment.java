package com.app.skindiary.base;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.app.skindiary.login.AsyncTaskManager;
import com.app.skindiary.login.OnDataListener;
import com.app.skindiary.net.HttpException;
import com.app.skindiary.net.RequestAction;
import com.app.skindiary.utils.LoginUtil;

/**
 * Description : 所有子Fragment都应该继承该类. Mirrors BaseActivity: requests run through the shared
 * AsyncTaskManager and answer to this fragment; permissions are asked by the fragment itself, so
 * the answer comes back here and not to the host activity.
 */
public abstract class BaseFragment extends Fragment implements OnDataListener {
    /**
     * 运行时权限请求码
     */
    private static final int REQUEST_PERMISSION_CODE = 14;
    public AsyncTaskManager mAsyncTaskManager;
    protected RequestAction action;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is obtained with the application context, so it does not hold the activity.
        mAsyncTaskManager = AsyncTaskManager.getInstance(getActivity().getApplicationContext());
        action = new RequestAction(getActivity());
    }

    /**
     * Silently does nothing before onCreate has run.
     */
    public void request(int requestCode) {
        if (mAsyncTaskManager != null)
            mAsyncTaskManager.request(requestCode, this);
    }

    protected void checkNetWork() {
        if (getActivity() != null && !LoginUtil.isNetworkConnected(getActivity(), true)) {
            Toast.makeText(getActivity(), "网络状态较差，请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The default performs no work and returns null.
     */
    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        return null;
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
    }

    /**
     * Only STATE_NETWORK_ERROR and STATE_REQUEST_ERROR show a toast, as in BaseActivity.
     */
    @Override
    public void onFailure(int requestCode, int state, Object result) {
        if (getActivity() == null)
            return;
        switch (state) {
            case AsyncTaskManager.STATE_NETWORK_ERROR:// 网络不能用
                Toast.makeText(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT).show();
                break;
            case AsyncTaskManager.STATE_REQUEST_ERROR:// 请求出错
                Toast.makeText(getActivity(), "网络问题请稍后重试", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * 获取权限. If the permission is already held, grantPermission(true) runs immediately;
     * otherwise the answer arrives later through onRequestPermissionsResult.
     */
    protected void getPermission(String permission) {
        if (ContextCompat.checkSelfPermission(getActivity(), permission)
                != PackageManager.PERMISSION_GRANTED) {
            // 申请权限
            requestPermissions(new String[]{permission}, REQUEST_PERMISSION_CODE);
        } else {
            grantPermission(true, permission);
        }
    }

    /**
     * 运行权限处理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CODE && permissions.length > 0) {
            // An empty grantResults array (request cancelled) counts as denied.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                grantPermission(true, permissions[0]);
            } else {
                grantPermission(false, permissions[0]);
            }
        }
    }

    /**
     * 权限申请结果回调
     */
    protected abstract void grantPermission(Boolean granted, String permission);
}

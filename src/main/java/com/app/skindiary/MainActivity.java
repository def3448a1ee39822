package com.app.skindiary;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.skindiary.base.BaseActivity;
import com.app.skindiary.bean.AppVersionBean;
import com.app.skindiary.bean.PatientBean;
import com.app.skindiary.camera.CameraActivity;
import com.app.skindiary.login.OnDataListener;
import com.app.skindiary.manager.PatientsManager;
import com.app.skindiary.net.HttpException;
import com.app.skindiary.net.PushEvent;
import com.app.skindiary.net.response.GetPatientsResponse;
import com.app.skindiary.net.response.MessageStatisticsResponse;
import com.app.skindiary.net.response.VersionResponse;
import com.app.skindiary.patient.PatientListFragment;
import com.app.skindiary.photo.OnPhotoDeleteListener;
import com.app.skindiary.photo.PhotoFragment;
import com.app.skindiary.settings.SettingFragment;
import com.app.skindiary.utils.Constant;
import com.app.skindiary.utils.LoginUtil;
import com.app.skindiary.utils.SharedUtil;
import com.app.skindiary.utils.other.Utils;
import com.app.skindiary.widget.UpdateDialogActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts four tabs by index: 0 photo, 1 camera, 2 patients, 3 settings. Index 1 never shows a
 * fragment. It starts CameraActivity and finishes this activity.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, OnDataListener {
    /**
     * These codes tell requests apart in doInBackground and onSuccess, so they must stay distinct.
     */
    private static final int REQUEST_GET_PATIENTS = 11;
    private static final int REQUEST_CHECK_UPDATE = 12;
    private static final int REQUEST_MESSAGE_STATISTICS = 13;

    private List<Fragment> fragmentArrayList;
    private Fragment mCurrentFragment;
    private List<Integer> tabIvRes;
    private SettingFragment settingFragment;
    private Context mContext;
    private TextView tab_tv_camera;
    private TextView tab_tv_patient;
    private TextView tab_tv_setting;

    private TextView tab_tv_current;
    private ImageView tab_iv_current;
    private ImageView tab_iv_camera;
    private ImageView tab_iv_photo;
    private ImageView tab_iv_patient;
    private ImageView tab_iv_setting;
    private TextView tab_tv_photo;
    private ImageView syncPhoto;
    private ImageView delPhoto;
    private ImageView savePhoto;
    private TextView menu_tv_sync;
    private TextView menu_tv_delete;
    private TextView menu_tv_save;
    private LinearLayout menu_delete_photo;
    private LinearLayout menu_sync_photo;


    private LinearLayout menu_save_photo;

    private int currentIndex = 0;
    private int showPosition = 0;
    private LinearLayout llActionBarNormal;
    private LinearLayout llActionBarDeletePhoto;
    private OnPhotoDeleteListener photoDeleteListener;
    private boolean isCameraBack = false;
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Starts true. It only turns false after a manual check from settings and is never set back,
     * so update results after that are treated as manual.
     */
    private boolean isAutoUpdate=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext=this;
        isCameraBack=getIntent().getBooleanExtra("is_camera_back",false);

        //登录状态且该账号尚未拉取过病人数据时，再进行加载网络数据的操作
        if (SharedUtil.getBoolean("isLogin") && !LoginUtil.isNotFirstLogin(SharedUtil.getString("user_account") + "p")) {
            // 加载网络病人数据
            checkNetWork();
            // The "<account>p" flag is set only after a successful pull, so each account loads its
            // patients once. Failed or non-zero responses leave the flag unset, and the pull is
            // retried on the next launch.
            request(REQUEST_GET_PATIENTS);
        }

        // App.onCreate resets this flag on every process start.
        if (!SharedUtil.getBoolean("has_check_update_auto",false)){
            // 检查更新
            request(REQUEST_CHECK_UPDATE);
        }

        // This must run before initFragments. changeTab reads tabIvRes and the current tab views
        // set up here.
        initTabMenu();
        initFragments();
    }


    @Override
    protected void grantPermission(Boolean isGranted, String cameraPermission) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The unread count is refreshed on every resume and on every PushEvent.
        request(REQUEST_MESSAGE_STATISTICS);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PushEvent bean) {
        request(REQUEST_MESSAGE_STATISTICS);
    }

    private void initTabMenu() {
        tabIvRes = new ArrayList<>();
        llActionBarNormal = findViewById(R.id.main_actionbar_normal);

        tab_iv_camera = findViewById(R.id.tab_img_camera);
        tab_iv_photo = findViewById(R.id.tab_img_photo);
        tab_iv_patient = findViewById(R.id.tab_img_patient);
        tab_iv_setting = findViewById(R.id.tab_img_setting);
        // The list order is photo, camera, patient, setting. A position passed to changeTab
        // indexes both this list and fragmentArrayList.
        tabIvRes.add(R.id.tab_img_photo);
        tabIvRes.add(R.id.tab_img_camera);
        tabIvRes.add(R.id.tab_img_patient);
        tabIvRes.add(R.id.tab_img_setting);

        tab_tv_photo = findViewById(R.id.tab_text_photo);
        tab_tv_camera = findViewById(R.id.tab_text_camera);
        tab_tv_patient = findViewById(R.id.tab_text_patient);
        tab_tv_setting = findViewById(R.id.tab_text_setting);

        //目前需要显示的页面
        tab_iv_current = tab_iv_photo;
        // Photo is preselected so changeTabMenu always has a non-null previous tab to deselect.
        tab_tv_current = tab_tv_photo;

        llActionBarDeletePhoto = findViewById(R.id.main_actionbar_delete_photo);
        menu_delete_photo = findViewById(R.id.main_bottom_delete);
        menu_sync_photo = findViewById(R.id.main_bottom_sync);
        menu_save_photo = findViewById(R.id.main_bottom_save);
        syncPhoto = findViewById(R.id.tab_img_sync_photo);
        delPhoto = findViewById(R.id.tab_img_delete);
        savePhoto = findViewById(R.id.tab_img_save);
        menu_tv_sync = findViewById(R.id.main_bottom_tv_sync);
        menu_tv_delete = findViewById(R.id.main_bottom_tv_delete);
        menu_tv_save = findViewById(R.id.main_bottom_tv_save);

        syncPhoto.setOnClickListener(this);
        delPhoto.setOnClickListener(this);
        savePhoto.setOnClickListener(this);
        menu_delete_photo.setOnClickListener(this);
        menu_sync_photo.setOnClickListener(this);
        menu_tv_sync.setOnClickListener(this);
        menu_tv_delete.setOnClickListener(this);
        menu_tv_save.setOnClickListener(this);
    }

    private void initFragments() {
        //去preference 中找相关的 start_fragment的值，
        // 如果返回值为-1那么打开相机页面，如果为其他值只是切换fragment
        int startPos = SharedUtil.getInt("start_fragment");
        // "start_fragment" must be -1 or 0..3. Any other value makes tabIvRes.get throw
        // IndexOutOfBoundsException.
        fragmentArrayList = new ArrayList<>();
        // For position 1, changeTab opens the camera and finishes, so no fragments are built.
        if (startPos != Constant.MODE_CAMERA) {
            fragmentArrayList.add(PhotoFragment.newInstance());
            fragmentArrayList.add(PatientListFragment.newInstance());
            // This second PatientListFragment fills the camera slot so that list indices match tab
            // positions. Only index 2 is ever shown.
            fragmentArrayList.add(PatientListFragment.newInstance());
            settingFragment = SettingFragment.newInstance();
            fragmentArrayList.add(settingFragment);

            // A manual check clears isAutoUpdate. onSuccess then opens the dialog for any
            // available update, or toasts that the app is up to date.
            settingFragment.setDelegate(new SettingFragment.Delegate() {
                @Override
                public void onClickCheckVersion() {
                    isAutoUpdate=false;
                    request(REQUEST_CHECK_UPDATE);
                }
            });
        }
        // Returning from the camera wins over the stored start position.
        if (isCameraBack){
            //从相机返回，显示照片页
            changeTab(0, tabIvRes.get(0));
        }else if (startPos == -1){
            //-1 打开相机页面
            changeTab(0, tabIvRes.get(0));
            Intent intent=new Intent(mContext,CameraActivity.class);
            intent.putExtra("start_camera_activity_mode", Constant.CAMERA_NORMAL_MODE);
            startActivity(intent);
            //关闭MainActivity
            finish();
        }else {
            // Only 0, 2 and 3 reach a fragment here. Position 1 goes to the camera.
            changeTab(startPos, tabIvRes.get(startPos));
        }
    }

    /**
     * The tab highlight is updated first, even for position 1, which then leaves this activity.
     */
    private void changeTab(int position, int tabID) {
        changeTabMenu(tabID);
        currentIndex = position;
        if (currentIndex == Constant.MODE_CAMERA) {
            Intent intent = new Intent(mContext, CameraActivity.class);
            intent.putExtra("start_camera_activity_mode", Constant.CAMERA_NORMAL_MODE);
            startActivity(intent);
            //关闭MainActivity
            finish();
        } else {
            //列表为空时重新创建Fragment
            if (fragmentArrayList.size() == 0) {
                // The list is empty when startPos was 1 but the activity came back from the
                // camera, which leads to changeTab(0).
                fragmentArrayList.add(PhotoFragment.newInstance());
                fragmentArrayList.add(PatientListFragment.newInstance());
                fragmentArrayList.add(PatientListFragment.newInstance());
                settingFragment = SettingFragment.newInstance();
                fragmentArrayList.add(settingFragment);
                settingFragment.setDelegate(new SettingFragment.Delegate() {
                    @Override
                    public void onClickCheckVersion() {
                        isAutoUpdate=false;
                        request(REQUEST_CHECK_UPDATE);
                    }
                });
            }

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            //把当前的Fragment 隐藏
            if (mCurrentFragment != null) {
                ft.hide(mCurrentFragment);
            }

            // The lookup uses the class-name tag, so an already attached instance is reused
            // instead of being added twice. Indices 1 and 2 share one tag.
            Fragment fragment = getFragmentManager().findFragmentByTag(fragmentArrayList.get(currentIndex).getClass().getName());
            if (fragment == null) {
                // Here position equals currentIndex.
                fragment = fragmentArrayList.get(position);
            }
            //赋值给正在显示的变量
            mCurrentFragment = fragment;
            if (!fragment.isAdded()) {
                ft.add(R.id.main_frame, fragment, fragment.getClass().getName());
            } else {
                //显示选中的Fragment
                ft.show(fragment);
            }
            ft.commit();
        }
    }

    private void changeTabMenu(int selectedID) {

        // 取消之前选中的
        if (tab_iv_current.getId() != selectedID) {
            // Re-selecting the current tab skips this step, so it stays selected.
            tab_tv_current.setSelected(false);
            tab_iv_current.setSelected(false);
        }
        // 选中选择的
        if (selectedID == R.id.tab_img_photo) {
            tab_iv_photo.setSelected(true);
            tab_tv_photo.setSelected(true);
            tab_tv_current = tab_tv_photo;
            tab_iv_current = tab_iv_photo;
        } else if (selectedID == R.id.tab_img_camera) {
            tab_iv_camera.setSelected(true);
            tab_tv_camera.setSelected(true);
            tab_tv_current = tab_tv_camera;
            tab_iv_current = tab_iv_camera;
        } else if (selectedID == R.id.tab_img_patient) {
            tab_iv_patient.setSelected(true);
            tab_tv_patient.setSelected(true);
            tab_tv_current = tab_tv_patient;
            tab_iv_current = tab_iv_patient;
        } else {
            // Any ID not matched above, including the settings ID, selects the settings tab.
            tab_iv_setting.setSelected(true);
            tab_tv_setting.setSelected(true);
            tab_tv_current = tab_tv_setting;
            tab_iv_current = tab_iv_setting;
        }

    }

    @Override
    public void onClick(View v) {
        // Sync, delete and save each need a network connection. With no listener registered, a
        // click does nothing after the network check.
        switch (v.getId()) {
            case R.id.tab_img_sync_photo:
            case R.id.main_bottom_sync:
            case R.id.main_bottom_tv_sync:
                if (!LoginUtil.isNetworkConnected(mContext, true)) {
                    Toast.makeText(App.getAppContext(), "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
                } else {
                    if (photoDeleteListener != null) {
                        photoDeleteListener.onBackUpMenuClick();
                    }
                }
                break;
            case R.id.tab_img_delete:
            case R.id.main_bottom_delete:
            case R.id.main_bottom_tv_delete:
                if (!LoginUtil.isNetworkConnected(mContext, true)) {
                    Toast.makeText(App.getAppContext(), "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
                } else {
                    if (photoDeleteListener != null) {
                        photoDeleteListener.onDeleteMenuClick();
                    }
                }
                break;
            case R.id.tab_img_save:
            case R.id.main_bottom_save:
            case R.id.main_bottom_tv_save:
                if (!LoginUtil.isNetworkConnected(mContext, true)) {
                    Toast.makeText(App.getAppContext(), "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
                } else {
                    if (photoDeleteListener != null) {
                        photoDeleteListener.onSaveMenuClick();
                    }
                }
                break;

            case R.id.tab_img_camera:
            case R.id.tab_text_camera:
                // The camera tab starts the camera directly and does not go through changeTab, so
                // the highlight is left unchanged.
                Intent intent = new Intent(mContext, CameraActivity.class);
                intent.putExtra("start_camera_activity_mode", Constant.CAMERA_NORMAL_MODE);
                startActivity(intent);
                //关闭MainActivity
                finish();
                break;
            case R.id.tab_img_patient:
            case R.id.tab_text_patient:
                changeTab(2, tabIvRes.get(2));
                break;
            case R.id.tab_img_setting:
            case R.id.tab_text_setting:
                changeTab(3, tabIvRes.get(3));
                break;
            case R.id.tab_img_photo:
            case R.id.tab_text_photo:
                changeTab(0, tabIvRes.get(0));
                break;
            default:
                break;
        }
    }

    /**
     * Only one listener is kept, and a new one replaces the old.
     */
    public void setOnPhotoDeleteListener(OnPhotoDeleteListener listener) {
        this.photoDeleteListener = listener;
    }

    /**
     * Exactly one of the two action bars is visible at a time.
     */
    public void showPhotoDeleteMenuBar() {
        llActionBarNormal.setVisibility(View.GONE);
        llActionBarDeletePhoto.setVisibility(View.VISIBLE);
    }

    public void hidePhotoDeleteMenuBar() {
        llActionBarNormal.setVisibility(View.VISIBLE);
        llActionBarDeletePhoto.setVisibility(View.GONE);
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        Object obj = null;
        switch (requestCode) {
            case REQUEST_GET_PATIENTS:
                obj = action.getPatients();
                break;
            case REQUEST_CHECK_UPDATE:
                obj = action.checkUpdate();
                break;
            case REQUEST_MESSAGE_STATISTICS:
                obj = action.getMessageStatistics();
                break;
        }
        return obj;
    }

    /**
     * Each cast must match what doInBackground returns for that code. Only code 0 is handled, and
     * other codes are ignored.
     */
    @Override
    public void onSuccess(int requestCode, Object result) {
        switch (requestCode) {
            case REQUEST_GET_PATIENTS:
                GetPatientsResponse patientsResponse = (GetPatientsResponse) result;
                switch (patientsResponse.getCode()) {
                    case 0:
                        //response success
                        for (GetPatientsResponse.DataBean.PatientsBean pb : patientsResponse.getData().getPatients()) {
                            PatientBean p = new PatientBean(
                                    pb.getId(),
                                    pb.getCId(),
                                    pb.getAvatar(),
                                    pb.getName(),
                                    pb.getGender(),
                                    pb.getDateOfBirth()
                            );
                            // The pulled flag is written only after every patient has been added.
                            PatientsManager.getInstance().addPatient(p);
                        }
                        // 存储当前账号进行病人信息拉取
                        SharedUtil.putBoolean(SharedUtil.getString("user_account") + "p", true);
                        break;
                }
                break;
            case REQUEST_CHECK_UPDATE:
                VersionResponse versionResponse = (VersionResponse) result;
                switch (versionResponse.getCode()) {
                    case 0:
                        AppVersionBean versionBean = new AppVersionBean();
                        versionBean.setDownloadUrl(versionResponse.getData().getDownloadUrl());
                        // Example: installed 7, minimum 6, latest 8 gives need but not force.
                        // Installed 5 gives both.
                        versionBean.setForceUpdate(versionResponse.getData().getMinVersionNo() > Utils.getVersionCode(this));
                        versionBean.setNeedUpdate(versionResponse.getData().getLatestVersionNo() > Utils.getVersionCode(this));
                        versionBean.setLatestVersion(versionResponse.getData().getLatestVersionName());
                        versionBean.setUpdateInfo(versionResponse.getData().getDescribe());
                        //response success
                        //去检查更新，如果需要更新就直接拉起更新的View,否则就不提示更新
                        if (versionBean.isNeedUpdate()) {
                            //自动更新的判断的标记
                            if (isAutoUpdate){
                                // An automatic check shows the dialog only for forced updates.
                                if (versionBean.isForceUpdate()) {
                                    Intent intent = new Intent(this, UpdateDialogActivity.class)
                                            .putExtra("version", versionBean)
                                            .putExtra("has_check_update_auto",isAutoUpdate);
                                    this.startActivity(intent);
                                }
                            }else {
                                //如果是用户手动检查的更新，就不用需要判断，需要就更新，提示信息的显示判断在UI组件中去处理。不需要自动更新
                                Intent intent = new Intent(this, UpdateDialogActivity.class)
                                        .putExtra("version", versionBean)
                                        .putExtra("has_check_update_auto",isAutoUpdate);
                                this.startActivity(intent);
                            }
                        }else {
                            // The "already latest" toast appears only for a manual check.
                            if (!isAutoUpdate){
                                Toast.makeText(App.getAppContext(), "已经是最新版本了~", Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                }
                break;
            case REQUEST_MESSAGE_STATISTICS:
                MessageStatisticsResponse messageStatisticsResponse = (MessageStatisticsResponse) result;
                switch (messageStatisticsResponse.getCode()) {
                    case 0:
                        // settingFragment is null until the fragment list has been built.
                        if (settingFragment != null) {
                            settingFragment.renderUnReadMessageCount(messageStatisticsResponse.getData().getUnread());
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Failures are ignored. No toast is shown and no flag changes.
     */
    @Override
    public void onFailure(int requestCode, int state, Object result) {

    }
    /**
     * A second press within 2000 ms exits. Example: a press at 0 ms shows the toast, a press at
     * 1500 ms exits, and a press at 2500 ms shows the toast again.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce){
            super.onBackPressed();
        }else{
            Toast.makeText(this, "再按一次退出Skairy", Toast.LENGTH_SHORT).show();
            this.doubleBackToExitPressedOnce=true;
            // The flag clears after 2 s, so an old first press does not count toward exiting.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce=false;
                }
            }, 2000);
        }
    }
}

/*
 * Settings tab: it opens the about, feedback, password and system-notification screens, switches
 * between login and logout, passes version-check clicks to a host-supplied Delegate, shows an
 * unread-message badge, and lets the user choose one of three start screens (camera, photo list,
 * patient). The start choice is read from SharedUtil key "start_fragment" in onCreate, shown by
 * initData as a selected text-and-icon pair, and written back to the same key at the end of every
 * onClick. selectMenu and ivselectMenu point at the highlighted pair so a new choice can unselect
 * the old one. onCreate runs before onCreateView in the Fragment lifecycle, so currentSelectPos is
 * loaded before initData reads it.
 */
package com.app.skindiary.settings;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.skindiary.R;
import com.app.skindiary.login.LoginActivity;
import com.app.skindiary.utils.Constant;
import com.app.skindiary.utils.SharedUtil;
import com.app.skindiary.utils.other.Utils;

public class SettingFragment extends Fragment implements View.OnClickListener{

  private Context mContext;
  private View mContentView;

  private TextView setting_notification;
  private TextView setting_about;
  private TextView setting_send_advise;
  private TextView setting_alter_password;
  private TextView setting_exit_login;
  private TextView setting_login_account;
  private TextView setting_app_number;
  private TextView photoMenu;
  private TextView cameraMenu;
  private TextView patientMenu;
  private ImageView ivcameraMenu;
  private ImageView ivphotoMenu;
  private ImageView ivpatientMenu;

  /**
   * Text and icon of the highlighted start option; initData sets both before any click, so onClick
   * can unselect them without a null check.
   */
  private TextView selectMenu;
  private ImageView ivselectMenu;

  /**
   * Start-screen mode; after a menu click it is one of Constant.MODE_CAMERA, MODE_PHOTO_LIST or
   * MODE_PATIENT, but before that it holds whatever value was stored.
   */
  private int currentSelectPos;
  private RelativeLayout checkVersionLayout;
  private TextView unReadMessageCount;

  public static SettingFragment newInstance(){
    Bundle args = new Bundle();
    SettingFragment fragment = new SettingFragment();
    // The arguments bundle is empty; nothing in this fragment reads arguments.
    fragment.setArguments(args);
    return fragment;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    mContentView = inflater.inflate(R.layout.frag_settings, container, false);
    initView();
    return mContentView;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    //获得Activity(this)
    mContext = getActivity();
    // Loaded here, before onCreateView, so initData sees the stored choice when the views are
    // built.
    currentSelectPos = SharedUtil.getInt("start_fragment");
  }

  /**
   * Optional host callback; while it is null, clicks on the version row do nothing.
   */
  private Delegate delegate;

  public void setDelegate(Delegate delegate) {
    this.delegate = delegate;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.rl_version_code: // 请求最新的版本信息
        if (delegate != null) {
          delegate.onClickCheckVersion();
        }
        break;
      case R.id.setting_about://关于应用
        startActivity(new Intent(mContext, AboutActivity.class));
        break;
      case R.id.setting_advise_upload://意见反馈
        startActivity(new Intent(mContext, SendAdviseActivity.class));
        break;
      case R.id.setting_camera://启动页设为相机
        // The text and its icon act the same: unselect the old pair, select this pair, point
        // selectMenu and ivselectMenu at it, and remember its mode; the patient and photo cases
        // below follow the same steps.
        selectMenu.setSelected(false);
        ivselectMenu.setSelected(false);
        cameraMenu.setSelected(true);
        ivcameraMenu.setSelected(true);
        selectMenu = cameraMenu;
        ivselectMenu = ivcameraMenu;
        currentSelectPos = Constant.MODE_CAMERA;
        break;
      case R.id.setting_camera_iv://启动页设为相机
        selectMenu.setSelected(false);
        ivselectMenu.setSelected(false);
        cameraMenu.setSelected(true);
        ivcameraMenu.setSelected(true);
        selectMenu = cameraMenu;
        ivselectMenu = ivcameraMenu;
        currentSelectPos = Constant.MODE_CAMERA;
        break;
      case R.id.setting_logout_or_login://登录
        // Logged in: a confirmation dialog clears "isLogin", opens LoginActivity and finishes the
        // host activity. Logged out: the login screen opens directly and the flag is left as it
        // is.
        if (SharedUtil.getBoolean("isLogin")) {

          AlertDialog d = new AlertDialog.Builder(mContext).setMessage("确定退出登录").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int pos) {
              Intent i=new Intent(mContext, LoginActivity.class);
              SharedUtil.putBoolean("isLogin",false);
              startActivity(i);
              // Finishing the host activity takes it off the back stack, so pressing back on the
              // login screen does not return here.
              getActivity().finish();
            }
          }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              dialogInterface.dismiss();
            }
          }).create();
          d.show();
        }else {
          startActivity(new Intent(mContext, LoginActivity.class));
          getActivity().finish();
        }
        break;
      case R.id.setting_patient://启动页设为患者
        selectMenu.setSelected(false);
        ivselectMenu.setSelected(false);
        patientMenu.setSelected(true);
        ivpatientMenu.setSelected(true);
        selectMenu = patientMenu;
        ivselectMenu = ivpatientMenu;
        currentSelectPos = Constant.MODE_PATIENT;
        break;
      case R.id.setting_patient_iv://启动页设为患者
        selectMenu.setSelected(false);
        ivselectMenu.setSelected(false);
        patientMenu.setSelected(true);
        ivpatientMenu.setSelected(true);
        selectMenu = patientMenu;
        ivselectMenu = ivpatientMenu;
        currentSelectPos = Constant.MODE_PATIENT;
        break;
      case R.id.setting_photo://启动页设为照片
        selectMenu.setSelected(false);
        ivselectMenu.setSelected(false);
        photoMenu.setSelected(true);
        ivphotoMenu.setSelected(true);
        selectMenu = photoMenu;
        ivselectMenu = ivphotoMenu;
        currentSelectPos = Constant.MODE_PHOTO_LIST;
        break;
      case R.id.setting_photo_iv://启动页设为照片
        selectMenu.setSelected(false);
        ivselectMenu.setSelected(false);
        photoMenu.setSelected(true);
        ivphotoMenu.setSelected(true);
        selectMenu = photoMenu;
        ivselectMenu = ivphotoMenu;
        currentSelectPos = Constant.MODE_PHOTO_LIST;
        break;
      case R.id.setting_reset_passsword://修改密码
        startActivity(new Intent(mContext, UpdatePasswordActivity.class));
        break;
      case R.id.setting_system_notification://系统通知
        startActivity(new Intent(mContext, SystemMessageActivity.class));
        break;
    }
    // Runs after every click, not only the start-mode ones; for other rows it stores the unchanged
    // value, e.g. tapping About while camera is selected writes MODE_CAMERA again.
    SharedUtil.putInt("start_fragment",currentSelectPos);
  }

  private void initView(){
    setting_notification= mContentView.findViewById(R.id.setting_system_notification);
    setting_about= mContentView.findViewById(R.id.setting_about);
    setting_send_advise= mContentView.findViewById(R.id.setting_advise_upload);
    setting_alter_password= mContentView.findViewById(R.id.setting_reset_passsword);
    setting_exit_login= mContentView.findViewById(R.id.setting_logout_or_login);
    setting_login_account= mContentView.findViewById(R.id.setting_user_account);
    setting_app_number= mContentView.findViewById(R.id.setting_app_number);
    photoMenu= mContentView.findViewById(R.id.setting_photo);
    cameraMenu= mContentView.findViewById(R.id.setting_camera);
    patientMenu= mContentView.findViewById(R.id.setting_patient);
    ivcameraMenu= mContentView.findViewById(R.id.setting_camera_iv);
    ivphotoMenu= mContentView.findViewById(R.id.setting_photo_iv);
    ivpatientMenu= mContentView.findViewById(R.id.setting_patient_iv);
    // Must run after the menu views are found, because it selects them and sets selectMenu and
    // ivselectMenu.
    initData();
    setting_alter_password.setOnClickListener(this);
    setting_about.setOnClickListener(this);
    setting_send_advise.setOnClickListener(this);
    setting_notification.setOnClickListener(this);
    setting_exit_login.setOnClickListener(this);
    photoMenu.setOnClickListener(this);
    cameraMenu.setOnClickListener(this);
    patientMenu.setOnClickListener(this);
    ivcameraMenu.setOnClickListener(this);
    ivphotoMenu.setOnClickListener(this);
    ivpatientMenu.setOnClickListener(this);

    checkVersionLayout = mContentView.findViewById(R.id.rl_version_code);
    checkVersionLayout.setOnClickListener(this);

    unReadMessageCount = mContentView.findViewById(R.id.tv_unread_message_count);
    // Shows any count that arrived through renderUnReadMessageCount before this view was looked
    // up.
    renderUnReadMessageCount(unread);
  }

  /**
   * Holds a count passed in while unReadMessageCount is still null so initView can apply it later;
   * the default 0 hides the badge.
   */
  private int unread = 0;
  /**
   * 渲染未读消息数量
   *
   * @param unread 消息数量
   */
  public void renderUnReadMessageCount(int unread) {
    // Before initView has run, the badge view is not found yet, so the count is only stored.
    if (unReadMessageCount == null) {
      this.unread = unread;
      return;
    }

    // Zero hides the badge; any other value, negative ones included, shows it. The text is set
    // even when the badge is hidden.
    if (unread == 0) {
      unReadMessageCount.setVisibility(View.GONE);
    } else {
      unReadMessageCount.setVisibility(View.VISIBLE);
    }
    unReadMessageCount.setText(String.valueOf(unread));
  }

  private void initData() {
    if (currentSelectPos == Constant.MODE_PHOTO_LIST){
      photoMenu.setSelected(true);
      ivphotoMenu.setSelected(true);
      selectMenu = photoMenu;
      ivselectMenu = ivphotoMenu;
    }else if(currentSelectPos == Constant.MODE_CAMERA){
      cameraMenu.setSelected(true);
      selectMenu = cameraMenu;
      ivcameraMenu.setSelected(true);
      ivselectMenu = ivcameraMenu;
    }else if(currentSelectPos == Constant.MODE_PATIENT){
      patientMenu.setSelected(true);
      selectMenu = patientMenu;
      ivpatientMenu.setSelected(true);
      ivselectMenu = ivpatientMenu;
    }else {
      cameraMenu.setSelected(true);
      selectMenu = cameraMenu;
      ivcameraMenu.setSelected(true);
      ivselectMenu = ivcameraMenu;
    }

    // Logged in: the account name and a log-out label are shown. Logged out: the account line is
    // INVISIBLE, so it still takes up its space.
    if(SharedUtil.getBoolean("isLogin")){
      setting_login_account.setVisibility(View.VISIBLE);
      setting_exit_login.setText(getResources().getString(R.string.log_out));
      setting_login_account.setText(SharedUtil.getString("user_account"));
    }else {
      setting_exit_login.setText(getResources().getString(R.string.login));
      setting_login_account.setVisibility(View.INVISIBLE);
    }
    setting_app_number.setText(Utils.getVersion(getActivity()));
  }

  /**
   * Implemented by the host to handle the version-check row; this fragment does no version lookup
   * itself.
   */
  public static interface Delegate {
    void onClickCheckVersion();
  }

}

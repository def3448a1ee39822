/*
 * Feedback screen: the user types a suggestion, a live counter shows how many of 200 characters
 * are left, and the send button starts a request under REQUEST_SEND_MESSAGE. That same code is
 * matched in doInBackground, which reads the EditText and calls action.sendUserAdvise, and in
 * onSuccess and onFailure, which toast the outcome and close the progress dialog that onClick
 * opened. On success the input is cleared.
 */
package com.app.skindiary.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.skindiary.R;
import com.app.skindiary.base.BaseActivity;
import com.app.skindiary.login.OnDataListener;
import com.app.skindiary.net.HttpException;
import com.app.skindiary.utils.DialogUtil;

public class SendAdviseActivity extends BaseActivity implements OnDataListener, View.OnClickListener {
  // 接口标识
  private static final int REQUEST_SEND_MESSAGE = 11;

  // 页面控件
  private Button advise_send;
  private EditText editAdvise;
  private TextView lastWordNumber;
  private ImageView iv_back;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_user_advise);
    initView();
  }

  /**
   * <p>Description: 初始化页面控件</p>
   */
  private void initView() {
    advise_send= findViewById(R.id.advise_btn_send);
    iv_back= findViewById(R.id.advise_iv_back);
    editAdvise= findViewById(R.id.advise_edit_msg);
    lastWordNumber= findViewById(R.id.advise_last_text_number);

    editAdvise.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        int len = charSequence.length();
        // Left count is 200 minus the current length, e.g. 35 characters show 还可以输入165字; nothing
        // here limits the length, so 210 characters show -10.
        lastWordNumber.setText("还可以输入" + (200 - len) + "字");
      }

      @Override
      public void afterTextChanged(Editable editable) {

      }
    });
    advise_send.setOnClickListener(this);
    iv_back.setOnClickListener(this);
  }

  @Override
  public Object doInBackground(int requestCode, String id) throws HttpException {
    Object result = null;
    switch (requestCode) {
      case REQUEST_SEND_MESSAGE:
        // The text is read from the EditText when this method runs, not captured at the click.
        result=action.sendUserAdvise(editAdvise.getText().toString());
        break;
      default:
        result = super.doInBackground(requestCode, id);
        break;
    }
    return result;
  }

  @Override
  protected void grantPermission(Boolean granted, String permission) {

  }

  /**
   * 请求成功
   *
   * @param requestCode 请求标识
   * @param result      回调数据
   */
  @Override
  public void onSuccess(int requestCode, Object result) {
    switch (requestCode) {
      case REQUEST_SEND_MESSAGE:
        Toast.makeText(this, "发送成功!", Toast.LENGTH_SHORT).show();
        editAdvise.setText("");
        break;
    }
    // Runs after every request code, including ones the switch does not match, so the dialog
    // opened in onClick is closed either way.
    DialogUtil.close();
  }

  /**
   * 请求失败
   *
   * @param requestCode 请求标识
   * @param httpStatus  http状态码
   * @param result      回调数据
   */
  @Override
  public void onFailure(int requestCode, int httpStatus, Object result) {
    switch (requestCode) {
      case REQUEST_SEND_MESSAGE:
        Toast.makeText(this, "发送失败!", Toast.LENGTH_SHORT).show();
        break;
    }
    DialogUtil.close();
  }

  /**
   * <p>Description: 处理单击事件</p>
   * @param view 被点击的控件
   */
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.advise_btn_send:// 发送 输入信息
        checkNetWork();
        // Only an exactly empty string is rejected with a toast and no request; text made only of
        // spaces is not empty and is sent.
        if (editAdvise.getText().toString().equals("")) {
          Toast.makeText(this, "请输入建议!", Toast.LENGTH_SHORT).show();
        } else {
          // This dialog stays open until onSuccess or onFailure calls DialogUtil.close.
          DialogUtil.show(mContext, "正在发送...");
          request(REQUEST_SEND_MESSAGE);
        }
        break;
      case R.id.advise_iv_back://返回
        finish();
        break;
    }
  }
}

/*
 * Screen for changing the account password: the user enters a phone number, the old password and
 * the new password twice, and tapping done checks them locally before a background request is
 * sent. Checks in onClick stop at the first failing field, show a toast and, for empty fields,
 * shake that field. Only when every check passes does the screen show a progress dialog and call
 * request with UPDATE_PASSWORD. doInBackground, onSuccess and onFailure all handle that same code,
 * and both callbacks close the dialog.
 */
package com.app.skindiary.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.skindiary.App;
import com.app.skindiary.R;
import com.app.skindiary.base.BaseActivity;
import com.app.skindiary.net.HttpException;
import com.app.skindiary.net.response.RestPasswordResponse;
import com.app.skindiary.utils.AMUtils;
import com.app.skindiary.utils.AnimationUtil;
import com.app.skindiary.utils.DialogUtil;
import com.app.skindiary.utils.SharedUtil;

public class UpdatePasswordActivity extends BaseActivity implements View.OnClickListener{
    private Context mContext;
    private EditText mPhone, oldPassword, mPassword1, mPassword2;
    /**
     * Trimmed phone number, captured once the field holds a valid 11-character number; the request
     * itself reads the field text directly rather than this value.
     */
    private String phone;
    private ImageView btn_back;
    private TextView tv_done_update;
    /**
     * Request code shared by request, doInBackground, onSuccess and onFailure to tell this
     * password update apart from other requests.
     */
    private static final int UPDATE_PASSWORD = 0x21;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_password);
        mContext = this;
        initView();
    }

    private void initView() {
        mPhone = findViewById(R.id.up_phone);
        oldPassword = findViewById(R.id.up_old_password);
        mPassword1 = findViewById(R.id.up_password1);
        mPassword2 = findViewById(R.id.up_password2);
        btn_back = findViewById(R.id.up_iv_back);
        tv_done_update = findViewById(R.id.up_done);

        btn_back.setOnClickListener(this);
        tv_done_update.setOnClickListener(this);

        mPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The number is checked only at exactly 11 characters, so partial input never
                // triggers the illegal-number toast, and lengths of 10 or 12 do nothing here.
                if (s.length() == 11) {
                    if (AMUtils.isMobile(s.toString().trim())) {
                        phone = mPhone.getText().toString().trim();
                        tv_done_update.setClickable(true);
                        AMUtils.onInactive(mContext, mPhone);
                    } else {
                        Toast.makeText(mContext, R.string.Illegal_phone_number, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public Object doInBackground(int what, String url) throws HttpException {
        switch (what) {
            case UPDATE_PASSWORD:
                // Sends the raw, untrimmed field texts in the order phone, new password (first
                // field), old password.
                return action.updatePassword(
                        mPhone.getText().toString(),
                        mPassword1.getText().toString(),
                        oldPassword.getText().toString());
        }
        // Request codes not handled here fall through to the base implementation.
        return super.doInBackground(what, url);
    }

    @Override
    public void onSuccess(int what, Object result) {
        // The dialog is closed before the null check, so a null result still dismisses it.
        DialogUtil.close();
        if (result == null) return;
        switch (what) {
            case UPDATE_PASSWORD:
                RestPasswordResponse response = (RestPasswordResponse) result;
                switch (response.getCode()) {
                    // Code 0 means the change was accepted: the new password is stored under the
                    // "password" key and the screen closes. Any other code shows the server's
                    // message and keeps the screen open so the user can correct the input.
                    case 0:
                        Toast.makeText(App.getAppContext(), getString(R.string.update_success), Toast.LENGTH_SHORT).show();
                        SharedUtil.putString("password", mPassword1.getText().toString());
                        finish();
                        break;
                    default:
                        Toast.makeText(App.getAppContext(), response.getMsg(), Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
        }
    }

    @Override
    public void onFailure(int what, int state, Object object) {
        // A null object is treated as a network problem; for UPDATE_PASSWORD the update-failed
        // toast still follows, so both toasts can appear.
        if (object == null) {
            Toast.makeText(App.getAppContext(), "当前网络不可用,请检查网络设置",
                    Toast.LENGTH_SHORT).show();
        }
        switch (what) {
            case UPDATE_PASSWORD:
                Toast.makeText(App.getAppContext(), "修改密码失败，请重试", Toast.LENGTH_SHORT).show();
                break;
        }
        DialogUtil.close();
    }

    /**
     * Permission results are ignored on this screen.
     */
    @Override
    protected void grantPermission(Boolean granted, String permission) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.up_iv_back:
                finish();
                break;

            case R.id.up_done:
                /**
                 * 判断用户名是否输入
                 */
                if (TextUtils.isEmpty(mPhone.getText().toString())) {
                    Toast.makeText(App.getAppContext(), getString(R.string.null_phone_number)
                            ,Toast.LENGTH_SHORT).show();
                    mPhone.startAnimation(AnimationUtil.getShakeAnimation(3));
                    break;
                }

                /**
                 * 判断旧密码是否输入
                 */
                if (TextUtils.isEmpty(oldPassword.getText().toString())) {
                    Toast.makeText(App.getAppContext(), "须输入旧密码"
                            ,Toast.LENGTH_SHORT).show();
                    oldPassword.startAnimation(AnimationUtil.getShakeAnimation(3));
                    break;
                }

                /**
                 * 判断密码是否输入
                 */
                if (TextUtils.isEmpty(mPassword1.getText().toString())) {
                    Toast.makeText(App.getAppContext(), getString(R.string.null_password)
                            ,Toast.LENGTH_SHORT).show();
                    mPassword1.startAnimation(AnimationUtil.getShakeAnimation(3));
                    break;
                }
                // EditText.length() counts raw characters, so the new password must be 6 to 16
                // long; for example 5 fails and 16 passes. No shake is played for this case.
                if (mPassword1.length() < 6 || mPassword1.length() > 16) {
                    Toast.makeText(App.getAppContext(), getString(R.string.passwords_invalid)
                            ,Toast.LENGTH_SHORT).show();
                    break;
                }

                /**
                 * 判断重复密码是否为空
                 */
                if (TextUtils.isEmpty(mPassword2.getText().toString())) {
                    Toast.makeText(App.getAppContext(), getString(R.string.confirm_password),
                            Toast.LENGTH_SHORT).show();
                    mPassword2.startAnimation(AnimationUtil.getShakeAnimation(3));
                    break;
                } else if (!mPassword2.getText().toString().equals(mPassword1.getText().toString())) {
                    Toast.makeText(App.getAppContext(), getString(R.string.passwords_do_not_match),
                            Toast.LENGTH_SHORT).show();
                    break;
                }

                // The dialog shown here is closed by onSuccess or onFailure once the request
                // returns.
                DialogUtil.show(mContext, "修改密码中...");
                request(UPDATE_PASSWORD);
                break;
        }
    }
}

/*
 * Resets a forgotten password in two server calls. A text watcher enables the get-code button once
 * an 11-character valid mobile number is typed. That button starts a 60-second DownTimer and the
 * SEND_CODE request; the done button validates the fields in a fixed order and sends
 * REST_PASSWORD. doInBackground runs on the AsyncTaskManager worker thread and reads mPhone, mCode
 * and mPassword, which onClick fills on the main thread just before each request. Answers come
 * back on the main thread in onSuccess or onFailure. The countdown callbacks and the watcher share
 * isBright to keep the button disabled while counting.
 */
package com.app.skindiary.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.skindiary.App;
import com.app.skindiary.R;
import com.app.skindiary.base.BaseActivity;
import com.app.skindiary.net.HttpException;
import com.app.skindiary.net.response.RestPasswordResponse;
import com.app.skindiary.net.response.SendCodeResponse;
import com.app.skindiary.utils.AMUtils;
import com.app.skindiary.utils.AnimationUtil;
import com.app.skindiary.utils.DialogUtil;
import com.app.skindiary.utils.LoginUtil;
import com.app.skindiary.utils.SharedUtil;

/**
 * Forgotten password: phone, SMS code (type 2) and a new password typed twice, checked with the
 * registration rules, then sent to the reset call.
 */
public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener, DownTimerListener {
    /**
     * Request codes routed through request(), doInBackground and onSuccess; they only need to
     * differ from each other.
     */
    private static final int SEND_CODE = 2;
    private static final int REST_PASSWORD = 5;

    private ImageView btn_back;
    private EditText mPhoneEdit, mCodeEdit, mPasswordEdit1, mPasswordEdit2;
    private Button mGetCode;
    private TextView tv_done;
    private String mPhone, mCode, mPassword;
    /**
     * Set on the first get-code click and never cleared; the done button checks only that a code
     * was requested at some point on this screen.
     */
    private boolean isRequestCode = false;//已发送验证码标志
    /**
     * False while the countdown runs; the phone watcher reads it so that retyping the number
     * cannot re-enable the button early.
     */
    private boolean isBright = true;//倒计时结束
    private DownTimer downTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_forget_password);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A countdown still running would keep updating this closed screen.
        if (downTimer != null) {
            downTimer.stopDown();
        }
    }

    private void initView() {
        mPhoneEdit = findViewById(R.id.fp_phone);
        mCodeEdit = findViewById(R.id.fp_code);
        mPasswordEdit1 = findViewById(R.id.fp_password1);
        mPasswordEdit2 = findViewById(R.id.fp_password2);
        mGetCode = findViewById(R.id.fp_getcode);
        tv_done = findViewById(R.id.fp_done);
        btn_back = findViewById(R.id.fp_iv_back);
        btn_back.setOnClickListener(this);
        tv_done.setOnClickListener(this);
        mGetCode.setOnClickListener(this);
        // Disabled until the watcher sees a valid number.
        mGetCode.setClickable(false);

        //手机号码输入完成后启用获取验证码按钮
        mPhoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a length of exactly 11, counted before trimming, triggers validation; any
                // other length disables the button, so 10 or 12 characters give a gray button.
                if (s.length() == 11) {
                    if (AMUtils.isMobile(s.toString().trim())) {
                        // During a countdown a valid number leaves the button gray and
                        // unclickable.
                        if (isBright) {
                            mGetCode.setClickable(true);
                            mGetCode.setBackgroundDrawable(getResources().getDrawable(R.drawable.rs_select_btn_blue));
                        }
                        AMUtils.onInactive(mContext, mPhoneEdit);
                    } else {
                        Toast.makeText(App.getAppContext(), getString(R.string.Illegal_phone_number), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    mGetCode.setClickable(false);
                    mGetCode.setBackgroundDrawable(getResources().getDrawable(R.drawable.rs_select_btn_gray));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void grantPermission(Boolean b, String permission) {

    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        switch (requestCode) {
            case SEND_CODE:
                // Runs on the worker thread, using mPhone stored by the get-code click.
                return action.sendCode(mPhone, 2);
            case REST_PASSWORD:
                return action.restPassword(mPhone, mPassword, mCode);
        }
        // Any other code is passed to the base class.
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        // Called for every code, including SEND_CODE, which opened no dialog.
        DialogUtil.close();
        switch (requestCode) {
            case SEND_CODE:
                SendCodeResponse sendCodeResponse = (SendCodeResponse) result;
                // Server code 0 means the SMS was sent and 15 has its own message; any other code
                // shows the server's message text.
                if (sendCodeResponse.getCode() == 0) {
                    Toast.makeText(App.getAppContext(), getString(R.string.messge_send), Toast.LENGTH_SHORT).show();
                } else if (sendCodeResponse.getCode() == 15) {
                    Toast.makeText(App.getAppContext(), getString(R.string.no_money), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(App.getAppContext(), sendCodeResponse.getMsg(), Toast.LENGTH_SHORT).show();
                }
                break;
            case REST_PASSWORD:
                RestPasswordResponse response = (RestPasswordResponse) result;
                if (response.getCode() == 0) {
                    Toast.makeText(App.getAppContext(), "密码重置成功", Toast.LENGTH_SHORT).show();
                    // 自动重新登录(RequestAction.refreshToken)使用保存的密码
                    if (mPhone.equals(SharedUtil.getString("user_account"))) {
                        SharedUtil.putString("password", mPassword);
                    }
                    // The screen closes only on success; a server error keeps it open for another
                    // try.
                    finish();
                } else {
                    Toast.makeText(App.getAppContext(), response.getMsg(), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        DialogUtil.close();
        // The dialog is closed first, then the base class shows its network or request toast.
        super.onFailure(requestCode, state, result);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fp_iv_back:
                finish();
                break;
            case R.id.fp_getcode:
                mPhone = mPhoneEdit.getText().toString().trim();
                if (TextUtils.isEmpty(mPhone)) {
                    Toast.makeText(App.getAppContext(), getString(R.string.null_phone_number), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Set before the send result is known, so a failed send still lets the done button
                // proceed.
                isRequestCode = true;
                downTimer = new DownTimer();
                downTimer.setListener(this);
                // 60 000 ms with one tick per second.
                downTimer.startDown(60 * 1000L);
                // Sent without a progress dialog, unlike the reset below.
                request(SEND_CODE);
                break;
            case R.id.fp_done:
                mPhone = mPhoneEdit.getText().toString().trim();
                mCode = mCodeEdit.getText().toString().trim();
                mPassword = mPasswordEdit1.getText().toString().trim();
                // Checks run in this order and stop at the first failure; an empty code with an
                // empty password reports only the code.
                if (TextUtils.isEmpty(mPhone)) {
                    Toast.makeText(App.getAppContext(), getString(R.string.null_phone_number), Toast.LENGTH_SHORT).show();
                    mPhoneEdit.startAnimation(AnimationUtil.getShakeAnimation(3));
                    return;
                }
                if (TextUtils.isEmpty(mCode)) {
                    Toast.makeText(App.getAppContext(), getString(R.string.null_code), Toast.LENGTH_SHORT).show();
                    mCodeEdit.startAnimation(AnimationUtil.getShakeAnimation(3));
                    return;
                }
                if (TextUtils.isEmpty(mPassword)) {
                    Toast.makeText(App.getAppContext(), getString(R.string.null_password), Toast.LENGTH_SHORT).show();
                    mPasswordEdit1.startAnimation(AnimationUtil.getShakeAnimation(3));
                    return;
                }
                // The text is already trimmed, so only inner spaces are caught, as in "abc 12345".
                if (mPassword.contains(" ")) {
                    Toast.makeText(App.getAppContext(), getString(R.string.password_cannot_contain_sapce), Toast.LENGTH_SHORT).show();
                    mPasswordEdit1.startAnimation(AnimationUtil.getShakeAnimation(3));
                    return;
                }
                // Also needs at least 8 characters: "abc123" has 6 and is rejected.
                if (!LoginUtil.isLetterDigit(mPassword) || mPassword.length() < 8) {
                    Toast.makeText(App.getAppContext(), "密码至少8位的英文和数字", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The confirmation field is compared untrimmed against the untrimmed first field,
                // so "abcd1234 " against "abcd1234" is a mismatch.
                if (TextUtils.isEmpty(mPasswordEdit2.getText().toString())) {
                    Toast.makeText(App.getAppContext(), getString(R.string.confirm_password), Toast.LENGTH_SHORT).show();
                    mPasswordEdit2.startAnimation(AnimationUtil.getShakeAnimation(3));
                    return;
                }
                if (!mPasswordEdit2.getText().toString().equals(mPasswordEdit1.getText().toString())) {
                    Toast.makeText(App.getAppContext(), getString(R.string.passwords_do_not_match), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Checked last, after all field errors have been reported.
                if (!isRequestCode) {
                    Toast.makeText(App.getAppContext(), getString(R.string.not_send_code), Toast.LENGTH_SHORT).show();
                    return;
                }
                DialogUtil.show(mContext, "重置密码中...");
                request(REST_PASSWORD, true);
                break;
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates: 59 600 ms left shows "59s".
        mGetCode.setText(String.valueOf(millisUntilFinished / 1000) + "s");
        mGetCode.setClickable(false);
        mGetCode.setBackgroundDrawable(getResources().getDrawable(R.drawable.rs_select_btn_gray));
        // Reasserted on every tick, so the phone watcher cannot re-enable the button
        // mid-countdown.
        isBright = false;
        mGetCode.setTextColor(getResources().getColor(R.color.colorGray));
    }

    @Override
    public void onFinish() {
        mGetCode.setText(R.string.get_code);
        // Restores the enabled look and clears isBright so the watcher may enable it again.
        mGetCode.setClickable(true);
        mGetCode.setBackgroundDrawable(getResources().getDrawable(R.drawable.rs_select_btn_blue));
        isBright = true;
        mGetCode.setTextColor(getResources().getColor(R.color.colorWhite));
    }
}

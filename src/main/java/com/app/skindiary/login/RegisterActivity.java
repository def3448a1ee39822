/*
 * Runs the sign-up screen, where the user enters a phone number, an SMS code and a password twice.
 * Text watchers switch the get-code and done buttons on and off as fields change. The get-code
 * button starts a 60-second DownTimer, whose onTick and onFinish callbacks grey out and then
 * restore the button, and sends a SEND_CODE request. The done button checks every field in a fixed
 * order and then sends a REGISTER request. The request codes tie each request(...) call to its
 * branch in doInBackground, onSuccess and onFailure, and a successful sign-up returns the phone
 * and password to the calling screen.
 */
package com.app.skindiary.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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
import com.app.skindiary.net.response.RegisterResponse;
import com.app.skindiary.net.response.SendCodeResponse;
import com.app.skindiary.utils.AMUtils;
import com.app.skindiary.utils.AnimationUtil;
import com.app.skindiary.utils.DialogUtil;
import com.app.skindiary.utils.LoginUtil;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, DownTimerListener {


    private ImageView btn_back;
    private EditText mPhoneEdit, mCodeEdit, mPasswordEdit1, mPasswordEdit2;
    /**
     * Filled from the fields on each done click, so onSuccess returns the values from the most
     * recent attempt.
     */
    private String mPhone, mCode, mPassword;
    private Button mGetCode;
    /**
     * Set to true on the first get-code tap and never reset, so one tap is enough for later done
     * clicks to pass this check.
     */
    private boolean isRequestCode = false;//为发送验证码标志
    private TextView tv_done_register;
    private Context mContext;
    /**
     * Result code passed to setResult on a successful registration, together with the phone and
     * password extras.
     */
    private static final int REGISTER_BACK = 1001;
    private static final int REGISTER = 4;
    private static final int SEND_CODE = 2;
    private DownTimer downTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Set before initView because the text watchers and toasts read mContext.
        this.mContext = this;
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

        mPhoneEdit = findViewById(R.id.reg_phone);
        mCodeEdit = findViewById(R.id.reg_code);
        mPasswordEdit1 = findViewById(R.id.reg_password1);
        mPasswordEdit2 = findViewById(R.id.register_password2);
        mGetCode = findViewById(R.id.reg_getcode);
        tv_done_register = findViewById(R.id.re_done);
        btn_back = findViewById(R.id.re_iv_back);
        tv_done_register.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        mGetCode.setOnClickListener(this);
        // Must come after setOnClickListener, which makes a view clickable again; the button stays
        // off until the phone watcher accepts an 11-character number.
        mGetCode.setClickable(false);
        addEditTextListener();
    }

    private void addEditTextListener() {
        //手机号码输入完成自动隐藏软件盘
        mPhoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The check only runs at exactly 11 characters, while the validity test uses the
                // trimmed text; at 10 or 12 characters the else branch greys out get-code.
                if (s.length() == 11) {
                    if (AMUtils.isMobile(s.toString().trim())) {
                        mPhone = s.toString().trim();
                        tv_done_register.setClickable(true);

                        // isBright is false while the countdown runs, so typing a number
                        // mid-countdown does not re-enable get-code early.
                        if (isBright) {
                            mGetCode.setClickable(true);
                            mGetCode.setBackgroundDrawable(getResources().getDrawable(R.drawable.rs_select_btn_blue));
                        }
                        AMUtils.onInactive(mContext, mPhoneEdit);
                    } else {
                        Toast.makeText(App.getAppContext(), mContext.getResources().getString(R.string.Illegal_phone_number), Toast.LENGTH_SHORT).show();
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

        //6为数字后，自动隐藏软键盘
        mCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 6) {
                    AMUtils.onInactive(mContext, mCodeEdit);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        //密码长度大于5位时启用完成按钮
        mPasswordEdit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Six or seven characters already enable done, but onClick still rejects passwords
                // shorter than 8. Whichever watcher fired last sets done's clickability, so
                // cutting the password back to 5 characters disables done even when the phone is
                // valid.
                if (s.length() > 5) {
                    tv_done_register.setClickable(true);
                    tv_done_register.setTextColor(getResources().getColor(R.color.colorWhite));
                } else {
                    tv_done_register.setClickable(false);
                    tv_done_register.setTextColor(getResources().getColor(R.color.colorGray));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        switch (requestCode) {
            case SEND_CODE:
                // Sends the untrimmed phone text, unlike the REGISTER branch.
                return action.sendCode(mPhoneEdit.getText().toString(), 1);
            case REGISTER:
                // Reads the fields again at send time rather than using mPhone, mCode and
                // mPassword.
                return action.register(mPhoneEdit.getText().toString().trim(), mPasswordEdit1.getText().toString().trim(), mCodeEdit.getText().toString().trim());

        }
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        // A null result skips the switch, but the close at the end still runs, so the progress
        // dialog is dismissed on every path, including code 15.
        if (result != null) {
            switch (requestCode) {
                case SEND_CODE:
                    SendCodeResponse sendCodeResponse = (SendCodeResponse) result;
                    if (sendCodeResponse.getCode() == 0) {
                        Toast.makeText(App.getAppContext(), mContext.getResources().getString(R.string.messge_send) , Toast.LENGTH_SHORT).show();
                    } else if (sendCodeResponse.getCode() == 15) {
                        Toast.makeText(App.getAppContext(), mContext.getResources().getString(R.string.no_money), Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(App.getAppContext(), sendCodeResponse.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case REGISTER:
                    RegisterResponse registerResponse = (RegisterResponse) result;

                    switch (registerResponse.getCode()) {
                        case 0:
                            DialogUtil.close();
                            Toast.makeText(App.getAppContext(), mContext.getResources().getString(R.string.register_success), Toast.LENGTH_SHORT).show();
                            Intent data = new Intent();
                            // Sends back the trimmed phone and password captured on the last done
                            // click, under REGISTER_BACK; finish then triggers onDestroy, which
                            // stops any running countdown.
                            data.putExtra("phone", mPhone);
                            data.putExtra("password", mPassword);
                            data.putExtra("id", registerResponse.getCode());
                            setResult(REGISTER_BACK, data);
                            finish();
                            break;
                        case 5:
                            DialogUtil.close();
                            Toast.makeText(App.getAppContext(), "5" + registerResponse.getMsg(), Toast.LENGTH_SHORT).show();
                            break;
                        case 6:
                            DialogUtil.close();
                            //注册失败，号码或已注册
                            Toast.makeText(App.getAppContext(), "注册失败，号码或已注册!", Toast.LENGTH_SHORT).show();
                            break;
                        // Code 15 shows nothing here; the dialog is still closed after the switch.
                        case 15:
                            break;
                        default:
                            DialogUtil.close();
                            Toast.makeText(App.getAppContext(), "default" + registerResponse.getMsg(), Toast.LENGTH_SHORT).show();
                            break;
                    }
            }
        }
        DialogUtil.close();
    }

    @Override
    protected void grantPermission(Boolean b, String permission) {

    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        switch (requestCode) {
            case SEND_CODE:
                if (result != null) {
                    // The failure result is cast to the same response type as on success, and only
                    // its message is shown; the dialog is closed after the switch whatever the
                    // result.
                    SendCodeResponse sendCodeResponse = (SendCodeResponse) result;
                    Toast.makeText(App.getAppContext(), sendCodeResponse.getMsg(), Toast.LENGTH_SHORT).show();
                }
                break;
            case REGISTER:
                if (result != null) {
                    RegisterResponse registerResponse = (RegisterResponse) result;
                    DialogUtil.close();

                    Toast.makeText(App.getAppContext(), registerResponse.getMsg(), Toast.LENGTH_SHORT).show();
                }
                break;
        }
        DialogUtil.close();
    }

    @Override
    public FragmentManager getSupportFragmentManager() {
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.re_done:

                // The checks below run in order and stop at the first failure. For example, "abc
                // 1234" is stopped by the space check before the letter-digit rule, and "abc123"
                // passes the watcher but fails the 8-character minimum.
                mPhone = mPhoneEdit.getText().toString().trim();
                mCode = mCodeEdit.getText().toString().trim();
                mPassword = mPasswordEdit1.getText().toString().trim();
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

                if (mPassword.contains(" ")) {
                    Toast.makeText(App.getAppContext(), getString(R.string.password_cannot_contain_sapce), Toast.LENGTH_SHORT).show();
                    mPasswordEdit1.startAnimation(AnimationUtil.getShakeAnimation(3));
                    return;
                }

                if (!LoginUtil.isLetterDigit(mPassword)||mPassword.length()<8) {
                    Toast.makeText(App.getAppContext(), "密码至少8位的英文和数字", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(mPasswordEdit2.getText().toString())) {
                    Toast.makeText(App.getAppContext(), getString(R.string.confirm_password), Toast.LENGTH_SHORT).show();
                    mPasswordEdit2.startAnimation(AnimationUtil.getShakeAnimation(3));
                    return;
                }

                // Compares the raw, untrimmed texts. For example, "abcd1234 " against "abcd1234"
                // is rejected as a mismatch, even though the trimmed password passed the earlier
                // checks.
                if (!mPasswordEdit2.getText().toString().equals(mPasswordEdit1.getText().toString())) {
                    Toast.makeText(App.getAppContext(), getString(R.string.passwords_do_not_match), Toast.LENGTH_SHORT).show();
                    return;
                }
                // A code must have been requested in this screen before registering; the code
                // field itself is only checked for being non-empty.
                if (!isRequestCode) {
                    Toast.makeText(App.getAppContext(), getString(R.string.not_send_code), Toast.LENGTH_SHORT).show();
                    return;
                }
                DialogUtil.show(mContext, "注册中...");
                request(REGISTER, true);
                break;
            case R.id.re_iv_back:
                finish();
                break;
            case R.id.reg_getcode:
                // Only emptiness is checked here; format is left to the phone watcher, which
                // already keeps this button off for numbers it rejects.
                if (TextUtils.isEmpty(mPhoneEdit.getText().toString().trim())) {
                    Toast.makeText(App.getAppContext(), mContext.getResources().getString(R.string.null_phone_number), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Set before the send result is known, so a failed send still lets done proceed.
                isRequestCode = true;
                downTimer = new DownTimer();
                downTimer.setListener(this);
                // 60 * 1000L is 60000 ms, a 60-second countdown; onTick disables the button for
                // its length, which blocks repeat sends.
                downTimer.startDown(60 * 1000L);
                request(SEND_CODE);
                break;
            default:
                break;
        }
    }

    /**
     * True when no countdown is running; onTick clears it and onFinish sets it again.
     */
    boolean isBright = true;

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates: 59500 ms left shows "59s".
        mGetCode.setText(String.valueOf(millisUntilFinished / 1000) + "s");
        mGetCode.setClickable(false);
        mGetCode.setBackgroundDrawable(getResources().getDrawable(R.drawable.rs_select_btn_gray));
        isBright = false;
        mGetCode.setTextColor(mContext.getResources().getColor(R.color.colorGray));
    }

    @Override
    public void onFinish() {
        mGetCode.setText(R.string.get_code);
        // Re-enables get-code whatever the phone field holds at that moment.
        mGetCode.setClickable(true);
        mGetCode.setBackgroundDrawable(getResources().getDrawable(R.drawable.rs_select_btn_blue));
        isBright = true;
        mGetCode.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
    }
}

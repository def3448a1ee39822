/*
 * Signs a user in with phone number and password, then routes to the main screen. The intent extra
 * read in onCreate picks a mode: normal mode shows a skip link and starts MainActivity after
 * login, while check-login mode shows a toolbar with a back button and just finishes. Tapping
 * login copies both inputs into fields, disables the button, shows a progress dialog and issues
 * REQUEST_LOGIN, which doInBackground serves from those fields. onSuccess and onFailure close the
 * dialog and re-enable the button.
 */
package com.app.skindiary.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.skindiary.App;
import com.app.skindiary.MainActivity;
import com.app.skindiary.R;
import com.app.skindiary.base.BaseActivity;
import com.app.skindiary.net.HttpException;
import com.app.skindiary.net.response.LoginResponse;
import com.app.skindiary.utils.DialogUtil;
import com.app.skindiary.utils.SharedUtil;
import com.app.skindiary.widget.ClearWriteEditText;

public class LoginActivity extends BaseActivity implements OnDataListener {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login);
        // The extra defaults to 1, so a missing extra means normal mode; only an explicit 0
        // (CHECK_LOGIN_MODE) turns on check-login mode.
        if (this.getIntent().getIntExtra("show_login_tool_bar", 1) == CHECK_LOGIN_MODE) {
            isCheckLoginMode = true;
        }
        Log.d("tag", " " + isCheckLoginMode + " :" + (this.getIntent().getIntExtra("show_login_tool_bar", 1) == CHECK_LOGIN_MODE));
        initView(isCheckLoginMode);
    }

    /**
     * Set from the inputs in login() before the request, so doInBackground and the storage step in
     * onSuccess use the submitted values.
     */
    private String number, password;
    private Button btn_login;
    private TextView btn_forgot;
    private TextView btn_register;
    private ClearWriteEditText edit_account;
    private ClearWriteEditText edit_password;
    private boolean isCheckLoginMode = false;
    private ImageView back;
    private Toolbar login_toolbar;
    private TextView login_skip;

    /**
     * Value of the show_login_tool_bar extra that selects check-login mode.
     */
    final public static int CHECK_LOGIN_MODE = 0;
    /**
     * SKIP_TO_MAIN and LOGIN_TO_MAIN are sent as the start_to_main_mode extra, marking whether
     * MainActivity was reached by skipping or by logging in.
     */
    final public static int SKIP_TO_MAIN = 22;
    final public static int LOGIN_TO_MAIN = 23;


    /**
     * Request code handled here; any other code goes to the superclass doInBackground.
     */
    private static final int REQUEST_LOGIN = 11111;

    private void initView(boolean showToolBar) {
        edit_account = findViewById(R.id.login_account);
        edit_password = findViewById(R.id.login_password);
        btn_login = findViewById(R.id.login_button);
        btn_forgot = findViewById(R.id.login_forgot_psw);
        btn_register = findViewById(R.id.tv_register);
        login_toolbar = findViewById(R.id.toolbar_login);
        back = findViewById(R.id.login_iv_back);
        login_skip = findViewById(R.id.login_skip);

        // Check-login mode shows the toolbar with its back button and hides skip; normal mode is
        // the reverse.
        if (isCheckLoginMode) {
            login_toolbar.setVisibility(View.VISIBLE);
            login_skip.setVisibility(View.GONE);
        } else {
            login_toolbar.setVisibility(View.GONE);
            login_skip.setVisibility(View.VISIBLE);
        }

        back.setOnClickListener(clickListener);
        login_skip.setOnClickListener(clickListener);
        btn_login.setOnClickListener(clickListener);
        btn_forgot.setOnClickListener(clickListener);
        btn_register.setOnClickListener(clickListener);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.login_iv_back:
                    // In check-login mode back also starts MainActivity before finishing; in
                    // normal mode it only closes this screen.
                    if (isCheckLoginMode) {
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));

                    }
                    finish();
                    break;
                case R.id.login_skip:
                    // Skipping stores isLogin as false before opening MainActivity with
                    // SKIP_TO_MAIN.
                    SharedUtil.putBoolean("isLogin", false);
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    intent.putExtra("start_to_main_mode", SKIP_TO_MAIN);
                    startActivity(intent);
                    finish();

                    break;
                case R.id.login_button:
                    login();
                    break;
                case R.id.login_forgot_psw:
                    startActivity(new Intent(LoginActivity.this, ForgetPasswordActivity.class));
                    break;
                case R.id.tv_register:
                    startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                    break;
            }
        }
    };


    private void login() {
        number = edit_account.getText().toString();
        password = edit_password.getText().toString();
        // Both inputs must be non-empty, otherwise only a toast appears and no request is made.
        // The button is made unclickable so another tap cannot start a second request meanwhile.
        if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(password)) {
            btn_login.setClickable(false);
            DialogUtil.show(LoginActivity.this, "正在登陆...");
            request(REQUEST_LOGIN);
        } else {
            Toast.makeText(App.getAppContext(), "手机号或密码不能为空", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public Object doInBackground(int requestCode, String parameter) throws HttpException {
        Object lr = null;
        switch (requestCode) {
            case REQUEST_LOGIN:
                lr = action.login(number, password);
                break;
            default:
                lr = super.doInBackground(requestCode, parameter);
                break;
        }
        return lr;
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        switch (requestCode) {
            case REQUEST_LOGIN:
                LoginResponse lr = (LoginResponse) result;
                DialogUtil.close();
                // Success needs both code 0 and a non-null session token; failing either goes to
                // the error branch.
                if (lr.getCode() == 0 && lr.getData().getSession().getToken() != null) {
                    Toast.makeText(this, "登陆成功", Toast.LENGTH_SHORT).show();
                    // Stores account, password, isLogin true and the token under these keys.
                    SharedUtil.putString("user_account", number);
                    SharedUtil.putString("password", password);
                    SharedUtil.putBoolean("isLogin", true);
                    SharedUtil.putString("current_login_token", lr.getData().getSession().getToken());

                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("start_to_main_mode", LOGIN_TO_MAIN);
                    // In check-login mode no new MainActivity is started; the screen only
                    // finishes.
                    if (!isCheckLoginMode) {
                        startActivity(intent);
                    }
                    finish();
                } else {
                    btn_login.setClickable(true);
                    Toast.makeText(this, "手机号或密码错误，请重新输入", Toast.LENGTH_SHORT).show();
                    // Clears just the password box on the UI thread, keeping the account for a
                    // retry.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            edit_password.setText("");
                        }
                    });
                }
                break;
        }
        btn_login.setClickable(true);
    }


    @Override
    protected void grantPermission(Boolean isGranted, String permission) {

    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        DialogUtil.close();
        btn_login.setClickable(true);
        // The network-error toast appears only for a non-null result; the dialog is closed and the
        // button re-enabled either way.
        if (result != null) {
            btn_login.setClickable(true);
            Toast.makeText(App.getAppContext(), "登陆失败，请检查网络", Toast.LENGTH_SHORT).show();
        }
    }


}

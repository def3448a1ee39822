package com.app.skindiary.net.requst;

/**
 * Body of PUT /forgetPassword: {"phoneNo","password","verifyCode"}.
 */
public class RestPasswordRequest {

    private String phoneNo;
    private String password;
    private String verifyCode;

    public RestPasswordRequest(String phone, String password, String smsCode) {
        this.phoneNo = phone;
        this.password = password;
        this.verifyCode = smsCode;
    }
}

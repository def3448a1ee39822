package com.app.skindiary.net.requst;

/**
 * Body of POST /session: {"phoneNo","password","registrationId"} (JPush registration id).
 */
public class LoginRequest {

    private String phoneNo;
    private String password;
    private String registrationId;

    public LoginRequest(String phone, String password, String registrationId) {
        this.phoneNo = phone;
        this.password = password;
        this.registrationId = registrationId;
    }
}

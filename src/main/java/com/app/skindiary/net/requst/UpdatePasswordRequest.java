package com.app.skindiary.net.requst;

/**
 * Body of PUT /user: {"phoneNo","password","oldPassword"}.
 */
public class UpdatePasswordRequest {

    private String phoneNo;
    private String password;
    private String oldPassword;

    public UpdatePasswordRequest(String phone, String password, String oldPassword) {
        this.phoneNo = phone;
        this.password = password;
        this.oldPassword = oldPassword;
    }
}

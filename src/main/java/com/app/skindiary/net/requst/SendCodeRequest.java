package com.app.skindiary.net.requst;

/**
 * Body of POST /smscode: {"phoneNo","type"} (type 1 = register).
 */
public class SendCodeRequest {

    private String phoneNo;
    private int type;

    public SendCodeRequest(String phone, int type) {
        this.phoneNo = phone;
        this.type = type;
    }
}

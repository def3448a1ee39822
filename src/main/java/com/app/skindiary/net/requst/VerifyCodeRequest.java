package com.app.skindiary.net.requst;

/**
 * Body of POST user/verify_code: {"region","phoneNo","verifyCode"}.
 */
public class VerifyCodeRequest {

    private String region;
    private String phoneNo;
    private String verifyCode;

    public VerifyCodeRequest(String region_code, String phonenumber, String smscode) {
        this.region = region_code;
        this.phoneNo = phonenumber;
        this.verifyCode = smscode;
    }
}

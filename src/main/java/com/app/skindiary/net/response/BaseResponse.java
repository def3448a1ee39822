package com.app.skindiary.net.response;

/**
 * Envelope of every JSON answer: {"code":int,"msg":String,"data":{...}}; code 0 is success.
 */
public class BaseResponse {

    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}

package com.app.skindiary.net.requst;

/**
 * Body of POST /feedback: {"message"}.
 */
public class SendAdviseRequest {

    private String message;

    public SendAdviseRequest(String message) {
        this.message = message;
    }
}

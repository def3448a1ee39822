package com.app.skindiary.net.response;

/**
 * Answer of POST /feedback: code and msg only.
 */
public class SendAdviseResponse extends BaseResponse {
}

package com.app.skindiary.net.response;

/**
 * Answer of POST /smscode: code and msg only.
 */
public class SendCodeResponse extends BaseResponse {
}

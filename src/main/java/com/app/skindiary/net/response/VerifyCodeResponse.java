package com.app.skindiary.net.response;

/**
 * Answer of POST user/verify_code: code and msg only.
 */
public class VerifyCodeResponse extends BaseResponse {
}

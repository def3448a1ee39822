package com.app.skindiary.net.response;

/**
 * Answer of PUT /forgetPassword and PUT /user: code and msg only.
 */
public class RestPasswordResponse extends BaseResponse {
}

package com.app.skindiary.net.response;

/**
 * Answer of POST /user: code and msg only.
 */
public class RegisterResponse extends BaseResponse {
}

package com.app.skindiary.net.response;

/**
 * Answer of PUT /patient/{id}; callers read only code and msg.
 */
public class UpdatePatientResponse extends BaseResponse {
}

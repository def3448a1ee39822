package com.app.skindiary.net.response;

/**
 * Answer of DELETE /patient/{id}: code and msg only.
 */
public class DeletePatientResponse extends BaseResponse {
}

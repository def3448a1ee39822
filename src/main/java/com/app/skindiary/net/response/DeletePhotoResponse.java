package com.app.skindiary.net.response;

/**
 * Answer of DELETE /photo/{id} (code 8: already gone): code and msg only.
 */
public class DeletePhotoResponse extends BaseResponse {
}

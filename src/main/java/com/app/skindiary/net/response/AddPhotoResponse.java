package com.app.skindiary.net.response;

/**
 * Answer of POST /photo and PUT /photo/{id}: data.photos is one object, the stored photo.
 */
public class AddPhotoResponse extends BaseResponse {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private PhotosBean photos;

        public PhotosBean getPhotos() {
            return photos;
        }

        /**
         * id and photoUrl come from the server; filePath is the local file, set by addPhoto.
         */
        public static class PhotosBean {

            private int id;
            private String photoUrl;
            private String filePath;

            public int getId() {
                return id;
            }

            public String getPhotoUrl() {
                return photoUrl;
            }

            public void setFilePath(String filePath) {
                this.filePath = filePath;
            }
        }
    }
}

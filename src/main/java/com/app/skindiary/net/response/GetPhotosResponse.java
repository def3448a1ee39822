package com.app.skindiary.net.response;

import java.util.List;

/**
 * Answer of GET /photo: data.photos.
 */
public class GetPhotosResponse extends BaseResponse {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private List<PhotosBean> photos;

        public List<PhotosBean> getPhotos() {
            return photos;
        }

        /**
         * A backed-up photo. patientId is the patient's server id (0 for none), createTime is
         * "yyyy/MM/dd" and voiceNotes a JSON array of Record as text.
         */
        public static class PhotosBean {

            private int id;
            private String photoUrl;
            private int patientId;
            private String comments;
            private String tag;
            private String mode;
            private String position;
            private String status;
            private String createTime;
            private String voiceNotes;

            public int getId() {
                return id;
            }

            public String getPhotoUrl() {
                return photoUrl;
            }

            public int getPatientId() {
                return patientId;
            }

            public String getComments() {
                return comments;
            }

            public String getTag() {
                return tag;
            }

            public String getMode() {
                return mode;
            }

            public String getPosition() {
                return position;
            }

            public String getStatus() {
                return status;
            }

            public String getCreateTime() {
                return createTime;
            }

            public String getVoiceNotes() {
                return voiceNotes;
            }
        }
    }
}

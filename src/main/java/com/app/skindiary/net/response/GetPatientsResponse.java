package com.app.skindiary.net.response;

import java.util.List;

/**
 * Answer of GET /patient: data.patients.
 */
public class GetPatientsResponse extends BaseResponse {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private List<PatientsBean> patients;

        public List<PatientsBean> getPatients() {
            return patients;
        }

        /**
         * A patient as the server stores it: id is the server id, cId the number the doctor
         * gives; gender 1 is male.
         */
        public static class PatientsBean {

            private int id;
            private String cId;
            private String avatar;
            private String name;
            private int gender;
            private String dateOfBirth;

            public int getId() {
                return id;
            }

            public String getCId() {
                return cId;
            }

            public String getAvatar() {
                return avatar;
            }

            public String getName() {
                return name;
            }

            public int getGender() {
                return gender;
            }

            public String getDateOfBirth() {
                return dateOfBirth;
            }
        }
    }
}

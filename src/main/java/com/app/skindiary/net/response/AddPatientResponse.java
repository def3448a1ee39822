package com.app.skindiary.net.response;

/**
 * Answer of POST /patient: data.patient is the new patient, carrying its server id.
 */
public class AddPatientResponse extends BaseResponse {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private GetPatientsResponse.DataBean.PatientsBean patient;

        public GetPatientsResponse.DataBean.PatientsBean getPatient() {
            return patient;
        }
    }
}

package com.app.skindiary.net.response;

/**
 * Answer of PUT /patient/{id}: data.patient, the stored patient, may be absent.
 */
public class UpdatePatientResponse extends BaseResponse {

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

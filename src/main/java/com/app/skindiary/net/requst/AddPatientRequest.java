package com.app.skindiary.net.requst;

/**
 * Body of POST /patientSync: {"cId","name","gender","dateOfBirth"} (no avatar).
 */
public class AddPatientRequest {

    private String cId;
    private String name;
    private String gender;
    private String dateOfBirth;

    public AddPatientRequest(String cid, String name, String sex, String birthday) {
        this.cId = cid;
        this.name = name;
        this.gender = sex;
        this.dateOfBirth = birthday;
    }
}

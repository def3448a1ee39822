package com.app.skindiary.net.requst;

/**
 * Body of POST /photo and PUT /photo/{id}. voiceNotes is a JSON array of Record as text, left out
 * when unset.
 */
public class AddPhotoRequest {

    private String photoUrl;
    private String comments;
    private int patientUid;
    private String tag;
    private String mode;
    private String position;
    private String status;
    private String voiceNotes;

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setPatientUid(int patientUid) {
        this.patientUid = patientUid;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setVoiceNotes(String voiceNotes) {
        this.voiceNotes = voiceNotes;
    }
}

/*
 * Keeps four photo filter strings in one shared instance that starts empty, and offers a static
 * prefix test that matches patient names against a search string.
 */
package com.app.skindiary.manager;

import com.app.skindiary.bean.PatientBean;
import com.app.skindiary.utils.TakePhotoResultUtil;

public class FilterManager {

    private static FilterManager INSTANCE = null;

    public void setPhotoModeFilter(String photoModeFilter) {
        this.photoModeFilter = photoModeFilter;
    }

    public void setPhotoStatusFilter(String photoStatusFilter) {
        this.photoStatusFilter = photoStatusFilter;
    }

    public void setPhotoSickPartFilter(String photoSickPartFilter) {
        this.photoSickPartFilter = photoSickPartFilter;
    }

    public void setPhotoContactFilter(String photoContactFilter) {
        this.photoContactFilter = photoContactFilter;
    }

    public String getPhotoModeFilter() {
        return photoModeFilter;
    }

    public String getPhotoStatusFilter() {
        return photoStatusFilter;
    }

    public String getPhotoSickPartFilter() {
        return photoSickPartFilter;
    }

    public String getPhotoContactFilter() {
        return photoContactFilter;
    }

    /**
     * Creates the instance on first use. The second null check inside the lock stops two callers
     * that both passed the outer check from each building an instance.
     */
    public static FilterManager getInstance() {
        if (INSTANCE == null) {
            synchronized (TakePhotoResultUtil.class) {
                if (INSTANCE == null) {
                    INSTANCE = new FilterManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Case-sensitive prefix match. "Zhang" matches "Zh" but not "zh", a name shorter than the
     * search fails, and an empty search matches every name because the loop never runs.
     */
    public static boolean filterPatient(PatientBean patient,String searchStr){
        if (patient.getPatientName().length()>= searchStr.length()){
            for (int i=0;i<searchStr.length();i++){
                if (patient.getPatientName().charAt(i)!= searchStr.charAt(i)){
                    return false;
                }
            }
            return true;
        }else {
            return false;
        }
    }
    private FilterManager() {

    }

    /**
     * Each filter starts as "" and holds whatever its setter was last given.
     */
    private String photoModeFilter = "";
    private String photoStatusFilter = "";
    private String photoSickPartFilter = "";
    private String photoContactFilter = "";
}

/*
 * Sorts patient and photo lists in place using Collections.sort and returns the same list objects.
 * Patients are ordered by comparing the values that FirstLetterUtil.getFirstLetter returns for
 * their names. Photos are ordered by parsing their creation-time strings with stringToDate.
 * sortPatientsMap applies the patient ordering, then builds an insertion-ordered map keyed by
 * patient ID.
 */
package com.app.skindiary.utils;

import com.app.skindiary.bean.PatientBean;
import com.app.skindiary.bean.PhotoBean;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 並べ替え用のユーティリティ
 */

public class SortUtil {

    /**
     * 患者の整列を並べ替える
     *
     * @param patients
     * @return 
     */
    public static List<PatientBean> sortPatients(List<PatientBean> patients) {
        // Sorts the caller's list directly, so the argument itself is reordered and the return
        // value is that same list.
        Collections.sort(patients, new Comparator<PatientBean>() {
            public int compare(PatientBean patientBean, PatientBean t1) {
                return FirstLetterUtil.getFirstLetter(patientBean.getPatientName()).compareTo(FirstLetterUtil.getFirstLetter(t1.getPatientName()));
            }
        });

        return patients;
    }


    /**
     * 写真をソートする
     *
     * @param photos
     * @return
     */
    public static List<PhotoBean> sortPhotos(List<PhotoBean> photos) {
        // Collections.sort is stable, so photos whose comparison returns 0, such as two
        // unparseable dates, keep their original relative order.
        Collections.sort(photos, new Comparator<PhotoBean>() {
            @Override
            public int compare(PhotoBean o1, PhotoBean o2) {
                Date date1 = stringToDate(o1.getCreateTime());
                Date date2 = stringToDate(o2.getCreateTime());
                if (date1 != null && date2 != null) {
                    // 新しい日付を先頭にする
                    return date2.compareTo(date1);
                } else {
                    // A photo without a readable date goes after the dated ones.
                    return date1 == null ? (date2 == null ? 0 : 1) : -1;
                }

            }
        });
        return photos;
    }

    /**
     * 文字列からDateを取得する
     *
     * @param strTime
     * @return
     */
    public static Date stringToDate(String strTime) {
        // Only the leading year-month-day part is parsed; a string that does not match that
        // pattern raises ParseException, which is printed before null is returned.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        ParsePosition pos = new ParsePosition(0);
        Date strToDate = null;
        try {
            strToDate = formatter.parse(strTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return strToDate;
    }


    /**
     * 患者を並べ替え、IDをキーとするマップを返す
     *
     * @param patients
     * @return
     */
    public static Map<String, PatientBean> sortPatientsMap(List<PatientBean> patients) {
        Collections.sort(patients, new Comparator<PatientBean>() {
            public int compare(PatientBean patientBean, PatientBean t1) {
                return FirstLetterUtil.getFirstLetter(patientBean.getPatientName()).compareTo(FirstLetterUtil.getFirstLetter(t1.getPatientName()));
            }
        });


        // LinkedHashMap keeps the sorted order when iterated. If two patients share an ID, the
        // later one replaces the value but keeps the first one's position.
        Map<String, PatientBean> map = new LinkedHashMap<>();
        for (PatientBean p : patients) {
            map.put(p.getPatientId(), p);
        }

        return map;
    }
}

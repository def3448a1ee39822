/*
 * Holds every patient in a map keyed by patient id, loaded from the database the first time
 * getInstance is called. After each add, update or delete the map is rebuilt in the order SortUtil
 * returns, and the change is written to the database. isDataNewest is cleared after a successful
 * add or update, and callers set it back through setDataNewest.
 */
package com.app.skindiary.manager;

import android.util.Log;

import com.app.skindiary.App;
import com.app.skindiary.bean.PatientBean;
import com.app.skindiary.db.DB;
import com.app.skindiary.utils.SortUtil;
import com.app.skindiary.utils.TakePhotoResultUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PatientsManager {

	private static PatientsManager INSTANCE;
	private boolean isDataNewest = true;
	private Map<String,PatientBean> patients = new LinkedHashMap<>();

	private PatientsManager() {
		try {
			// If the load throws, patients keeps its initial empty map.
			patients = DB.getInstance(App.getAppContext()).getPatientDatas();
			// The copy is needed because clear runs before the sort argument is built, and
			// clearing the live map first would lose every entry.
			Map<String,PatientBean> temp = new LinkedHashMap<>();
			temp.putAll(patients);
			patients.clear();
			patients.putAll(SortUtil.sortPatientsMap(new ArrayList<PatientBean>(temp.values())));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static PatientsManager getInstance() {
		if (INSTANCE == null) {
			synchronized (TakePhotoResultUtil.class) {
				if (INSTANCE == null) {
					INSTANCE = new PatientsManager();
				}
			}
		}
		return INSTANCE;
	}

	/**
	 * Returns the live map, not a copy, so changes made by the caller change the manager's state.
	 */
	public Map<String,PatientBean> getPatients() {
		Log.d("tag","-------------->getPatients:"+ patients.toString());
		return patients;
	}

	/**
	 * Only the values are used; the Integer keys are discarded and the map is re-keyed by
	 * SortUtil's result.
	 */
	public void setData(Map<Integer,PatientBean> patientMap){
		patients.clear();
		patients.putAll(SortUtil.sortPatientsMap(new ArrayList<PatientBean>(patientMap.values())));
	}

	public Map<String,PatientBean> patientsToPatientsMap(List<PatientBean>patients){
		Map<String,PatientBean> map = new LinkedHashMap<>();
		for (PatientBean p:patients){
			map.put(p.getPatientId(),p);
		}
		return map;
	}

	public boolean addPatient(PatientBean patient) {
		boolean result = false;
		// A patient with an existing id replaces the stored one. The map is changed before the
		// database write, so a failed write still leaves the patient in memory while the method
		// returns false.
		patients.put(patient.getPatientId(),patient);
		Map<String,PatientBean> temp = new LinkedHashMap<>();
		temp.putAll(patients);
		patients.clear();
		patients.putAll(SortUtil.sortPatientsMap(new ArrayList<PatientBean>(temp.values())));
		try {

			DB.getInstance(App.getAppContext()).savePatientRecord(patient);
			isDataNewest = false;
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean updatePatient(PatientBean p) {
		// The patient must already be in the map; the old icon path is only used for logging.
		String old = patients.get(p.getPatientId()).getPatientIconPath();
		boolean result = false;

		// Fields are copied onto the stored object rather than replacing it, so other holders of
		// that object see the new values.
		patients.get(p.getPatientId()).setPatientBirth(p.getPatientBirth());
		patients.get(p.getPatientId()).setPatientId(p.getPatientId());
		patients.get(p.getPatientId()).setPatientName(p.getPatientName());
		patients.get(p.getPatientId()).setPatientGender(p.getPatientGender());
		patients.get(p.getPatientId()).setPatientIconPath(p.getPatientIconPath());
		Log.d("tag","------patient:"+patients.get(p.getPatientId()).getPatientIconPath()+"   old"+old);
		Map<String,PatientBean> temp = new LinkedHashMap<>();
		temp.putAll(patients);
		patients.clear();
		patients.putAll(SortUtil.sortPatientsMap(new ArrayList<PatientBean>(temp.values())));


		try {

			// A return of -1 counts as failure; the in-memory changes stay either way.
			if (DB.getInstance(App.getAppContext()).updateRecord(p) != -1) {
				isDataNewest = false;
				result = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean deletePatient(PatientBean p) {
		boolean result = false;
		patients.remove(p.getPatientId());
		Map<String,PatientBean> temp = new LinkedHashMap<>();
		temp.putAll(patients);
		patients.clear();
		patients.putAll(SortUtil.sortPatientsMap(new ArrayList<PatientBean>(temp.values())));
		try {

			// The map entry is removed by getPatientId, while the database row is removed by
			// getId.
			if (DB.getInstance(App.getAppContext()).deletePatientRecord(p.getId()) != -1) {
				result = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean checkPatientExistByID(String patientID) {
		// A null id or null entry never matches, so both give false.
		if (patients.size() != 0) {
			for (PatientBean patient : patients.values()) {
				if (patient != null) {
					if (patientID != null && patientID.equals(patient.getPatientId())) {
						return true;
					}
				}
			}
			return false;
		} else {
			return false;
		}
	}

	public boolean isDataNewest() {
		return isDataNewest;
	}

	public void setDataNewest(boolean dataNewest) {
		isDataNewest = dataNewest;
	}
}

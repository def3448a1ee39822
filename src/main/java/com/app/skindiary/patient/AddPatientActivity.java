/*
 * A form screen that creates or edits a patient on the server, then mirrors the result into
 * PatientsManager. onCreate picks the mode from the intent extras, and initView fills the fields
 * and the birth-date wheels. onClick validates the form and starts a background request;
 * doInBackground calls the add or edit API. onSuccess stores the patient locally, may save pending
 * camera photos, sets the result and finishes. The form values are captured into fields in onClick
 * because the later callbacks read them.
 */
package com.app.skindiary.patient;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.app.skindiary.App;
import com.app.skindiary.R;
import com.app.skindiary.base.BaseActivity;
import com.app.skindiary.bean.PatientBean;
import com.app.skindiary.manager.PatientsManager;
import com.app.skindiary.net.HttpException;
import com.app.skindiary.net.response.AddPatientResponse;
import com.app.skindiary.net.response.UpdatePatientResponse;
import com.app.skindiary.utils.AnimationUtil;
import com.app.skindiary.utils.CameraUtil;
import com.app.skindiary.utils.Constant;
import com.app.skindiary.utils.DialogUtil;
import com.app.skindiary.utils.LoginUtil;
import com.app.skindiary.utils.TakePhotoResultUtil;
import com.app.skindiary.widget.CircleImageView;
import com.app.skindiary.widget.mypicker.LoopView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Adds a patient (extra "is_add_patient_mode", result 10), edits one (extra "patient", result 11
 * with the updated "patient"), or, started with no extra, adds a patient and files the pending
 * camera photos under it.
 */
public class AddPatientActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tells doInBackground and onSuccess whether this request adds or edits a patient.
     */
    private static final int REQUEST_ADD_PATIENT = 0x31;
    private static final int REQUEST_EDIT_PATIENT = 0x32;
    /**
     * Year wheel index i stands for year FIRST_YEAR + i; initView and getBirth both rely on this
     * mapping.
     */
    private static final int FIRST_YEAR = 1900;

    private ImageView ivBack;
    private TextView title, done;
    private CircleImageView avatar;
    private EditText editId, editName;
    private RadioButton rbMale, rbFemale;
    private LoopView yearView, monthView, dayView;

    private PatientBean patient;//编辑模式下的患者
    private boolean isSavePhotos;//无参数启动：新建患者并保存相机照片
    /**
     * avatarPath stays "" unless the edited patient already has an icon path.
     */
    private String cId, name, birth, avatarPath = "";
    private int gender;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_add_patient);
        patient = getIntent().getParcelableExtra("patient");
        // True only when neither extra is given; with "is_add_patient_mode" true or a "patient"
        // extra, no photos are saved.
        isSavePhotos = patient == null && !getIntent().getBooleanExtra(Constant.IS_ADD_PATIENT_MODE, false);
        initView();
    }

    @Override
    protected void grantPermission(Boolean b, String perName) {

    }

    private void initView() {
        ivBack = findViewById(R.id.aap_iv_back);
        title = findViewById(R.id.aap_toolBar_title);
        done = findViewById(R.id.aap_done);
        avatar = findViewById(R.id.aap_iv_avatar);
        editId = findViewById(R.id.aap_et_id);
        editName = findViewById(R.id.aap_et_name);
        rbMale = findViewById(R.id.aap_rb_male);
        rbFemale = findViewById(R.id.aap_rb_female);
        yearView = findViewById(R.id.aap_lv_year);
        monthView = findViewById(R.id.aap_lv_month);
        dayView = findViewById(R.id.aap_lv_day);
        ivBack.setOnClickListener(this);
        done.setOnClickListener(this);

        List<String> years = new ArrayList<>(), months = new ArrayList<>(), days = new ArrayList<>();
        // Runs from 1900 up to the current year inclusive, so for a current year Y the wheel has Y
        // - 1899 entries.
        for (int y = FIRST_YEAR; y <= Calendar.getInstance().get(Calendar.YEAR); y++) years.add(String.valueOf(y));
        for (int m = 1; m <= 12; m++) months.add(String.format(Locale.US, "%02d", m));
        // Always 31 days whatever the month; getBirth clamps an impossible day.
        for (int d = 1; d <= 31; d++) days.add(String.format(Locale.US, "%02d", d));
        yearView.setArrayList(years);
        // Only the year wheel gets setNotLoop.
        yearView.setNotLoop();
        monthView.setArrayList(months);
        dayView.setArrayList(days);

        // This default is used in add mode, and its parts fill in for any part of a stored birth
        // date that is missing or unparsable.
        String date = "2000-01-01";
        if (patient != null) {
            title.setText(R.string.edit_patient_title);
            // 编号是患者的索引(PatientsManager按编号存取)，编辑时不可修改
            editId.setText(patient.getPatientId());
            // The patient number cannot be edited, which is also why the duplicate check in
            // onClick runs only when adding.
            editId.setEnabled(false);
            editName.setText(patient.getPatientName());
            (patient.getPatientGender() == 1 ? rbMale : rbFemale).setChecked(true);
            date = patient.getPatientBirth();
            if (patient.getPatientIconPath() != null) avatarPath = patient.getPatientIconPath();
        } else {
            title.setText(isSavePhotos ? R.string.new_patient_title : R.string.add_patient_title);
            rbMale.setChecked(true);
        }
        // Each part that parses replaces its default and the rest keep theirs, e.g. "1985-7" gives
        // {1985, 7, 1} and "abc-03-05" gives {2000, 3, 5}.
        int[] ymd = {2000, 1, 1};
        String[] parts = date.split("-");
        for (int i = 0; i < 3 && i < parts.length; i++) {
            try {
                ymd[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException ignored) {
            }
        }
        // Out-of-range values are clamped to the wheels, e.g. year 1850 gives index 0 (1900),
        // month 13 gives 11 (December) and day 0 gives index 0.
        yearView.setInitPosition(Math.max(0, Math.min(ymd[0] - FIRST_YEAR, years.size() - 1)));
        monthView.setInitPosition(Math.max(0, Math.min(ymd[1] - 1, 11)));
        dayView.setInitPosition(Math.max(0, Math.min(ymd[2] - 1, 30)));

        // With an empty path the placeholder and error drawable avatar_empty is shown.
        Glide.with(this)
                .load(avatarPath)
                .apply(new RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.avatar_empty)
                        .error(R.drawable.avatar_empty))
                .into(avatar);
    }

    /**
     * The selected wheels as "yyyy-MM-dd"; a day past the month's end is moved to its last day.
     */
    private String getBirth() {
        // Index to year, e.g. selected index 85 gives 1985.
        int year = FIRST_YEAR + yearView.getSelectedItem();
        int month = monthView.getSelectedItem() + 1;
        Calendar c = Calendar.getInstance();
        // Day 1 makes getActualMaximum report the chosen month's length. For example, 1999-02 with
        // day 31 selected gives "1999-02-28", and 2000-02 gives "2000-02-29".
        c.set(year, month - 1, 1);
        int day = Math.min(dayView.getSelectedItem() + 1, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.aap_iv_back:
                finish();
                break;
            case R.id.aap_done:
                // These are kept in fields because doInBackground and onSuccess read them after
                // this method returns.
                cId = editId.getText().toString().trim();
                name = editName.getText().toString().trim();
                // 1 means male and 0 female, matching how initView checks getPatientGender() == 1.
                gender = rbMale.isChecked() ? 1 : 0;
                birth = getBirth();
                if (TextUtils.isEmpty(cId)) {
                    Toast.makeText(App.getAppContext(), "患者编号不能为空", Toast.LENGTH_SHORT).show();
                    editId.startAnimation(AnimationUtil.getShakeAnimation(3));
                    return;
                }
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(App.getAppContext(), "患者姓名不能为空", Toast.LENGTH_SHORT).show();
                    editName.startAnimation(AnimationUtil.getShakeAnimation(3));
                    return;
                }
                if (patient == null && PatientsManager.getInstance().checkPatientExistByID(cId)) {
                    Toast.makeText(App.getAppContext(), "该患者编号已存在", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 患者保存在服务器上，须先登录
                if (!LoginUtil.checkIsLogined(mContext)) return;
                // The dialog is closed in both onSuccess and onFailure.
                DialogUtil.show(mContext, "保存中...");
                request(patient == null ? REQUEST_ADD_PATIENT : REQUEST_EDIT_PATIENT, true);
                break;
        }
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        switch (requestCode) {
            case REQUEST_ADD_PATIENT:
                // Gender goes to the API as the string "1" or "0".
                return action.addPatient(cId, avatarPath, name, String.valueOf(gender), birth);
            case REQUEST_EDIT_PATIENT:
                // 路径用服务器id，body中的cId为患者编号
                return action.editPatient(String.valueOf(patient.getId()), patient.getPatientId(), avatarPath, name, String.valueOf(gender), birth);
        }
        // Any other request code is handled by the base class.
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        // The dialog is closed first, so it does not stay open on the early returns below.
        DialogUtil.close();
        switch (requestCode) {
            case REQUEST_ADD_PATIENT:
                AddPatientResponse addResponse = (AddPatientResponse) result;
                // A non-zero code means the server refused; its msg is shown and the screen stays
                // open for another try.
                if (addResponse.getCode() != 0) {
                    Toast.makeText(App.getAppContext(), addResponse.getMsg(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Combines the server-assigned id from the response with the form values captured
                // in onClick.
                PatientBean newPatient = new PatientBean(addResponse.getData().getPatient().getId(), cId, avatarPath, name, gender, birth);
                PatientsManager.getInstance().addPatient(newPatient);
                String message = "保存成功";
                if (isSavePhotos) {
                    try {
                        // Every pending photo is filed under the new patient. clearPhotos runs
                        // only after all of them are saved. If an IOException occurs, the patient
                        // still exists, the photos saved before it stay saved, and the whole temp
                        // list is kept.
                        for (byte[] bytes : TakePhotoResultUtil.getInstance().getPhotoResultsTemp()) {
                            CameraUtil.savePhotoAsNewPatient(Constant.SIMPLE_DATE_FORMATER, bytes, CameraUtil.checkPatientPhotoPathExist(), newPatient);
                        }
                        TakePhotoResultUtil.getInstance().clearPhotos();
                    } catch (IOException e) {
                        // 患者已建好；未保存的照片留在TakePhotoResultUtil中
                        e.printStackTrace();
                        message = "照片保存失败";
                    }
                }
                Toast.makeText(App.getAppContext(), message, Toast.LENGTH_SHORT).show();
                // Finishes even when the photos failed, since the patient was already created.
                setResult(PatientListActivity.REQUEST_ADD_NEW_PATIENT);
                finish();
                break;
            case REQUEST_EDIT_PATIENT:
                UpdatePatientResponse updateResponse = (UpdatePatientResponse) result;
                if (updateResponse.getCode() != 0) {
                    Toast.makeText(App.getAppContext(), updateResponse.getMsg(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Keeps the server id and patient number of the original, taking only the avatar,
                // name, gender and birth from the form.
                PatientBean updated = new PatientBean(patient.getId(), patient.getPatientId(), avatarPath, name, gender, birth);
                PatientsManager.getInstance().updatePatient(updated);
                Toast.makeText(App.getAppContext(), "保存成功", Toast.LENGTH_SHORT).show();
                // Returns the updated patient under "patient" so the caller can show the new
                // values.
                setResult(PatientDetailsActivity.REQUST_UPDATE_PATIENT, new Intent().putExtra("patient", updated));
                finish();
                break;
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        // Closes the dialog, then lets the base class report the failure.
        DialogUtil.close();
        super.onFailure(requestCode, state, result);
    }
}

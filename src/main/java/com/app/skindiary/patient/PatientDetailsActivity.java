/*
 * Shows one patient, taken from the "patient" parcelable extra, as a header of avatar and labelled
 * fields plus a grid of that patient's photos read from DB. onCreate loads the photos and builds
 * the adapter first; initView then binds the views, fills them through initData, wires the
 * listeners and attaches the adapter. onResume reloads the photos into the same adapter each time
 * the screen returns to the front. The edit button opens AddPatientActivity with request code 11,
 * and a returned patient is shown again through initData.
 */
package com.app.skindiary.patient;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.skindiary.R;
import com.app.skindiary.base.BaseActivity;
import com.app.skindiary.bean.PatientBean;
import com.app.skindiary.bean.PhotoBean;
import com.app.skindiary.db.DB;
import com.app.skindiary.photo.PhotoDetailActivity;
import com.app.skindiary.widget.CircleImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.IOException;
import java.util.ArrayList;

public class PatientDetailsActivity extends BaseActivity {
    public static final int REQUST_UPDATE_PATIENT=11;
    private CircleImageView icon;
    private TextView patientID,patientName,patientGender,patientBirth;
    private ImageView btnEditPatient,ivBack;
    private TextView title;
    private PatientBean patient;

    private GridView gvMyPhotos;
    private PatientPhotosAdapter adapter;
    private ArrayList<PhotoBean> myPhotos;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_patient_detail);
        // Precondition: the starting intent must carry a patient under "patient", since every
        // later step reads patient without a null check.
        patient= getIntent().getParcelableExtra("patient");
        Log.d("tag","----------------------->patient.getPatientId():"+patient.getId());
        try {
            // The numeric id becomes a string by concatenation, so an id of 7 queries "7". On
            // IOException myPhotos keeps its previous value and the adapter is built with it.
            myPhotos= DB.getInstance(this).getPhotosByPatientId(patient.getId()+"");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The adapter must exist before initView, which attaches it to the grid as its last step.
        adapter=new PatientPhotosAdapter(this,myPhotos);
        initView();
    }

    @Override
    protected void grantPermission(Boolean b, String perName) {

    }

    private void initView(){
        icon=findViewById(R.id.apd_iv_icon);
        patientID=findViewById(R.id.apd_tv_id);
        patientName=findViewById(R.id.apd_tv_name);
        patientGender=findViewById(R.id.apd_tv_gender);
        patientBirth=findViewById(R.id.apd_tv_birth);
        btnEditPatient=findViewById(R.id.apd_edit_patient);
        title=findViewById(R.id.apd_toolBar_title);
        ivBack=findViewById(R.id.apd_iv_back);
        gvMyPhotos=findViewById(R.id.apd_my_photos);
        // initData writes into the views found above, so it has to run after every findViewById
        // call.
        initData();

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back returns result code REQUEST_UPDATE_PATIENTS to whoever started this screen.
                setResult(PatientListFragment.REQUEST_UPDATE_PATIENTS);
                finish();
            }
        });
        btnEditPatient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(mContext, AddPatientActivity.class);
                intent.putExtra("patient",patient);
                startActivityForResult(intent, REQUST_UPDATE_PATIENT);
            }
        });
        gvMyPhotos.setAdapter(adapter);
        gvMyPhotos.setOnItemClickListener(itemClickListenner);
    }
    /**
     * Passes the whole photo list in a bundle under "photo_list" together with the tapped index,
     * so the detail screen receives every photo and the start position. myPhotos is read at tap
     * time, so it is the list from the latest reload.
     */
    private AdapterView.OnItemClickListener itemClickListenner=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
            Intent i=new Intent(mContext,PhotoDetailActivity.class);
            Bundle bundle=new Bundle();
            bundle.putParcelableArrayList("photo_list",myPhotos);
            i.putExtra("bundle",bundle);
            i.putExtra("position",pos);
            startActivity(i);
        }
    };

    private void initData(){
        // Each line is a resource label, a run of spaces, then the value wrapped in a font tag so
        // it renders in its own colour once passed through Html.fromHtml below.
        String id=mContext.getResources().getString(R.string.id)+"            <font color='#1e1e1e'>"+patient.getPatientId()+"</font>";
        String name=mContext.getResources().getString(R.string.name)+"            <font color='#1e1e1e'>"+patient.getPatientName()+"</font>";
        String gender=mContext.getResources().getString(R.string.gender)+"            <font color='#1e1e1e'>"+patient.getPatientGenderString()+"</font>";
        String birth=mContext.getResources().getString(R.string.birth)+"            <font color='#1e1e1e'>"+patient.getPatientBirth() +"</font>";

        // The avatar is centre-cropped, and avatar_empty is shown while it loads and if the load
        // fails.
        Glide.with(mContext)
                .load(patient.getPatientIconPath())
                .apply(new RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.avatar_empty)
                        .error(R.drawable.avatar_empty))
                .into(icon);
        // The toolbar title is the patient name followed by a fixed suffix.
        title.setText(patient.getPatientName()+"的照片");
        patientID.setText(Html.fromHtml(id));
        patientName.setText(Html.fromHtml(name));
        patientGender.setText(Html.fromHtml(gender));
        patientBirth.setText(Html.fromHtml(birth));
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Also runs right after onCreate. It re-queries on every return so the grid follows
            // the database. On IOException setData is skipped and the grid keeps its previous
            // list.
            myPhotos= DB.getInstance(this).getPhotosByPatientId(patient.getId()+"");
            adapter.setData(myPhotos);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatch is on the result code. A returning screen that sets result code 11 must also
        // put the updated patient under "patient". Only the header is redrawn here, because
        // onResume reloads the photos.
        switch (resultCode){
            case REQUST_UPDATE_PATIENT:
                patient= data.getParcelableExtra("patient");
                initData();
                break;
        }
    }
}

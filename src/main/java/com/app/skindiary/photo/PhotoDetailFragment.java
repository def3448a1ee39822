/*
 * Shows one photo's details. onCreate unpacks the PhotoBean passed through newInstance, then
 * overlays the patient name and the stored fields found in the DB under its thumbnail path.
 * Because onCreate runs before onCreateView, the merged bean is ready when initView loads the
 * image and fills the labelled text rows through updateDetailUI. Tapping the image opens a
 * full-size view. Tapping note, patient, position or tag opens an editor for a result, whose
 * returned bean replaces photo and is rendered again.
 */
package com.app.skindiary.photo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.skindiary.App;
import com.app.skindiary.R;
import com.app.skindiary.bean.PatientBean;
import com.app.skindiary.bean.PhotoBean;
import com.app.skindiary.db.DB;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.IOException;

public class PhotoDetailFragment extends Fragment implements View.OnClickListener{
    /**
     * Request code passed to startActivityForResult when the tag editor is opened from the detail
     * rows.
     */
    public final static int PHOTO_DETAIL_REQUEST_CODE = 1;
    public final static int PHOTO_DETAIL_RESULT_CODE = 2;

    private View mContentView;
    private Context mContext;
    /**
     * Working copy that all the text rows render. onCreate fills it from arguments and the DB, and
     * onActivityResult may replace it.
     */
    private PhotoBean photo;

    private TextView tv_tag;
    private TextView tv_position;
    private TextView tv_patient;
    private TextView tv_note;
    private TextView tv_create;
    private TextView tv_update;
    private ImageView image_detail;
    private DB db;

    /**
     * Bundles the photo as a Parcelable under "photo", which onCreate reads back, so the fragment
     * can be recreated from its arguments.
     */
    public static PhotoDetailFragment newInstance(PhotoBean photo) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("photo", photo);
        PhotoDetailFragment fragment = new PhotoDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.frag_photo_detail, container, false);
        initView();
        return mContentView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        photo = getArguments().getParcelable("photo");
        mContext = getActivity();
        db = App.getDb();
        // Looks up the stored record by thumbnail path. A null result means only the passed-in
        // values are shown.
        PhotoBean dbPhoto = db.queryData(photo.getThumbPath());

        try {
            // An empty or null patient id skips the patient lookup and leaves the patient name as
            // passed in.
            if("".equals(photo.getPatientId()) || null == photo.getPatientId()){

            } else {
                PatientBean patientBean = DB.getInstance(mContext).queryPatientData(Integer.parseInt(photo.getPatientId()));
                Log.d("tag", "------------------------------>"+"patientBean:"+(patientBean != null ? patientBean.getId() : null)+" "+photo.getPatientId() +" "+dbPhoto);
                if(patientBean!=null){
                    // The name is copied only when the returned patient's id matches the parsed
                    // id. A null name becomes "" so the label never shows "null".
                    if(patientBean.getId() == Integer.parseInt(photo.getPatientId())) {
                        photo.setPatient(patientBean.getPatientName() == null ? "" : patientBean.getPatientName());

                        if(dbPhoto!=null){
                            // The name is also written into dbPhoto, because the overlay below
                            // copies dbPhoto's patient over photo's and would otherwise undo the
                            // lookup.
                            dbPhoto.setPatient(patientBean.getPatientName() == null ? "" : patientBean.getPatientName());
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // With a DB record, every listed field replaces the passed-in value, and nulls become "".
        // Without one, the parcelled values stay.
        if(dbPhoto!=null) {
            photo.setCreateTime(dbPhoto.getCreateTime() == null ? "" : dbPhoto.getCreateTime());
            photo.setUpdateTime(dbPhoto.getUpdateTime() == null ? "" : dbPhoto.getUpdateTime());
            photo.setPatient(dbPhoto.getPatient() == null ? "" : dbPhoto.getPatient());
            photo.setPhotoMode(dbPhoto.getPhotoModeString() == null ? "" : dbPhoto.getPhotoModeString());
            photo.setPhotoStatus(dbPhoto.getPhotoStatus() == null ? "" : dbPhoto.getPhotoStatus());
            photo.setSickPart(dbPhoto.getSickPart() == null ? "" : dbPhoto.getSickPart());
            photo.setTag(dbPhoto.getTagString() == null ? "" : dbPhoto.getTagString());
            photo.setBackupNote(dbPhoto.getBackupNote() == null ? "" : dbPhoto.getBackupNote());
            photo.setIsBackUp(dbPhoto.getIsBackUp() == null ? "" : dbPhoto.getIsBackUp());
        }
    }

    private void initView() {
        image_detail = mContentView.findViewById(R.id.pdf_patient_image);
        // Loads the local thumbnail if the file at the thumbnail path exists, otherwise the remote
        // photo URL. Both show white while loading and on failure.
        if(new File(photo.getThumbPath()).exists()) {
            Glide.with(mContext).load(photo.getThumbPathValid())
                    .apply(new RequestOptions()
                            .placeholder(R.color.white)
                            .error(R.color.white))
                    .into(image_detail);

        } else{

            Glide.with(mContext).load(photo.getPhotoUrl())
                    .apply(new RequestOptions()
                            .placeholder(R.color.white)
                            .error(R.color.white))
                    .into(image_detail);
        }

        tv_note = mContentView.findViewById(R.id.pdf_tv_note);
        tv_patient = mContentView.findViewById(R.id.pdf_tv_patient);
        tv_position = mContentView.findViewById(R.id.pdf_tv_position);
        tv_tag = mContentView.findViewById(R.id.pdf_tv_tag);
        tv_create = mContentView.findViewById(R.id.pdf_create_time);
        tv_update = mContentView.findViewById(R.id.pdf_update_time);

        // Text is filled before the click listeners are attached. The create and update rows get
        // listeners but onClick does nothing for them.
        updateDetailUI();

        image_detail.setOnClickListener(this);
        tv_note.setOnClickListener(this);
        tv_patient.setOnClickListener(this);
        tv_position.setOnClickListener(this);
        tv_tag.setOnClickListener(this);
        tv_create.setOnClickListener(this);
        tv_update.setOnClickListener(this);
    }

    private void updateDetailUI() {
        //update display information
        String string_note = mContext.getResources().getString(R.string.note) + "      <font color='#1e1e1e'>" + photo.getBackupNote() + "</font>";
        String string_patient = mContext.getResources().getString(R.string.patient) + "      <font color='#1e1e1e'>" + photo.getPatient() + "</font>";
        // Only the first element of the photo's tag array is displayed.
        String string_tag = "标签" + "      <font color='#1e1e1e'>" + photo.getTag()[0] + "</font>";
        String string_position = mContext.getResources().getString(R.string.position) + "      <font color='#1e1e1e'>" + photo.getSickPart() + "</font>";
        String string_create = mContext.getResources().getString(R.string.create) + "      <font color='#1e1e1e'>" + photo.getCreateTime() + "</font>";
        String string_update = mContext.getResources().getString(R.string.update) + "      <font color='#1e1e1e'>" + photo.getUpdateTime() + "</font>";


        tv_note.setText(Html.fromHtml(string_note));
        tv_patient.setText(Html.fromHtml(string_patient));
        tv_tag.setText(Html.fromHtml(string_tag));
        tv_position.setText(Html.fromHtml(string_position));
        tv_create.setText(Html.fromHtml(string_create));
        tv_update.setText(Html.fromHtml(string_update));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pdf_patient_image :
                Intent intent = new Intent(mContext, BigPhotoActivity.class);
                intent.putExtra("photo", (Parcelable) photo);
                startActivity(intent);
                break;
            case R.id.pdf_tv_note:
            case R.id.pdf_tv_patient:
            case R.id.pdf_tv_position:
            case R.id.pdf_tv_tag:
                Intent selectTagIntent = new Intent(mContext, SelectTagActivity.class);
                selectTagIntent.putExtra("photo", (Parcelable) photo);
                // The extra flag marks the editor as opened from this detail screen, which returns
                // its result here.
                selectTagIntent.putExtra("photo_detail_is_for_result", true);
                startActivityForResult(selectTagIntent, PHOTO_DETAIL_REQUEST_CODE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(1 == resultCode){
            // The returned bean replaces the working copy wholesale, and the rows are re-rendered
            // from it without reloading the DB.
            photo = data.getParcelableExtra("photo");
            updateDetailUI();
        }
    }
}

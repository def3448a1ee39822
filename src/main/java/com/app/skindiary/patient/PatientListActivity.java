/*
 * Lists patients in a grid with sticky letter headers and an alphabet side bar, and handles a tap
 * in one of three ways. If the intent sets "is_select_patient_mode", the tapped patient is
 * returned to the caller. Otherwise, if camera photos are waiting in TakePhotoResultUtil, they are
 * saved to the tapped patient. In every case the screen then closes. Search slides the layout up
 * and filters the sorted allPatients snapshot on each keystroke, and cancelling search restores
 * the snapshot. The add button opens AddPatientActivity when the user is logged in, and a result
 * from it can reload the list from PatientsManager.
 */
package com.app.skindiary.patient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.skindiary.R;
import com.app.skindiary.base.BaseActivity;
import com.app.skindiary.bean.PatientBean;
import com.app.skindiary.manager.FilterManager;
import com.app.skindiary.manager.PatientsManager;
import com.app.skindiary.utils.AnimationUtil;
import com.app.skindiary.utils.CameraUtil;
import com.app.skindiary.utils.Constant;
import com.app.skindiary.utils.LoginUtil;
import com.app.skindiary.utils.SortUtil;
import com.app.skindiary.utils.TakePhotoResultUtil;
import com.app.skindiary.widget.SearchEditText;
import com.app.skindiary.widget.SideBar;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PatientListActivity extends BaseActivity implements View.OnClickListener {
    public static final int REQUEST_ADD_NEW_PATIENT=10;
    private PatientListAdapter adapter;
    private StickyGridHeadersGridView gvPatients;
    private SideBar sideBar;
    private TextView editMenu,actionBarTitle;
    private ImageView addPatientMenu,pla_addPatientMenu;
    private Context mContext;
    private SearchEditText editSearch;
    private LinearLayout searchView;
    private RelativeLayout rootView;
    private boolean isSearchMode = false;
    private Toolbar toolbar_patient;
    private TextView btnCancelSearch;
    private ArrayList<PatientBean> allPatients;
    private ArrayList<byte[]> photos;//从相机过来的时候的照片结果
    /**
     * Set once in initView when pending camera photos exist. In the item click, select mode is
     * checked first and wins over this.
     */
    private boolean isSaveAsExistPatient = false;
    private boolean isSelectPatient = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_patient);
        // Must be set before initView, which hands it to the adapter and to the login check.
        mContext=this;
        initView();
    }

    @Override
    protected void grantPermission(Boolean b, String perName) {

    }

    private void initView() {
        // Works on a copy of the shared pending photos, so clearing them in savePhoto leaves this
        // list's size intact. A non-empty copy turns on save mode.
        photos=new ArrayList<>(TakePhotoResultUtil.getInstance().getPhotoResultsTemp());
        Log.d("tag","---------------------->photos："+photos);
        if(photos!=null&&photos.size()!=0)
            isSaveAsExistPatient=true;
        if(getIntent().getBooleanExtra("is_select_patient_mode",false))
            isSelectPatient=true;
        gvPatients=findViewById(R.id.gv_patient_list);
        sideBar=findViewById(R.id.patient_sider);
        sideBar.refreshFontSize();
        editMenu=findViewById(R.id.patient_edit_menu);
        pla_addPatientMenu=findViewById(R.id.pla_add_patient);
        // The edit menu is hidden and a separate add button is shown. pl_add_patient gets the back
        // icon, and its click simply finishes the screen.
        editMenu.setVisibility(View.GONE);
        pla_addPatientMenu.setVisibility(View.VISIBLE);
        addPatientMenu=findViewById(R.id.pl_add_patient);
        addPatientMenu.setImageResource(R.drawable.actionbar_btn_back);
        actionBarTitle=findViewById(R.id.pl_actionBar_title);
        allPatients=new ArrayList<>();
        // allPatients is the sorted snapshot that search filters and cancel-search restores.
        allPatients.addAll(PatientsManager.getInstance().getPatients().values());
        SortUtil.sortPatients(allPatients);
        // The adapter starts with its own copy of the manager's values, not the allPatients list.
        // Search later hands it subsets of allPatients.
        adapter =new PatientListAdapter(mContext,new ArrayList(PatientsManager.getInstance().getPatients().values()),sideBar);
        adapter.setSwipe(false);
        gvPatients.setAdapter(adapter);

        addPatientMenu.setOnClickListener(this);
        pla_addPatientMenu.setOnClickListener(this);
        adapter.setOnItemClick(new PatientListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                Log.d("tag","-------------->saveAsExistPatient:"+isSaveAsExistPatient+" "+isSelectPatient+" "+photos.size());
                if(isSelectPatient){
                    Intent data=new Intent();
                    // pos indexes the adapter's current list, so during a search it picks from the
                    // filtered results, not from allPatients.
                    data.putExtra("patient",adapter.getItem(pos));
                    // The tapped patient is returned under "patient" with result code REQUEST_SELECT_PATIENT.
                    setResult(Constant.REQUEST_SELECT_PATIENT, data);
                }else if(isSaveAsExistPatient){
                    savePhoto(pos);
                }
                // Runs in every mode. Outside select mode no result is set before closing.
                finish();
            }
        });

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // The side bar passes the touched letter as a string and only its first character
                // is used. getPositionForSection gives -1 when no name starts with that letter.
                int position = adapter.getPositionForSection(s.charAt(0));
                gvPatients.smoothScrollToPosition(position);
            }
        });
        initSearchView();
    }
    /**
     * Writes each pending photo for the tapped patient, using the shared date format and the
     * directory that CameraUtil.checkPatientPhotoPathExist returns. The directory is looked up
     * again for each photo. The first IOException returns false before the shared photos are
     * cleared, so they stay pending. A full run clears them and returns true. The caller finishes
     * the screen whichever value comes back.
     */
    private boolean savePhoto(int pos){
        Log.d("tag","-------------->saveAsExistPatient:"+isSaveAsExistPatient+" "+photos.size());
        if (isSaveAsExistPatient) {
            for (int i=0;i<photos.size();i++){
                try {
                    CameraUtil.savePhotoWithExistPatient(Constant.SIMPLE_DATE_FORMATER,photos.get(i),CameraUtil.checkPatientPhotoPathExist(),adapter.getItem(pos));
                    Log.d("tag","-------------->saveAsExistPatient:"+i+" "+photos.get(i).length);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        TakePhotoResultUtil.getInstance().clearPhotos();
        return true;
    }
    private void initSearchView() {
        searchView = findViewById(R.id.patient_search_view);
        editSearch=findViewById(R.id.edit_search_view);
        btnCancelSearch=findViewById(R.id.patient_cancel_search);
        toolbar_patient =  findViewById(R.id.toolbar_patient);
        rootView = findViewById(R.id.patient_list_rt);

        editSearch.setOnClickListener(this);
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filtering runs on every keystroke against allPatients rather than the list on
                // screen, so deleting characters widens the results again.
                filterPatients(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        editSearch.setOnClickListener(this);
        btnCancelSearch.setOnClickListener(this);
    }

    /**
     * Keeps allPatients' sorted order and includes each patient that FilterManager.filterPatient
     * accepts for the typed text. The adapter then shows the new list, which is separate from the
     * snapshot.
     */
    private void filterPatients(String fillter){
        List<PatientBean> tempPatient = new ArrayList<>();
        for (int i = 0; i < allPatients.size(); i++) {
            PatientBean p = allPatients.get(i);
            if (FilterManager.filterPatient(p,fillter)) {
                tempPatient.add(p);
            }
        }
        adapter.setData(tempPatient);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Enters search mode on the first tap of the search field; the isSearchMode guard makes
        // repeated taps do nothing. Cancel only acts while in search mode and undoes the same
        // steps.
        switch (v.getId()) {
            case R.id.edit_search_view:
                if (!isSearchMode) {
                    isSearchMode = true;
                    editSearch.setCenter(false);
                    editSearch.setFocusable(true);
                    editSearch.setFocusableInTouchMode(true);
                    editSearch.requestFocus();
                    editSearch.findFocus();
                    // Moves the root layout up by exactly the toolbar's current height, for
                    // example -56 for a 56-pixel toolbar. Cancel reverses it with the same value
                    // so the layout returns to its place.
                    AnimationUtil.startTranslateAnimation(rootView,-toolbar_patient.getHeight());
                    btnCancelSearch.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.patient_cancel_search:
                if (isSearchMode) {
                    searchView.requestFocus();
                    sideBar.setVisibility(View.VISIBLE);
                    isSearchMode = false;
                    editSearch.setCursorVisible(false);
                    editSearch.setSelected(false);
                    editSearch.setFocusable(false);
                    AnimationUtil.startReverseTranslateAnimation(rootView,-toolbar_patient.getHeight());
                    btnCancelSearch.setVisibility(View.GONE);

                    // Hands the snapshot object itself to the adapter, so from here on the adapter
                    // and allPatients share one list.
                    adapter.setData(allPatients);
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.pl_add_patient:
                finish();
                break;
            case R.id.pla_add_patient:
                // When LoginUtil reports no login, the tap does nothing here.
                if(LoginUtil.checkIsLogined(mContext)) {
                    Intent intent=new Intent(mContext,AddPatientActivity.class);
                    intent.putExtra("is_add_patient_mode",true);
                    startActivityForResult(intent,REQUEST_ADD_NEW_PATIENT);
                }
                break;

        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 10 from the add screen triggers a reload from PatientsManager, and only when
        // it reports that its data is not the newest. The side bar and the search snapshot get the
        // same list.
        switch (resultCode) {
            case REQUEST_ADD_NEW_PATIENT:
                if (!PatientsManager.getInstance().isDataNewest()) {
                    ArrayList<PatientBean> patientList = new ArrayList<>(PatientsManager.getInstance().getPatients().values());
                    adapter.setData(patientList);
                    // The snapshot becomes the same list object the adapter shows, taken straight
                    // from the manager's values. SortUtil is not applied to it here as it is in
                    // initView.
                    allPatients = patientList;
                    sideBar.setDatas(patientList);
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }
}

/*
 * Shows patients in a sticky-header grid with a letter side bar for jumping between sections, plus
 * a search box, an edit mode for swipe deletion, and buttons to add or open a patient. Patients
 * are copied from the PatientsManager singleton into allPatients, sorted by SortUtil, and handed
 * to both the side bar and the adapter. Searching puts filtered copies into the adapter while
 * allPatients keeps the full list. A delete stores the row's holder and position, calls
 * request(REQUEST_DELETE_PATIENT), reads the patient id in doInBackground, and on a good response
 * updates the manager, both lists and the side bar. Screens opened for a result may reload the
 * list from the manager when they return.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.skindiary.R;
import com.app.skindiary.base.BaseFragment;
import com.app.skindiary.bean.PatientBean;
import com.app.skindiary.login.OnDataListener;
import com.app.skindiary.manager.FilterManager;
import com.app.skindiary.manager.PatientsManager;
import com.app.skindiary.net.HttpException;
import com.app.skindiary.net.response.DeletePatientResponse;
import com.app.skindiary.utils.AnimationUtil;
import com.app.skindiary.utils.DialogUtil;
import com.app.skindiary.utils.LoginUtil;
import com.app.skindiary.utils.SortUtil;
import com.app.skindiary.widget.SearchEditText;
import com.app.skindiary.widget.SideBar;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;

public class PatientListFragment extends BaseFragment implements View.OnClickListener,OnDataListener {

    private LinearLayout searchView;
    private SearchEditText editSearch;
    private TextView btnCancelSearch;
    private Toolbar toolbar_patient;
    private RelativeLayout rootView;

    private View mContentView;
    public static final int REQUEST_ADD_NEW_PATIENT = 10;
    private static final int REQUEST_DELETE_PATIENT = 12;
    public static final int REQUEST_UPDATE_PATIENTS = 111;
    /**
     * True between tapping the search box and tapping cancel; both click branches check it, so
     * repeated taps on either one do nothing.
     */
    private boolean isSearchMode = false;

    /**
     * Full sorted list that search filters against; it is replaced by a new list whenever patients
     * are reloaded from the manager.
     */
    private ArrayList<PatientBean> allPatients;
    private PatientListAdapter adapter;

    private StickyGridHeadersGridView gvPatients;
    private SideBar sideBar;
    private TextView editMenu;
    private ImageView addPatientMenu;
    private Context mContext;

    /**
     * Row holder and adapter position of the patient being deleted, set when a delete starts and
     * read by doInBackground and onSuccess; releaseDeleteRelative resets both.
     */
    private PatientListAdapter.ViewHolder deleteVH;
    private int deletPos=0;
    private TextView actionBarTitle;

    private LinearLayout mEmptyPatientPictureView;
    private TextView tv_no_picture;

    /**
     * The arguments bundle is empty; the fragment takes its data from PatientsManager instead.
     */
    public static PatientListFragment newInstance() {
        Bundle args = new Bundle();
        PatientListFragment fragment = new PatientListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.frag_patient, container, false);
        // initView must run after mContentView is inflated, since every view lookup goes through
        // it.
        initView();
        return mContentView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView in the fragment lifecycle, so mContext is ready when
        // initPatientsUIData reads resources from it.
        mContext = getActivity();
    }

    private void initView() {
        mEmptyPatientPictureView = mContentView.findViewById(R.id.no_picture_resource);
        tv_no_picture = mContentView.findViewById(R.id.tv_no_picture);
        gvPatients = mContentView.findViewById(R.id.gv_patient_list);
        sideBar = mContentView.findViewById(R.id.patient_sider);
        sideBar.refreshFontSize();
        editMenu = mContentView.findViewById(R.id.patient_edit_menu);
        addPatientMenu = mContentView.findViewById(R.id.pl_add_patient);
        actionBarTitle = mContentView.findViewById(R.id.pl_actionBar_title);
        allPatients = new ArrayList<>();
        // getPatients() returns a map, so its values come in no set order; initPatientsUIData
        // sorts them.
        allPatients.addAll(PatientsManager.getInstance().getPatients().values());
        initPatientsUIData();
    }

    /**
     * Clears the pending delete; a null deleteVH is what onSuccess checks, because position 0 is
     * also a real row.
     */
    public void releaseDeleteRelative(){
        deleteVH=null;
        deletPos=0;
    }

    private void initPatientsUIData() {
        // With no patients the no-patients message is shown, but the adapter and listeners are
        // still set up so later additions can appear.
        if (allPatients.size() == 0) {
            tv_no_picture.setText(mContext.getResources().getString(R.string.no_patient));
            mEmptyPatientPictureView.setVisibility(View.VISIBLE);
        }else {
            mEmptyPatientPictureView.setVisibility(View.GONE);
        }
        // Sorting comes before the side bar and adapter receive the list, since both take their
        // letter sections from its order.
        SortUtil.sortPatients(allPatients);
        sideBar.setDatas(allPatients);
        adapter = new PatientListAdapter(mContext, allPatients, sideBar);
        adapter.setOnItemDeleteListener(deleteListener);
        gvPatients.setAdapter(adapter);
        adapter.setOnItemClick(new PatientListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {

                // In edit mode a tap on a row does nothing, so it cannot open details while the
                // delete menu is showing.
                if (!adapter.isShowDeleteMenu()) {
                    Intent detailIntent = new Intent(mContext, PatientDetailsActivity.class);
                    detailIntent.putExtra("patient", adapter.getItem(position));
                    startActivityForResult(detailIntent, REQUEST_UPDATE_PATIENTS);
                }
            }
        });
        editMenu.setOnClickListener(this);
        addPatientMenu.setOnClickListener(this);
        initSearchView();
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Only the first character of the touched letter is used to find the first patient
                // row of that section.
                int positionForSection = adapter.getPositionForSection(s.charAt(0));
                Log.d("tag", "------------------>positionForSection:" + positionForSection);
                // The grid also holds one header row per letter, so add the headers above that
                // letter's header to reach it in the grid's positions.
                int headers = 0;
                // Worked example: with two A patients and three B patients, touching B gives
                // positionForSection 2. The loop counts one header change at i=2, so the grid
                // selects 3, which is B's header after A's header and two rows.
                for (int i = 1; i <= positionForSection; i++) {
                    if (adapter.getHeaderId(i) != adapter.getHeaderId(i - 1)) headers++;
                }
                gvPatients.setSelection(positionForSection + headers);
            }
        });
    }

    private void initSearchView() {
        searchView = mContentView.findViewById(R.id.patient_search_view);
        editSearch = mContentView.findViewById(R.id.edit_search_view);
        btnCancelSearch = mContentView.findViewById(R.id.patient_cancel_search);
        toolbar_patient= mContentView.findViewById(R.id.toolbar_patient);
        rootView= mContentView.findViewById(R.id.patient_list_rt);

        editSearch.setOnClickListener(this);
        // The box is not focusable at first, so the first tap reaches onClick and enters search
        // mode rather than going straight to editing.
        editSearch.setFocusable(false);
        editSearch.setSelected(false);
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Filtering runs on every text change against allPatients, the full list, not the
                // adapter's current list, so deleting characters widens the result again.
                filterPatients(charSequence.toString());

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editSearch.setOnClickListener(this);
        btnCancelSearch.setOnClickListener(this);

    }

    private void filterPatients(String s) {
        // Matches go into a new list each time, so allPatients itself never shrinks while searching.
        List<PatientBean> tempPatient = new ArrayList<>();
        for (int i = 0; i < allPatients.size(); i++) {
            PatientBean patient = allPatients.get(i);

            // FilterManager decides each match, and the loop keeps allPatients' order, so the
            // results stay sorted.
            boolean matched = FilterManager.filterPatient(patient, s);

            if (matched) {
                tempPatient.add(patient);
            }
        }
        // Only the adapter's list changes here; the side bar keeps the letters of the full list
        // while filtering.
        adapter.setData(tempPatient);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sorted list is rebuilt for the search snapshot, the side bar and the adapter alike.
        if (!PatientsManager.getInstance().isDataNewest()) {
            allPatients = new ArrayList<>(PatientsManager.getInstance().getPatients().values());
            SortUtil.sortPatients(allPatients);
            sideBar.setDatas(allPatients);
            adapter.setData(allPatients);
        }
    }

    @Override
    protected void grantPermission(Boolean granted, String permission) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_search_view:
                // Entering search turns off the delete menu and slides the whole layout up by the
                // toolbar's height.
                if (!isSearchMode) {
                    isSearchMode = true;
                    editSearch.setCenter(false);
                    editSearch.setFocusable(true);
                    editSearch.setFocusableInTouchMode(true);
                    editSearch.requestFocus();
                    editSearch.findFocus();
                    adapter.setShowDeleteMenu(false);
                    // The offset is the toolbar's height at the moment of the tap; cancel uses the
                    // same expression, so the reverse animation returns to the start.
                    AnimationUtil.startTranslateAnimation(rootView,-toolbar_patient.getHeight());
                    btnCancelSearch.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.patient_cancel_search:
                if (isSearchMode) {
                    searchView.requestFocus();
                    isSearchMode = false;
                    // Clearing the text fires onTextChanged, which filters with an empty string
                    // before the adapter is reset below.
                    editSearch.setText("");
                    editSearch.setCenter(true);
                    btnCancelSearch.setFocusable(true);
                    editSearch.setSelected(false);
                    searchView.performClick();
                    editSearch.setFocusable(false);
                    AnimationUtil.startReverseTranslateAnimation(rootView,-toolbar_patient.getHeight());
                    btnCancelSearch.setVisibility(View.GONE);
                    // Resets the adapter to a fresh copy of the manager's patients rather than to
                    // allPatients.
                    adapter.setData(new ArrayList<>(PatientsManager.getInstance().getPatients().values()));
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.patient_edit_menu:
                // The label names the action the next tap will take: Done while the delete menu
                // shows, Edit otherwise.
                if (adapter.isShowDeleteMenu()) {
                    adapter.setShowDeleteMenu(false);
                    editMenu.setText(mContext.getResources().getString(R.string.edit));
                } else {
                    adapter.setShowDeleteMenu(true);
                    editMenu.setText(mContext.getResources().getString(R.string.done));
                }
                break;
            case R.id.pl_add_patient:
                // Without a login the host activity is finished instead of opening the add screen.
                if (LoginUtil.checkIsLogined(mContext)) {
                    Intent addIntent = new Intent(mContext, AddPatientActivity.class);
                    addIntent.putExtra("is_add_patient_mode", true);
                    startActivityForResult(addIntent, REQUEST_ADD_NEW_PATIENT);
                } else {
                    getActivity().finish();
                }
                break;
        }
    }


    PatientListAdapter.OnItemDeleteListener deleteListener = new PatientListAdapter.OnItemDeleteListener() {
        @Override
        public void onItemDelete(PatientListAdapter.ViewHolder v, int position) {
            checkNetWork();
            DialogUtil.show(mContext,"正在删除中...");
            // Holder and position are stored before request() so doInBackground and onSuccess find
            // the same row; showLoadResult closes the progress dialog on either outcome.
            deleteVH=v;
            deletPos=position;
            request(REQUEST_DELETE_PATIENT);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches on resultCode, not requestCode, so the returning screen must finish with
        // REQUEST_ADD_NEW_PATIENT or REQUEST_UPDATE_PATIENTS as its result code for the list to
        // reload.
        switch (resultCode) {
            case REQUEST_ADD_NEW_PATIENT:
                // After an add, the list reloads only when the manager reports its data as not
                // newest, and the empty placeholder is hidden if it was showing.
                if (!PatientsManager.getInstance().isDataNewest()) {
                    ArrayList<PatientBean> patientBeen = new ArrayList<>(PatientsManager.getInstance().getPatients().values());
                    adapter.setData(patientBeen);
                    allPatients = patientBeen;
                    sideBar.setDatas(allPatients);
                    if (mEmptyPatientPictureView.getVisibility() == View.VISIBLE) {
                        mEmptyPatientPictureView.setVisibility(View.GONE);
                    }
                }
                break;
            case REQUEST_UPDATE_PATIENTS:
                Log.d("tag", "------patient:" + allPatients.toString());
                // An update reloads from the manager every time, whatever isDataNewest() says.
                ArrayList<PatientBean> patientBeen = new ArrayList<>(PatientsManager.getInstance().getPatients().values());
                adapter.setData(patientBeen);
                allPatients = patientBeen;
                sideBar.setDatas(allPatients);
                break;
        }
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        Object result = null;
        switch (requestCode){
            case REQUEST_DELETE_PATIENT:
                // deletPos indexes the adapter's current list, which during a search is the
                // filtered list, not allPatients; other request codes go to the base class.
                result=action.deletePatient(String.valueOf(adapter.getPatients().get(deletPos).getId()));
                break;
            default:
                result=super.doInBackground(requestCode, id);
                break;
        }
        return result;
    }


    @Override
    public void onSuccess(int requestCode, Object result) {
        switch (requestCode){
            case REQUEST_DELETE_PATIENT:
                final DeletePatientResponse response= (DeletePatientResponse) result;
                // Code 0 is handled as success. Any other code only closes the swipe and shows the
                // response message after the failure text.
                switch (response.getCode()){
                    case 0:
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (deleteVH!=null) {
                                    deleteVH.swipe.quickClose();
                                    // The bean is read before the adapter's list shrinks, so the
                                    // manager, the adapter and allPatients all drop the same
                                    // patient.
                                    PatientsManager.getInstance().deletePatient(adapter.getPatients().get(deletPos));
                                    // The search snapshot loses it too, unless it is the same list.
                                    allPatients.remove(adapter.getPatients().remove(deletPos));
                                    // The side bar gets a copy of the adapter's list after the
                                    // removal, so its letters match what the grid shows.
                                    sideBar.setDatas(new ArrayList<>(adapter.getPatients()));
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });

                        // showLoadResult posts its work to the UI thread itself, so it can be
                        // called here from whatever thread onSuccess runs on.
                        showLoadResult("删除成功");
                        releaseDeleteRelative();
                        break;
                    default:
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                deleteVH.swipe.quickClose();
                            }
                        });

                        showLoadResult("删除失败"+response.getMsg());
                        releaseDeleteRelative();
                        break;
                }
                break;
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        switch (requestCode){
            case REQUEST_DELETE_PATIENT:
                // keep the holder, releaseDeleteRelative() clears the field before the runnable runs
                final PatientListAdapter.ViewHolder failedVH = deleteVH;
                releaseDeleteRelative();
                showLoadResult("删除患者失败，请检查网络");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (failedVH != null) {
                            failedVH.swipe.quickClose();
                        }
                    }
                });
                break;
        }
    }

    /**
     * Closes the progress dialog and shows the text as a short toast; both run through
     * runOnUiThread, so callers on any thread can use it.
     */
    public void showLoadResult(final String result){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtil.close();
                Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

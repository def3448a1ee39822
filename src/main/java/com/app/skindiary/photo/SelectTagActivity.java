/*
 * Lets the user tag, annotate and assign a patient to a photo, then saves the result in one of
 * three ways chosen in onCreate. A newly captured or album-picked photo is written to local
 * storage and the database. A photo opened from a detail screen is updated and returned to the
 * caller. In filter mode only the chosen criteria are returned. Tags, the note and recorded voice
 * notes are gathered from the views into photo by updatePhoto. When the photo is backed up and the
 * network is usable, saving first uploads any local recordings one at a time, then sends the edit
 * to the server, and only on a success code saves locally as well.
 */
package com.app.skindiary.photo;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.app.skindiary.App;
import com.app.skindiary.R;
import com.app.skindiary.audio.AudioRecordButton;
import com.app.skindiary.audio.MediaManager;
import com.app.skindiary.base.BaseActivity;
import com.app.skindiary.bean.PatientBean;
import com.app.skindiary.bean.PhotoBean;
import com.app.skindiary.bean.Record;
import com.app.skindiary.db.DB;
import com.app.skindiary.login.OnDataListener;
import com.app.skindiary.manager.PhotosManager;
import com.app.skindiary.net.HttpException;
import com.app.skindiary.net.response.AddPhotoResponse;
import com.app.skindiary.patient.PatientListActivity;
import com.app.skindiary.photo.aliyunos.MyOSSManager;
import com.app.skindiary.photo.aliyunos.UploadListener;
import com.app.skindiary.utils.CameraUtil;
import com.app.skindiary.utils.Constant;
import com.app.skindiary.utils.DialogUtil;
import com.app.skindiary.utils.TakePhotoResultUtil;
import com.app.skindiary.widget.NoScrollListView;
import com.app.skindiary.widget.popup.EditTextPopupWindow;
import com.app.skindiary.widget.popup.OnEditPopupOkListener;
import com.app.skindiary.widget.tag.Tag;
import com.app.skindiary.widget.tag.TagListView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 标签选择
 */
public class SelectTagActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener, OnDataListener {

    /*添加标签*/
    private TextView tvAddTag;
    /*返回按钮*/
    private ImageView ivBack;
    /*标签选择--方式标签*/
    private TagListView tagModeList;
    /*标签选择--位置标签*/
    private TagListView tagPosList;
    /*标签选择--显示标签集合*/
    private TagListView tagTagList;
    /*标签选择--状态标签多选*/
    private TagListView tagStatusList;
    /*保存*/
    private TextView tvSave;
    /*标签数据集合*/
    private List<Tag> tags;
    /*方式数据集合*/
    private List<Tag> modeTags;
    /*状态数据集合*/
    private List<Tag> statusTags;
    /*位置数据集合*/
    private List<Tag> posTags;

    // 是否单张图片
    private boolean isSinglePhotoSaveMode = false;

    // 是否是直接查看图片信息
    private boolean isPhotoDetailResult = false;

    // 是否是图片筛选
    private boolean isGetTagFilterMode = false;
    /**
     * Set only at the end of onCreate, so anything that runs before that point sees null here.
     */
    private Context mContext;
    /**
     * Row that opens the patient picker; it is hidden in filter mode.
     */
    private RelativeLayout selectPatient;

    private TextView tvPatient; // 所属患者
    private EditTextPopupWindow editTextPopupWindow;
    private EditText editNote;  // 编辑照片备注
    /**
     * The photo being edited; onCreate sets it, and initAllTagData may replace it with the photo
     * held by PhotosManager.
     */
    private PhotoBean photo;
    private byte[] pBytes;      // 照片数据

    public static final int REQUEST_PATIENT_INFO = 0x33;

    private boolean isPickFromAlbum = false;        // 是否是从相册选取

    /**
     * Patient name written back into photo by updatePhoto; it is seeded from photo in
     * updateUIByMode and replaced when a patient is picked.
     */
    private String patientName = "";

    private AudioRecordButton mBtnSpeak;    	// 录音提示按钮
    private NoScrollListView mLvRecord;
    private RecordListAdapter mAdapter;
    private ScrollView mScrollView;
    /**
     * Request code for the server edit; doInBackground runs it and onSuccess handles its response.
     */
    private static final int REQUEST_EDIT_PHOTO = 0x0b;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_select_tag);

        // Pending captured photos or the album start code SELECT_TAG_PICK_FROM_ALBUM_SINGLE_PHOTO
        // select single-photo save mode. A missing extra defaults to SELECT_TAG_SAVE_SINGLE_PHOTO,
        // which is not album mode. Only one of the three mode flags is ever set.
        if((TakePhotoResultUtil.getInstance().getPhotoResultsTemp() != null
                && TakePhotoResultUtil.getInstance().getPhotoResultsTemp().size() > 0)
            || getIntent().getIntExtra("start_select_tag_mode", Constant.SELECT_TAG_SAVE_SINGLE_PHOTO) == Constant.SELECT_TAG_PICK_FROM_ALBUM_SINGLE_PHOTO) {
            photo = new PhotoBean();
            isSinglePhotoSaveMode = true;
            if(getIntent().getIntExtra("start_select_tag_mode", Constant.SELECT_TAG_SAVE_SINGLE_PHOTO) == Constant.SELECT_TAG_PICK_FROM_ALBUM_SINGLE_PHOTO) {
                isPickFromAlbum = true;
            } else {
                pBytes = TakePhotoResultUtil.getInstance().getPhotoResultsTemp().get(0);
            }
        } else if (getIntent().getBooleanExtra("photo_detail_is_for_result", false)) {
            isPhotoDetailResult = true;
            photo = getIntent().getParcelableExtra("photo");
        } else if(getIntent().getIntExtra("get_filter_mode", 0) == Constant.MODE_GET_FILTER){
            isGetTagFilterMode = true;
        }

        if (photo == null) {
            photo = new PhotoBean();
        }

        // Only a non-empty patient id is looked up; the stored name and id are kept only when the
        // database row's id equals the parsed id. A null name becomes "" and an id of 0 becomes
        // "".
        try {
            if (photo.getPatientId() != null && !photo.getPatientId().equals("")) {
                PatientBean p = DB
                        .getInstance(mContext)
                        .queryPatientData(
                                Integer.parseInt(photo.getPatientId()));
                if (p != null
                        && p.getId() == Integer
                        .parseInt(photo.getPatientId())) {
                    photo.setPatient(p.getPatientName() == null ? "" : p
                            .getPatientName());
                    photo.setPatientId(p.getId() == 0 ? "" : p.getId() + "");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        mContext = this;
        initView();
    }


    @Override
    protected void grantPermission(Boolean result, String permissionRequest) {

    }

    /**
     * 初始化控件
     */
    private void initView() {
        ivBack = findViewById(R.id.st_iv_back);
        tvAddTag = findViewById(R.id.ast_tv_get_tag);
        tvSave = findViewById(R.id.st_save);
        editNote = findViewById(R.id.ast_et_note);
        mScrollView = findViewById(R.id.scrollView);
        ivBack.setOnClickListener(this);
        tvAddTag.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        selectPatient = findViewById(R.id.ast_select_patient);
        tvPatient = findViewById(R.id.ast_patient);
        editTextPopupWindow = new EditTextPopupWindow(this, new OnEditPopupOkListener() {

            @Override
            public void onEditPopupOk() {

                // The OK button adds a tag only while fewer than two custom tags exist, and resets
                // the add/cancel label first.
                if(tagTagList.getTags().size() < 2) {
                    tvAddTag.setText(getResources().getString(R.string.add));
                    addTag();

                }
            }
        });
        editTextPopupWindow.setOnKeyBoardOkListener(this);
        // However the popup closes, this restores the show flag and the "add" label, so the add
        // button and showGetTagPopup stay in step with the popup.
        editTextPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                editTextPopupWindow.setShow(false);
                tvAddTag.setText(getResources().getString(R.string.add));
            }
        });

        mBtnSpeak = findViewById(R.id.btn_speak);
        mBtnSpeak.setAudioFinishRecorderListener(new AudioRecordButton.AudioFinishRecorderListener() {
            @Override
            public void onFinished(float seconds, String filePath) {
                File file = new File(filePath);
                // A recording is listed only if its file exists. Seconds are truncated, so 3.7 s
                // is stored as 3.
                if (file.exists()) {
                    Record record = new Record();
                    record.setDuration((int) seconds);
                    record.setUri(filePath);
                    record.setName(file.getName());
                    mAdapter.addItem(record);
                    // Scrolls after a 500 ms delay so the list can lay out the new row first;
                    // fullScroll then reaches the real bottom.
                    mScrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }, 500);
                }
            }
        });

        mLvRecord = findViewById(R.id.lv_record);
        mAdapter = new RecordListAdapter(this);
        mLvRecord.setAdapter(mAdapter);
        // Voice notes already on the photo are shown as-is; the adapter works on the photo's own
        // record list from here on.
        if (photo.getRecordList() != null) {
            if(photo.getRecordList().size() == 1) {
                Log.i("ttt", photo.getRecordList().get(0).getUri());
            }
            mAdapter.setData(photo.getRecordList());
        }
        mLvRecord.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MediaManager.playSound(mAdapter.getItem(position).getUri(), new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {

                    }
                });
            }
        });
        mLvRecord.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                new MaterialDialog.Builder(mContext)
                        .title("注意")
                        .content("确定删除该语音备注吗？")
                        .positiveText("删除")
                        .negativeText("取消")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // Removes the clicked position from the photo's record list and
                                // hands that list back to the adapter so the rows redraw.
                                if (photo.getRecordList() != null) {
                                    photo.getRecordList().remove(i);
                                }

                                mAdapter.setData(photo.getRecordList());
                            }
                        })
                        .show();
                return true;
            }
        });

        initTagList();
    }

    /**
     * 根据模式更新界面
     */
    private void updateUIByMode() {
        patientName = photo.getPatient();
        // Filter mode allows one custom tag and hides the patient and note fields. Edit mode
        // allows two custom tags, which matches the fewer-than-two checks on the add paths.
        if(isGetTagFilterMode) {    // 筛选模式
            tvSave.setText(getResources().getString(R.string.ok));
            selectPatient.setVisibility(View.GONE);
            editNote.setVisibility(View.GONE);
            tagTagList.setMaxNumber(1);
        } else {
            tvSave.setText(getResources().getString(R.string.save));
            selectPatient.setVisibility(View.VISIBLE);
            editNote.setVisibility(View.VISIBLE);
            tagTagList.setMaxNumber(2);
        }
    }

    /**
     * 初始化标签数据
     */
    private void initTagList() {
        tagModeList = findViewById(R.id.ast_mode_tag_select);
        tagPosList = findViewById(R.id.ast_pos_tag_select);
        tagTagList =  findViewById(R.id.ast_tag_choose);
        tagStatusList =  findViewById(R.id.ast_status_tag_select);
        // Status tags and custom tags allow several selections. Mode and position keep single
        // selection, which updatePhoto reads with getSingleString.
        tagStatusList.setSingleSelect(false);
        tagTagList.setDeleteMode(true);
        tagTagList.setSingleSelect(false);
        // Must follow the findViewById calls above, because updateUIByMode sets the maximum on
        // tagTagList.
        updateUIByMode();

        selectPatient.setOnClickListener(this);
        tvPatient.setOnClickListener(this);

        // The four lists are created empty here and then filled by initAllTagData; calling it
        // earlier would add to null lists.
        tags = new ArrayList<>();
        modeTags = new ArrayList<>();
        statusTags = new ArrayList<>();
        posTags = new ArrayList<>();
        initAllTagData();

        if(!isGetTagFilterMode){
            editNote.requestFocus();
        }

    }


    /**
     * 初始化所有数据
     */
    private void initAllTagData() {

        // A photo held by PhotosManager takes precedence over the one built in onCreate.
        if(PhotosManager.getInstance().getCheckPhoto() != null) {
            photo = PhotosManager.getInstance().getCheckPhoto();
        }

        tvPatient.setText("患者    "
                + (photo.getPatient() == null ? ""
                : photo.getPatient()));
        if(photo.getTag() != null) {
            // Each non-empty tag string becomes a checked custom tag whose id is its array index;
            // for {"a","","b"} the ids are 0 and 2.
            for(int i = 0; i < photo.getTag().length; i ++) {
                if(!photo.getTag()[i].equals("")) {
                    Tag t = new Tag();
                    t.setId(i);
                    t.setChecked(true);
                    t.setTitle(photo.getTag()[i]);
                    tags.add(t);
                }

            }

        }

        // One tag is built per entry in MODE_TAGS. It is checked only when its title equals the
        // photo's mode, and never in filter mode, so filtering starts with nothing selected.
        for (int i = 0; i < Constant.MODE_TAGS.length; i++) {
            Tag t = new Tag();
            t.setId(i);
            if(photo.getPhotoMode() != null) {
                if(Constant.MODE_TAGS[i].equals(photo.getPhotoMode()) && (!isGetTagFilterMode)) {
                    t.setChecked(true);
                } else {
                    t.setChecked(false);
                }
            } else {
                t.setChecked(false);
            }

            t.setTitle(Constant.MODE_TAGS[i]);
            modeTags.add(t);
        }

        for (int i = 0; i < Constant.STATUS_TAGS.length; i++) {
            Tag t = new Tag();
            t.setId(i);
            t.setChecked(false);
            if(photo.getPhotoStatusStrings() != null) {
                // Status strings hold indices, not titles: {"0","2"} checks the first and third
                // STATUS_TAGS entries. Filter mode leaves all unchecked.
                for(int j = 0; j < photo.getPhotoStatusStrings().length; j ++) {
                    if((i + "").equals(photo.getPhotoStatusStrings()[j]) && (!isGetTagFilterMode)) {
                        t.setChecked(true);
                    }
                }
            } else {
                t.setChecked(false);
            }

            t.setTitle(Constant.STATUS_TAGS[i]);
            statusTags.add(t);
        }

        // Position tags follow the same rule as mode tags, matching each title against the photo's
        // sick part.
        for (int i = 0; i < Constant.POSITION_TAGS.length; i++) {
            Tag t = new Tag();
            t.setId(i);
            if(photo.getSickPart() != null) {
                if(Constant.POSITION_TAGS[i].equals(photo.getSickPart()) && (!isGetTagFilterMode)) {
                    t.setChecked(true);
                } else {
                    t.setChecked(false);
                }
            } else {
                t.setChecked(false);
            }

            t.setTitle(Constant.POSITION_TAGS[i]);
            posTags.add(t);
        }

        tagTagList.setTags(tags);
        tagModeList.setTags(modeTags);
        tagPosList.setTags(posTags);
        tagStatusList.setTags(statusTags);
        editNote.setText(photo.getBackupNote());
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.st_iv_back:
                finish();
                break;

            case R.id.ast_tv_get_tag:
                // With two custom tags the button does nothing. Otherwise, in the "add" state it
                // toggles the popup and switches to "cancel"; in the "cancel" state it only
                // restores the label.
                if(tagTagList.getTags().size() < 2) {
                    if(tvAddTag.getText().toString().equals(getResources().getString(R.string.add))) {
                        showGetTagPopup();
                        tvAddTag.setText(getResources().getString(R.string.cancel));
                    } else {
                        tvAddTag.setText(getResources().getString(R.string.add));
                    }
                }
                break;

            case R.id.ast_patient:
            case R.id.ast_select_patient:

                Intent pIntent = new Intent(this, PatientListActivity.class);
                pIntent.putExtra("is_select_patient_mode", true);
                // The result is matched on resultCode REQUEST_SELECT_PATIENT in onActivityResult,
                // not on this request code. The patient list must therefore finish with that result
                // code and a "patient" extra.
                startActivityForResult(pIntent, Constant.REQUEST_SELECT_PATIENT);

                break;

            case R.id.st_save:
                // The progress dialog opened here is closed by savePhotoInfo, showLoadResult or
                // onSuccess, whichever ends the save.
                DialogUtil.show(this, "保存中...");
                updatePhoto();
                // A server round-trip is used only for a photo marked backed up, with a non-zero
                // id and a usable network; every other case saves locally at once.
                if (photo.getIsBackUp().equals("true") && photo.getId() != 0 && checkNetWorkvalid()) {
                    uploadAndSave();
                } else {
                    savePhotoInfo();
                }
                break;
        }
    }

    /**
     * Position of the record currently being uploaded. It starts at -1 and is never reset here, so
     * each call to uploadAndSave resumes after the last record it uploaded; a failed upload steps
     * it back, so the next save tries that record again.
     */
    private int mCurUploadRecordIndex = -1;
    // 依次上传尚未上传的录音，全部完成后提交照片信息
    private void uploadAndSave() {
        // Skips records whose URI already contains "http". For [remote, local, local] starting at
        // -1, the index becomes 0, then 1 at the first local record, which is uploaded; the next
        // call uploads index 2; the call after that reaches 3, past the last index, and sends the
        // edit.
        mCurUploadRecordIndex++;
        for (int i = mCurUploadRecordIndex; i < mAdapter.getData().size(); i++) {
            if (mAdapter.getData().get(i).getUri().contains("http")) {
                mCurUploadRecordIndex++;
            } else {
                break;
            }
        }

        if (mCurUploadRecordIndex <= mAdapter.getCount() - 1) {
            MyOSSManager.getInstance()
                    .uploadFile(mAdapter.getData().get(mCurUploadRecordIndex).getUri(), new UploadListener() {
                        @Override
                        public void onSuccess(String url) {
                            // Replaces the local path with the returned URL, so a later save skips
                            // this record, then recurses to the next one.
                            Record r = mAdapter.getData().get(mCurUploadRecordIndex);
                            r.setUri(url);
                            mAdapter.getData().set(mCurUploadRecordIndex, r);
                            uploadAndSave();
                        }

                        @Override
                        public void onFail() {
                            // The next save tries this record again.
                            mCurUploadRecordIndex--;
                            showLoadResult("上传失败");
                        }
                    });
        } else {
            // Reached once no local recordings remain; the photo is then sent to the server with
            // all record URIs remote.
            request(REQUEST_EDIT_PHOTO);
        }
    }

    // 保存照片信息
    private void savePhotoInfo() {
        // The adapter's records, including any URLs swapped in by uploadAndSave, become the
        // photo's record list before any branch saves.
        photo.setRecordList(mAdapter.getData());

        if(isSinglePhotoSaveMode) {
            if(isPickFromAlbum) { // 从相册选择
                final Date d = new Date();
                final DB db = App.getDb();
                // The file name is the formatted date plus a random int, so two picks with the
                // same timestamp get different names.
                final String pName = Constant.SIMPLE_DATE_FORMATER.format(d) + CameraUtil.random.nextInt();
                final String pTime = Constant.SIMPLE_DATE_FORMATER.format(d);
                final String newPath = CameraUtil.generatePath(CameraUtil
                        .checkPatientPhotoPathExist(), pName);
                // The album file is copied into the patient photo folder, and a fresh PhotoBean is
                // filled from photo for the new path, name and time.
                CameraUtil.copyPhoto(getIntent().getStringExtra("file_path"), newPath);
                PhotoBean p = new PhotoBean();
                CameraUtil.updatePhotoInfo(photo, pName, newPath, pTime, p);

                // saveRecord returns -1 on failure. The activity then stays open with a toast, so
                // the user can retry.
                if(db.saveRecord(p) != -1) {
                    CameraUtil.sendUpdatePhotoMediaBroadCast(new File(newPath));
                    DialogUtil.close();
                    finish();
                } else {
                    DialogUtil.close();
                    Toast.makeText(App.getAppContext(), "保存图片失败，请重试", Toast.LENGTH_SHORT)
                            .show();
                }

            } else {
                try {
                    long insertId = CameraUtil.SavePhoto(Constant.SIMPLE_DATE_FORMATER, pBytes, CameraUtil
                            .checkPatientPhotoPathExist(), photo);
                    // Pending captures are cleared once SavePhoto returns, whatever id it gives.
                    // An IOException skips this, so the capture stays pending.
                    TakePhotoResultUtil.getInstance().clearPhotos();
                    if(insertId != -1) {
                        DialogUtil.close();
                        finish();
                    } else {
                        DialogUtil.close();
                        Toast.makeText(App.getAppContext(), "保存图片失败，请重试", Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (IOException e) {
                    DialogUtil.close();
                    Toast.makeText(App.getAppContext(), "保存图片失败，请重试", Toast.LENGTH_SHORT).show();
                }
            }
        } else if(isPhotoDetailResult) {
            try {
                PhotosManager.getInstance().updatePhoto(photo);
                Intent data = new Intent();
                data.putExtra("photo", (Parcelable) photo);
                // Result code 1 returns an edited photo; REQUEST_TAG_FILTER below returns filter
                // criteria. Callers tell the two modes apart by these codes.
                setResult(1, data);
                DialogUtil.close();
                finish();
            } catch (Exception e) {
                DialogUtil.close();
                Toast.makeText(App.getAppContext(), "更新信息失败，请重试", Toast.LENGTH_SHORT).show();
            }
        } else if(isGetTagFilterMode) {
            Intent data = new Intent();
            data.putExtra("photo", (Parcelable) photo);
            // Returns the photo only as a holder of the chosen tags, mode, position and status for
            // the caller to filter by.
            setResult(PhotoFragment.REQUEST_TAG_FILTER, data);
            DialogUtil.close();
            finish();
        }

    }

    /**
     * 显示获得标签页面
     */
    private void showGetTagPopup() {
        // Toggles the popup: a second call while it is showing dismisses it.
        if (!editTextPopupWindow.isShow()) {
            editTextPopupWindow.Show(tvAddTag);
        } else {
            editTextPopupWindow.Dismiss(mContext, tvAddTag);
        }
    }

    // 根据界面选择更新照片信息
    private void updatePhoto() {
        String tag = "";
        String statusTag = "";
        StringBuilder sb = new StringBuilder();
        // Joins custom tag titles with commas and drops the trailing one: titles a and b give
        // "a,b", and no tags give "".
        for (int i = 0; i < tagTagList.getTags().size(); i++) {
            sb.append(tagTagList.getTags().get(i).getTitle()).append(",");
        }

        if (sb.length() > 0) {
            tag = sb.toString().substring(0, sb.length() - 1);
        }
        sb.delete(0, sb.length());

        StringBuilder sb1 = new StringBuilder();
        // Joins the ids of selected status tags, which initAllTagData set to their STATUS_TAGS
        // indices. Selecting the first and third gives "0,2". One selection such as "1," already
        // has length 2, so the check below passes for any selection.
        for (int i = 0; i < tagStatusList.getSelectTags().size(); i++) {
            sb1.append(tagStatusList.getSelectTags().get(i).getId())
                    .append(",");
        }

        if (sb1.length() > 1) {
            statusTag = sb1.toString().substring(0,
                    sb1.length() - 1);
        }


        photo.setTag(tag);
        // getSingleString supplies the single selected mode and position; these feed the equality
        // checks in initAllTagData next time.
        photo.setPhotoMode(tagModeList.getSingleString());
        photo.setSickPart(tagPosList.getSingleString());
        photo.setPhotoStatus(statusTag);
        photo.setBackupNote(editNote.getText().toString());
        photo.setPatient(patientName);
        // Only the day is kept, in yyyy-MM-dd form.
        photo.setUpdateTime(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Handles Enter only on key up, so one press adds one tag. Enter is consumed even when the
        // text is empty; other keys pass through.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            if(editTextPopupWindow.getText().equals("")) {
                Toast.makeText(App.getAppContext(), "内容不能为空", Toast.LENGTH_SHORT).show();
            } else {
                addTag();
            }
            return true;
        } else {
            return false;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 患者更新
        switch(resultCode) {

            case Constant.REQUEST_SELECT_PATIENT:
                // Assumes data and its patient extra are present whenever this is the result code.
                PatientBean p = data.getParcelableExtra("patient");
                // The label shows the patient name and, in colour #1e1e1e, getPatientId, while
                // photo stores getId as its patient id.
                String s = "患者    " + p.getPatientName()
                        + "<font color='#1e1e1e'>    ("
                        + p.getPatientId() + ")</font>";
                patientName = p.getPatientName();
                tvPatient.setText(Html
                        .fromHtml(s));
                photo.setPatientId(p.getId() + "");
                photo.setPatient(p.getPatientName());
                break;

            default:
                break;
        }

    }
    /**
     * 添加标签
     */
    private void addTag() {
        // A typed tag is added already checked. dismiss fires the dismiss listener, which restores
        // the "add" label.
        Tag t = new Tag();
        t.setChecked(true);
        t.setTitle(editTextPopupWindow.getText());
        tagTagList.addTag(t);
        editTextPopupWindow.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared player so a voice note still playing stops with the screen.
        MediaManager.release();
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        switch (requestCode) {
            // Sends the current photo, with uploaded record URLs, to the server through the
            // inherited action; onSuccess or onFailure receives the outcome.
            case REQUEST_EDIT_PHOTO: {
                Log.d("tag", "----------------->" + photo.getId());
                return action.editPhoto(photo);
            }
            default:
                break;
        }

        // Other request codes are left to the base class.
        return super.doInBackground(requestCode, id);
    }

    //编辑照片信息-server
    @Override
    public void onSuccess(int requestCode, Object result) {
        switch (requestCode) {
            case REQUEST_EDIT_PHOTO: {
                AddPhotoResponse ar = (AddPhotoResponse) result;
                switch (ar.getCode()) {
                    // Code 0 means the server accepted the edit. The photo is rebuilt from the
                    // views and saved through the same local path as an offline save; other codes
                    // close the dialog and report failure.
                    case 0:
                        showLoadResult("保存成功");
                        updatePhoto();
                        savePhotoInfo();
                        break;
                    default: {
                        DialogUtil.close();
                        showLoadResult("保存失败");

                    }
                }

                break;
            }
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        // Record uploads are not rolled back; the URLs already swapped in stay on the adapter's
        // records.
        showLoadResult("保存失败");
    }

    public void showLoadResult(final String result) {
        // Posted to the UI thread because it is called from upload and network callbacks; the
        // dialog and toast must be touched there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtil.close();
                Toast.makeText(App.getAppContext(), result, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

/*
 * Shows the photos just taken, read from the shared TakePhotoResultUtil store, and lets the user
 * keep or save them. With one photo it shows a single image and a save button that opens tag
 * selection. With more it shows a checkable grid backed by SkinDiaryPhotoGridAdapter, where
 * checked photos can be deleted, and saving opens a popup whose choices save in the background or
 * open a patient screen. initView must run before showPic, because it sets isSinglePhoto, which
 * decides what showPic fills; onNewIntent reloads the store and repeats both steps.
 */
package com.app.skindiary.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.skindiary.R;
import com.app.skindiary.asynctask.SavePhotoAsyncTask;
import com.app.skindiary.patient.AddPatientActivity;
import com.app.skindiary.patient.PatientListActivity;
import com.app.skindiary.photo.SelectTagActivity;
import com.app.skindiary.utils.Constant;
import com.app.skindiary.utils.TakePhotoResultUtil;
import com.app.skindiary.utils.other.ImageUtils;
import com.app.skindiary.widget.popup.SkiaryPopupWindow;

import java.util.ArrayList;
import java.util.List;

public class ShowTakePhotoResultActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView resultSinglePhoto, resultBck;
    private Button resultAdd, resultDel;
    private GridView resultGv;
    private TextView resultSave, resultCancel;
    private Context mContext;
    /**
     * isSinglePhoto is set by initView from the photo count and read by showPic to choose between
     * the single image and the grid.
     */
    private boolean isSinglePhoto=true,isShowSelectMode=false;
    private SkinDiaryPhotoGridAdapter adapter;
    private SkiaryPopupWindow popupWindow;
    /**
     * Local copy of the store's photo bytes: the layout and the single preview are decided from
     * it, while save and delete go through the store and the adapter.
     */
    private ArrayList<byte[]> mPhotoBytes;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_show_take_photo_result);

        // This copy is handed to the adapter as the same list object, so the grid shows these items
        // until a delete gives the adapter a new list.
        mPhotoBytes = new ArrayList<byte[]>();
        mPhotoBytes.addAll(TakePhotoResultUtil.getInstance().getPhotoResultsTemp());

        mContext = this;

        adapter = new SkinDiaryPhotoGridAdapter(mContext, mPhotoBytes);
        //最后预览可选择
        adapter.setIsCheckMode(true);
        initView();
        showPic();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The store holds every photo taken so far, so its list replaces what is held; then the
        // popup, listeners and layout are rebuilt for the new count.
        mPhotoBytes.clear();
        mPhotoBytes.addAll(TakePhotoResultUtil.getInstance().getPhotoResultsTemp());
        initView();
        showPic();
    }

    /**
     * 初始化控件
     */
    private void initView() {

        popupWindow = new SkiaryPopupWindow(mContext);
        popupWindow.setOnClickLisener(this);

        resultCancel = findViewById(R.id.result_cancel);
        resultSave = findViewById(R.id.result_save_photo);
        resultSinglePhoto = findViewById(R.id.result_single_photo);
        resultBck = findViewById(R.id.result_back);
        resultAdd = findViewById(R.id.result_btn_add);
        resultDel = findViewById(R.id.result_btn_dl);

        resultAdd.setOnClickListener(this);
        resultDel.setOnClickListener(this);
        resultCancel.setOnClickListener(this);
        resultSave.setOnClickListener(this);
        resultBck.setOnClickListener(this);

        // grid view
        resultGv = findViewById(R.id.resultGv);

        // Example: with 3 photos the single image and cancel are hidden, back, grid and delete are
        // shown, and save reads as done; exactly 1 photo gives the reverse; 0 photos matches
        // neither branch and leaves every view and isSinglePhoto as they were.
        if (mPhotoBytes.size() > 1) {

            isSinglePhoto = false;
            resultBck.setVisibility(View.VISIBLE);
            resultCancel.setVisibility(View.GONE);
            resultSinglePhoto.setVisibility(View.GONE);
            resultSave.setText(getResources().getString(R.string.done));
            resultGv.setVisibility(View.VISIBLE);
            resultDel.setVisibility(View.VISIBLE);

        } else if (mPhotoBytes.size() == 1) {

            isSinglePhoto = true;
            resultBck.setVisibility(View.GONE);
            resultCancel.setVisibility(View.VISIBLE);
            resultSinglePhoto.setVisibility(View.VISIBLE);
            resultSave.setText(getResources().getString(R.string.save_photo));
            resultGv.setVisibility(View.GONE);
            resultDel.setVisibility(View.GONE);
        }
    }

    /**
     * 显示照片
     */
    private void showPic() {

        // Only the first entry is decoded, since the single layout is chosen only when the list
        // holds exactly one photo.
        if (isSinglePhoto) {

            Bitmap bitmap = ImageUtils.getBitmap(mPhotoBytes.get(0), 0);
            resultSinglePhoto.setImageBitmap(bitmap);
        } else {

            // Adapter, listener and data are set on every call, so after a new intent the grid is
            // bound to the reloaded list and setData resets every check to false.
            resultGv.setAdapter(adapter);
            resultGv.setOnItemClickListener(gvItemClickListener);

            adapter.setData(mPhotoBytes);
        }
    }

    /**
     * GridView的item的点击事件
     */
    private AdapterView.OnItemClickListener gvItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Toggles the check at the tapped position; the adapter redraws so the mark appears or
            // disappears.
            adapter.setIsCheckImage(i);
        }
    };

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.result_back:
                finish();
                break;
            case R.id.result_cancel:
                finish();
                break;
            case R.id.result_save_photo:

                // if more than one photo, show popup; otherwise go to tag selection. The store, which
                // a delete in the grid updates, holds the photos to save.
                if (TakePhotoResultUtil.getInstance().getPhotoResultsTemp().size() > 1) {
                    popupWindow.show(this);
                } else {
                    // The mode SELECT_TAG_SAVE_SINGLE_PHOTO is passed as is to SelectTagActivity.
                    mContext.startActivity(new Intent(mContext, SelectTagActivity.class)
                            .putExtra("start_select_tag_mode", Constant.SELECT_TAG_SAVE_SINGLE_PHOTO));
                    finish();
                }
                break;

            // continue taking photos
            case R.id.result_btn_add:
                // This screen is finished, so the camera takes its place rather than sitting on
                // top of it.
                startActivity(new Intent(this, CameraActivity.class));
                finish();
                break;
            // delete
            case R.id.result_btn_dl:
                // Only the adapter's list and the store change here; mPhotoBytes keeps its old
                // content, so the layout is not recomputed until a new intent reloads it.
                adapter.removeCheckedImage();
                break;

            // save photos to phone
            case R.id.poup_fast_save:

                // savePhotosToSDCard calls finish(), which only schedules the close, so dismissing
                // the popup afterwards still runs.
                savePhotosToSDCard();
                popupWindow.dismiss();
                break;

            // save to exist patient list
            case R.id.poup_save_as_exist_patient:
                popupWindow.dismiss();
                mContext.startActivity(new Intent(mContext, PatientListActivity.class)
                        .putExtra("is_choose_exist_patient_mode", true));
                finish();
                break;
            // save to new patient list
            case R.id.poup_save_as_new_patient:
                popupWindow.dismiss();
                mContext.startActivity(new Intent(mContext, AddPatientActivity.class));
                finish();
                break;
            default:
                break;
        }
    }

    private void savePhotosToSDCard() {
        // The store's list is saved, not mPhotoBytes, so it is the list the grid's delete last
        // handed to the store; the task receives the list directly and runs with no string
        // arguments.
        List<byte[]> photoResultsTemp = TakePhotoResultUtil.getInstance().getPhotoResultsTemp();
        SavePhotoAsyncTask asyncTask = new SavePhotoAsyncTask(photoResultsTemp);
        asyncTask.execute(new String[0]);
        finish();
    }
}

/*
 * Pages through a photo list with a ViewPager and PhotoDetailListAdapter, starting at a given
 * position. The compare button decodes the current photo's thumbnail into bytes and records that
 * photo in PhotosManager. It then opens CameraActivity in compare mode with those bytes and closes
 * this screen.
 */
package com.app.skindiary.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.skindiary.R;
import com.app.skindiary.base.BaseActivity;
import com.app.skindiary.bean.PhotoBean;
import com.app.skindiary.camera.CameraActivity;
import com.app.skindiary.manager.PhotosManager;
import com.app.skindiary.utils.CameraUtil;

import java.util.List;

public class PhotoDetailActivity extends BaseActivity implements View.OnClickListener {
    private ViewPager pdPager;
    private ImageView iv_back;
    private TextView tv_title, tv_compare;
    private PhotoDetailListAdapter adapter;
    private List<PhotoBean> photos;
    private int pos = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_photo_detail);

        // The list and start position are read only when the "bundle" extra exists, while
        // "position" itself is a top-level extra; without the bundle, photos stays null and pos
        // stays 0.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        if (bundle != null) {
            photos = bundle.getParcelableArrayList("photo_list");
            pos = getIntent().getIntExtra("position", 0);
        }

        initView();
    }

    private void initView() {

        pdPager = findViewById(R.id.pd_viewpager);
        iv_back = findViewById(R.id.pd_iv_back);
        tv_title = findViewById(R.id.pd_toolbar_title);
        tv_compare = findViewById(R.id.pd_compare_photo);

        adapter = new PhotoDetailListAdapter(getSupportFragmentManager(),photos);
        pdPager.setAdapter(adapter);
        // Set after the adapter so the requested page exists.
        pdPager.setCurrentItem(pos);

        iv_back.setOnClickListener(this);
        // onClick has no case for the title's id, so tapping the title does nothing.
        tv_title.setOnClickListener(this);
        tv_compare.setOnClickListener(this);
    }

    @Override
    protected void grantPermission(Boolean b, String pernission) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pd_compare_photo:
                Intent i = new Intent(this, CameraActivity.class);
                // The current page index is used to pick the photo, so the compare uses whichever
                // photo is showing.
                Bitmap bitmap = CameraUtil.fileToBitmap(photos.get(pdPager.getCurrentItem()).getThumbPath());
                byte[] bytes = CameraUtil.bitmapTobytes(bitmap);
                i.putExtra("compare_mode", true);
                i.putExtra("photo_take_bytes", bytes);
                PhotosManager.getInstance().setCheckPhoto(photos.get(pdPager.getCurrentItem()));
                startActivity(i);
                // Finishing here means leaving the camera does not return to this screen.
                finish();
                break;
            case R.id.pd_iv_back:
                finish();
                break;
        }
    }

}

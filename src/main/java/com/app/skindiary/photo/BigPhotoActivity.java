/*
 * Shows one photo full-screen in a zoomable PhotoView and closes on the back button. The photo
 * comes as a Parcelable extra and is loaded with Glide, using white as the placeholder and error
 * image.
 */
package com.app.skindiary.photo;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.app.skindiary.R;
import com.app.skindiary.base.BaseActivity;
import com.app.skindiary.bean.PhotoBean;
import com.bm.library.PhotoView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class BigPhotoActivity extends BaseActivity implements View.OnClickListener{
    private PhotoView bigPhoto;
    private ImageView ivBack;
    private PhotoBean photo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_big_photo);

        // The extra is read without a null check, so the launching Intent must carry a PhotoBean
        // under the key "photo".
        photo = getIntent().getParcelableExtra("photo");
        bigPhoto = findViewById(R.id.abp_big_image);
        ivBack = findViewById(R.id.abp_iv_back);
        Glide.with(mContext).
                load(photo.getFilePathValid()).
                apply(new RequestOptions().
                        placeholder(R.color.white).
                        error(R.color.white)).
                into(bigPhoto);
        // Turns on the PhotoView's zoom gestures, which are off until enabled.
        bigPhoto.enable();

        ivBack.setOnClickListener(this);
    }

    @Override
    protected void grantPermission(Boolean b, String pernission) {

    }

    @Override
    public void onClick(View v) {
        // Only ivBack registers this listener, so every click here closes the screen.
        finish();
    }
}

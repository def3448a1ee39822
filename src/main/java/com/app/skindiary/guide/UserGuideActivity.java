/*
 * Shows a six-page swipeable guide once, then hands over to login. onCreate first checks the
 * has_show_guide preference; when it is set, the guide is skipped and MainActivity or
 * LoginActivity opens depending on App.isUserLogined(). Otherwise six raw image ids are put in a
 * list for UserGuideListAdapter to page through. A page-change listener keeps six dot indicators
 * in step with the pager and shows the button only on the last page, index 5. Pressing that button
 * sets has_show_guide and opens LoginActivity, so the next launch skips the guide.
 */
package com.app.skindiary.guide;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.app.skindiary.App;
import com.app.skindiary.MainActivity;
import com.app.skindiary.R;
import com.app.skindiary.base.BaseActivity;
import com.app.skindiary.login.LoginActivity;
import com.app.skindiary.utils.SharedUtil;

import java.util.ArrayList;
import java.util.List;

public class UserGuideActivity extends BaseActivity implements View.OnClickListener {
    private ViewPager udPager;
    private Button udBtn;
    private UserGuideListAdapter adapter;
    /**
     * Holds the dots in page order, so dots.get(i) marks page i.
     */
    private List<ImageView> dots;
    private ImageView dot0;
    private ImageView dot1;
    private ImageView dot2;
    private ImageView dot3;
    private ImageView dot4;
    private ImageView dot5;
    private List<Integer> photos;

    class DeleteOldPhotoThread extends Thread {
        public DeleteOldPhotoThread(Runnable target) {
            super(target);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish removes the guide from the back stack, and return stops before setContentView,
        // since no views are needed on this path.
        if (SharedUtil.getBoolean("has_show_guide")) {
            startActivity(new Intent(this, App.isUserLogined() ? MainActivity.class : LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.act_user_guide);
        // List order is page order, and its six entries must match the six dots and the last index
        // 5 used below.
        photos = new ArrayList<Integer>();
        photos.add(R.raw.ug1);
        photos.add(R.raw.ug2);
        photos.add(R.raw.ug3);
        photos.add(R.raw.ug4);
        photos.add(R.raw.ug5);
        photos.add(R.raw.ug6);
        initView();
    }

    @Override
    protected void grantPermission(Boolean b, String permission) {
    }

    private void initView() {
        udPager = findViewById(R.id.gd_viewpager);
        udBtn = findViewById(R.id.btn_ud_to_login);
        initDotView();
        adapter = new UserGuideListAdapter(this, photos);
        udPager.setAdapter(adapter);
        // Keeps one page on each side alive. Pages further away are handed to the adapter's
        // destroyItem.
        udPager.setOffscreenPageLimit(1);
        udPager.setCurrentItem(0);
        udPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the leftmost visible page: dragging from page 2 toward 3 keeps dot 2
                // lit until the page settles, while dragging back from 3 toward 2 lights dot 2 at
                // once.
                setDotSelect(position);
            }

            @Override
            public void onPageSelected(int position) {
                setDotSelect(position);
                // The literal 5 equals photos.size() - 1, so adding a page means changing this
                // value and adding a dot.
                if (position != 5) {
                    udBtn.setVisibility(View.GONE);
                } else {
                    udBtn.setVisibility(View.VISIBLE);
                }
                // The handler is the field loginButtonListener, not this activity's onClick, which
                // does nothing. It is set again on every page selection.
                udBtn.setOnClickListener(loginButtonListener);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private void initDotView() {
        dots = new ArrayList<>();
        dot0 = findViewById(R.id.gd_dot_0);
        dot1 = findViewById(R.id.gd_dot_1);
        dot2 = findViewById(R.id.gd_dot_2);
        dot3 = findViewById(R.id.gd_dot_3);
        dot4 = findViewById(R.id.gd_dot_4);
        dot5 = findViewById(R.id.gd_dot_5);
        dots.add(dot0);
        dots.add(dot1);
        dots.add(dot2);
        dots.add(dot3);
        dots.add(dot4);
        dots.add(dot5);

        // The page listener is added only after setCurrentItem(0), so no callback lights the first
        // dot and it is set here by hand.
        setDotSelect(0);
    }

    /**
     * The loop walks dots, not photos; a pos outside 0 to 5 leaves every dot gray.
     */
    private void setDotSelect(int pos) {
        for (int i = 0; i < dots.size(); i++) {
            if (i == pos) {
                dots.get(i).setImageResource(R.drawable.dot_white);
            } else {
                dots.get(i).setImageResource(R.drawable.dot_gray);
            }
        }
    }


    @Override
    public void onClick(View view) {

    }

    View.OnClickListener loginButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the guide button is given this listener, so the default branch is never reached
            // from the shown code.
            switch (view.getId()) {
                case R.id.btn_ud_to_login:
                    // 用户下次不再进入引导页面
                    SharedUtil.putBoolean("has_show_guide", true);
                    // 跳转
                    Intent lIntent = new Intent(mContext, LoginActivity.class);
                    startActivity(lIntent);
                    // Finishing stops the back key from returning to the guide.
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
}

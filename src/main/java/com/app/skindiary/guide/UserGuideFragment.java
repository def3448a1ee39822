/*
 * Renders one guide page as a fragment: an image decoded at a size based on the screen and, on the
 * page at index 5, a button that opens login. newInstance stores the image resource id and
 * position in the argument bundle. onCreate reads them back into fields, and onCreateView inflates
 * the layout and calls initView, which uses them. The fragment therefore has to be built through
 * newInstance. The button writes not_first_start and opens LoginActivity, then finishes the host
 * activity.
 */
package com.app.skindiary.guide;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.app.skindiary.R;
import com.app.skindiary.login.LoginActivity;
import com.app.skindiary.utils.SharedUtil;
import com.app.skindiary.utils.other.ImageUtils;

/**
 * 引导页面
 */

public class UserGuideFragment extends Fragment implements View.OnClickListener {
    private ImageView image_detail;
    private Context mContext;
    private Button udBtn;
    private int photo;
    private int pos;
    private View mContentView;

    /**
     * Values go into arguments rather than fields so they survive the fragment being recreated.
     * position is the page index, and 5 shows the login button.
     */
    public static UserGuideFragment newInstance(final Integer res, int position) {
        // putInt unboxes res, so a null res throws NullPointerException here.
        Bundle args = new Bundle();
        args.putInt("photo", res);
        args.putInt("position", position);
        UserGuideFragment fragment = new UserGuideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        mContentView = inflater.inflate(R.layout.frag_user_detail, container, false);
        initView();
        return mContentView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get returns an Object that the int cast unboxes; a missing key yields null and a
        // NullPointerException, which is why creation must go through newInstance.
        photo = (int) getArguments().get("photo");
        pos = (int) getArguments().get("position");
        mContext = getActivity();
    }

    private void initView() {
        image_detail = mContentView.findViewById(R.id.ud_iv);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager manager = getActivity().getWindowManager();
        manager.getDefaultDisplay().getMetrics(displayMetrics);

        // The target size is half the screen in each dimension, e.g. 540 by 960 on a 1080 by 1920
        // display.
        Bitmap bitmap = ImageUtils.decodeSampledBitmapFromResource(getResources(), photo, displayMetrics.widthPixels / 2, displayMetrics.heightPixels / 2);
        image_detail.setImageBitmap(bitmap);
        udBtn = mContentView.findViewById(R.id.btn_ud_to_login);
        // Uses the same rule as the activity: index 5 is the last page and the only one showing
        // the button.
        if (pos != 5) {
            udBtn.setVisibility(View.GONE);
        } else {
            udBtn.setVisibility(View.VISIBLE);
        }
        udBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ud_to_login:
                // 用户下次不再进入引导页面
                SharedUtil.putBoolean("not_first_start", true);
                // 跳转
                Intent lIntent = new Intent(mContext, LoginActivity.class);
                startActivity(lIntent);
                // The host activity is finished so the back key does not return to the guide.
                getActivity().finish();
                break;
            default:
                break;
        }
    }
}

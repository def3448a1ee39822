/*
 * Supplies one full-screen ImageView per raw image id for the guide ViewPager. instantiateItem
 * builds the view and sets a bitmap decoded directly from the raw resource. Glide then loads the
 * same id into that view with a 400 ms cross-fade. The view itself serves as the page key, and
 * destroyItem clears its Glide request before removing it from the container.
 */
package com.app.skindiary.guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 引导页适配器
 */

public class UserGuideListAdapter extends PagerAdapter {

    private Context mContext;
    private List<Integer> photos;

    /**
     * photos stays null here, and getCount dereferences it, so the adapter needs the two-argument
     * constructor before use.
     */
    public UserGuideListAdapter() {
    }

    public UserGuideListAdapter(Context ctx, List<Integer> photos) {
        this.photos = photos;
        mContext = ctx;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the view itself as the page
        // key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setImageBitmap(decodeBitmapFromStream(position));
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutParams);

        container.addView(imageView);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        Glide.with(mContext).asBitmap().load(photos.get(position)).transition(new BitmapTransitionOptions().crossFade(400)).into(imageView);
        return imageView;
    }



    /**
     * 另外一种加载资源文件的方式
     */
    private Bitmap decodeBitmapFromStream(int position) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // 16位
        opt.inPreferredConfig = Bitmap.Config.RGB_565;

        // Android 5.0 and later ignore these two flags.
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        // 获取资源图片
        InputStream is = mContext.getResources().openRawResource(photos.get(position));
        // The stream is closed only after decoding; a close failure is printed and the bitmap is
        // still returned.
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ImageView imageView = (ImageView) object;
        if (imageView != null) {
            // Clearing cancels any pending Glide load so it does not deliver into a view that has
            // left the pager.
            Glide.with(mContext).clear(imageView);
            container.removeView(imageView);
        }

    }

}

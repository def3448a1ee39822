package com.app.skindiary.photo;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.app.skindiary.bean.PhotoBean;

import java.util.List;

/**
 * Pages of the photo pager: one PhotoDetailFragment per photo. A null list gives no pages.
 */
public class PhotoDetailListAdapter extends FragmentStatePagerAdapter {
    private List<PhotoBean> photos;

    public PhotoDetailListAdapter(FragmentManager fm, List<PhotoBean> photos) {
        super(fm);
        this.photos = photos;
    }

    @Override
    public Fragment getItem(int position) {
        return PhotoDetailFragment.newInstance(photos.get(position));
    }

    @Override
    public int getCount() {
        return photos == null ? 0 : photos.size();
    }
}

package com.app.skindiary.patient;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.app.skindiary.R;
import com.app.skindiary.bean.PhotoBean;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

/**
 * Grid of one patient's photos on the patient details screen. The list may be null (the DB could
 * not be opened), which shows an empty grid.
 */
public class PatientPhotosAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<PhotoBean> photos;

    public PatientPhotosAdapter(Context context, ArrayList<PhotoBean> photos) {
        this.mContext = context;
        this.photos = photos;
    }

    /**
     * Replaces the list (kept by reference) and redraws the grid.
     */
    public void setData(ArrayList<PhotoBean> photos) {
        this.photos = photos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return photos == null ? 0 : photos.size();
    }

    @Override
    public PhotoBean getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_image, null);
            viewHolder.ivImage = convertView.findViewById(R.id.iv_image);
            viewHolder.ivCheck = convertView.findViewById(R.id.item_check_view);
            viewHolder.ivIsBackUp = convertView.findViewById(R.id.item_isbackup);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        PhotoBean photo = getItem(position);
        // The local file when it exists, else the backed-up URL (as the photo grid does).
        Glide.with(mContext)
                .load(photo.getFilePathValid())
                .apply(new RequestOptions().placeholder(R.drawable.gallery_photo_empty).error(R.drawable.gallery_photo_empty))
                .into(viewHolder.ivImage);

        // No selection on this screen.
        viewHolder.ivCheck.setVisibility(View.INVISIBLE);
        // The backup flag is the string "true"; anything else hides the badge.
        if ("true".equals(photo.getIsBackUp())) {
            viewHolder.ivIsBackUp.setVisibility(View.VISIBLE);
        } else {
            viewHolder.ivIsBackUp.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    class ViewHolder {
        ImageView ivImage;
        ImageView ivCheck;
        ImageView ivIsBackUp;
    }
}

/*
 * Feeds a sticky-header grid with photo thumbnails, a backup badge, and, in check mode, a check
 * mark per item. Selection is kept in a map from position index to Boolean. The map is rebuilt as
 * all false whenever the photo list is replaced, extended or pruned. getCheckPhotoList,
 * getUnCheckedPhotoList and removeCheckedImage read the map by index against photos, so its keys
 * must match the list's positions. Every item reports header id 0, so the grid has one header,
 * whose date text is built from a photo's createTime.
 */
package com.app.skindiary.photo;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.skindiary.R;
import com.app.skindiary.bean.PhotoBean;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PhoneGalleryAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
    /**
     * Keys are positions 0 to size-1; values are unboxed on read, so each position read must have
     * an entry.
     */
    private Map<Integer, Boolean> isImageCheckList;

    private Context mContext;
    private List<PhotoBean> photos;
    private boolean isCheckMode = false;

    public PhoneGalleryAdapter(Context context, ArrayList<PhotoBean> data) {
        mContext = context;
        photos = data;
        initImageCheckList();
    }

    private void initImageCheckList() {
        isImageCheckList = new LinkedHashMap<>();
        for (int i = 0; i < photos.size(); i++) {
            isImageCheckList.put(i, false);
        }
    }

    /**
     * Creates the map if missing, then sets every current position to false; keys at or beyond the
     * current size are left as they were.
     */
    public void clearImageCheckList() {
        if (isImageCheckList == null) {
            isImageCheckList = new LinkedHashMap<Integer, Boolean>();
        }
        for (int i = 0; i < photos.size(); i++) {
            isImageCheckList.put(i, false);
        }
    }

    /**
     * Same reset without the null guard, so the map must already exist; it does not call
     * notifyDataSetChanged.
     */
    public void clearImageCheckListWithRefresh() {
        for (int i = 0; i < photos.size(); i++) {
            isImageCheckList.put(i, false);
        }
    }

    /**
     * Appends rather than replaces, then resets all checks. Example: 3 photos plus 2 gives 5
     * entries, all false; no refresh is triggered here.
     */
    public void setData(List<PhotoBean> ps) {
        photos.addAll(ps);
        initImageCheckList();
    }

    public List<PhotoBean> getPhotos() {
        return photos;
    }

    /**
     * Swaps in a new empty list, so getCount returns 0; the check map is not touched.
     */
    public void clear() {
        photos = new ArrayList<>();
    }

    /**
     * Keeps only unchecked photos and renumbers the checks. Example: 4 photos with positions 1 and
     * 3 checked leave 2 photos at positions 0 and 1, both unchecked.
     */
    public void removeCheckedImage() {
        photos = getUnCheckedPhotoList();
        isImageCheckList = new LinkedHashMap<Integer, Boolean>();
        for (int i = 0; i < photos.size(); i++) {
            isImageCheckList.put(i, false);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Toggles one position; the map must already hold clickPos, since the unboxed get would fail
     * on a missing key.
     */
    public void setIsCheckImage(int clickPos) {
        if (isImageCheckList.get(clickPos)) {
            isImageCheckList.put(clickPos, false);
        } else {
            isImageCheckList.put(clickPos, true);
        }
        Log.d("tag", "setIsCheckImage:" + isImageCheckList.size());

        if (photos != null && photos.size() > 0) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Checks are cleared on both entry and exit, but only leaving check mode redraws the grid
     * here.
     */
    public void setIsCheckMode(boolean isCheck) {
        clearImageCheckList();
        this.isCheckMode = isCheck;
        if (!this.isCheckMode) {
            this.notifyDataSetChanged();
        }
    }

    public boolean isCheckMode() {
        return isCheckMode;
    }

    @Override
    public int getCount() {
        return photos != null && photos.size() > 0 ? photos.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the PhotoBean.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Matches by thumbnail path, copies the id and backup note into the first match only, redraws,
     * and stops.
     */
    public void updatePhotoByPath(PhotoBean result) {
        for (PhotoBean p : photos) {
            if (p.getThumbPath().equals(result.getThumbPath())) {
                p.setId(result.getId());
                p.setBackupNote(result.getBackupNote());
                this.notifyDataSetChanged();
                break;
            }
        }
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
        if (photos != null && photos.size() > 0) {
            Glide.with(mContext).
                    load(photos.get(position).getFilePathValid()).
                    apply(new RequestOptions().
                            placeholder(R.drawable.gallery_photo_empty).
                            error(R.drawable.gallery_photo_empty)).
                    into(viewHolder.ivImage);

            // The badge shows only for the exact string "true"; null or any other value hides it,
            // and INVISIBLE keeps its layout space.
            if (photos.get(position).getIsBackUp() != null && photos.get(position).getIsBackUp().equals("true")) {
                viewHolder.ivIsBackUp.setVisibility(View.VISIBLE);
            } else {
                viewHolder.ivIsBackUp.setVisibility(View.INVISIBLE);
            }

            // A check mark appears only in check mode, and only for positions marked true.
            if (isCheckMode) {
                if (isImageCheckList.get(position)) {
                    viewHolder.ivCheck.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.ivCheck.setVisibility(View.INVISIBLE);
                }
            } else {
                viewHolder.ivCheck.setVisibility(View.INVISIBLE);
            }

        }
        return convertView;
    }


    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder mHeadViewHolder;
        if (convertView == null) {
            mHeadViewHolder = new HeaderViewHolder();
            convertView = View.inflate(mContext, R.layout.item_photo_time_header, null);
            mHeadViewHolder.tvTimeHeader = convertView.findViewById(R.id.tv_time_header);
            convertView.setTag(mHeadViewHolder);
        } else {
            mHeadViewHolder = (HeaderViewHolder) convertView.getTag();
        }
        if (photos != null && photos.size() > 0) {

            // A createTime of three or more dash-separated parts becomes year年month月day日 from the
            // first three; fewer parts fall back to getDate().
            String[] split = photos.get(position).getCreateTime().split("-");
            if (split.length > 2) {
                String date = split[0] + "年" + split[1] + "月" + split[2] + "日";
                mHeadViewHolder.tvTimeHeader.setText(date);
            } else {
                mHeadViewHolder.tvTimeHeader.setText(photos.get(position).getDate());
            }
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {

        // Every item returns header id 0, so the grid forms one header group.
        return 0;

    }

    /**
     * Parses the same year年month月day日 pattern into epoch milliseconds, using the device's default
     * time zone.
     */
    public long getTimeId(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
        Date mDate = null;
        try {
            mDate = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return mDate.getTime();
    }

    /**
     * Formats epoch milliseconds back into the pattern getTimeId parses.
     */
    public String timeIdToDateStr(long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
        return sdf.format(date);
    }

    class ViewHolder {
        ImageView ivImage;
        ImageView ivCheck;
        ImageView ivIsBackUp;
    }

    class HeaderViewHolder {
        public TextView tvTimeHeader;
    }

    /**
     * Walks positions in order and picks photos marked true, so the map's size must not exceed the
     * list's.
     */
    public List<PhotoBean> getCheckPhotoList() {
        List<PhotoBean> tempPhotos = new ArrayList<>();
        for (int i = 0; i < isImageCheckList.size(); i++) {
            if (isImageCheckList.get(i)) {
                tempPhotos.add(photos.get(i));
            }
        }
        return tempPhotos;
    }

    public List<PhotoBean> getUnCheckedPhotoList() {
        List<PhotoBean> tempPhotos = new ArrayList<>();
        for (int i = 0; i < isImageCheckList.size(); i++) {
            if (!isImageCheckList.get(i)) {//当isImageCheckList.get(i)不是true的时候，photos(unChecked)=true
                tempPhotos.add(photos.get(i));
            }
        }
        return tempPhotos;
    }
}

/*
 * Feeds a photo grid with sticky headers. Each cell shows a Glide-loaded thumbnail and a backup
 * badge, plus a selection mark while in check mode, and cells are grouped under day headers built
 * from each photo's creation time. Selection state is a map from list position to a boolean. It
 * must be rebuilt whenever the photo list changes, so that its keys 0..size-1 stay in step with
 * the list. Callers toggle check mode and flip single positions, then read back the checked or
 * unchecked photos or remove the checked ones.
 */
package com.app.skindiary.photo.aliyunos;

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

public class PhoneGalleryHeadersAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    private boolean isCheckMode = false;
    /**
     * Keys are positions in photos, not photo ids. Several methods unbox get(i) directly, so every
     * position below photos.size() needs an entry.
     */
    private Map<Integer, Boolean> isImageCheckList;   //保存每一个图片是否选中的状态

    private List<PhotoBean> photos;
    private Context mContext;

    public PhoneGalleryHeadersAdapter(Context context, ArrayList<PhotoBean> photos) {
        this.mContext = context;
        this.photos = photos;
        initImageCheckList();
    }

    /**
     * 初始化所有图片均未选中
     */
    private void initImageCheckList() {
        // Creates a fresh map, so any earlier selection is dropped rather than trimmed, and
        // insertion order follows position order.
        isImageCheckList = new LinkedHashMap<Integer, Boolean>();
        for (int i = 0; i < photos.size(); i++) {
            isImageCheckList.put(i, false);
        }
    }

    /**
     * 清除图片选择列表
     */
    public void clearImageCheckList() {
        // Unlike initImageCheckList, this keeps the existing map and only overwrites entries
        // 0..size-1 with false, so keys left over from a longer earlier list remain.
        if (isImageCheckList == null)
            isImageCheckList = new LinkedHashMap<Integer, Boolean>();
        for (int i = 0; i < photos.size(); i++) {
            isImageCheckList.put(i, false);
        }
    }

    /**
     * 清除图片选择列表
     */
    public void clearImageCheckListWithRefresh() {
        // Does the same reset without the null guard, and it does not call notifyDataSetChanged.
        for (int i = 0; i < photos.size(); i++) {
            isImageCheckList.put(i, false);
        }
    }

    /**
     * Refills the adapter's own list object with the references from ps instead of keeping ps,
     * then rebuilds selection; nothing here triggers a redraw.
     */
    public void setData(List<PhotoBean> ps) {
        if (this.photos != null || this.photos.size() > 0) {
            this.photos.clear();
        }
        this.photos.addAll(ps);
        initImageCheckList();
    }

    public List<PhotoBean> getPhotos() {
        return this.photos;
    }

    public void clear() {
        // Replaces the list with a new empty one, so a list obtained earlier from getPhotos is no
        // longer the adapter's list.
        this.photos = new ArrayList<PhotoBean>();
        initImageCheckList();
    }

    /**
     * 移除选中的图片，并重置选择状态
     */
    public void removeCheckedImage() {
        // The survivors must be collected before the map is replaced, or every flag would read
        // false and all photos would be kept. Example: flags {0:false,1:true,2:false} keep photos
        // 0 and 2, which become positions 0 and 1.
        this.photos = getUnCheckedPhotoList();
        isImageCheckList = new LinkedHashMap<Integer, Boolean>();
        for (int i = 0; i < photos.size(); i++) {
            isImageCheckList.put(i, false);
        }
        notifyDataSetChanged();
    }


    /**
     * 根据点击的position改变图片选中状态
     */
    public void setIsCheckImage(int clickPos) {
        // Unboxes the stored flag, so clickPos must be a position that has an entry since the last
        // reset.
        if (isImageCheckList.get(clickPos)) {
            isImageCheckList.put(clickPos, false);
        } else {
            isImageCheckList.put(clickPos, true);
        }
        Log.d("tag", "setIsCheckImage:" + isImageCheckList.size());
        if (photos != null && photos.size() > 0) {
            notifyDataSetChanged();
        }
    }

    /**
     * 设置是否进入选择模式
     *
     * @param check 是否选择模式
     */
    public void setIsCheckMode(boolean check) {
        //在进入选择模式之前，首先把图片都设置为非选中状态
        clearImageCheckList();
        // Only leaving check mode triggers a redraw here, which hides every mark; entering it
        // leaves the grid as drawn until the next refresh.
        isCheckMode = check;
        if (!isCheckMode)
            notifyDataSetChanged();
    }


    public boolean isCheckMode() {
        return isCheckMode;
    }

    @Override
    public int getCount() {
        // Treats a null list as empty.
        return photos != null && photos.size() > 0 ? photos.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the PhotoBean, so items have to be looked up through
        // getPhotos.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Matches on thumbnail path and updates only the first match, then redraws; if no photo
     * matches, nothing changes.
     */
    public void updatePhotoByPath(PhotoBean result) {
        for (PhotoBean p : photos) {
            if (p.getThumbPath().equals(result.getThumbPath())) {
                p.setId(result.getId());
                p.setBackupNote(result.getBackupNote());
                notifyDataSetChanged();
                break;
            }
        }
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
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

        // Positions at or past the list size skip binding, so a recycled view keeps its previous
        // image and marks.
        if (photos != null && photos.size() > 0 && position < photos.size()) {
            Glide.with(mContext)
                    .load(photos.get(position).getFilePathValid())
                    .apply(new RequestOptions().placeholder(R.drawable.gallery_photo_empty).error(R.drawable.gallery_photo_empty))
                    .into(viewHolder.ivImage);

            // Backup status is a string, and only an exact "true" shows the badge; INVISIBLE keeps
            // the cell layout unchanged.
            if (photos.get(position).getIsBackUp() != null && photos.get(position).getIsBackUp().equals("true")) {
                viewHolder.ivIsBackUp.setVisibility(View.VISIBLE);
            } else {
                viewHolder.ivIsBackUp.setVisibility(View.INVISIBLE);
            }
            // Outside check mode no mark is shown, whatever the stored flags hold.
            if (isCheckMode) {
                if (isImageCheckList.get(position))
                    viewHolder.ivCheck.setVisibility(View.VISIBLE);
                else
                    viewHolder.ivCheck.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.ivCheck.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup viewGroup) {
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
            // The first three dash-separated parts of createTime are joined with 年, 月 and 日; with
            // fewer parts, the text from getDate() is shown as is.
            String[] split = photos.get(position).getCreateTime().split("-");
            if (split.length > 2) {
                String dateStr = split[0] + "年" + split[1] + "月" + split[2] + "日";

                mHeadViewHolder.tvTimeHeader.setText(dateStr);
            } else {
                mHeadViewHolder.tvTimeHeader.setText(photos.get(position).getDate());
            }
        }
        return convertView;
    }

    class HeaderViewHolder {

        public TextView tvTimeHeader;
    }

    @Override
    public long getHeaderId(int i) {
        long headId = -1;

        // Builds the same text as getHeaderView and parses it into a timestamp, so every photo of
        // one day gets one id and adjacent cells with equal ids share a header.
        String[] split = photos.get(i).getCreateTime().split("-");
        if (split.length > 2) {
            String dateStr = split[0] + "年" + split[1] + "月" + split[2] + "日";
            headId = getTimeId(dateStr);
        } else {
            headId = getTimeId(photos.get(i).getDate());
        }
        return headId;
    }

    public long getTimeId(String dateStr) {
        // Parses the header text with the default time zone, so the id is that day's local
        // midnight in milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
        Date mDate = null;
        try {
            mDate = sdf.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return mDate.getTime();
    }

    /**
     * Reverses getTimeId by formatting an id back into header text.
     */
    public String timeIdToDateStr(long timeId) {

        Date date = new Date(timeId);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
        return sdf.format(date);
    }

    /**
     * Caches a cell's three views, so recycled cells skip findViewById.
     */
    class ViewHolder {
        ImageView ivImage;
        ImageView ivCheck;
        ImageView ivIsBackUp;
    }

    /**
     * 获取选中的照片列表
     *
     * @return 选中的照片列表
     */
    public List<PhotoBean> getCheckPhotoList() {
        // Walks positions 0 to the map's size, so the map must not hold more entries than photos
        // has items; checked photos come back in grid order.
        List<PhotoBean> tempPhotos = new ArrayList<PhotoBean>();
        for (int i = 0; i < isImageCheckList.size(); i++) {
            if (isImageCheckList.get(i)) {
                tempPhotos.add(photos.get(i));
            }
        }
        return tempPhotos;
    }


    /**
     * 返回未选中的图片数据列表
     *
     * @return 未选中的照片列表
     */
    public List<PhotoBean> getUnCheckedPhotoList() {
        // The mirror of getCheckPhotoList: returns unchecked photos in their original order, and
        // removeCheckedImage uses the result as the new list.
        List<PhotoBean> tempPhotos = new ArrayList<PhotoBean>();
        for (int i = 0; i < isImageCheckList.size(); i++) {
            if (!isImageCheckList.get(i)) {
                tempPhotos.add(photos.get(i));
            }
        }
        return tempPhotos;
    }
}

/*
 * Backs the result grid: it holds a list of photo bytes and a map from position to checked, draws
 * each cell from the store's thumbnail bitmaps, and can drop the checked photos. Position is the
 * shared key, so map keys 0..n-1 match list indices and thumbnail indices, and the list, map and
 * store thumbnails must keep the same length and order. setData and removeCheckedImage rebuild the
 * map, and setIsCheckImage flips one entry.
 */
package com.app.skindiary.camera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.app.skindiary.R;
import com.app.skindiary.utils.TakePhotoResultUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class SkinDiaryPhotoGridAdapter extends BaseAdapter {

    private List<byte[]> photoBytes;
    private boolean isCheckMode =false;
    private Context ctx;
    private LayoutInflater inflater;
    /**
     * Filled in order from 0 to size-1 by the loops below, so a loop up to the map's size finds
     * each key i.
     */
    private Map<Integer, Boolean> isImageCheckList;

    public SkinDiaryPhotoGridAdapter(Context mContext, List<byte[]> mPhotoBytes) {
        photoBytes = mPhotoBytes;
        ctx = mContext;
        inflater = LayoutInflater.from(ctx);
        initImageCheckList();
    }

    private void initImageCheckList(){
        isImageCheckList =new LinkedHashMap<>();
        for(int i=0;i<photoBytes.size();i++){
            isImageCheckList.put(i,false);
        }
    }

    public void setIsCheckImage(int clickPos){
        if(isImageCheckList.get(clickPos))
            isImageCheckList.put(clickPos,false);
        else
            isImageCheckList.put(clickPos,true);

        notifyDataSetChanged();

    }

    public void setIsCheckMode(boolean isCheckMode){
        this.isCheckMode = isCheckMode;
    }

    public void setData(List<byte[]> bytes){
        photoBytes =bytes;
        initImageCheckList();
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return photoBytes.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the photo bytes.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        ViewHolder vh;
        if (view == null) {
            vh = new ViewHolder();
            view = inflater.inflate(R.layout.item_image, null);
            vh.iv = view.findViewById(R.id.iv_image);
            vh.iv_check = view.findViewById(R.id.item_check_view);
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }

        // Thumbnails are taken from the store by position, not from photoBytes, so a cell shows
        // whatever the store holds at that index.
        vh.iv.setImageBitmap(TakePhotoResultUtil.getInstance().getThumbBitmaps().get(pos));

        // Outside check mode the mark keeps whatever visibility it was inflated with or last given
        // in a recycled view.
        if(isCheckMode){
            if(isImageCheckList.get(pos)){
                vh.iv_check.setVisibility(View.VISIBLE);
            }else{

                vh.iv_check.setVisibility(View.INVISIBLE);
            }
        }
        return view;
    }

    class ViewHolder {
        ImageView iv;
        ImageView iv_check;
    }

    public void removeCheckedImage(){
        // Example: four photos with positions 1 and 3 checked leave photos 0 and 2; the store is
        // given that list, and only if it reports success is the map refilled with keys 0 and 1
        // unchecked.
        photoBytes = getUnCheckedPhotoList();
        isImageCheckList = new LinkedHashMap<>();

        boolean isFinished = TakePhotoResultUtil.getInstance().replaceAllPhotoBytesBy(photoBytes);
        if(isFinished)
            for(int i=0;i<photoBytes.size();i++){
                isImageCheckList.put(i, false);
         }
        notifyDataSetChanged();
    }

    public List<byte[]> getCheckPhotoList(){
        List<byte[]> tempPhotos = new ArrayList<>();

        // Counterpart of getUnCheckedPhotoList: a photo is picked only where its key holds true.
        for(int i=0; i<isImageCheckList.size(); i++){
            if (isImageCheckList.get(i)) {
                tempPhotos.add(photoBytes.get(i));
            }
        }
        return tempPhotos;
    }

    public List<byte[]> getUnCheckedPhotoList(){
        List<byte[]> tempPhotos = new ArrayList<>();

        for(int i=0; i<isImageCheckList.size(); i++){
            if (!isImageCheckList.get(i)) {
                tempPhotos.add(photoBytes.get(i));
            }
        }
        return tempPhotos;
    }
}

/*
 * Feeds a sticky-header grid of patients. Each row shows an avatar, the name and the labelled id,
 * and rows are grouped under the upper-case first letter of the name, found through
 * FirstLetterUtil. The header id is that letter turned into a number by
 * FirstLetterUtil.CharToLong, so rows with the same letter share one header as long as the list is
 * ordered by letter. Each row sits in a swipe layout whose menu holds a delete button. A tap on
 * the row content goes to OnItemClickListener, and the delete button goes to OnItemDeleteListener
 * with the holder and the position. getPositionForSection lets the side bar jump to a letter.
 */
package com.app.skindiary.patient;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.skindiary.R;
import com.app.skindiary.bean.PatientBean;
import com.app.skindiary.utils.FirstLetterUtil;
import com.app.skindiary.widget.CircleImageView;
import com.app.skindiary.widget.SideBar;
import com.app.skindiary.widget.SwipeMenuLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PatientListAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter, View.OnClickListener {

    private Context mContext;
    private List<PatientBean> patients;
    private OnItemDeleteListener deleteListener;
    private SideBar sideBar;
    /**
     * Holds the position of the row whose swipe menu is open, and -1 once it closes. Only the
     * expand listener in getView writes it.
     */
    private int selectPos=-1;
    private boolean isShowDeleteMenu = false;
    private boolean isSwipe=true;
    /**
     * Filled once in the constructor with false for each position of the first list. setData does
     * not rebuild it.
     */
    private HashMap<Integer, Boolean> isShowDels;

    @Override
    public long getHeaderId(int i) {
        // Neighbouring rows with equal ids fall under one header.
        return getFirstLetterId(patients.get(i).getPatientName());
    }

    public PatientListAdapter(Context context, ArrayList<PatientBean> patients,SideBar sideBar) {
        this.mContext = context;
        this.patients = patients;
        this.sideBar=sideBar;
        initData();
    }

    private void initData(){
        isShowDels = new HashMap<Integer, Boolean>();
        for (int i = 0; i < patients.size(); i++) {
            isShowDels.put(i,false);
        }

    }
    public void setData(List<PatientBean> patients){
        // Keeps the caller's list by reference, so later changes the caller makes to it, and
        // remove() here, act on the same list.
        this.patients=patients;
        notifyDataSetChanged();
    }

    public boolean isShowDeleteMenu() {
        return isShowDeleteMenu;
    }

    public void setShowDeleteMenu(boolean showDeleteMenu) {
        isShowDeleteMenu = showDeleteMenu;
        notifyDataSetChanged();
    }

    public boolean isSwipe() {
        return isSwipe;
    }

    public void setSwipe(boolean swipe) {
        // The flag reaches a row only when its view is first inflated in getView. Recycled rows
        // keep the value they were built with.
        isSwipe = swipe;
        notifyDataSetChanged();
    }

    public void remove(int pos){
        // Does not refresh the grid, so the caller must call notifyDataSetChanged afterwards.
        patients.remove(pos);
    }
    public List<PatientBean> getPatients() {
        return patients;
    }

    private OnItemClickListener listener;
    public void setOnItemClick(OnItemClickListener listener){
        this.listener=listener;
    }
    public void setOnItemDeleteListener(OnItemDeleteListener listener){
        this.deleteListener=listener;
    }

    public interface OnItemClickListener{
        public void onItemClick(View v, int pos);
    }
    public interface OnItemDeleteListener{
        public void onItemDelete(ViewHolder holder, int pos);
    }
    @Override
    public int getCount() {
        // A null or empty list counts as 0 rows, which also keeps getView from reading it.
        return patients != null && patients.size() > 0 ? patients.size() : 0;
    }
    @Override
    public PatientBean getItem(int pos) {
        return patients.get(pos);
    }
    @Override
    public long getItemId(int i) {
        // The item id is just the position, so it changes whenever the list is filtered or
        // reordered.
        return i;
    }
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder vh;
        // A new row is inflated and its child views are cached in a ViewHolder kept as the view's
        // tag. A recycled row reuses that holder.
        if (view == null) {
            vh = new ViewHolder();
            view = View.inflate(mContext, R.layout.item_patient, null);
            vh.swipe= view.findViewById(R.id.item_swipe);
            vh.swipe.setSwipeEnable(isSwipe);

            vh.ivIcon =  view.findViewById(R.id.item_patient_icon);
            vh.ivDel =  view.findViewById(R.id.item_patient_del);
            vh.tvId =  view.findViewById(R.id.item_patient_tv_id);
            vh.tvName =  view.findViewById(R.id.item_patient_tv_name);
            vh.btnDel = view.findViewById(R.id.item_btn_del);
            vh.content=view.findViewById(R.id.item_patient_content);

            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }
        // The listeners are rebound on every bind because recycled views move between positions.
        // Each closure captures the current position.
        if (patients != null&&patients.size()>0) {
            vh.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener!=null)
                        listener.onItemClick(view,position);
                }
            });
            vh.swipe.setOnExpandListener(new SwipeMenuLayout.OnExpandListener() {
                @Override
                public void onExpanded() {
                    selectPos=position;
                }

                @Override
                public void onClosed() {
                    selectPos=-1;
                }
            });
            // Tapping the delete icon opens the swipe menu, revealing the delete button instead of
            // deleting at once.
            vh.ivDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vh.swipe.smoothExpand();
                }
            });
            vh.btnDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (deleteListener != null) {
                        // The adapter does not remove the row itself. The listener has to call
                        // remove and refresh.
                        deleteListener.onItemDelete(vh, position);
                    }
                }
                });
            PatientBean p=patients.get(position);
            if(isShowDeleteMenu)
                vh.ivDel.setVisibility(View.VISIBLE);
            else
                vh.ivDel.setVisibility(View.GONE);

            Glide.with(mContext)
                    .load(p.getPatientIconPath())
                    .apply(new RequestOptions()
                            .error(R.drawable.avatar_empty)
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(vh.ivIcon);
            // A second, bitmap load into the same view wraps the image in a circular drawable.
            // avatar_empty shows while it loads and when it fails.
            Glide.with(mContext)
                    .asBitmap()
                    .load(p.getPatientIconPath())
                    .apply(new RequestOptions().centerCrop()
                            .placeholder(R.drawable.avatar_empty)
                            .error(R.drawable.avatar_empty))
                    .into(new BitmapImageViewTarget(vh.ivIcon){
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            vh.ivIcon.setImageDrawable(circularBitmapDrawable);
                        }
                    });
            vh.tvName.setText(p.getPatientName());
            // The label and value are joined by two spaces, so id 42 shows as "<label>  42".
            String id=mContext.getResources().getString(R.string.id)+"  "+p.getPatientId();
            vh.tvId.setText(id);
        }
        return view;
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup viewGroup) {
        HeaderViewHolder mHeadViewHolder;
        if (view == null) {
            view = View.inflate(mContext, R.layout.item_photo_time_header, null);
            mHeadViewHolder = new HeaderViewHolder();
            mHeadViewHolder.tvFirstNameHeader = view.findViewById(R.id.tv_time_header);

            view.setTag(mHeadViewHolder);
        } else {
            mHeadViewHolder = (HeaderViewHolder) view.getTag();
        }

        // The header shows the upper-cased first letter of the name at the position the grid
        // passes for that group.
        mHeadViewHolder.tvFirstNameHeader.setText(FirstLetterUtil.getFirstLetter(patients.get(position).getPatientName()).toUpperCase());
        return view;
    }

    public long getFirstLetterId(String name) {
        // FirstLetterUtil.getFirstLetter must return a non-empty string, since charAt(0) is read
        // without a check.
        return FirstLetterUtil.CharToLong(FirstLetterUtil.getFirstLetter(name).charAt(0));
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }

    // Returns the first position whose name starts with the given letter, or -1.
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            // The letter is upper-cased before the comparison, so an upper-case side bar letter
            // matches. With first letters A, A, B, touching B returns 2. This is a linear scan
            // from the top of the current list.
            String sortStr = FirstLetterUtil.getFirstLetter(patients.get(i).getPatientName()).toUpperCase();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    class HeaderViewHolder {
        public TextView tvFirstNameHeader;
    }
    /**
     * Caches the child views of one row so a recycled row skips findViewById. The delete listener
     * receives it so it can reach the row's widgets.
     */
    class ViewHolder {
        CircleImageView ivIcon;
        ImageView ivDel;
        TextView tvId;
        TextView tvName;
        Button btnDel;
        SwipeMenuLayout swipe;
        LinearLayout content;
    }


}

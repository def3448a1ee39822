/*
 * Shows patients in a RecyclerView, with a swipe menu that exposes a delete button on each row. A
 * row's content click goes to the registered listener, but only while no menu is open. The open
 * state comes from the single hasMenuSwiped flag, which every row's expand and close callbacks
 * update. The delete button removes the patient from the shared list and through PatientsManager,
 * then rebinds every row. The flags isShowDeleteMenu and isCanSwipe are read in onBindViewHolder,
 * and their setters refresh the list so the change is applied.
 */
package com.app.skindiary.patient.adpter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.skindiary.R;
import com.app.skindiary.bean.PatientBean;
import com.app.skindiary.manager.PatientsManager;
import com.app.skindiary.widget.CircleImageView;
import com.app.skindiary.widget.SwipeMenuLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

/**
 * 病例列表适配器
 */
public class PatientListNewAdapter extends RecyclerView.Adapter<PatientListNewAdapter.ViewHolder> {
    /**
     * patients is static, so every instance of this adapter shares it; constructing another
     * adapter or calling setDatas on any of them changes the list that all of them show.
     */
    protected Context mContext;
    protected static List<PatientBean> patients;

    protected LayoutInflater mInflater;
    private boolean isShowDeleteMenu = false;
    /**
     * One flag for all rows, so while any row's menu is open, content clicks on every row are
     * ignored.
     */
    private boolean hasMenuSwiped = false;
    /**
     * The content click handler calls this without a null check, so setListener must be called
     * before rows can be clicked.
     */
    private OnItemClickListener listener;

    private boolean isCanSwipe = true;

    public PatientListNewAdapter(Context context, List<PatientBean> data) {
        mContext = context;
        patients = data;
        mInflater = LayoutInflater.from(mContext);
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView.ViewHolder holder, int pos);
    }

    public List<PatientBean> getDatas() {
        return patients;
    }

    /**
     * Replaces the shared static list but does not notify, so rows change only after a later
     * notify call; returns this for chaining.
     */
    public PatientListNewAdapter setDatas(List<PatientBean> datas) {
        PatientListNewAdapter.patients = datas;
        return this;
    }

    public boolean isShowDeleteMenu() {
        return isShowDeleteMenu;
    }

    /**
     * notifyDataSetChanged rebinds every row so each delete icon's visibility matches the new
     * flag.
     */
    public void setShowDeleteMenu(boolean showDeleteMenu) {
        this.isShowDeleteMenu = showDeleteMenu;
        notifyDataSetChanged();
    }

    public boolean isCanSwipe() {
        return isCanSwipe;
    }

    /**
     * Takes effect in onBindViewHolder, which the full refresh triggers for every visible row.
     */
    public void setCanSwipe(boolean isCanSwipe) {
        this.isCanSwipe = isCanSwipe;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        SwipeMenuLayout swipe;
        LinearLayout content;
        CircleImageView ivIcon;
        ImageView ivDel;
        TextView tvId, tvName;
        Button btnDel;

        public ViewHolder(View itemView) {
            super(itemView);
            swipe = itemView.findViewById(R.id.item_swipe);
            content = itemView.findViewById(R.id.item_patient_content);
            ivIcon = itemView.findViewById(R.id.item_patient_icon);
            ivDel = itemView.findViewById(R.id.item_patient_del);
            tvId = itemView.findViewById(R.id.item_patient_tv_id);
            tvName = itemView.findViewById(R.id.item_patient_tv_name);
            btnDel = itemView.findViewById(R.id.item_btn_del);
        }
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.item_patient, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // With a null or empty list getItemCount is 0, so this guard only protects a bind that
        // races a list change.
        if (patients != null && patients.size() > 0) {
            if (isCanSwipe) {
                holder.swipe.setSwipeEnable(true);
            } else {
                holder.swipe.setSwipeEnable(false);
            }
            // Holders are recycled, so every listener is set again on each bind to point at the
            // current row and position.
            holder.swipe.setOnExpandListener(new SwipeMenuLayout.OnExpandListener() {
                @Override
                public void onExpanded() {
                    hasMenuSwiped = true;
                }

                @Override
                public void onClosed() {
                    hasMenuSwiped = false;
                }
            });
            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!hasMenuSwiped) {
                        // position is the value captured when this holder was last bound.
                        listener.onItemClick(holder, position);
                    }
                }
            });

            holder.ivDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the delete icon only opens the menu; the actual deletion happens
                    // through btnDel.
                    if (!holder.swipe.isExpand()) {
                        holder.swipe.smoothExpand();
                        hasMenuSwiped = true;
                    }
                }
            });
            holder.btnDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is closed first so the holder, once rebound to another patient,
                    // does not show an open menu.
                    holder.swipe.quickClose();
                    PatientBean deleted = patients.remove(position);
                    PatientsManager.getInstance().deletePatient(deleted);
                    // A full refresh rebinds every row so the captured positions shift. Example:
                    // deleting index 1 of three patients leaves two, and the rows are rebound with
                    // positions 0 and 1.
                    notifyDataSetChanged();
                }
            });

            PatientBean p = patients.get(position);
            if (isShowDeleteMenu) {
                holder.ivDel.setVisibility(View.VISIBLE);
            } else {
                holder.ivDel.setVisibility(View.GONE);
            }
            // Uses the empty-avatar drawable both while loading and on failure;
            // DiskCacheStrategy.ALL caches both the source and the transformed image.
            Glide.with(mContext).
                    load(p.getPatientIconPath()).
                    apply(new RequestOptions().
                            placeholder(R.drawable.avatar_empty).
                            error(R.drawable.avatar_empty).
                            diskCacheStrategy(DiskCacheStrategy.ALL)).
                    into(holder.ivIcon);
            holder.tvName.setText(p.getPatientName());
            // Concatenation turns the id into a String so it is shown as text.
            holder.tvId.setText(p.getPatientId() + "");
        }

    }

    @Override
    public int getItemCount() {
        // A null list is shown as zero rows.
        return patients != null ? patients.size() : 0;
    }

}

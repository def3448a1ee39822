/*
 * Binds a list of Record items to rows that show each record's name and its duration formatted as
 * minutes and seconds. setData replaces the whole list, addItem appends, and removeItem deletes by
 * position; each change calls notifyDataSetChanged so the list redraws. getView reuses recycled
 * rows through a ViewHolder stored in the row's tag.
 */
package com.app.skindiary.photo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.skindiary.R;
import com.app.skindiary.bean.Record;

import java.util.ArrayList;
import java.util.List;

public class RecordListAdapter extends BaseAdapter {

    private List<Record> mRecords;
    private Context mContext;

    /**
     * Holder of whichever row getView handled last. It is reassigned on every call.
     */
    private ViewHolder mHolder;
    private class ViewHolder {
        private TextView mTvName;
        private TextView mTvDuration;
    }

    public RecordListAdapter(Context context){
        mContext = context;
        mRecords = new ArrayList<>();
    }

    /**
     * Keeps the given list reference itself, so later changes to that list show up at the next
     * redraw.
     */
    public void setData(List<Record> records){
        mRecords = records;
        notifyDataSetChanged();
    }

    public List<Record> getData(){
        return mRecords;
    }

    public void addItem(Record item) {
        mRecords.add(item);
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        mRecords.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return mRecords == null ? 0 : mRecords.size();
    }

    @Override
    public Record getItem(int position) {
        return mRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            // A new row is inflated only when there is no recycled view. Its holder is stored as
            // the tag so later calls skip the lookups.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_record_item, null);
            mHolder = new ViewHolder();
            mHolder.mTvName = convertView.findViewById(R.id.tv_audio_name);
            mHolder.mTvDuration = convertView.findViewById(R.id.tv_duration);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder)convertView.getTag();
        }

        mHolder.mTvName.setText(getItem(position).getName());
        mHolder.mTvDuration.setText(formatDuration(getItem(position).getDuration()));
        return convertView;
    }

    /**
     * Splits whole seconds into minutes and seconds and pads each to at least two digits. Example:
     * 125 gives minute 2 and second 5, so "02:05". Minutes are not wrapped into hours, so 3725
     * gives "62:05".
     */
    public String formatDuration(int duration){
        StringBuffer recordTime = new StringBuffer();
        int minute = duration / 60;
        if (String.valueOf(minute).length() == 1){
            recordTime.append("0");
        }
        recordTime.append(minute);
        recordTime.append(":");
        int second = duration - minute * 60;
        if (String.valueOf(second).length() == 1){
            recordTime.append(0);
            recordTime.append(second);
        } else {
            recordTime.append(second);
        }
        return recordTime.toString();
    }
}

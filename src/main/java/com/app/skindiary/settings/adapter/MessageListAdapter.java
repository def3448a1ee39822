/*
 * Backs a list view of messages, showing each message's content and creation time and bolding both
 * when the read flag is 0. The adapter keeps the caller's list object itself, so deleteItem and
 * setData change that same list and then refresh the view. Item ids are simply positions.
 */
package com.app.skindiary.settings.adapter;

import android.content.Context;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.skindiary.R;
import com.app.skindiary.net.response.GetMessageResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessageListAdapter extends BaseAdapter {

    private List<GetMessageResponse.MessagesBean> messages;
    private Context ctx;

    public MessageListAdapter(Context ctx, List<GetMessageResponse.MessagesBean> data) {
        this.ctx = ctx;
        this.messages = data;
    }

    /**
     * index must lie in 0..size-1 or List.remove throws; later items shift down one place, and
     * since ids are positions, their ids change too.
     */
    public void deleteItem(int index) {
        messages.remove(index);
        notifyDataSetChanged();
    }

    /**
     * Replaces the entry in place; index must be an existing position.
     */
    public void setData(int index, GetMessageResponse.MessagesBean message) {
        messages.set(index, message);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public GetMessageResponse.MessagesBean getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder{
        TextView message;
        TextView time;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A row is inflated only when no recycled view is passed in, and its two text views are
        // cached in a tag holder so recycled rows skip findViewById.
        if(convertView == null){
            ViewHolder holder = new ViewHolder();
            convertView = LayoutInflater.from(ctx).inflate(R.layout.item_message, null);
            holder.message = convertView.findViewById(R.id.item_message_view);
            holder.time = convertView.findViewById(R.id.tv_message_time);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder)convertView.getTag();
        holder.message.setText(messages.get(position).getMessageContent());
        //转换日期
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分");
        holder.time.setText(fmt.format(new Date(messages.get(position).getCreatedAt())));

        // Both branches set the fake-bold flag explicitly because a recycled row may still carry
        // the previous row's weight; read flag 0 is bold, any other value is normal.
        if (messages.get(position).getReadFlag() == 0) {
            TextPaint paint = holder.message.getPaint();
            paint.setFakeBoldText(true);
            paint = holder.time.getPaint();
            paint.setFakeBoldText(true);
        } else {
            TextPaint paint = holder.message.getPaint();
            paint.setFakeBoldText(false);
            paint = holder.time.getPaint();
            paint.setFakeBoldText(false);
        }
        return convertView;
    }
}

/*
 * Lists system messages; tapping an item marks it read, and a long press deletes it after
 * confirmation. Three request codes pass through request(), doInBackground and onSuccess; the
 * touched item is kept in curOperateMessage and curOperatePosition so doInBackground knows which
 * message ID to send and onSuccess knows which adapter row to change. The list loads on create and
 * again whenever the empty-state text is tapped, and each successful load builds a new adapter
 * from the response.
 */
package com.app.skindiary.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.app.skindiary.R;
import com.app.skindiary.base.BaseActivity;
import com.app.skindiary.login.OnDataListener;
import com.app.skindiary.net.HttpException;
import com.app.skindiary.net.response.GetMessageResponse;
import com.app.skindiary.settings.adapter.MessageListAdapter;

public class SystemMessageActivity extends BaseActivity implements OnDataListener {

  /**
   * Matched in doInBackground and onSuccess; onFailure ignores the code and treats every failure
   * the same way.
   */
  private static final int REQUEST_SYSTEM_MESSAGE = 31;
  private static final int REQUEST_SET_MESSAGE_READ = 32;
  private static final int REQUEST_DELETE_MESSAGE = 33;

  private LinearLayout loadding_view;
  private ProgressBar loading_progress;
  private TextView no_message;
  private TextView loading_text;
  private ListView lv_message;
  private boolean isLoading = false;
  private MessageListAdapter adapter;
  /**
   * Holds whichever item was touched last; doInBackground and onSuccess read it, so a second touch
   * before a request finishes replaces it.
   */
  private GetMessageResponse.MessagesBean curOperateMessage;
  private int curOperatePosition;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_system_info);
    initView();
  }
  private void initView(){
    loadding_view = findViewById(R.id.si_loading_view);
    loading_text = findViewById(R.id.si_loadidng_text);
    no_message= findViewById(R.id.no_message);

    loading_progress = findViewById(R.id.loading_progress);
    lv_message= findViewById(R.id.system_message);

    ImageView back = findViewById(R.id.si_iv_back);
    back.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

    no_message.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        request(REQUEST_SYSTEM_MESSAGE);
        // The empty-state text is hidden during the reload; onSuccess or onFailure shows it again
        // if there is still nothing to list.
        if (no_message.getVisibility() == View.VISIBLE) {
          no_message.setVisibility(View.GONE);
        }
        showLoadingMessage(true);
      }
    });

    request(REQUEST_SYSTEM_MESSAGE);
    showLoadingMessage(true);

    lv_message.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        curOperatePosition = position;
        // The list becomes visible only in the same branch that sets an adapter, so a click on a
        // row finds the adapter already set.
        curOperateMessage = adapter.getItem(position);
        request(REQUEST_SET_MESSAGE_READ);
      }
    });

    lv_message.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        curOperatePosition = position;
        curOperateMessage = adapter.getItem(position);

        new MaterialDialog.Builder(mContext)
                .title("注意").content("确定删除该消息吗？").positiveText("删除")
                .negativeText("取消").callback(new MaterialDialog.ButtonCallback() {
          @Override
          public void onPositive(MaterialDialog dialog) {
            request(REQUEST_DELETE_MESSAGE);
          }
        }).show();
        // The long press is consumed, so no item click follows it.
        return true;
      }
    });

  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return super.onTouchEvent(event);
  }

  /**
   * Called with true before each list load and with false on both success and failure; mark-read
   * and delete requests do not turn it on.
   */
  private void showLoadingMessage(boolean isShow) {
    if (isShow) {
      loadding_view.setVisibility(View.VISIBLE);
      loading_progress.setVisibility(View.VISIBLE);
      loading_text.setText("正在获取系统消息...");
    } else {
      loadding_view.setVisibility(View.GONE);
      loading_progress.setVisibility(View.GONE);
      loading_text.setText("加载完成");
    }
  }

  @Override
  public Object doInBackground(int requestCode, String id) throws HttpException {
    Object result = null;
    switch (requestCode) {
      case REQUEST_SYSTEM_MESSAGE:
        result = action.getSystemMessage();
        break;
      case REQUEST_SET_MESSAGE_READ:
        // Uses the message stored by the item listener; these two codes are requested only after
        // that listener has set it.
        result = action.setMessageRead(curOperateMessage.getMessageID());
        break;
      case REQUEST_DELETE_MESSAGE:
        result = action.deleteMessage(curOperateMessage.getMessageID());
        break;
    }
    return result;
  }

  @Override
  protected void grantPermission(Boolean granted, String permission) {

  }

  @Override
  public void onSuccess(int requestCode, Object result) {
    switch (requestCode) {
      case REQUEST_SYSTEM_MESSAGE:
        Toast.makeText(mContext, "刷新成功!", Toast.LENGTH_SHORT).show();
        showLoadingMessage(false);
        GetMessageResponse response = (GetMessageResponse) result;
        // A null response, a null message list or an empty list all lead to the tap-to-refresh
        // empty state instead of the list.
        if (response == null || response.getData().getMessages() == null || response.getData().getMessages().size() < 1) {
          no_message.setText("暂无系统消息，点击刷新");
          no_message.setVisibility(View.VISIBLE);
          lv_message.setVisibility(View.GONE);
        } else {
          no_message.setVisibility(View.GONE);
          lv_message.setVisibility(View.VISIBLE);
          // A new adapter is built on each successful load, so local read and delete changes are
          // replaced by the server's list.
          adapter = new MessageListAdapter(mContext, response.getData().getMessages());
          lv_message.setAdapter(adapter);
        }
        break;
      case REQUEST_SET_MESSAGE_READ:
        //设置消息为已读，修改界面的样式
        curOperateMessage.setReadFlag(1);
        adapter.setData(curOperatePosition, curOperateMessage);
        break;
      case REQUEST_DELETE_MESSAGE:
        //删除消息记录
        adapter.deleteItem(curOperatePosition);
        break;
    }
    showLoadingMessage(false);
    super.onSuccess(requestCode, result);
  }

  @Override
  public void onFailure(int requestCode, int httpStatus, Object result) {
    // Every failure, including a failed mark-read or delete, shows this toast and switches to the
    // empty state, hiding the list even if it had items.
    Toast.makeText(this, "获取消息失败,下划重新加载", Toast.LENGTH_SHORT).show();
    showLoadingMessage(false);
    no_message.setText("暂无系统消息，点击刷新");
    no_message.setVisibility(View.VISIBLE);
    lv_message.setVisibility(View.GONE);
  }


}

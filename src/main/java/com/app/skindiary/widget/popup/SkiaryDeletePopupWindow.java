/*
 * A bottom pop-up with two delete choices and a cancel row. The caller's listener is shared by
 * both delete views, so it must tell them apart by the clicked view. Cancel closes the pop-up
 * itself.
 */
package com.app.skindiary.widget.popup;

import android.content.Context;
import android.view.View;

import com.app.skindiary.R;

public class SkiaryDeletePopupWindow extends BottomPushPopupWindow<Void> {

    View deleteAllView;
    View deleteBackUpView;
    View cancelView;

    public SkiaryDeletePopupWindow(Context context) {
        super(context, null);
    }

    @Override
    protected View generateCustomView(Void data) {
        View view = View.inflate(context, R.layout.popup_delete, null);
        deleteAllView = view.findViewById(R.id.poup_del_all);
        deleteBackUpView = view.findViewById(R.id.poup_del_backup);
        cancelView = view.findViewById(R.id.cancel);
        return view;
    }
    /**
     * Must run after generateCustomView, because the three views are null before it.
     */
    public void setOnClickLisener(View.OnClickListener listener){
        deleteAllView.setOnClickListener(listener);
        deleteBackUpView.setOnClickListener(listener);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}

/*
 * A bottom pop-up that offers three save choices and a cancel row. One caller-supplied listener
 * handles all three save views and must tell them apart by the clicked view. Cancel simply
 * dismisses the pop-up.
 */
package com.app.skindiary.widget.popup;

import android.content.Context;
import android.view.View;

import com.app.skindiary.R;

public class SkiaryPopupWindow extends BottomPushPopupWindow<Void> {

    View fastSaveView;
    View newPatientView;
    View existPatientView;
    View cancelView;

    public SkiaryPopupWindow(Context context) {
        super(context, null);
    }

    @Override
    protected View generateCustomView(Void data) {
        View view = View.inflate(context, R.layout.popup_save, null);
        fastSaveView = view.findViewById(R.id.poup_fast_save);
        newPatientView = view.findViewById(R.id.poup_save_as_new_patient);
        existPatientView = view.findViewById(R.id.poup_save_as_exist_patient);
        cancelView = view.findViewById(R.id.cancel);
        return view;
    }
    /**
     * The views are found in generateCustomView, so call this only after it has run, or it throws
     * NullPointerException.
     */
    public void setOnClickLisener(View.OnClickListener listener){
        fastSaveView.setOnClickListener(listener);
        newPatientView.setOnClickListener(listener);
        existPatientView.setOnClickListener(listener);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}

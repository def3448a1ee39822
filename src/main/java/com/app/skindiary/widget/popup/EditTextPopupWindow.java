/*
 * A bottom pop-up with a text field and an OK button. The OK button looks enabled only while the
 * field holds text. Show() opens the pop-up and focuses the field. It also wires OK so that empty
 * input raises a toast, and non-empty input calls the listener and then clears the field. The
 * isShow flag changes only through Show(), Dismiss() and setShow(), not through dismiss() called
 * directly. The popup_edit and edit_popup_ok fields are null until generateCustomView has run.
 * Methods that use them must therefore come after it.
 */
package com.app.skindiary.widget.popup;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.app.skindiary.App;
import com.app.skindiary.R;

public class EditTextPopupWindow extends BottomPushPopupWindow<Void>{
    TextView edit_popup_ok;
    EditText popup_edit;
    private OnEditPopupOkListener listener;
    private boolean isShow = false;
    private Context ctx;
    public EditTextPopupWindow(Context context,OnEditPopupOkListener listener) {
        super(context, null);
        ctx = context;
        this.listener = listener;
    }

    @Override
    protected View generateCustomView(Void data) {
        View view = View.inflate(context, R.layout.popup_edit, null);
        popup_edit = view.findViewById(R.id.popup_edit);
        // The watcher reads edit_popup_ok only when the text changes, by which time the lookup
        // just below has assigned it.
        popup_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The selected state sets the button's look. The click handler set in Show still
                // checks for empty text separately.
                if (s.length() > 0){
                    edit_popup_ok.setClickable(true);
                    edit_popup_ok.setSelected(true);
                } else {
                    edit_popup_ok.setClickable(false);
                    edit_popup_ok.setSelected(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        edit_popup_ok = view.findViewById(R.id.edit_popup_ok);
        return view;
    }
    public void Show(TextView tvAddTag)
    {
        // ctx must be an Activity, or this cast throws ClassCastException.
        show((Activity) ctx);
        popup_edit.setFocusable(true);
        popup_edit.requestFocus();
        popup_edit.findFocus();
        // Each call replaces the previous click listener, so calling Show repeatedly does not
        // stack handlers.
        edit_popup_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getText().toString().length() <= 0){
                    Toast.makeText(App.getAppContext(),"标签内容不能为空",Toast.LENGTH_SHORT).show();
                } else {
                    // The listener runs before the field is cleared, so it can still read the
                    // entry through getText(). With no listener, the text stays.
                    if (listener != null){
                        listener.onEditPopupOk();
                        popup_edit.setText("");
                    }
                }
            }
        });
        App.showInputMethod(App.getAppContext(), popup_edit);
        isShow = true;
    }

    public void Dismiss(Context act,View dimView)
    {
        dismiss();
        App.HideKeyboard(act,dimView);
        isShow = false;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }
    /**
     * Calling this before the view is generated throws NullPointerException on popup_edit.
     */
    public void setOnKeyBoardOkListener(View.OnKeyListener keyBoardListener) {
        popup_edit.setOnKeyListener( keyBoardListener);
    }

    public String getText(){
        return popup_edit.getText().toString();
    }
}

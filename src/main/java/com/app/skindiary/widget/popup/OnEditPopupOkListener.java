/*
 * Notified by EditTextPopupWindow when OK is tapped with non-empty text.
 */
package com.app.skindiary.widget.popup;

public interface OnEditPopupOkListener {
    void onEditPopupOk();
}

/*
 * Callback interface that receives the index of a selected item.
 */
package com.app.skindiary.widget.mypicker;

public interface LoopListener {
    void onItemSelect(int index);
}

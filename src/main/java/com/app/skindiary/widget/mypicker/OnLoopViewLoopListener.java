/*
 * Callback interface with a single argument-free onLoop notification.
 */
package com.app.skindiary.widget.mypicker;

public interface OnLoopViewLoopListener
{

    void onLoop();
}

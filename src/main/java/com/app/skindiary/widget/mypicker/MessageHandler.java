/*
 * Relays the integer codes posted by the picker's timer tasks to the LoopView, on the thread whose
 * looper this handler is bound to. The view is redrawn or snapped there, not on the Timer thread.
 */
package com.app.skindiary.widget.mypicker;

import android.os.Handler;
import android.os.Message;

final class MessageHandler extends Handler {

    final LoopView loopView;

    MessageHandler(LoopView loopView) {
        this.loopView = loopView;
    }

    public final void handleMessage (Message msg)
    {
        // For code 1000 the checks below do not match, so only the redraw happens.
        if(msg.what == 1000)
            loopView.invalidate();
        // 1000 redraws per tick, 2000 marks a scroll's end, 3000 goes to notifyItemSelected().
        if(msg.what == 2000)
            LoopView.snapToNearestItem(loopView);
        else
        if(msg.what == 3000)
            loopView.notifyItemSelected();
        super.handleMessage(msg);
    }
}

/*
 * Animates the picker to targetPosition with fixed 10 px steps, one per Timer tick. On the first
 * tick it turns the item gap into a pixel distance and picks a direction. Each later tick moves
 * the shared totalScrollY and shrinks the remaining distance. When less than one pixel is left,
 * the task cancels its timer and posts code 2000. Each moving tick posts code 1000 to trigger a
 * redraw.
 */
package com.app.skindiary.widget.mypicker;

import java.util.Timer;
import java.util.TimerTask;

final class MyTimerTask extends TimerTask {
    float remainingDistance; // 剩余需要滑动的距离，Integer.MAX_VALUE 表示尚未初始化
    final Timer timer;
    final int targetPosition;
    final LoopView loopView;

    MyTimerTask(LoopView loopView, int targetPosition, Timer timer) {
        this.loopView = loopView;
        this.targetPosition = targetPosition;
        this.timer = timer;
        remainingDistance = Integer.MAX_VALUE;
        // Sign of the per-tick step: -1000 moves toward higher items and 1000 toward lower ones.
        // It is set on the first run.
        speed = 0.0F;
    }

    float speed;

    public final void run()
    {
        if (remainingDistance == Integer.MAX_VALUE)
        {
            // For example, target 5, current item 3 and an item height of 1.5 * 20 = 30 give 60
            // px. When target equals current, the distance is 0 and the next check stops at once.
            remainingDistance = (targetPosition - LoopView.getSelectItem(loopView)) * loopView.lineSpacingMultiplier * loopView.textHeight;
            if (targetPosition > LoopView.getSelectItem(loopView))
                speed = -1000F;
            else
                speed = 1000F;
        }
        if (Math.abs(remainingDistance) < 1.0F)
        {
            timer.cancel();
            loopView.handler.sendEmptyMessage(2000);
        } else
        {
            int result = (int)((speed * 10F) / 1000F);
            // The last step is shortened to the distance left. If 5.7 px remain, the step becomes
            // -5 and leaves 0.7, which ends the task on the next tick.
            if (Math.abs(remainingDistance) < Math.abs(result))
                result = (int)-remainingDistance;
            loopView.totalScrollY = loopView.totalScrollY - result;
            // Because result has the opposite sign to remainingDistance, the distance shrinks
            // toward zero: 60 + (-10) = 50.
            remainingDistance = remainingDistance + result;
            loopView.handler.sendEmptyMessage(1000);
        }
    }
}

/*
 * Drives one fling of the picker, one Timer tick at a time. The first run fixes the starting
 * velocity. Each later tick moves the shared loopView.totalScrollY by a step proportional to the
 * velocity and slows the velocity by 20. When the picker does not loop, the task also holds the
 * offset inside the first and last items. Each moving tick posts code 1000 so the view redraws.
 * The final tick cancels the timer and posts code 2000.
 */
package com.app.skindiary.widget.mypicker;

import java.util.Timer;
import java.util.TimerTask;

final class LoopTimerTask extends TimerTask {
    float velocity; // 当前滑动速度，Integer.MAX_VALUE 表示尚未初始化
    final Timer timer;
    final float startVelocity;
    final LoopView loopView;

    LoopTimerTask(LoopView loopView, float startVelocity, Timer timer) {
        this.loopView = loopView;
        this.startVelocity = startVelocity;
        this.timer = timer;
        // Integer.MAX_VALUE is a sentinel, so run() sets the real velocity on its first call
        // rather than here.
        velocity = Integer.MAX_VALUE;
    }

    public final void run()
    {
        if (velocity == Integer.MAX_VALUE)
        {
            // Limits the speed to ±2000 but keeps the direction: a startVelocity of -3500 becomes
            // -2000, while 1500 stays 1500.
            if (Math.abs(startVelocity) > 2000F)
            {
                if (startVelocity > 0.0F)
                    velocity = 2000F;
                else
                    velocity = -2000F;
            } else
            {
                velocity = startVelocity;
            }
        }
        // The fling stops once speed falls to 20 or less, because the step below would then be at
        // most (20 * 10) / 1000 = 0 pixels.
        if (Math.abs(velocity) >= 0.0F && Math.abs(velocity) <= 20F)
        {
            timer.cancel();
            loopView.handler.sendEmptyMessage(2000);
        } else
        {
            // The step is velocity / 100, cut to an int: a velocity of 2000 moves 20 px per tick.
            // A positive velocity lowers totalScrollY.
            int result = (int)((velocity * 10F) / 1000F);
            loopView.totalScrollY = loopView.totalScrollY - result;
            if (!loopView.isLoop)
            {
                // The lower bound is -positon item heights. For example, with positon 3,
                // lineSpacingMultiplier 1.5 and textHeight 20, the offset can't go below -90.
                if (loopView.totalScrollY <= (int)(-loopView.positon * (loopView.lineSpacingMultiplier * loopView.textHeight)))
                {
                    // Setting 40 here lets the decay below cut it to 20. The next tick then meets
                    // the stop condition, so the fling ends one tick after reaching the first
                    // item.
                    velocity = 40F;
                    loopView.totalScrollY = (int)(-loopView.positon * (loopView.lineSpacingMultiplier * loopView.textHeight));
                } else
                if (loopView.totalScrollY >= (int)((loopView.arrayList.size() - 1 - loopView.positon) * (loopView.lineSpacingMultiplier * loopView.textHeight)))
                {
                    loopView.totalScrollY = (int)(((loopView.arrayList.size() - 1) - loopView.positon) * (loopView.lineSpacingMultiplier * loopView.textHeight));
                    velocity = -40F;
                }
            }
            // Decay moves the speed 20 toward zero on each tick. Starting at 2000, it takes 99
            // ticks to reach the stop threshold of 20.
            if (velocity < 0.0F)
                velocity += 20F;
            else
                 velocity -= 20F;
            loopView.handler.sendEmptyMessage(1000);
        }
    }
}

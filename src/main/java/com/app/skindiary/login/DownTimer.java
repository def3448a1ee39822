package com.app.skindiary.login;

import android.os.CountDownTimer;

/**
 * Countdown with one tick per second, forwarded to a DownTimerListener. CountDownTimer posts its
 * ticks to the Looper of the thread that calls startDown, so start it on the main thread when the
 * listener touches views.
 */
public class DownTimer {
    private static final long TICK_INTERVAL = 1000L;
    private DownTimerListener listener;
    private CountDownTimer timer;

    public void setListener(DownTimerListener listener) {
        this.listener = listener;
    }

    /**
     * Starts counting down from millis; a running countdown of this timer is cancelled first.
     */
    public void startDown(long millis) {
        stopDown();
        timer = new CountDownTimer(millis, TICK_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (listener != null)
                    listener.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                if (listener != null)
                    listener.onFinish();
            }
        };
        timer.start();
    }

    public void stopDown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}

/*
 * Callbacks for a countdown: one per remaining-time tick, one when it finishes.
 */
package com.app.skindiary.login;

public interface DownTimerListener {
    public void onTick(long millisUntilFinished);

    public void onFinish();
}

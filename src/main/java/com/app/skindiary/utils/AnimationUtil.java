/*
 * Static helpers for view animations: a horizontal shake for drawing attention to a field, and a
 * vertical slide out by a distance and back over 300 ms.
 */
package com.app.skindiary.utils;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {

    public static Animation getShakeAnimation(int counts){
        Animation translateAnimation = new TranslateAnimation(0, 10, 0, 0);
        // CycleInterpolator swings the 10-pixel x offset both ways counts times within the 500 ms,
        // so counts 3 gives three back-and-forth shakes.
        translateAnimation.setInterpolator(new CycleInterpolator(counts));
        translateAnimation.setDuration(500);
        return translateAnimation;
    }

    public static void startTranslateAnimation(View v, int len) {
        ObjectAnimator traslatePtAnim = ObjectAnimator.ofFloat(
                v, "translationY", 0, len);
        traslatePtAnim.setDuration(300);
        traslatePtAnim.start();
    }

    /**
     * Mirror of startTranslateAnimation: it runs from translationY len back to 0, undoing that
     * slide.
     */
    public static void startReverseTranslateAnimation(View v, int len) {
        ObjectAnimator traslatePtAnim = ObjectAnimator.ofFloat(
                v, "translationY", len, 0);
        traslatePtAnim.setDuration(300);
        traslatePtAnim.start();
    }

}

/*
 * Builds 3-second attention animations for a view: a pulse with scaling and wobble, and a fade in,
 * hold and fade out. Callers start the returned animators themselves.
 */
package com.veldatix.screenrecord2.utils;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/**
 * 悬浮球的提示动画
 */
public class AnimationUtils {

    /** 放大并左右摇摆，再复原 */
    public static ObjectAnimator tada(View view) {
        // Keyframe fractions are of 3000 ms: at 300 ms the view shrinks to 0.9, from 900 ms to
        // 2700 ms it holds 1.1, and it ends at 1.
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                Keyframe.ofFloat(0f, 1f), Keyframe.ofFloat(.1f, .9f), Keyframe.ofFloat(.3f, 1.1f),
                Keyframe.ofFloat(.5f, 1.1f), Keyframe.ofFloat(.7f, 1.1f), Keyframe.ofFloat(.9f, 1.1f),
                Keyframe.ofFloat(1f, 1f));
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                Keyframe.ofFloat(0f, 1f), Keyframe.ofFloat(.1f, .9f), Keyframe.ofFloat(.3f, 1.1f),
                Keyframe.ofFloat(.5f, 1.1f), Keyframe.ofFloat(.7f, 1.1f), Keyframe.ofFloat(.9f, 1.1f),
                Keyframe.ofFloat(1f, 1f));
        // Rotation swings between -3 and +3 degrees at each keyframe from 300 ms to 2700 ms and
        // ends at 0, so the view is left unrotated.
        PropertyValuesHolder rotation = PropertyValuesHolder.ofKeyframe(View.ROTATION,
                Keyframe.ofFloat(0f, 0f), Keyframe.ofFloat(.1f, -3f), Keyframe.ofFloat(.3f, 3f),
                Keyframe.ofFloat(.5f, -3f), Keyframe.ofFloat(.7f, 3f), Keyframe.ofFloat(.9f, -3f),
                Keyframe.ofFloat(1f, 0f));
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY, rotation);
        animator.setDuration(3000);
        return animator;
    }

    /** 淡入，停留，淡出 */
    public static ObjectAnimator alpha(View view) {
        // Five evenly spaced values: fade in over 0 to 750 ms, fully opaque until 2250 ms, then
        // fade out. The view is left at alpha 0 when the animation ends.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f, 1f, 1f, 0f);
        animator.setDuration(3000);
        return animator;
    }
}

/*
 * Animation listener that, when its animation ends, posts a HideLayoutThread task built from
 * itself and the given FrameLayout.
 */
package com.lanvelor.fnsdk.core;

import android.view.animation.Animation;
import android.widget.FrameLayout;

/**
 * 动画监听器
 */
class SplashAnimationListener implements Animation.AnimationListener {

    private final FrameLayout layout;

    SplashAnimationListener(FrameLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // post queues the task on the layout's UI thread, so it runs after this callback returns.
        layout.post(new HideLayoutThread(this, layout));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}

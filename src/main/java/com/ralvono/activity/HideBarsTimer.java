/*
 * Counts down four seconds and then slides the call screen's top and bottom bars out of view,
 * hiding both when the top bar's animation ends. It sets barsHidden at once so the next tap on the
 * video brings the bars back.
 */
package com.ralvono.activity;

import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ralvono.R;

class HideBarsTimer extends CountDownTimer {
    final CallFromActivity activity;

    HideBarsTimer(CallFromActivity activity) {
        // 4000 ms in total with 1000 ms ticks. onTick does nothing; only onFinish acts.
        super(4000,1000);
        this.activity = activity;
    }

    @Override
    public void onTick(long l) {

    }

    @Override
    public void onFinish() {
        Animation translationAnimation = AnimationUtils.loadAnimation(activity, R.anim.azstack_slide_close_from_top);
        translationAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the top animation has this listener, so both bars become GONE when the top
                // slide finishes.
                if(activity.topBar != null && activity.bottomBar != null) {
                    activity.topBar.setVisibility(View.GONE);
                    activity.bottomBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if(activity.topBar != null){
            activity.topBar.startAnimation(translationAnimation);
        }
        translationAnimation = AnimationUtils.loadAnimation(activity, R.anim.azstack_slide_close_from_bottom);
        if(activity.bottomBar !=null) {
            activity.bottomBar.startAnimation(translationAnimation);
        }
        // Set before the animations end, so a tap during the slide already shows the bars again.
        activity.barsHidden = true;
    }
}

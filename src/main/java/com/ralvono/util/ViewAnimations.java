/*
 * Shows or hides a view with a slide animation loaded from resources.
 */
package com.ralvono.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ralvono.R;

public final class ViewAnimations {

    public static void hideToBottom(final View view, Context context) {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.azstack_slide_from_bottom);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility changes only when the animation ends, so the view stays on screen
                // while it slides out.
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(anim);
    }
    
    public static void showFromTop(final View view, Context context) {
        // The view is made visible before the animation starts, since a view that is GONE is not
        // drawn.
        view.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.azstack_slide_from_top);
        view.startAnimation(anim);
    }
    
}

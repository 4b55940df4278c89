/*
 * Relative layout that works out soft keyboard visibility from changes in its own size and tells
 * registered listeners. On each measure it compares the height it is offered with its current
 * height. A shrink of more than 100 px counts as the keyboard showing and a growth of more than
 * 100 px as it hiding. A three-value state makes listeners fire once per transition.
 */
package com.ralvono.view.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class CusRelativeLayout extends RelativeLayout {
    // Objects
    private ArrayList<OnKeyboardVisibilityListener> keyboardListeners;

    /**
     * Starts unknown, so the first large change fires whichever event matches it.
     */
    private final int stateUnknown = -1;
    private final int stateHidden = 0;
    private final int stateShown = 1;
    private int keyboardState = stateUnknown;

    public CusRelativeLayout(Context context) {
        super(context);
        keyboardListeners = new ArrayList<OnKeyboardVisibilityListener>();
    }

    public CusRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        keyboardListeners = new ArrayList<OnKeyboardVisibilityListener>();
    }

    public CusRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        keyboardListeners = new ArrayList<OnKeyboardVisibilityListener>();
    }

    /**
     * Add keyboard visibility listener
     * @param listener
     */
    public final void addKeyboardListener(OnKeyboardVisibilityListener listener)  {
        // Listeners are called in the order added; adding the same one twice makes it receive each
        // event twice.
        this.keyboardListeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
        final int actualHeight = getHeight();

        // Both heights must be nonzero, which skips the first measure before the view has a
        // height. E.g. a current height of 1800 and an offered 1000 differ by 800; with the
        // offered height smaller, the keyboard is taken as shown.
        if (proposedheight > 0 && actualHeight > 0 && Math.abs(actualHeight - proposedheight) > 100) {
            if (actualHeight > proposedheight) {
                if (keyboardState != stateShown) {
                    keyboardState = stateShown;
                    for (OnKeyboardVisibilityListener listener : keyboardListeners)  {
                        listener.onKeyboardShown();
                    }
                }
            } else if (actualHeight < proposedheight && keyboardState != stateHidden) {
                keyboardState = stateHidden;
                for (OnKeyboardVisibilityListener listener : keyboardListeners)  {
                    listener.onKeyboardHidden();
                }
            }
        }

        // Measures again after the listeners ran, so the final measurement comes after any changes
        // they made.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Listener interface for keyboard visibility state
     *
     */
    public interface OnKeyboardVisibilityListener {
        void onKeyboardShown();
        void onKeyboardHidden();
    }
}

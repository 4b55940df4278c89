/*
 * A RelativeLayout whose background is set to the header color from VStackUIOptions by each of its
 * three constructors. This means the color applies whether the view is built in code or inflated
 * from XML; onDraw adds nothing to the parent drawing.
 */
package com.ralvono.view.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ralvono.VStackUIOptions;

public class AzActionbarRelativeLayout extends RelativeLayout {

    public AzActionbarRelativeLayout(Context context) {
        super(context);

        this.applyHeaderColor();
    }

    public AzActionbarRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.applyHeaderColor();
    }

    public AzActionbarRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.applyHeaderColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * The color is read once, at construction; later option changes reach this view only if the
     * method is called again.
     */
    private void applyHeaderColor() {
        this.setBackgroundColor(VStackUIOptions.getInstance(this.getContext()).getHeaderColor());

    }
}

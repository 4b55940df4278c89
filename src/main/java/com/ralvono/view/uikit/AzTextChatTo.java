/*
 * A TextView for received chat messages, styled exactly like AzTextChatSend except that its color
 * comes from getTextChatToColor. Every constructor applies the asset font, the chat text size and
 * that color; onDraw only defers to TextView.
 */
package com.ralvono.view.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralvono.VStackUIOptions;
import com.ralvono.view.CusTextViewRegular;

public class AzTextChatTo extends TextView {

    public AzTextChatTo(Context context) {
        super(context);

        this.applyTextStyle();
    }

    public AzTextChatTo(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.applyTextStyle();
    }

    public AzTextChatTo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.applyTextStyle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    private void applyTextStyle() {
        // Each instance loads its own Typeface from assets; a missing font file makes construction
        // throw.
        Typeface tf = Typeface.createFromAsset(this.getContext().getAssets(), CusTextViewRegular.FONT_PATH);
        this.setTypeface(tf);

        this.setTextSize(VStackUIOptions.getInstance(this.getContext()).getTextChatSize());
        // This getter is the only difference from the sent-message view's styling.
        this.setTextColor(VStackUIOptions.getInstance(this.getContext()).getTextChatToColor());

    }
}

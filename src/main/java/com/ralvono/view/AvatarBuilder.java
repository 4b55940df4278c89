/*
 * Font size and text colour sit in two builder fields, and beginConfig and endConfig just return
 * the same instance, so the setters chain in any order. build copies the fields into a new paint,
 * so later setter calls leave drawables already built unchanged.
 */
package com.ralvono.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;

/**
 * Builds a letter avatar: the text centred in the given colour on a filled square.
 * Used as AvatarBuilder.builder().beginConfig().fontSize(..).textColor(..).endConfig().build(text, color).
 */
public class AvatarBuilder {
	private int fontSize;
	private int textColor;

	public static AvatarBuilder builder() {
		return new AvatarBuilder();
	}

	public AvatarBuilder beginConfig() {
		return this;
	}

	public AvatarBuilder fontSize(int size) {
		fontSize = size;
		return this;
	}

	public AvatarBuilder textColor(int color) {
		textColor = color;
		return this;
	}

	public AvatarBuilder endConfig() {
		return this;
	}

	public Drawable build(final String text, int color) {
		final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(textColor);
		textPaint.setTextSize(fontSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		ShapeDrawable drawable = new ShapeDrawable() {
			@Override
			public void draw(Canvas canvas) {
				// Fills the bounds with the shape paint's colour first, so the text lands on top
				// of it.
				super.draw(canvas);
				Rect r = getBounds();
				// ascent is negative, so subtracting half of descent plus ascent centres the
				// glyphs vertically: ascent -30, descent 8 gives centerY + 11 as baseline.
				float y = r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
				canvas.drawText(text, r.centerX(), y, textPaint);
			}
		};
		// The fill colour goes on the drawable's own paint; textPaint keeps textColor.
		drawable.getPaint().setColor(color);
		return drawable;
	}
}

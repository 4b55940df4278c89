/*
 * Records touch gestures as a list of strokes and repaints all of them on each draw. A pen stroke
 * keeps its path, while line, rectangle and circle strokes use only their start and end points.
 * ACTION_DOWN starts a stroke that carries the current paint and shape type, and moves and
 * ACTION_UP extend it. ACTION_UP then gives the view a fresh Path and Paint, so later color, size
 * or erase changes reach only strokes started afterwards. Callers choose the shape with
 * setTypePolygon and can pause input with setDrawAble.
 */
package com.ralvono.extralibs.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GunDrawDrawingView extends View {
	
	private Path path;
	private int color = Color.BLACK;
	private boolean erase = false;
	private boolean drawable = true;
	private Bitmap bitmap;
	private Canvas canvas;
	/**
	 * strokePaint is the paint the next stroke will use; each stroke keeps a reference to it, not
	 * a copy.
	 */
	private Paint bitmapPaint, strokePaint;
	/**
	 * The values are 0 for pen, 1 for line, 2 for rectangle and 3 for circle, matching the cases
	 * in onDraw.
	 */
	private int polygonType = 0;
	/**
	 * strokes is kept in drawing order, and undoneStrokes is emptied whenever a new stroke begins.
	 */
	public List<Stroke> strokes = new ArrayList<Stroke>();
	public List<Stroke> undoneStrokes = new ArrayList<Stroke>();
	Stroke currentStroke;
	/**
	 * Starts at 20 raw pixels; setBrushSize later stores a value converted from dp.
	 */
	private float brushSize = 20, lastBrushSize = brushSize;
	
	public GunDrawDrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		path = new Path();
		configurePaint(color, brushSize);
		bitmapPaint = new Paint(Paint.DITHER_FLAG);
	}

	private void configurePaint(int color, float width) {
		strokePaint = new Paint();
		strokePaint.setColor(color);
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(width);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
	};

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Strokes are painted oldest first, so later strokes cover earlier ones, including the
		// white strokes of erase mode.
		for (Stroke stroke : strokes) {
			switch (stroke.type) {
			case 0: { // pen
				canvas.drawPath(stroke.path, stroke.paint);
				break;
			}
			case 1: { // line
				canvas.drawLine(stroke.start.x, stroke.start.y, stroke.end.x, stroke.end.y, stroke.paint);
				break;
			}
			case 2: { // square
				float left, top, right, bottom;
				left = stroke.start.x;
				top = stroke.start.y;
				right = stroke.end.x;
				bottom = stroke.end.y;
				// The corners are sorted so the rectangle is the same whichever way the drag went:
				// a drag from (50,80) to (10,20) draws from 10,20 to 50,80.
				if (left > right) {
					left = stroke.end.x;
					right = stroke.start.x;
				}
				if (top > bottom) {
					top = stroke.end.y;
					bottom = stroke.start.y;
				}
				canvas.drawRect(left, top, right, bottom, stroke.paint);
				break;
			}
			case 3: { // circle
				// The drag is the circle's diameter: a drag from (0,0) to (6,8) gives center (3,4)
				// and radius 5.
				canvas.drawCircle(stroke.getCenter().x, stroke.getCenter().y, 
						(float)(Math.sqrt((stroke.start.x-stroke.end.x)*(stroke.start.x-stroke.end.x)
						+(stroke.start.y-stroke.end.y)*(stroke.start.y-stroke.end.y))/2), 
						stroke.paint);
				break;
			}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent touchEvent) {
		float touchX = touchEvent.getX();
		float touchY = touchEvent.getY();

		if (drawable) {
			switch (touchEvent.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// Starting a stroke drops the undone list.
				undoneStrokes.clear();
				path.reset();
				path.moveTo(touchX, touchY);
				// Create new stroke
				currentStroke = new Stroke();
				// The stroke shares path and strokePaint with the view until ACTION_UP replaces
				// both.
				currentStroke.path = path;
				currentStroke.paint = strokePaint;
				currentStroke.type = polygonType;
				currentStroke.start = new Point2(touchX, touchY);
				currentStroke.end = new Point2(touchX, touchY);
				strokes.add(currentStroke);
				invalidate();
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// The path grows for every shape type, although only pen strokes draw it.
				currentStroke.path.lineTo(touchX, touchY);
				currentStroke.end = new Point2(touchX, touchY);
				invalidate();
				break;
			}
			case MotionEvent.ACTION_UP: {
				// New path
				path = new Path();
				configurePaint(color, brushSize);
				currentStroke.path.lineTo(touchX, touchY);
				currentStroke.end = new Point2(touchX, touchY);
				invalidate();
				break;
			}
			// Any other action returns false, so the event is left unconsumed.
			default:
				return false;
			}
		}
		// When drawing is off, the event is still consumed, so the view keeps receiving the
		// gesture without recording it.
		invalidate();
		return true;
	}
	
	public int getTypePolygon() {
		return polygonType;
	}
	
	public void setTypePolygon(int type) {
		this.polygonType = type;
	}
	
	/**
	 * Color.parseColor accepts strings such as "#RRGGBB" and throws IllegalArgumentException for
	 * others. The change goes to strokePaint, so it affects any stroke in progress and all later
	 * ones.
	 */
	public void setColor(String color) {
		invalidate();
		this.color = Color.parseColor(color);
		strokePaint.setColor(this.color);
	}

	public void setBrushSize(float newSize) {
		// The dp value is converted to pixels for the screen density: 10 dp at density 2 is 20
		// pixels.
		float pixelAmount = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, newSize, getResources()
						.getDisplayMetrics());
		brushSize = pixelAmount;
		strokePaint.setStrokeWidth(brushSize);
	}

	/**
	 * This value is only stored and returned; nothing else in the view reads lastBrushSize.
	 */
	public void setLastBrushSize(float lastSize) {
		lastBrushSize = lastSize;
	}

	public float getLastBrushSize() {
		return lastBrushSize;
	}

	/**
	 * Erasing paints in white rather than clearing pixels.
	 */
	public void setErase(boolean isErase) {
		erase = isErase;
		if (erase)
			strokePaint.setColor(Color.WHITE);
		else
			strokePaint.setColor(this.color);
	}
	
	public void setDrawAble(boolean drawable) {
		this.drawable = drawable;
	}

	public final class Stroke {
		public Path path;
		public Paint paint;
		public int type;
		public Point2 start;
		public Point2 end;
		
		/**
		 * Returns the midpoint of start and end as a new object on each call.
		 */
		public final Point2 getCenter(){
			return new Point2((start.x + end.x)/2, (start.y + end.y)/2);
		}
	}

	public final class Point2 {
		public float x;
		public float y;

		public Point2(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

}

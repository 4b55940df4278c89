/*
 * Drives a drawing screen by wiring the toolbar buttons, shape buttons, brush-size bar and color
 * grid to a GunDrawDrawingView. It keeps the selected color as a hex string and the brush size in
 * dp. toolMode records whether the pen (0) or the eraser (1) is active. A touch listener on the
 * drawing view reapplies that tool's color, size and erase flag before every touch event, and also
 * re-enables drawing that the brush and color buttons switched off. exportDrawing snapshots the
 * view, hands it to ImageSaver and returns the output file path.
 */
package com.ralvono.extralibs.draw;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.ralvono.R;
import com.ralvono.activity.GunDrawActivity;
import com.ralvono.util.AppState;

public final class GunDrawFragment extends Fragment implements
		ColorSelectionListener {
	private Context context;
	/**
	 * Stored without alpha, for example "#000000"; usePen passes it to the drawing view.
	 */
	private String colorHex = colorToHex(Color.BLACK);
	/**
	 * Measured in dp; it is converted to pixels only in updateBrushSizePreview and the drawing
	 * view's setBrushSize.
	 */
	private static float DEFAULT_BRUSH_SIZE = 10;
	private float brushSize = DEFAULT_BRUSH_SIZE;
	ImageButton brushButton, colorButton, penButton, eraserButton;
	private SeekBar brushSizeBar;
	GridView colorGrid;
	View brushDetailPanel;
	private ImageView brushSizePreview;
	public GunDrawDrawingView drawingView;
	public GunDrawActivity activity;
	/**
	 * 0 means pen and 1 means eraser; the drawing view's touch listener reads it to pick which
	 * tool to reapply.
	 */
	int toolMode;
	private View polygonPenButton, polygonLineButton, polygonSquareButton,
			polygonCircleButton;
	ImageView polygonPenImage, polygonLineImage, polygonSquareImage,
			polygonCircleImage;

	public GunDrawFragment() {
		super();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// context is set before onCreateView runs, where ColorAdapter needs it.
		context = getActivity();
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host is another activity type; onColorSelected
		// relies on this reference.
		this.activity = (GunDrawActivity) activity;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.azstack_gun_draw_fragment, null);
		brushButton = (ImageButton) view.findViewById(R.id.v_brush);
		colorButton = (ImageButton) view.findViewById(R.id.v_color);
		penButton = (ImageButton) view.findViewById(R.id.v_pen);
		eraserButton = (ImageButton) view.findViewById(R.id.v_eraser);
		brushSizeBar = (SeekBar) view.findViewById(R.id.sb_brush_size);
		colorGrid = (GridView) view.findViewById(R.id.gv_color);
		brushDetailPanel = (View) view.findViewById(R.id.v_brush_detail);
		brushSizePreview = (ImageView) view
				.findViewById(R.id.imv_brush_size_selected);

		polygonPenButton = (View) view.findViewById(R.id.btn_polygon_pen);
		polygonLineButton = (View) view.findViewById(R.id.btn_polygon_line);
		polygonSquareButton = (View) view.findViewById(R.id.btn_polygon_square);
		polygonCircleButton = (View) view.findViewById(R.id.btn_polygon_circle);

		polygonPenImage = (ImageView) view.findViewById(R.id.im_polygon_pen);
		polygonLineImage = (ImageView) view.findViewById(R.id.im_polygon_line);
		polygonSquareImage = (ImageView) view
				.findViewById(R.id.im_polygon_square);
		polygonCircleImage = (ImageView) view
				.findViewById(R.id.im_polygon_circle);

		drawingView = (GunDrawDrawingView) view.findViewById(R.id.drawing);
		// Sets both the preview size and brushSize to the default.
		updateBrushSizePreview(DEFAULT_BRUSH_SIZE);
		// Uses the same width as ColorAdapter's cells, so one swatch fills one column.
		int columnWidth = AppState.screenSize.x / 9;
		colorGrid.setColumnWidth(columnWidth);
		// Both branches give an opaque color, so the adapter's equality test can highlight the
		// stored color: "#FF0000" parses to 0xFFFF0000, just as "#000000" maps to 0xFF000000.
		int currentColor = -1;
		if (colorHex.equals("#000000"))
			currentColor = 0xFF000000;
		else
			currentColor = Color.parseColor(colorHex);
		final ColorAdapter adapter = new ColorAdapter(context, this,
				currentColor);
		colorGrid.setAdapter(adapter);

		// Each shape button sets the shape type and switches to the pen tool and its toolbar
		// icons. It also hides both panels, re-enables drawing and marks only its own shape icon
		// as selected.
		polygonPenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				drawingView.setTypePolygon(0);
				brushButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_brush_n);
				colorButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_color_n);
				penButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_pen_s);
				eraserButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_eraser_n);
				toolMode = 0;
				brushDetailPanel.setVisibility(View.GONE);
				colorGrid.setVisibility(View.GONE);
				drawingView.setDrawAble(true);
				// usePen reapplies colorHex and brushSize, which may have changed while a panel
				// was open.
				usePen();

				polygonPenImage.setImageResource(R.drawable.azstack_polygon_pen_s);
				polygonLineImage.setImageResource(R.drawable.azstack_polygon_line);
				polygonSquareImage.setImageResource(R.drawable.azstack_polygon_square);
				polygonCircleImage.setImageResource(R.drawable.azstack_polygon_circle);
			}
		});

		polygonLineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				drawingView.setTypePolygon(1);
				brushButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_brush_n);
				colorButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_color_n);
				penButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_pen_s);
				eraserButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_eraser_n);
				toolMode = 0;
				brushDetailPanel.setVisibility(View.GONE);
				colorGrid.setVisibility(View.GONE);
				drawingView.setDrawAble(true);
				usePen();

				polygonPenImage.setImageResource(R.drawable.azstack_polygon_pen);
				polygonLineImage.setImageResource(R.drawable.azstack_polygon_line_s);
				polygonSquareImage.setImageResource(R.drawable.azstack_polygon_square);
				polygonCircleImage.setImageResource(R.drawable.azstack_polygon_circle);
			}
		});

		polygonSquareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				drawingView.setTypePolygon(2);
				brushButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_brush_n);
				colorButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_color_n);
				penButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_pen_s);
				eraserButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_eraser_n);
				toolMode = 0;
				brushDetailPanel.setVisibility(View.GONE);
				colorGrid.setVisibility(View.GONE);
				drawingView.setDrawAble(true);
				usePen();

				polygonPenImage.setImageResource(R.drawable.azstack_polygon_pen);
				polygonLineImage.setImageResource(R.drawable.azstack_polygon_line);
				polygonSquareImage.setImageResource(R.drawable.azstack_polygon_square_s);
				polygonCircleImage.setImageResource(R.drawable.azstack_polygon_circle);
			}
		});

		polygonCircleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				drawingView.setTypePolygon(3);
				brushButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_brush_n);
				colorButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_color_n);
				penButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_pen_s);
				eraserButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_eraser_n);
				toolMode = 0;
				brushDetailPanel.setVisibility(View.GONE);
				colorGrid.setVisibility(View.GONE);
				drawingView.setDrawAble(true);
				usePen();

				polygonPenImage.setImageResource(R.drawable.azstack_polygon_pen);
				polygonLineImage.setImageResource(R.drawable.azstack_polygon_line);
				polygonSquareImage.setImageResource(R.drawable.azstack_polygon_square);
				polygonCircleImage.setImageResource(R.drawable.azstack_polygon_circle_s);
			}
		});

		// Drawing is turned off here, but on the next canvas touch the drawing view's touch
		// listener turns it back on, hides this panel and restores the current tool.
		brushButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				brushButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_brush_s);
				colorButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_color_n);
				penButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_pen_n);
				eraserButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_eraser_n);
				brushDetailPanel.setVisibility(View.VISIBLE);
				colorGrid.setVisibility(View.GONE);
				drawingView.setDrawAble(false);
			}
		});

		// Shows the color grid in place of the brush panel; drawing resumes the same way, through
		// the touch listener on the next canvas touch.
		colorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				brushButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_brush_n);
				colorButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_color_s);
				penButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_pen_n);
				eraserButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_eraser_n);
				brushDetailPanel.setVisibility(View.GONE);
				colorGrid.setVisibility(View.VISIBLE);
				drawingView.setDrawAble(false);
			}
		});

		penButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				brushButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_brush_n);
				colorButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_color_n);
				penButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_pen_s);
				eraserButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_eraser_n);
				// The shape type is left as it was, so the pen button resumes the last chosen
				// shape; only the shape buttons change it.
				toolMode = 0;
				brushDetailPanel.setVisibility(View.GONE);
				colorGrid.setVisibility(View.GONE);
				drawingView.setDrawAble(true);
				usePen();
			}
		});

		eraserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				brushButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_brush_n);
				colorButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_color_n);
				penButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_pen_n);
				eraserButton
						.setImageResource(R.drawable.azstack_ng_dr_btn_eraser_s);
				// Switching to the eraser leaves colorHex untouched, so returning to the pen
				// restores the same color.
				toolMode = 1;
				brushDetailPanel.setVisibility(View.GONE);
				colorGrid.setVisibility(View.GONE);
				drawingView.setDrawAble(true);
				useEraser();
			}
		});

		brushSizeBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStopTrackingTouch(SeekBar seek) {
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seek) {
					}

					@Override
					public final void onProgressChanged(
							SeekBar seek, int progress,
							boolean fromTouch) {
						// Progress maps linearly onto 0 to 30 dp: progress 50 of a maximum of 100
						// gives 15 dp. The new size reaches the canvas only on the next usePen or
						// useEraser, which the touch listener runs on each touch.
						float newSize = 30.0F * seek.getProgress() / seek
								.getMax();
						updateBrushSizePreview(newSize);
					}
				});

		// This listener runs before the view's own onTouchEvent on every event, and returning
		// false lets the view still record the stroke. Reapplying the eraser on every event also
		// keeps erase strokes white after ACTION_UP rebuilds the view's paint in the pen color.
		drawingView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View v, MotionEvent event) {
				if (toolMode == 0) {
					brushButton
							.setImageResource(R.drawable.azstack_ng_dr_btn_brush_n);
					colorButton
							.setImageResource(R.drawable.azstack_ng_dr_btn_color_n);
					penButton
							.setImageResource(R.drawable.azstack_ng_dr_btn_pen_s);
					eraserButton
							.setImageResource(R.drawable.azstack_ng_dr_btn_eraser_n);
					toolMode = 0;
					brushDetailPanel.setVisibility(View.GONE);
					colorGrid.setVisibility(View.GONE);
					drawingView.setDrawAble(true);
					usePen();
				} else if (toolMode == 1) {
					brushButton
							.setImageResource(R.drawable.azstack_ng_dr_btn_brush_n);
					colorButton
							.setImageResource(R.drawable.azstack_ng_dr_btn_color_n);
					penButton
							.setImageResource(R.drawable.azstack_ng_dr_btn_pen_n);
					eraserButton
							.setImageResource(R.drawable.azstack_ng_dr_btn_eraser_s);
					toolMode = 1;
					brushDetailPanel.setVisibility(View.GONE);
					colorGrid.setVisibility(View.GONE);
					drawingView.setDrawAble(true);
					useEraser();
				}
				return false;
			}
		});
		// Starts with the same black that colorHex holds and sets the activity's swatch. onAttach
		// has already stored activity by this point, since it runs before onCreateView.
		onColorSelected(0xFF000000);
		return view;
	}

	/**
	 * setErase(false) first restores the view's own color, and setColor then replaces it with the
	 * stored hex.
	 */
	public final void usePen() {
		drawingView.setErase(false);
		drawingView.setColor(colorHex);
		drawingView.setBrushSize(brushSize);
		drawingView.setLastBrushSize(brushSize);
	}

	public final void useEraser() {
		// Only the erase flag and size change here; the stored pen color is kept for later.
		drawingView.setErase(true);
		drawingView.setBrushSize(brushSize);
		drawingView.setLastBrushSize(brushSize);
	}

	@Override
	public final void onColorSelected(int color) {
		// Only the hex and the swatch are updated here. The drawing view takes the new color when
		// usePen runs, which in pen mode happens on the next canvas touch.
		colorHex = colorToHex(color);
		// A 30x30 pixel bitmap filled with the color becomes the swatch in the activity's
		// colorImage.
		Bitmap image = Bitmap.createBitmap(30, 30, Bitmap.Config.RGB_565);
		image.eraseColor(color);

		activity.colorImage.setImageBitmap(image);
	}

	private void updateBrushSizePreview(float sizeDp) {
		// Stores the size in dp; the preview is sized in pixels, so 15 dp at density 3 gives 45
		// pixels, truncated by the int cast.
		brushSize = sizeDp;
		float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				sizeDp, getResources().getDisplayMetrics());
		// The cast requires the preview's parent to give it FrameLayout parameters.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) brushSizePreview
				.getLayoutParams();
		params.width = (int) size;
		params.height = (int) size;
		brushSizePreview.setLayoutParams(params);
	}

	private static String colorToHex(int color) {
		// The mask drops alpha and pads to six uppercase hex digits, so 0xFF00A0FF becomes
		// "#00A0FF" and a translucent color turns opaque.
		return String.format("#%06X", (0xFFFFFF & color));
	}

	public final String exportDrawing() {
		String outputFilePath = null;
		try {
			// The drawing cache renders the view's current contents, and copying it before
			// disabling the cache keeps the bitmap valid once the cache is released.
			drawingView.setDrawingCacheEnabled(true);
			Bitmap bitmap = Bitmap.createBitmap(drawingView.getDrawingCache());
			drawingView.setDrawingCacheEnabled(false);
			// The boolean from saveBitmap is not checked, so the path is returned whenever no
			// exception is thrown.
			ImageSaver.saveBitmap(context, bitmap);
			outputFilePath = DrawOutput.file.getPath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outputFilePath;
	}

}

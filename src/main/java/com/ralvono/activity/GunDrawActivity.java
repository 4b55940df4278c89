/*
 * Lets the user draw on a GunDrawFragment and returns the picture to the caller as an activity
 * result. onCreate picks an output name from the current time, points DrawOutput.file at a .jpg in
 * the "draw" cache subfolder, and adds the fragment. The undo and redo buttons move strokes
 * between the drawing view's two lists, and clear swaps in a new fragment. Send exports the
 * drawing and finishes with RESULT_OK and a DrawResult under "image", while the home button
 * finishes with RESULT_CANCELED.
 */
package com.ralvono.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.ralvono.R;
import com.ralvono.VStackUIOptions;
import com.ralvono.extralibs.draw.DrawOutput;
import com.ralvono.extralibs.draw.DrawResult;
import com.ralvono.extralibs.draw.GunDrawDrawingView;
import com.ralvono.extralibs.draw.GunDrawFragment;
import com.ralvono.util.AzStackUtils;

import java.io.File;

public class GunDrawActivity extends FragmentActivity {
	GunDrawFragment drawFragment;
	/**
	 * Public so the undo handler can reach it through the fragment's activity field and make it
	 * visible again.
	 */
	public View sendButton;
	private View clearButton;
	private View undoButton;
	private View redoButton;
	public ImageView colorImage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.azstack_gun_draw_activity);
		
		// cancel button
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		
		sendButton = findViewById(R.id.btn_send);
		sendButton.setVisibility(View.VISIBLE);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null export leaves the screen open with no result set. Otherwise the result
				// carries DrawOutput.fileName as its name and the exported path.
				String exportFile = drawFragment.exportDrawing();
				if (exportFile != null) {
					DrawResult imageObject = new DrawResult();
					imageObject.name = DrawOutput.fileName;
					imageObject.path = exportFile;					
					
					Intent intent = new Intent();
					intent.putExtra("image", imageObject);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});

		// undo button
		undoButton = findViewById(R.id.btn_undo);

		// redo button
		redoButton = findViewById(R.id.btn_redo);

		// clear button
		clearButton = findViewById(R.id.btn_clear);
		
		colorImage = (ImageView)findViewById(R.id.im_color);
		 ImageView backImage = (ImageView)findViewById(R.id.im_back);
		 ImageView clearImage = (ImageView)findViewById(R.id.im_clear);
		 ImageView undoImage = (ImageView)findViewById(R.id.im_undo);
		 ImageView redoImage = (ImageView)findViewById(R.id.im_redo);
		 ImageView sendImage =  (ImageView)findViewById(R.id.im_send);
		 View actionBarView = (View)findViewById(R.id.v_actionbar);
		 
		 // MULTIPLY tints each icon with the configured icon colour, and the same filter object is
		 // shared by all five images.
		 PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(
					VStackUIOptions.getInstance(this).getIconColor(), PorterDuff.Mode.MULTIPLY);
		 
		 backImage.setColorFilter(colorFilter);
		 clearImage.setColorFilter(colorFilter);
		 undoImage.setColorFilter(colorFilter);
		 redoImage.setColorFilter(colorFilter);
		 sendImage.setColorFilter(colorFilter);
		
		 actionBarView.setBackgroundColor(VStackUIOptions.getInstance(this).getHeaderColor());
		 
		undoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GunDrawFragment fragment = drawFragment;
				// The activity is reached through the fragment's activity field rather than
				// through this, so that field has to be set before undo is pressed.
				GunDrawActivity activity = fragment.activity;
				GunDrawDrawingView drawingView = fragment.drawingView;
				// move the last drawn path to the redo stack
				if (drawingView.strokes.size() > 0) {
					// The newest stroke moves onto undoneStrokes, so redo restores strokes last-in,
					// first-out; an empty list does nothing.
					drawingView.undoneStrokes.add(drawingView.strokes.remove(drawingView.strokes.size() - 1));
					drawingView.invalidate();
				}
				activity.sendButton.setVisibility(View.VISIBLE);
			}
		});

		// redo
		redoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirror of undo: the most recently undone stroke returns to strokes, and nothing
				// happens when undoneStrokes is empty. Unlike undo, this leaves the send button's
				// visibility as it is.
				GunDrawDrawingView drawingView = drawFragment.drawingView;
				// move the last undone path back to the drawn paths
				if (drawingView.undoneStrokes.size() > 0) {
					drawingView.strokes.add(drawingView.undoneStrokes.remove(drawingView.undoneStrokes.size() - 1));
					drawingView.invalidate();
				}
			}
		});

		// clear
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Replaces the fragment in content_frame with a fresh one; later undo, redo and send
				// act on this new fragment's drawing view.
				drawFragment = new GunDrawFragment();
				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, drawFragment).commit();
			}
		});
		
		// The name is the current time in milliseconds, so 12345 gives the name "12345" and the
		// file "12345.jpg". Both fields are static and are set before the fragment is added. Send
		// later reads fileName from the same field, and clear does not change either field.
		DrawOutput.fileName = "" + System.currentTimeMillis();
		DrawOutput.file = new File(AzStackUtils.getSubCacheDir(getBaseContext(),"draw"), DrawOutput.fileName + ".jpg");
		
		// add draw fragment
		drawFragment = new GunDrawFragment();
		// The fragment is added here, and clear later replaces it inside the same content_frame
		// container.
		getSupportFragmentManager().beginTransaction().add(R.id.content_frame, drawFragment).commit();
	}
}

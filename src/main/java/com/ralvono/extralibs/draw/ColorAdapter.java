/*
 * Supplies the shared ColorPalette list to a grid as square swatches and highlights the one equal
 * to selectedColor. A tap stores the new color, reports it to the ColorSelectionListener and
 * rebinds every cell so the highlight moves. Cell size comes from AppState.screenSize, which must
 * already be set when the adapter is constructed.
 */
package com.ralvono.extralibs.draw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralvono.R;
import com.ralvono.util.AppState;

import java.util.List;

@SuppressLint("ViewHolder")
public final class ColorAdapter extends BaseAdapter {
	/**
	 * This is the same list object as ColorPalette.colors, read once when the adapter is created.
	 */
	private List<Integer> colors = ColorPalette.colors;
	private Context context;
	private int selectedColor;
	private ColorSelectionListener listener;
	private int itemSize = 0;
	private RelativeLayout.LayoutParams itemLayoutParams;

	public ColorAdapter(Context cx, ColorSelectionListener listener, int selectedColor) {
		context = cx;
		this.listener = listener;
		this.selectedColor = selectedColor;
		// Nine cells fit across the screen width, so a 1080-pixel-wide screen gives 120-pixel
		// cells.
		itemSize = AppState.screenSize.x / 9;
		itemLayoutParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
	}

	@Override
	public final int getCount() {
		return colors.size();
	}

	@Override
	public final Object getItem(int position) {
		return colors.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// Every position reports id 0, so ids cannot tell items apart.
		return 0;
	}

	@Override
	public final View getView(final int position, View v, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh view is inflated on every call and the recycled view is ignored, which is the
		// pattern the ViewHolder lint suppression covers.
		v = li.inflate(R.layout.azstack_gun_draw_color_item, null);
		ImageView imv = (ImageView) v.findViewById(R.id.im_color);
		imv.setBackgroundColor(colors.get(position));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imv
				.getLayoutParams();
		// The swatch takes 90% of the cell, 108 of 120 pixels, which leaves a border where the
		// selection background shows.
		params.width = itemLayoutParams.width * 9 / 10;
		params.height = itemLayoutParams.height * 9 / 10;
		imv.setLayoutParams(params);
		// The Integer is unboxed, so any entry with the same ARGB value as selectedColor matches.
		if (selectedColor == colors.get(position)) {
			v.setBackgroundResource(R.color.azstack_app_color);
		} else {
			v.setBackgroundResource(R.color.azstack_transparent);
		}

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				selectedColor = colors.get(position);
				listener.onColorSelected(colors.get(position));
				// Rebinding all cells clears the old highlight and shows the new one.
				notifyDataSetChanged();
			}
		});
		return v;
	}

}

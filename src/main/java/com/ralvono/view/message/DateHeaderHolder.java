/*
 * Renders a date separator row: the constructor inflates the layout for VStackOptions.CODE_TYPE,
 * and bind copies message.mimeType into the single date text view, reading no other field of the
 * message.
 */
package com.ralvono.view.message;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.VStackOptions;
import com.ralvono.database.model.IMMessage;

public final class DateHeaderHolder extends MessageHolder {
	
	private TextView dateView;

	@SuppressLint("InflateParams")
	public DateHeaderHolder(LayoutInflater inflater) {
		if(VStackOptions.CODE_TYPE == 0){
			itemView = inflater.inflate(R.layout.azstack_row_date_header, null);
		} else if(VStackOptions.CODE_TYPE == 1){
			itemView = inflater.inflate(R.layout.emma_row_date_header, null);
		} 
		dateView = (TextView) itemView.findViewById(R.id.tv_date);
		itemView.setTag(this);
	}
	
	@Override
	public final void bind(final IMMessage message) {
		dateView.setText(message.mimeType);
	}

	@Override
	public final View getView() {
		return itemView;
	}
}

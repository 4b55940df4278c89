/*
 * Base for chat row holders. Subclasses set itemView in their constructors. The final getters look
 * up child views by id on every call and return whatever findViewById gives, which is null when
 * the layout has no view with that id.
 */
package com.ralvono.view.message;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.database.model.IMMessage;

public class MessageHolder {
	
	protected View itemView;
	
	private IMMessage message;

	public View getView() {
		return itemView;
	}


	/**
	 * The default bind only records the message in the private field.
	 */
	public void bind(IMMessage message) {
		this.message = message;
	}
	
	public final View getContentView() {
		return itemView.findViewById(R.id.v_content);
	}
	
	public final ImageView getAvatarView() {
		return (ImageView) itemView.findViewById(R.id.imv_avatar);
	}
	
	public final TextView getNameView() {
		return (TextView) itemView.findViewById(R.id.tv_name);
	}
	
	public final View getResendButton() {
		return itemView.findViewById(R.id.btn_resend);
	}
	
	public final CheckBox getSelectBox() {
		return (CheckBox) itemView.findViewById(R.id.cb_select);
	}
	
	public final View getMessageView() {
		return itemView.findViewById(R.id.tv_message);
	}
	
}

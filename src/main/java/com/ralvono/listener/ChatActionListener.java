package com.ralvono.listener;

/**
 * Buttons of the chat input bar and its attach menu.
 */
public interface ChatActionListener {
	void onButtonAttachClick();

	void onButtonEmojiClick();

	void onButtonSendClick();

	void onAttachPhotoClick();

	void onAttachCameraClick();

	void onAttachLocationClick();

	void onAttachFileClick();

	void onAttachVoiceClick();

	void onAttachDrawClick();

	void onAttachVideoClick();

	void onAttachTaskClick();

	void onButtonDownloadStickerClick();
}

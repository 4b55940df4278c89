/*
 * Drives a chat input bar that sits in a sliding drawer (CusKeyboardWidget) above the soft
 * keyboard. It finds the bar's buttons and panels, forwards their clicks to a ChatActionListener,
 * and opens or closes the drawer as the keyboard and panels come and go. Two global layout
 * listeners measure the chat bar and the keyboard, keep topOffset in step with them, save it to
 * shared preferences and report the space left for the message list through sizeListener. Keyboard
 * events from CusRelativeLayout, drawer callbacks and button clicks all share the flags
 * keyboardHidden, attachMenuOpen and isDrawerBusy, which decide whether a hidden keyboard also
 * closes the drawer.
 */
package com.ralvono.view.chat;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralvono.R;
import com.ralvono.VStackOptions;
import com.ralvono.activity.CusActionbarActivity;
import com.ralvono.listener.ChatActionCallback;
import com.ralvono.listener.ChatActionListener;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;

/**
 * Registered as the keyboard listener of the root layout and as the open, close and scroll
 * listener of the drawer, so all of these callbacks land on this one instance and share its flags.
 */
public class ChatInputBarController implements View.OnTouchListener,
		CusKeyboardWidget.OnDrawerOpenListener, CusKeyboardWidget.OnDrawerCloseListener,
		CusKeyboardWidget.OnDrawerScrollListener, CusRelativeLayout.OnKeyboardVisibilityListener {
	private String TAG = ChatInputBarController.class.getSimpleName();
	private CusActionbarActivity activity;
	private ChatActionListener actionListener;

	/**
	 * Drawer offset in pixels used while it is open. While the keyboard is up it is set to the
	 * root layout height minus the chat bar height, so panels opened later take the keyboard's
	 * place.
	 */
	private int topOffset;

	CusKeyboardWidget keyboardWidget;

	// View
	private View chatBar, stickerView, attachView, voiceView;
	private EditText chatInput;
	private View emojiButton, attachMoreButton;
	private View sendButton, downloadButton;
	private View attachPhotoButton, attachCameraButton, attachLocationButton,
			attachFileButton, attachVoiceButton, attachDrawButton, attachVideoButton, attachTaskButton;

	/**
	 * True until the keyboard is reported shown; resumeInput uses it to choose between closing the
	 * drawer directly and hiding the keyboard first.
	 */
	private boolean keyboardHidden = true;
	/**
	 * isDrawerBusy is set by resumeInput and by drawer scrolling, and is cleared only in
	 * onDrawerOpened. attachMenuOpen marks that a panel (attach, emoji or voice) replaced the
	 * keyboard, so onKeyboardHidden keeps the drawer open.
	 */
	boolean isDrawerBusy = false, attachMenuOpen = false;

	private View rootLayout;

	public ChatInputBarController(CusActionbarActivity activity,
								  CusRelativeLayout rootLayout,
								  CusKeyboardWidget keyboardWidget,
								  ChatActionListener actionListener,
								  ChatActionCallback.Listener sizeListener) {
		this.activity = activity;
		this.actionListener = actionListener;
		this.sizeListener = sizeListener;
		this.rootLayout = rootLayout;
		this.keyboardWidget = keyboardWidget;

		// The saved value is stored as topOffset plus the chat bar height. The chat bar layout
		// listener later subtracts the measured bar height, because chatBarHeight starts as
		// whatever setupLookAndFeel read, which is 0 if the bar is not laid out yet. Falls back to
		// half the screen height when nothing is saved.
		topOffset = AppState.prefs.getInt("chat_top_offset", AppState.screenSize.y / 2);
		this.keyboardWidget.setTopOffset(topOffset);
		this.keyboardWidget.useTopOffset = true;

		rootLayout.addKeyboardListener(this);
		findViews();
		setListeners();
		setupLookAndFeel();
	}

	private void findViews() {
		// One-element array so the anonymous listeners below reach the root layout through a final
		// local.
		final View[] layout = { rootLayout };

		final View chatBarView = rootLayout.findViewById(R.id.v_chatbar);
		chatBarView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public final void onGlobalLayout() {

						// Runs only when the bar height actually changed, e.g. the input grew by a
						// line. The difference moves topOffset the opposite way so the drawer
						// grows upward: a bar going from 120 to 180 px lowers topOffset by 60. The
						// list then gets the open size (topOffset plus action bar) or the closed
						// size (layout height minus bar plus action bar).
						if(chatBarHeight != chatBarView.getHeight()){
							int changedHeight = chatBarView.getHeight() - chatBarHeight;
							chatBarHeight = chatBarView.getHeight();
							topOffset -= changedHeight;
							keyboardWidget.setTopOffset(topOffset);

							if(keyboardWidget.opened)sizeListener.onChangeListMessageSize(
                                    topOffset + actionBarHeight);
							else sizeListener.onChangeListMessageSize(layoutHeight - chatBarHeight
                                + actionBarHeight);

						}
					}
				});

		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public final void onGlobalLayout() {
						final Rect r = new Rect();
						// r will be populated with the coordinates of your view
						// that area still visible.
						layout[0].getWindowVisibleDisplayFrame(r);
						// heightDiff is the part of the root view below the visible frame, i.e.
						// what the soft keyboard covers; e.g. a 1920 px root with r.bottom 1100
						// gives 820.
						final int h = layout[0].getRootView().getHeight();
						final int heightDiff = h - r.bottom;
						// Acts only on a new nonzero height, so the same keyboard does not resave
						// the offset on every layout pass.
						if (heightDiff > 0
								&& heightDiff != keyboardHeight) {
							keyboardHeight = heightDiff;
							// Differences of 15% of the root height or less (288 px on a 1920 px
							// root) are not treated as a keyboard. For a real keyboard the root
							// has already shrunk, so its height minus the chat bar is where the
							// bar sits above the keyboard, and that becomes the drawer offset.
							if (keyboardHeight > h * 0.15) {
								topOffset = layout[0].getHeight()
										- chatBarHeight;

								// Posted so the drawer opens after the current layout pass; the 50
								// ms sleep blocks the UI thread that runs it.
								layout[0].post(new Runnable() {

									@Override
									public void run() {
                                        try {
                                            Thread.sleep(50);
                                        } catch (Exception e) {
                                        }
                                        keyboardWidget.setTopOffset(topOffset);
                                        keyboardWidget.open();
                                        if (keyboardWidget != null)
                                            sizeListener.onChangeListMessageSize(topOffset + actionBarHeight);
									}

								});

								// Save the top offset into
								// shared preference
								SharedPreferences.Editor editor = AppState.prefs
										.edit();
								// Saved with the chat bar height added back, matching how the
								// constructor reads it and how the chat bar listener subtracts it.
								editor.putInt("chat_top_offset", topOffset
										+ chatBarHeight);
								editor.commit();
							}
						}

						// On each change of root height, a closed drawer gives the list the layout
						// height minus the chat bar plus the action bar. layoutHeight is updated
						// whether or not the drawer is open, and later feeds onDrawerScrolled and
						// the chat bar listener.
						if ((layout[0].getHeight() > 0)
								&& layoutHeight != layout[0].getHeight()) {
							if (keyboardWidget != null
									&& keyboardWidget.opened == false) {
								if (sizeListener != null)
									sizeListener
											.onChangeListMessageSize(layout[0]
													.getHeight()
													- chatBarHeight
													+ actionBarHeight);
							}
							layoutHeight = layout[0].getHeight();
						}
					}
				});

		// Every view is looked up inside the drawer widget, so these ids must exist in its layout
		// for setListeners to work.
		chatBar = keyboardWidget.findViewById(R.id.v_chatbar);
		stickerView = keyboardWidget.findViewById(R.id.v_sticker);
		attachView = keyboardWidget.findViewById(R.id.v_attach);
		voiceView = keyboardWidget.findViewById(R.id.v_voice);

		chatInput = (EditText) keyboardWidget.findViewById(R.id.et_chat);
		emojiButton = keyboardWidget.findViewById(R.id.menu_chat_attach_emoji);
		attachMoreButton = keyboardWidget
				.findViewById(R.id.menu_chat_attach_more);

		sendButton = keyboardWidget.findViewById(R.id.btn_send);
		attachVoiceButton = keyboardWidget
				.findViewById(R.id.btn_attach_voice);
		attachPhotoButton = keyboardWidget
				.findViewById(R.id.btn_attach_photo);
		attachCameraButton = keyboardWidget
				.findViewById(R.id.btn_attach_camera);
		attachFileButton = keyboardWidget.findViewById(R.id.btn_attach_file);

		attachLocationButton = keyboardWidget
				.findViewById(R.id.btn_attach_location);
		attachDrawButton = keyboardWidget
				.findViewById(R.id.btn_attach_draw);
		attachVideoButton = keyboardWidget
				.findViewById(R.id.btn_attach_video);
        attachTaskButton = keyboardWidget
                .findViewById(R.id.btn_attach_task);

		downloadButton = keyboardWidget
				.findViewById(R.id.btn_download);


        ImageView image_attach_photo = (ImageView)keyboardWidget.findViewById(R.id.im_attach_photo);
        ImageView image_attach_camera = (ImageView)keyboardWidget.findViewById(R.id.im_attach_camera);
        ImageView image_attach_file = (ImageView)keyboardWidget.findViewById(R.id.im_attach_file);
        ImageView image_attach_location = (ImageView)keyboardWidget.findViewById(R.id.im_attach_location);
        ImageView image_attach_voice = (ImageView)keyboardWidget.findViewById(R.id.im_attach_voice);
        ImageView image_attach_paint = (ImageView)keyboardWidget.findViewById(R.id.im_attach_paint);
        ImageView image_attach_video = (ImageView)keyboardWidget.findViewById(R.id.im_attach_video);
        ImageView image_attach_task = (ImageView)keyboardWidget.findViewById(R.id.im_attach_task);

        // CODE_TYPE 1 swaps the attach icons for another drawable set; other values keep the icons
        // from the layout.
        if(VStackOptions.CODE_TYPE == 1) {
            image_attach_photo.setImageResource(R.drawable.emma_attach_photo);
            image_attach_camera.setImageResource(R.drawable.emma_attach_camera);
            image_attach_file.setImageResource(R.drawable.emma_attach_file);
            image_attach_location.setImageResource(R.drawable.emma_attach_location);
            image_attach_voice.setImageResource(R.drawable.emma_attach_voice);
            image_attach_paint.setImageResource(R.drawable.emma_attach_paint);
            image_attach_video.setImageResource(R.drawable.azstack_ic_video);
            image_attach_task.setImageResource(R.drawable.emma_attach_task);
        }
	}

	private void setListeners() {
		// Attach, emoji and voice share one pattern. Each marks attachMenuOpen before hiding the
		// keyboard, so the resulting onKeyboardHidden leaves the drawer open, and then shows only
		// the chosen panel.
		attachMoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				attachMenuOpen = true;
				keyboardWidget.open();
				AzStackUtils.hideKeyboard(activity, chatInput);
				attachView.setVisibility(View.VISIBLE);
				stickerView.setVisibility(View.GONE);
				voiceView.setVisibility(View.GONE);

				actionListener.onButtonAttachClick();
			}
		});
		emojiButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				attachMenuOpen = true;
				keyboardWidget.open();
				AzStackUtils.hideKeyboard(activity, chatInput);
				stickerView.setVisibility(View.VISIBLE);
				attachView.setVisibility(View.GONE);
				voiceView.setVisibility(View.GONE);

				actionListener.onButtonEmojiClick();
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Send message
				actionListener.onButtonSendClick();
			}
		});
		// Tapping the field opens the drawer and shows the keyboard. The resulting onKeyboardShown
		// clears attachMenuOpen, so a later hide closes the drawer.
		chatInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keyboardWidget.open();
				AzStackUtils.showKeyboard(activity, chatInput);
			}
		});
		attachPhotoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				actionListener.onAttachPhotoClick();
			}
		});
		attachCameraButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				actionListener.onAttachCameraClick();
			}
		});
		attachLocationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				actionListener.onAttachLocationClick();
			}
		});
		attachFileButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				actionListener.onAttachFileClick();
			}
		});
		// The voice button sets attachMenuOpen, so a later keyboard hide leaves the drawer open
		// for the voice panel.
		attachVoiceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				attachMenuOpen = true;
				keyboardWidget.open();
				AzStackUtils.hideKeyboard(activity, chatInput);
				stickerView.setVisibility(View.GONE);
				attachView.setVisibility(View.GONE);
				voiceView.setVisibility(View.VISIBLE);

				actionListener.onAttachVoiceClick();
			}
		});
        attachDrawButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionListener.onAttachDrawClick();
            }
        });
		downloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				actionListener.onButtonDownloadStickerClick();
			}
		});
		attachVideoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				actionListener.onAttachVideoClick();
			}
		});
        attachTaskButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionListener.onAttachTaskClick();
            }
        });
		// Runs on both gaining and losing focus; only a gain opens the drawer and keyboard.
		chatInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					keyboardWidget.open();
					AzStackUtils.showKeyboard(activity, chatInput);
				}
			}
		});
		// The drawer callbacks report list sizes and set or clear the busy and panel flags.
		keyboardWidget.setOnDrawerOpenListener(this);
		keyboardWidget.setOnDrawerCloseListener(this);
		keyboardWidget.setOnDrawerScrollListener(this);
	}
	
	private void setupLookAndFeel() {
		// Read at construction time; if the bar is not yet measured this is 0 and the first chat
		// bar layout pass supplies the real value.
		chatBarHeight = chatBar.getHeight();
		actionBarHeight = (int) activity.getResources().getDimension(R.dimen.azstack_actionbar_height);
	}

	private int chatBarHeight;

	/**
	 * Called when the soft keyboard is shown
	 * 
	 */
	@Override
	public final void onKeyboardShown() {
		// Opening here and clearing attachMenuOpen means the keyboard now replaces any panel, so
		// the next hide closes the drawer.
		keyboardHidden = false;
		keyboardWidget.open();
		attachMenuOpen = false;
	}

	@Override
	public final void onKeyboardHidden() {
		keyboardHidden = true;
		// With a panel open the drawer must stay up to show it; otherwise nothing fills the
		// keyboard's space and it closes.
		if (!attachMenuOpen) {
			postDrawerClose();
		}
	}

	/**
	 * Collapses the input area in one of two ways. With the keyboard already hidden it hides the
	 * panels and closes the drawer. With the keyboard shown it only hides it, and onKeyboardHidden
	 * closes the drawer unless a panel flag is set. Does nothing while isDrawerBusy, which this
	 * sets and only onDrawerOpened clears.
	 */
	public final synchronized void resumeInput() {
		if (keyboardWidget.opened && !isDrawerBusy) {
			isDrawerBusy = true;
			if (keyboardHidden) {
				hideInputPanels();
			} else {
				AzStackUtils.hideKeyboard(activity, chatInput);
			}
		}
	}

	/**
	 * Hides the input panels and closes the drawer
	 * 
	 */
	private synchronized void hideInputPanels() {
		// Hides all three panels before posting the close, so a later open shows none until a
		// button picks one.
		if (keyboardWidget != null && keyboardWidget.opened) {
			stickerView.setVisibility(View.GONE);
			attachView.setVisibility(View.GONE);
			voiceView.setVisibility(View.GONE);
			postDrawerClose();
		}
	}

	private void postDrawerClose() {
		// The open state is checked again when the runnable runs, since the drawer may have closed
		// between posting and running; the 50 ms sleep happens on the UI thread before closing.
		rootLayout.post(new Runnable() {

			@Override
			public void run() {
				if (keyboardWidget != null && keyboardWidget.opened) {
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
					keyboardWidget.close();
				}
			}

		});
	}

	@Override
	public final void onDrawerOpened() {
		// Open size of the message list is the drawer offset plus the action bar height, e.g. 1000
		// + 56 = 1056.
		if (sizeListener != null)
			sizeListener.onChangeListMessageSize(topOffset + actionBarHeight);
		isDrawerBusy = false;

	}

	@Override
	public final synchronized void onDrawerClosed() {
		// Clears the panel flag so the next keyboard hide closes the drawer again.
		attachMenuOpen = false;
	}

	@Override
	public final synchronized void onDrawerScrolled() {
		// While dragging, the list is sized as if the drawer were closed, and the busy flag blocks
		// resumeInput until the drawer reports opened.
		if (sizeListener != null)
			sizeListener.onChangeListMessageSize(layoutHeight - chatBarHeight
					+ actionBarHeight);
		isDrawerBusy = true;

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.et_chat) {
			keyboardWidget.open();
			AzStackUtils.showKeyboard(activity, chatInput);
		}
		// Returns false so the touch is not consumed and the field still handles it as usual.
		return false;
	}

	/**
	 * layoutHeight is the last nonzero root height seen; keyboardHeight is the last keyboard
	 * height, used only to skip repeated layout passes.
	 */
	private int layoutHeight, keyboardHeight;

	private int actionBarHeight;

	/**
	 * Receives every message list size computed in this class.
	 */
	private ChatActionCallback.Listener sizeListener;
}

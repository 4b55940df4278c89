/*
 * Ties the chat input bar, the soft keyboard and a sliding CusKeyboardWidget drawer together, so
 * that the sticker, attach and voice panels appear in the space the keyboard used. Two global
 * layout listeners measure the chat bar and keyboard heights. From these they derive topOffset,
 * the drawer's top position, which is saved to preferences and pushed to the widget. They also
 * report the message list height to messageSizeListener, using one formula when the drawer is open
 * and another when it is closed. Button clicks either go straight to ChatActionListener or open
 * the drawer on one panel while hiding the keyboard. The flags drawerClosed, attachMenuOpen and
 * drawerOpening are shared between the keyboard callbacks and the drawer callbacks, and they
 * decide whether hiding the keyboard also closes the drawer.
 */
package com.ralvono.view.chat;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvono.R;
import com.ralvono.VStackOptions;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.fragment.MFragment;
import com.ralvono.listener.ChatActionCallback;
import com.ralvono.listener.ChatActionListener;

public class ChatInputController implements View.OnTouchListener, CusKeyboardWidget.OnDrawerOpenListener, CusKeyboardWidget.OnDrawerCloseListener, CusKeyboardWidget.OnDrawerScrollListener, CusRelativeLayout.OnKeyboardVisibilityListener {

    private String tag = ChatInputController.class.getSimpleName();
    private MFragment fragment;
    private ChatActionListener chatListener;
    /**
     * Receives the height the message list should take, in pixels, each time the drawer or layout
     * changes.
     */
    private ChatActionCallback.Listener messageSizeListener;

    public View rootLayout; //root layout cua chatfragment
    CusKeyboardWidget keyboardWidget;
    /**
     * Top edge of the opened drawer, in pixels. It starts from the saved preference, drops when
     * the chat bar grows, and is reset whenever a keyboard is measured.
     */
    private int topOffset;

    public View chatBar;
    public View stickerPanel;
    public View attachPanel;
    public View voicePanel;

    private EditText chatInput;
    private View emojiButton;
    private View attachMoreButton;
    private View sendButton;
    public LinearLayout leaveGroupHelp;
    public Button joinGroupButton;
    private View attachVoiceButton;
    private View attachPhotoButton;
    private View attachCameraButton;
    private View attachFileButton;
    private View attachLocationButton;
    private View attachDrawButton;
    private View attachVideoButton;
    private View attachTaskButton;
    private View downloadButton;

    /**
     * Last measured sizes in pixels; lastRootHeight is the root height the closed-drawer list size
     * is computed from.
     */
    private int chatBarHeight;
    private int actionBarHeight;
    private int keyboardHeight;
    private int lastRootHeight;

    /**
     * true = keyboard dang dong
     * false = keyboard dang mo
     */
    private boolean drawerClosed = true;

    /**
     * true = dang mo panel attach / emoji / voice
     */
    boolean attachMenuOpen = false;

    /**
     * true = drawer dang dong hoac da dong
     * false = drawer da mo
     */
    boolean drawerOpening = false;

    public ChatInputController(MFragment fragment, CusRelativeLayout rootLayout,
                               CusKeyboardWidget keyboardWidget, ChatActionListener listener,
                               ChatActionCallback.Listener messageSizeListener){

        this.fragment = fragment;
        this.chatListener = listener;
        this.messageSizeListener = messageSizeListener;


        this.rootLayout = rootLayout;
        this.keyboardWidget = keyboardWidget;
        // The saved value includes the chat bar height (see the write below). If no value is
        // saved, the default is half the screen height, e.g. 960 on a 1920-pixel screen.
        this.topOffset = AppState.prefs.getInt("chat_top_offset", AppState.screenSize.y/2);
        this.keyboardWidget.setTopOffset(topOffset);
        this.keyboardWidget.useTopOffset = true;

        rootLayout.addKeyboardListener(this);

        final View chatBarView = rootLayout.findViewById(R.id.v_chatbar);
        chatBarView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public final void onGlobalLayout() {
                        // Runs only when the bar's height changes, e.g. multi-line input growing
                        // from 120 to 180. The difference of 60 is subtracted from topOffset so
                        // the drawer top stays just above the taller bar.
                        if (chatBarHeight != chatBarView.getHeight()) {
                            int offset = chatBarView.getHeight() - chatBarHeight;
                            chatBarHeight = chatBarView.getHeight();
                            topOffset -= offset;

                            keyboardWidget.setTopOffset(topOffset);
                            // An open drawer leaves topOffset + actionBarHeight for the list; a
                            // closed one leaves the root minus the bar, e.g. 1600 - 180 + 112 =
                            // 1532.
                            if (keyboardWidget.opened) messageSizeListener.onChangeListMessageSize(topOffset + actionBarHeight);
                            else messageSizeListener.onChangeListMessageSize(lastRootHeight - chatBarHeight + actionBarHeight);
                        }
                    }
                }
        );

        final View rootView = rootLayout;
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public final void onGlobalLayout() {
                        Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);
                        int screenHeight = rootView.getRootView().getHeight();
                        // The gap between the window's visible bottom and the full root view
                        // height is taken as the keyboard height; zero or an unchanged value is
                        // ignored.
                        int h = screenHeight - r.bottom;
                        if (h > 0 && h != keyboardHeight) {
                            keyboardHeight = h;
                            // Only gaps above 15% of the screen count as a keyboard, e.g. more
                            // than 288 on a 1920-pixel screen, so smaller gaps below the visible
                            // frame do not move the drawer.
                            if (keyboardHeight > screenHeight * 0.15) {
                                // The root has shrunk for the keyboard, so root height minus bar
                                // height places the drawer top where the keyboard begins, e.g.
                                // 1100 - 120 = 980.
                                topOffset = rootView.getHeight() - chatBarHeight;
                                // Posted to run after the current layout pass, then waits 50 ms
                                // before applying the new offset and opening the drawer.
                                rootView.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                try {
                                                    Thread.sleep(50);
                                                } catch (Exception e) {
                                                }
                                                keyboardWidget.setTopOffset(topOffset);
                                                keyboardWidget.open();
                                                if (keyboardWidget != null) 
                                                    messageSizeListener.onChangeListMessageSize(topOffset + actionBarHeight);
                                            }
                                        }
                                );
                                SharedPreferences.Editor editor = AppState.prefs.edit();
                                // Stored with the bar height added back. The next controller loads
                                // it as topOffset, and the bar listener then subtracts the bar
                                // height again once it measures the bar.
                                editor.putInt("chat_top_offset", topOffset + chatBarHeight);
                                editor.commit();
                            }
                        }

                        if (rootView.getHeight() > 0) {
                            // The list height is reported only while the drawer is closed.
                            // lastRootHeight is still updated while it is open, so onDrawerClosed
                            // uses the newest root height.
                            if (lastRootHeight != rootView.getHeight()) {
                                if (keyboardWidget != null && !keyboardWidget.opened && messageSizeListener != null) {
                                    messageSizeListener.onChangeListMessageSize(rootView.getHeight() - chatBarHeight + actionBarHeight);
                                }
                                lastRootHeight = rootView.getHeight();
                            }
                        }
                    }
                }
        );

        //initial Chat Input views
        chatBar = keyboardWidget.findViewById(R.id.v_chatbar);
        stickerPanel = keyboardWidget.findViewById(R.id.v_sticker);
        attachPanel = keyboardWidget.findViewById(R.id.v_attach);
        voicePanel = keyboardWidget.findViewById(R.id.v_voice);
        chatInput = (EditText)keyboardWidget.findViewById(R.id.et_chat);
        emojiButton = keyboardWidget.findViewById(R.id.menu_chat_attach_emoji);
        attachMoreButton = keyboardWidget.findViewById(R.id.menu_chat_attach_more);
        sendButton = keyboardWidget.findViewById(R.id.btn_send);
        leaveGroupHelp = (LinearLayout) keyboardWidget.findViewById(R.id.v_leave_group_help);
        joinGroupButton = (Button) keyboardWidget.findViewById(R.id.btn_join_group);

        attachVoiceButton = keyboardWidget.findViewById(R.id.btn_attach_voice);
        attachPhotoButton = keyboardWidget.findViewById(R.id.btn_attach_photo);
        attachCameraButton = keyboardWidget.findViewById(R.id.btn_attach_camera);
        attachFileButton = keyboardWidget.findViewById(R.id.btn_attach_file);
        attachLocationButton = keyboardWidget.findViewById(R.id.btn_attach_location);
        attachDrawButton = keyboardWidget.findViewById(R.id.btn_attach_draw);
        attachVideoButton = keyboardWidget.findViewById(R.id.btn_attach_video);
        attachTaskButton = keyboardWidget.findViewById(R.id.btn_attach_task);
        downloadButton = keyboardWidget.findViewById(R.id.btn_download);

        final ImageView attachPhotoIcon = (ImageView) keyboardWidget.findViewById(R.id.im_attach_photo);
        final ImageView attachCameraIcon = (ImageView) keyboardWidget.findViewById(R.id.im_attach_camera);
        final ImageView attachFileIcon = (ImageView) keyboardWidget.findViewById(R.id.im_attach_file);
        final ImageView attachLocationIcon = (ImageView) keyboardWidget.findViewById(R.id.im_attach_location);
        final ImageView attachVoiceIcon = (ImageView) keyboardWidget.findViewById(R.id.im_attach_voice);
        final ImageView attachPaintIcon = (ImageView) keyboardWidget.findViewById(R.id.im_attach_paint);
        final ImageView attachVideoIcon = (ImageView) keyboardWidget.findViewById(R.id.im_attach_video);
        final ImageView attachTaskIcon = (ImageView) keyboardWidget.findViewById(R.id.im_attach_task);

        // When CODE_TYPE is 1, the attach icons are swapped for alternate drawables; any other
        // value keeps the icons set by the layout.
        if(VStackOptions.CODE_TYPE == 1){
            attachPhotoIcon.setImageResource(R.drawable.emma_attach_photo);
            attachCameraIcon.setImageResource(R.drawable.emma_attach_camera);
            attachFileIcon.setImageResource(R.drawable.emma_attach_file);
            attachLocationIcon.setImageResource(R.drawable.emma_attach_location);
            attachVoiceIcon.setImageResource(R.drawable.emma_attach_voice);
            attachPaintIcon.setImageResource(R.drawable.emma_attach_paint);
            attachVideoIcon.setImageResource(R.drawable.azstack_ic_video);
            attachTaskIcon.setImageResource(R.drawable.emma_attach_task);
        }

        attachMoreButton.setOnClickListener(
                new View.OnClickListener() {
                    public final void onClick(View v) {
                        // attachMenuOpen is set before the keyboard is hidden, so the resulting
                        // onKeyboardHidden leaves the drawer open to show this panel.
                        attachMenuOpen = true;
                        keyboardWidget.open();
                        AzStackUtils.hideKeyboard(fragment.getActivity(), chatInput);

                        attachPanel.setVisibility(View.VISIBLE);
                        stickerPanel.setVisibility(View.GONE);
                        voicePanel.setVisibility(View.GONE);

                        chatListener.onButtonAttachClick();
                    }
                }
        );
        // Same sequence as the attach button, but only the sticker panel is made visible.
        emojiButton.setOnClickListener(
                new View.OnClickListener() {
                    public final void onClick(View v) {
                        attachMenuOpen = true;
                        keyboardWidget.open();
                        AzStackUtils.hideKeyboard(fragment.getActivity(), chatInput);

                        stickerPanel.setVisibility(View.VISIBLE);
                        attachPanel.setVisibility(View.GONE);
                        voicePanel.setVisibility(View.GONE);

                        chatListener.onButtonEmojiClick();
                    }
                }
        );

        sendButton.setOnClickListener(
                new View.OnClickListener() {
                    public final void onClick(View v) {
                        chatListener.onButtonSendClick();
                    }
                }
        );

        chatInput.setOnClickListener(
                new View.OnClickListener() {
                    public final void onClick(View v) {
                        // The drawer is opened first, so the keyboard fills the drawer's space
                        // rather than the drawer closing.
                        keyboardWidget.open();
                        AzStackUtils.showKeyboard(fragment.getActivity(), chatInput);
                    }
                }
        );

        attachPhotoButton.setOnClickListener(
                new View.OnClickListener() {
                    public final void onClick(View v) {
                        chatListener.onAttachPhotoClick();
                    }
                }
        );

        attachCameraButton.setOnClickListener(
                new View.OnClickListener() {
                    public final void onClick(View v) {
                        chatListener.onAttachCameraClick();
                    }
                }
        );

        attachLocationButton.setOnClickListener(
                new View.OnClickListener() {
                    public final void onClick(View v) {
                        chatListener.onAttachLocationClick();
                    }
                }
        );

        attachFileButton.setOnClickListener(
                new View.OnClickListener() {
                    public final void onClick(View v) {
                        chatListener.onAttachFileClick();
                    }
                }
        );

        // Same open-and-hide sequence as the attach and emoji buttons, with only the voice panel
        // visible.
        attachVoiceButton.setOnClickListener(
                new View.OnClickListener() {
                    public final void onClick(View v) {
                        attachMenuOpen = true;
                        keyboardWidget.open();
                        AzStackUtils.hideKeyboard(fragment.getActivity(), chatInput);

                        stickerPanel.setVisibility(View.GONE);
                        attachPanel.setVisibility(View.GONE);
                        voicePanel.setVisibility(View.VISIBLE);

                        chatListener.onAttachVoiceClick();
                    }
                }
        );

        attachDrawButton.setOnClickListener(
                new View.OnClickListener() {
                    public final void onClick(View v) {
                        chatListener.onAttachDrawClick();
                    }
                }
        );

        downloadButton.setOnClickListener(
                new View.OnClickListener() {
                    public final void onClick(View v) {
                        chatListener.onButtonDownloadStickerClick();
                    }
                }
        );

        attachVideoButton.setOnClickListener(
                new View.OnClickListener() {
                    public final void onClick(View v) {
                        chatListener.onAttachVideoClick();
                    }
                }
        );

        attachTaskButton.setOnClickListener(
                new View.OnClickListener() {
                    public final void onClick(View v) {
                        chatListener.onAttachTaskClick();
                    }
                }
        );

        chatInput.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    public final void onFocusChange(View v, boolean hasFocus) {
                        // Reacts only to gaining focus; losing focus leaves the drawer and
                        // keyboard as they are.
                        if (!hasFocus) return;
                        keyboardWidget.open();
                        AzStackUtils.showKeyboard(fragment.getActivity(), chatInput);
                    }
                }
        );

        keyboardWidget.setOnDrawerOpenListener(this);
        keyboardWidget.setOnDrawerCloseListener(this);
        keyboardWidget.setOnDrawerScrollListener(this);

        // If the bar is not laid out yet this reads 0. The first layout callback then treats the
        // bar's full height as growth and subtracts it from the loaded topOffset.
        chatBarHeight = chatBar.getHeight();
        actionBarHeight = (int) fragment.getActivity().getResources().getDimension(R.dimen.azstack_actionbar_height);

    }

    /**
     * The keyboard replaces any open panel, so attachMenuOpen is cleared and a later keyboard hide
     * will close the drawer.
     */
    @Override
    public final void onKeyboardShown() {
        drawerClosed = false;
        keyboardWidget.open();
        attachMenuOpen = false;
    }

    /**
     * The drawer closes with the keyboard unless the hide was caused by opening a panel.
     */
    @Override
    public final void onKeyboardHidden() {
        drawerClosed = true;
        if (!attachMenuOpen) {
            postCloseDrawer();
        }
    }

    /**
     * Collapses the drawer for the host. If the keyboard is down, the panels are hidden and the
     * drawer is closed directly. Otherwise only the keyboard is hidden, and onKeyboardHidden then
     * closes the drawer unless a panel was just opened. drawerOpening turns repeated calls into
     * no-ops until onDrawerOpened clears it.
     */
    public final synchronized void closeDrawer() {
        if (keyboardWidget.opened && !drawerOpening) {
            drawerOpening = true;
            if (drawerClosed) {
               closePanels();
            } else {
                AzStackUtils.hideKeyboard(fragment.getActivity(), chatInput);
            }
        }
    }

    /**
     * Hides all three panels before the drawer slides shut, so none is left visible on the next
     * open.
     */
    private synchronized void closePanels() {
        if ((keyboardWidget != null) && keyboardWidget.opened) {
            stickerPanel.setVisibility(View.GONE);
            attachPanel.setVisibility(View.GONE);
            voicePanel.setVisibility(View.GONE);

            postCloseDrawer();
        }
    }

    /**
     * The opened state is checked again when the post runs, because the drawer may have closed
     * between posting and running. The close is then delayed by 50 ms.
     */
    private void postCloseDrawer() {
        rootLayout.post(
                new Runnable() {
                    public final void run() {
                        if ((keyboardWidget != null) && keyboardWidget.opened) {
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            keyboardWidget.close();
                        }
                    }
                }
        );
    }

    /**
     * The list shrinks to end at the drawer top; clearing drawerOpening lets closeDrawer act
     * again.
     */
    @Override
    public final void onDrawerOpened() {
        if (messageSizeListener != null) {
            messageSizeListener.onChangeListMessageSize(topOffset + actionBarHeight);
        }
        drawerOpening = false;
    }

    /**
     * A user drag counts as leaving the panel mode, so a later keyboard hide will close the
     * drawer.
     */
    @Override
    public final synchronized void onDrawerScrolled() {
        attachMenuOpen = false;
    }

    /**
     * The list returns to the full root height minus the bar. drawerOpening stays true, so
     * closeDrawer does nothing until the drawer opens again.
     */
    @Override
    public final synchronized void onDrawerClosed() {
        if (messageSizeListener != null) {
            messageSizeListener.onChangeListMessageSize(lastRootHeight - chatBarHeight + actionBarHeight);
        }
        drawerOpening = true;
    }

	/**
	 * Acts only on touches on the chat input view, opening the drawer and showing the keyboard.
	 * Returning false lets the view still handle the touch itself, e.g. focus and cursor
	 * placement.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.et_chat) {
			keyboardWidget.open();
			AzStackUtils.showKeyboard(fragment.getActivity(), chatInput);
		}
		return false;
	}
}

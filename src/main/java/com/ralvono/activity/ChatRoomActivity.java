/*
 * Runs the chat screen for the single room held in ChatRoomState's holder: it joins the room,
 * binds the input bar, emoji pager and sticker tabs, and shows the static messageList through
 * MessageListAdapter. Text, emotion and location sends append an IMMessage, refresh the list and
 * hand it to sessionManager; file, video and resent voice messages are instead put in MessageCache
 * and uploaded by tasks kept in TaskCache under the message sequence. Send paths also rewrite
 * fields of the shared Conversation object. Attach actions check runtime permissions first, and
 * onRequestPermissionsResult and onActivityResult continue them by numeric request codes. Local
 * broadcast receivers are registered in onCreate and removed on home, back and destroy.
 */
package com.ralvono.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.adapter.EmojiPagerAdapter;
import com.ralvono.adapter.EmoticonGridAdapter;
import com.ralvono.adapter.MessageListAdapter;
import com.ralvono.adapter.StickerColumnAdapter;
import com.ralvono.cache.ChatRoomState;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.cache.FileUploadTask;
import com.ralvono.cache.MessageCache;
import com.ralvono.cache.MessageFactory;
import com.ralvono.cache.TaskCache;
import com.ralvono.cache.UploadTask;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.database.model.SortableContact;
import com.ralvono.database.model.SyncRecord;
import com.ralvono.extralibs.draw.DrawResult;
import com.ralvono.extralibs.gallery.GalleryImage;
import com.ralvono.fragment.VoiceRecordFragment;
import com.ralvono.fragment.VoiceRecordRoomFragment;
import com.ralvono.listener.ChatActionCallback;
import com.ralvono.listener.ChatActionListener;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.sephiroth.widget.HListView;
import com.ralvono.service.BroadcastSender;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.ralvono.util.AppState;
import com.ralvono.util.AudioPlayer;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.BackgroundTask;
import com.ralvono.util.BitmapLoader;
import com.ralvono.util.DateHelper;
import com.ralvono.util.NotificationAction;
import com.ralvono.util.Urls;
import com.ralvono.util.Worker;
import com.ralvono.view.CusListView;
import com.ralvono.view.chat.ChatInputBarController;
import com.ralvono.view.chat.CusEdittextChat;
import com.ralvono.view.chat.CusKeyboardWidget;
import com.ralvono.view.chat.CusRelativeLayout;
import com.ralvono.view.dialog.MessageDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatRoomActivity extends CusActionbarActivity implements MessageListAdapter.OnSelectionChangedListener,
		MessageListAdapter.OnMessageActionListener, EmoticonGridAdapter.EmotionSelectListener,
		StickerColumnAdapter.StickerChangeListener, Worker, VoiceRecordFragment.VoiceRecordListener, ChatActionListener,
		ChatActionCallback.Listener {
	private CusRelativeLayout rootView;
	/**
	 * Static, so it outlives this activity and is shared by every instance; receivers, send paths,
	 * removeMessage and the action mode all index into it directly. Several paths replace it with
	 * the list returned by insertDateHeaders, so a reference held elsewhere can go stale after a
	 * send.
	 */
	public static List<IMMessage> messageList = new ArrayList<IMMessage>();

	private View loadingView;
	private View noMessagesView;
	private View newMessageView;
	private ImageButton attachEmojiButton;

	private ViewPager emoticonsPager;
	private EmojiPagerAdapter emoticonAdapter;
	private CusKeyboardWidget keyboardWidget;
	/**
	 * Built in onCreate only when a room is present; onResume and the IME back listener call
	 * resumeInput on it.
	 */
	ChatInputBarController inputHelper;

	/**
	 * Path of the most recent image written to the picture cache dir. The camera launch sets it
	 * before starting capture so result case 2 can reread the same file, and onSaveInstanceState
	 * keeps it across recreation.
	 */
	private String filePath;
	/**
	 * Room id copied from the holder; it is the receiver of every message built here, the senderId
	 * matched by newMessageReceiver, and the value published to AppState.openChatId while resumed.
	 */
	int roomId;
	private String roomName;
	/**
	 * Created lazily by the first refreshMessageList call and reused afterwards through
	 * setMessages.
	 */
	MessageListAdapter chatAdapter;
	/**
	 * Non-null only while at least one message is selected; updateActionMode starts it, and
	 * onDestroyActionMode, copy and forward clear it.
	 */
	ActionMode actionMode;
	CusListView messageListView;
	CusEdittextChat inputEdit;
	ImageButton sendButton;
	View attachMoreView;
	TextView noConnectionText;
	View connectView;
	private HListView stickerList;
	private List<String> stickerIcons;
	StickerColumnAdapter stickerAdapter;
	/**
	 * All but connectivityReceiver go through LocalBroadcastManager; connectivityReceiver listens
	 * for a system broadcast on the activity context, which is why unregisterReceivers removes it
	 * with a different call.
	 */
	private BroadcastReceiver newMessageReceiver, messageSentReceiver, stickerDoneReceiver, stickerDeleteReceiver,
			connectivityReceiver, leaveRoomReceiver, downloadCompleteReceiver, updateInfoReceiver,
			authenticateReceiver, leaveRoomResponseReceiver, joinRoomResponseReceiver;

	/**
	 * Posts the 200 ms delayed scroll-to-bottom runnables so the selection is set after the
	 * adapter has redrawn the list.
	 */
	final Handler handler = new Handler();
	/**
	 * Passed as params[0] to BackgroundTask and compared again in doWork and end to recognise the
	 * sticker loading job.
	 */
	private final String loadStickerTag = "load_sticker";
	/**
	 * Key 0 holds the built-in set; keys 1, 2, … hold each downloaded sticker folder that has
	 * files, in the order listFiles returned them. The whole map is replaced on every load.
	 */
	private Map<Integer, List<SortableContact>> stickerMap = new HashMap<Integer, List<SortableContact>>();
	AudioManager audioManager;
	Vibrator vibrator;

	private VoiceRecordRoomFragment voiceFragment;
	private View voiceDimView;
	private AzContact currentUser = null;
	/**
	 * Kept current by the list's scroll listener; showNewMessages only jumps to the bottom while
	 * it is true.
	 */
	boolean autoScroll = true;
	/**
	 * Set just before the voice permission request so that the onResume following the permission
	 * dialog skips hiding the keyboard and resetting the input bar; onResume then clears it.
	 */
	private boolean skipResumeRefresh;

	@Override
	@SuppressLint("ClickableViewAccessibility")
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		setContentView(com.ralvono.R.layout.azstack_activity_chat);
		Bundle bundle = getIntent().getExtras();
		// A saved file_path (the camera output path before recreation) wins; otherwise it is read
		// from the intent extras.
		if (bundle != null) {
			this.filePath = saved != null ? saved.getString("file_path") : bundle.getString("file_path");
		} else if (saved != null) {
			this.filePath = saved.getString("file_path");
		}
		// All setup below depends on the room in the holder. When it is null only the layout is
		// set: no views are bound, no receivers are registered, and inputHelper and chatAdapter
		// stay null.
		if (ChatRoomState.Holder.getInstance().room != null) {
			this.roomId = ChatRoomState.Holder.getInstance().room.id;
			this.roomName = ChatRoomState.Holder.getInstance().room.name;
			showProgressResId(com.ralvono.R.string.azstack_loading);
			// The JOIN_ROOM packet carries the room id under "room" and is sent before any view is
			// bound; joinRoomResponseReceiver takes no action on the reply.
			int joinRoomId = this.roomId;
			Packet joinPacket = new Packet(PacketType.JOIN_ROOM);
			joinPacket.put("room", Integer.valueOf(joinRoomId));
			PacketSender.getInstance().send(joinPacket);
			// currentUser's getPinyin value prefixes lastContent in every Conversation update made
			// by the send paths.
			this.currentUser = ContactIdCache.Holder.getInstance().getContactById(AppState.currentUserId);
			// ADJUST_RESIZE makes the window shrink when the soft keyboard opens, so the message
			// list stays above the input bar.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			ColorDrawable actionBarColor = new ColorDrawable(Color.parseColor("#f9f9f9"));
			ActionBar actionBar = getSupportActionBar();
			actionBar.setBackgroundDrawable(actionBarColor);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(roomName);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			this.attachEmojiButton = (ImageButton) findViewById(com.ralvono.R.id.menu_chat_attach_emoji);
			this.attachMoreView = findViewById(com.ralvono.R.id.menu_chat_attach_more);
			this.inputEdit = (CusEdittextChat) findViewById(com.ralvono.R.id.et_chat);
			this.sendButton = (ImageButton) findViewById(com.ralvono.R.id.btn_send);
			this.rootView = (CusRelativeLayout) findViewById(com.ralvono.R.id.root_view);
			this.noConnectionText = (TextView) findViewById(com.ralvono.R.id.tv_no_connection);
			this.connectView = findViewById(com.ralvono.R.id.v_connect);
			this.emoticonsPager = ((ViewPager) findViewById(com.ralvono.R.id.emoticons_pager));
			this.stickerList = ((HListView) findViewById(com.ralvono.R.id.lv_stickers));
			this.messageListView = ((CusListView) findViewById(com.ralvono.R.id.lv_message));
			this.noMessagesView = findViewById(com.ralvono.R.id.tv_no_messages);
			this.loadingView = findViewById(com.ralvono.R.id.v_loading);
			this.newMessageView = findViewById(com.ralvono.R.id.v_new_msg);
			this.newMessageView.setVisibility(View.GONE);
			((TextView) findViewById(com.ralvono.R.id.tv_loading)).setText(com.ralvono.R.string.azstack_loading);
			this.voiceDimView = findViewById(com.ralvono.R.id.v_dim_chat_voice);
			this.keyboardWidget = ((CusKeyboardWidget) findViewById(com.ralvono.R.id.drawer));

			AbsListView.OnScrollListener rerollListener = new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Follow new messages only while the last item is visible
					ChatRoomActivity.this.autoScroll = firstVisibleItem + visibleItemCount >= totalItemCount;
					// Example: with 20 items, first visible 15 and 5 visible, 15 + 5 = 20 ≥ 20 so
					// autoScroll is true and the new-message banner is hidden; after scrolling up
					// to first visible 10 the sum is 15 and autoScroll turns false.
					if (ChatRoomActivity.this.autoScroll)
						ChatRoomActivity.this.newMessageView.setVisibility(View.GONE);
				}
			};
			// PauseOnScrollListener is given false for both pause flags, so image loading
			// continues while scrolling and flinging; it forwards scroll events to rerollListener.
			this.messageListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false,
					false, rerollListener));

			this.inputEdit.addTextChangedListener(new TextWatcher() {
				@SuppressWarnings("deprecation")
				public void afterTextChanged(Editable editable) {
					// Only the raw length is checked, so whitespace-only text still shows the send
					// icon; onButtonSendClick trims and clears such input.
					if (editable.length() > 0) {
						ChatRoomActivity.this.sendButton.setImageResource(com.ralvono.R.drawable.azstack_ic_send_chat);
						ChatRoomActivity.this.attachEmojiButton
								.setImageResource(com.ralvono.R.drawable.azstack_attach_emoji);
					} else {
						ChatRoomActivity.this.sendButton.setImageResource(com.ralvono.R.drawable.azstack_ic_voice_chat);
						ChatRoomActivity.this.attachEmojiButton.setImageResource(com.ralvono.R.drawable.azstack_emoji);
					}
				}

				public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
				}

				public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				}
			});
			this.inputEdit.setOnEditTextImeBackListener(new CusEdittextChat.OnEditTextImeBackListener() {
				public void onImeBack(CusEdittextChat ctrl, String text) {
					// Pressing back while the IME is open restores the input bar state through
					// inputHelper.
					ChatRoomActivity.this.inputHelper.resumeInput();
				}
			});
			this.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			this.audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			// The activity is passed twice, filling both listener roles the controller takes,
			// since it implements ChatActionListener and ChatActionCallback.Listener.
			this.inputHelper = new ChatInputBarController(this, this.rootView, this.keyboardWidget, this, this);
			// Starts the background sticker scan; the pager and tab adapters are only built in
			// end, after doWork fills stickerMap and stickerIcons.
			loadStickers();
			// All receivers are registered inside one try, so an exception stops the registrations
			// that follow it; the list is still shown by refreshMessageList afterwards.
			try {
				IntentFilter filter = new IntentFilter(NotificationAction.MESSAGE_INCOME.key);
				this.newMessageReceiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						// The room's handlers have already put the message into messageList; an
						// incoming one carries the room as senderId.
						IMMessage msg = intent.getParcelableExtra("im_message");
						if (msg != null && msg.senderId == ChatRoomActivity.this.roomId) {
							// Conversation update code 1 is broadcast for this room before the
							// list is redrawn.
							BroadcastSender.sendConversationUpdate(ChatRoomActivity.this.roomId, 1);
							ChatRoomActivity.this.showNewMessages();
						}
					}
				};
				LocalBroadcastManager.getInstance(this).registerReceiver(this.newMessageReceiver, filter);

				filter = new IntentFilter();
				filter.addAction(NotificationAction.MESSAGE_SENT.key);
				this.messageSentReceiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
					}
				};
				LocalBroadcastManager.getInstance(this).registerReceiver(this.messageSentReceiver, filter);

				filter = new IntentFilter(NotificationAction.DONE_LOAD_STICKER.key);
				// Both a finished sticker download and a sticker deletion reload the whole sticker
				// set from disk.
				this.stickerDoneReceiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						ChatRoomActivity.this.loadStickers();
					}
				};
				LocalBroadcastManager.getInstance(this).registerReceiver(this.stickerDoneReceiver, filter);
				filter = new IntentFilter(NotificationAction.DONE_DELETE_STICKER.key);
				this.stickerDeleteReceiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						ChatRoomActivity.this.loadStickers();
					}
				};
				LocalBroadcastManager.getInstance(this).registerReceiver(this.stickerDeleteReceiver, filter);
				filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
				this.connectivityReceiver = new BroadcastReceiver() {
					public void onReceive(Context ctx, Intent intent) {
						// When AzStackUtils reports no connection that is online and not roaming,
						// connectView is hidden; this receiver never makes it visible.
						if (!AzStackUtils.isOnlineNotRoaming(ChatRoomActivity.this))
							ChatRoomActivity.this.connectView.setVisibility(View.GONE);
					}
				};
				registerReceiver(this.connectivityReceiver, filter);
				filter = new IntentFilter(NotificationAction.LEAVE_ROOM.key);
				this.leaveRoomReceiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						// Finishes without unregistering here; onDestroy calls
						// unregisterReceivers.
						ChatRoomActivity.this.finish();
					}
				};
				LocalBroadcastManager.getInstance(this).registerReceiver(this.leaveRoomReceiver, filter);
				filter = new IntentFilter(NotificationAction.DOWNLOAD_COMPLETE.key);
				this.downloadCompleteReceiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						// msgId is matched against each message's sequence and then reloaded from
						// messageDao by that id as a string. Example: msgId 42 found at index 7
						// makes getMessageById("42") replace index 7 in place, keeping its
						// position. A zero or missing id does nothing; an unmatched id still
						// refreshes the adapter.
						int msgId = intent.getIntExtra("msgId", 0);
						if (msgId > 0) {
							int index = 0;
							for (IMMessage msg : ChatRoomActivity.messageList) {
								if (msg.sequence == msgId) {
									IMMessage updated = AppState.messageDao.getMessageById(msgId + "");
									if (updated != null)
										ChatRoomActivity.messageList.set(index, updated);
									break;
								}
								index++;
							}
							ChatRoomActivity.this.chatAdapter.setMessages(ChatRoomActivity.messageList);
						}
					}
				};
				LocalBroadcastManager.getInstance(this).registerReceiver(this.downloadCompleteReceiver, filter);
				filter = new IntentFilter(NotificationAction.UPDATE_INFO.key);
				this.updateInfoReceiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						// A room id of 0 or less skips the update broadcast.
						if (ChatRoomActivity.this.roomId > 0)
							BroadcastSender.sendConversationUpdate(ChatRoomActivity.this.roomId, 1);
					}
				};
				LocalBroadcastManager.getInstance(this).registerReceiver(this.updateInfoReceiver, filter);
				filter = new IntentFilter(NotificationAction.AUTHENDICATE.key);
				this.authenticateReceiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						ChatRoomActivity.this.finish();
					}
				};
				LocalBroadcastManager.getInstance(this).registerReceiver(this.authenticateReceiver, filter);

				filter = new IntentFilter(NotificationAction.LEAVE_ROOM_RESPONSE.key);
				this.leaveRoomResponseReceiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						// This local roomId hides the field: the broadcast's id only gates the
						// call, while the update itself uses this activity's room with code 3.
						int roomId = intent.getIntExtra("roomId", 0);
						if (roomId > 0) {
							BroadcastSender.sendConversationUpdate(ChatRoomActivity.this.roomId, 3);
						}
					}
				};
				// Registered through getBaseContext while unregisterReceivers uses this activity;
				// LocalBroadcastManager.getInstance resolves both to the application context's
				// single instance, so the same registry is used.
				LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(this.leaveRoomResponseReceiver,
						filter);
				filter = new IntentFilter(NotificationAction.JOIN_ROOM_RESPONE.key);
				this.joinRoomResponseReceiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
					}
				};
				LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(this.joinRoomResponseReceiver,
						filter);
			} catch (Exception ignored) {
				ignored.printStackTrace();
			}
			// Shows whatever messageList already holds; no messages are fetched here.
			refreshMessageList();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(com.ralvono.R.menu.azstack_menu_activity_chat_room, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// While recording, the up button only opens the recording cancel dialog and the screen
			// stays open.
			if ((this.voiceFragment != null) && (this.voiceFragment.isRecording())) {
				this.voiceFragment.showCancelDialog();
			} else {
				// Update code 2 is broadcast only when a send path set conversationChanged; the
				// flag is then reset so the next screen starts clean.
				if (AppState.conversationChanged)
					BroadcastSender.sendConversationUpdate(this.roomId, 2);
				AzStackUtils.hideKeyboard(this);
				AppState.conversationChanged = false;
				// Receivers are removed before finish, so onDestroy runs unregisterReceivers a
				// second time; the resulting exception from unregistering the connectivity
				// receiver again is caught there.
				unregisterReceivers();
				finish();
			}
		} else if (id == com.ralvono.R.id.azstack_menu_leave_room) {
			MessageDialog dialog = new MessageDialog(this);
			dialog.setContent(getString(com.ralvono.R.string.azstack_content_leave_room, this.roomName));
			dialog.setNegativeButton(getString(com.ralvono.R.string.azstack_cancel), new MessageDialog.ClickCallback() {
				public void onClick() {
				}
			});
			dialog.setPositiveButton(getString(com.ralvono.R.string.azstack_ok), new MessageDialog.ClickCallback() {
				public void onClick() {
					// Only the leave request is sent; the activity stays open until a LEAVE_ROOM
					// broadcast reaches leaveRoomReceiver and finishes it.
					if (ChatRoomActivity.this.roomId > 0)
						AppState.sessionManager.leaveRoom(AppState.currentUserId, ChatRoomActivity.this.roomId);
				}
			});
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else if (id == com.ralvono.R.id.azstack_menu_room_member) {
			// No extras are passed to the member screen.
			startActivity(new Intent(this, ChatRoomInfoActivity.class));
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Granted only when every requested permission was granted
		boolean allAllowed = false;
		// An empty grantResults array, as when the request is interrupted, leaves allAllowed
		// false, so nothing is launched.
		if (grantResults.length > 0) {
			allAllowed = true;
			for (int result : grantResults) {
				// 0 is PackageManager.PERMISSION_GRANTED; any other result fails the whole
				// request.
				if (result != 0) {
					allAllowed = false;
					break;
				}
			}
		}
		Intent intent;
		// The request codes match the attach handlers: 1 camera, 2 gallery, 3 file explorer, 4
		// voice, 5 draw, 6 location, 8 video. Each case repeats the launch that handler makes once
		// permission is held.
		switch (requestCode) {
		// The permission codes differ from the activity request codes they lead to: camera 1
		// starts request 2, gallery 2 starts 1, file 3 starts 9, draw 5 starts 3 and video 8
		// starts 11, which are the codes onActivityResult switches on.
		case 1:
			if (allAllowed) {
				File mediaFile = new File(
						AzStackUtils.getSubCacheDir(this, "picture"),
						System.currentTimeMillis() + ".jpg");
				// As in onAttachCameraClick, filePath is set before capture so result case 2 reads
				// and rewrites this file, named from the current time in milliseconds plus ".jpg".
				this.filePath = mediaFile.getPath();
				intent = new Intent("android.media.action.IMAGE_CAPTURE");
				intent.putExtra("output", Uri.fromFile(mediaFile));
				startActivityForResult(intent, 2);
			}
			break;
		case 2:
			if (allAllowed) {
				startActivityForResult(new Intent(getBaseContext(), GunGGalleryActivity.class), 1);
			}
			break;
		case 3:
			if (allAllowed) {
				intent = new Intent(getBaseContext(), FileExplorerActivity.class);
				intent.setType("*/*");
				startActivityForResult(intent, 9);
			}
			break;
		case 5:
			if (allAllowed) {
				startActivityForResult(new Intent(getBaseContext(), GunDrawActivity.class), 3);
			}
			break;
		case 4:
			if (allAllowed) {
				// Voice and location re-enter their click handlers, which check the permissions
				// again and then proceed.
				onAttachVoiceClick();
			}
			break;
		case 6:
			if (allAllowed) {
				onAttachLocationClick();
			}
			break;
		case 8:
			if (allAllowed) {
				// This is the picker onAttachVideoClick uses below API 23, not the capture intent
				// it starts on newer systems.
				intent = new Intent("android.intent.action.PICK", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
				intent.putExtra("output", Uri.fromFile(new File(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath()
						+ "/IRCMS_video.3gp")));
				intent.putExtra("android.intent.extra.sizeLimit", 41943040);
				intent.putExtra("android.intent.extra.durationLimit", 30);
				intent.putExtra("android.intent.extra.videoQuality", 0);
				startActivityForResult(intent, 11);
			}
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Downloads made in other screens set stickersChanged; the set is reloaded once and the
		// flag cleared.
		if (AppState.stickersChanged) {
			loadStickers();
			AppState.stickersChanged = false;
		}
		if (!this.skipResumeRefresh) {
			AzStackUtils.hideKeyboard(this);
			this.inputHelper.resumeInput();
		} else {
			this.skipResumeRefresh = false;
		}
		// These three globals describe the chat in front; openChatType is 2 here, and onPause
		// resets all three to false and 0.
		AppState.chatScreenVisible = true;
		AppState.openChatId = this.roomId;
		AppState.openChatType = 2;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (this.voiceFragment != null) {
			// State 1 is stopped through toggleRecording. State 3 is put back to state 2 by hand:
			// play icon restored, time text reset to the full duration, timer cancelled and
			// purged, playback paused and the shared MediaPlayer stopped and released.
			if (this.voiceFragment.state == 1) {
				this.voiceFragment.toggleRecording();
			} else if (this.voiceFragment.state == 3) {
				(this.voiceFragment).state = 2;
				this.voiceFragment.playImage.setImageResource(com.ralvono.R.drawable.azstack_play_icon);
				this.voiceFragment.timeText.setText(AzStackUtils.formatDuration((long) this.voiceFragment.duration));
				if (this.voiceFragment.timer != null) {
					this.voiceFragment.timer.cancel();
					this.voiceFragment.timer.purge();
				}
				VoiceRecordRoomFragment.pausePlayback();
				try {
					if (AppState.mediaPlayer != null) {
						AppState.mediaPlayer.stop();
						AppState.mediaPlayer.release();
						AppState.mediaPlayer = null;
					}
				} catch (Exception ignored) {
					ignored.printStackTrace();
				}
			}

		}

		AppState.chatScreenVisible = false;
		AppState.openChatId = 0;
		AppState.openChatType = 0;
		// The message list's audio player is stopped on every pause; the player itself is released
		// only once an adapter exists.
		AudioPlayer.stopCurrent();
		AudioPlayer.resetPending();
		if (this.chatAdapter != null)
			AudioPlayer.releasePlayerAsync();
	}

	@Override
	public void onDestroy() {
		// Receivers are removed before super.onDestroy, while the context is still valid.
		unregisterReceivers();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see the new extras.
		setIntent(intent);
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// With extras present, filePath is overwritten, becoming null when "file_path" is
			// absent. The room is not joined again; the list is only redrawn.
			this.filePath = bundle.getString("file_path", null);
		}
		refreshMessageList();
	}

	@Override
	public void onBackPressed() {
		// Back is handled in order: cancel an ongoing recording, then close the emoji/sticker
		// drawer, and only then leave the screen.
		if ((this.voiceFragment != null) && (this.voiceFragment.isRecording())) {
			this.voiceFragment.showCancelDialog();
		} else {
			if (this.keyboardWidget.opened) {
				this.keyboardWidget.close();
			} else {
				if (AppState.conversationChanged)
					BroadcastSender.sendConversationUpdate(this.roomId, 2);
				AzStackUtils.hideKeyboard(this);
				// Unlike the up button, leaving through back also broadcasts UPDATE_NOTIFY and
				// notifies the client's chat back listener before finishing.
				Intent updateNotifyIntent = new Intent(NotificationAction.UPDATE_NOTIFY.key);
				LocalBroadcastManager.getInstance(this).sendBroadcast(updateNotifyIntent);
				AppState.conversationChanged = false;
				unregisterReceivers();
				if (VStackClient.getInstance().getChatBackListener() != null)
					VStackClient.getInstance().getChatBackListener().onChatBackClick(this);
				finish();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only file_path is written; onCreate reads it back ahead of the intent extra.
		outState.putString("file_path", this.filePath);
	}

	@Override
	@SuppressWarnings({ "deprecation", "unchecked" })
	public void onActivityResult(int requestCode, int resultCode, Intent It) {
		// Among the results other than RESULT_OK, only request 2 is handled.
		if (resultCode == RESULT_OK) {
			Bitmap bmpImage;
			String absoluteFileName;
			FileOutputStream fOut;
			switch (requestCode) {
			case 1:
				try {
					// encoded is never filled or read.
					List<String> encoded = new ArrayList<String>();
					List<GalleryImage> listImageSelected = (List<GalleryImage>) It
							.getSerializableExtra("listImageSelected");
					// Each selected image is reoriented, re-encoded as JPEG at quality 70 into a
					// new cache file and sent as type 3 under its gallery name; a failure for one
					// image shows a toast and the loop moves on to the next.
					for (GalleryImage selectedImage : listImageSelected) {
						try {
							String path = selectedImage.path;
							String name = selectedImage.name;
							bmpImage = BitmapLoader.loadOriented(path);
							File mediaFile = new File(
									AzStackUtils.getSubCacheDir(this, "picture"),
									System.currentTimeMillis() + ".jpg");
							this.filePath = mediaFile.getPath();
							fOut = new FileOutputStream(mediaFile);
							try {
								bmpImage.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
								fOut.flush();
							} finally {
								fOut.close();
							}
							sendFileMessage(this.filePath, name, 3);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(this, getString(R.string.azstack_invalid_file_format),
									Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			break;
			case 2:
				try {
					// The captured file is decoded with orientation applied and written back over
					// itself as JPEG at quality 70 before sending.
					bmpImage = BitmapLoader.loadOriented(this.filePath);
					fOut = new FileOutputStream(this.filePath);
					try {
						bmpImage.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
						fOut.flush();
					} finally {
						fOut.close();
					}
					absoluteFileName = "";

					if (this.filePath != null) {
						// The name is the last path segment. Example: ".../picture/1234.jpg" gives
						// "1234.jpg".
						String[] stringArray = this.filePath.split("/");
						if ((stringArray != null) && (stringArray.length > 0)) {
							absoluteFileName = stringArray[(stringArray.length - 1)];
						}
					}
					sendFileMessage(this.filePath, absoluteFileName, 3);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			break;
			case 3:
				DrawResult result = new DrawResult();
				result = (DrawResult) It.getSerializableExtra("image");
				// The drawing screen returns a DrawResult whose path and name are sent as an image
				// message of type 3.
				sendFileMessage(result.path, result.name, 3);
			break;
			case 4:
				AppState.conversationChanged = true;
				// The message from SendLocationActivity is appended, shown and then sent through
				// sessionManager; date headers are only inserted when it became the sole entry.
				IMMessage message = It.getParcelableExtra("message");
				if (messageList != null)
					messageList.add(message);
				if (messageList.size() == 1)
					messageList = AzStackUtils.insertDateHeaders(messageList, 0L);
				if (this.messageListView != null) {
					if (this.chatAdapter != null) {
						// Mode 2 is AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL, so the list follows
						// additions; the delayed runnable then forces the last row into view.
						this.messageListView.setTranscriptMode(2);
						this.chatAdapter.setMessages(messageList);
						if (messageList.size() > 0)
							this.noMessagesView.setVisibility(View.GONE);
						else
							this.noMessagesView.setVisibility(View.VISIBLE);
						this.handler.postDelayed(new Runnable() {
							public void run() {
								ChatRoomActivity.this.messageListView.setSelection(ChatRoomActivity.this.messageListView
										.getCount());
							}
						}, 200L);
					}
				}
				// Sending happens after the list update, so the message is visible even if the
				// send is slow.
				AppState.sessionManager.sendRoomMessage(message, this.roomId);
			break;
			case 9:
				if (resultCode == RESULT_OK) {
					try {
						String path = It.getStringExtra("path");
						// The name is everything after the last "/", e.g. "/sdcard/Download/a.pdf"
						// gives "a.pdf"; files are sent as type 14.
						sendFileMessage(path, path.substring(path.lastIndexOf("/") + 1), 14);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			break;
			case 5:
				AppState.conversationChanged = true;
				IMMessage message2 = It.getParcelableExtra("message");
				if (message2 != null) {
					// With status 1, the stored copy from messageDao replaces the returned
					// message.
					if (message2.duration == 1)
						message2 = AppState.messageDao.getMessageById(message2.messageId + "");
					// The message is shown and the conversation summary updated, but no send is
					// issued from this case.
					if (messageList != null)
						messageList.add(message2);
					if (messageList.size() == 1)
						messageList = AzStackUtils.insertDateHeaders(messageList, 0L);
					if (this.messageListView != null) {
						if (this.chatAdapter != null) {
							this.messageListView.setTranscriptMode(2);
							this.chatAdapter.setMessages(messageList);
							if (messageList.size() > 0)
								this.noMessagesView.setVisibility(View.GONE);
							else
								this.noMessagesView.setVisibility(View.VISIBLE);
							this.handler.postDelayed(new Runnable() {
								public void run() {
									ChatRoomActivity.this.messageListView.setSelection(ChatRoomActivity.this.messageListView
											.getCount());
								}
							}, 200L);
						}
					}
					updateConversation(message2);
				}
				break;
			case 10:
				if (resultCode == RESULT_OK) {
					// The returned path is re-encoded into a new cache JPEG at quality 70; if that
					// fails a toast is shown and break skips the send entirely.
					String path = It.getStringExtra("path");
					try {
						bmpImage = BitmapLoader.loadOriented(path);
						File mediaFile = new File(
								AzStackUtils.getSubCacheDir(this, "picture"),
								System.currentTimeMillis() + ".jpg");
						this.filePath = mediaFile.getPath();
						fOut = new FileOutputStream(mediaFile);
						try {
							bmpImage.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
							fOut.flush();
						} finally {
							fOut.close();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						Toast.makeText(this, getString(com.ralvono.R.string.azstack_invalid_file_format),
								Toast.LENGTH_LONG).show();
						break;
					}
					String fileName = "";
					if (this.filePath != null) {
						String[] filePathArray = this.filePath.split("/");
						if ((filePathArray != null) && (filePathArray.length > 0)) {
							fileName = filePathArray[(filePathArray.length - 1)];
						}
					}
					sendFileMessage(this.filePath, fileName, 3);
				}
			break;
			case 11:
				try {
					Uri selectedVideo = It.getData();
					String[] filePathColumn = { android.provider.MediaStore.Video.Media.DATA,
							android.provider.MediaStore.Video.Media.DATA, android.provider.MediaStore.Video.Media.DATA };
					// loadInBackground runs the query on the calling thread, so the DATA column
					// path is read synchronously; the cursor is closed as soon as the path is
					// taken.
					Cursor cursor = new CursorLoader(this, selectedVideo, filePathColumn, null, null, null)
							.loadInBackground();
					int column_index = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.DATA);

					cursor.moveToFirst();

					String videoPath = cursor.getString(column_index);
					cursor.close();

					int lastIndex = videoPath.lastIndexOf("/");
					String fileNameThumb = videoPath.substring(lastIndex + 1);
					// Kind 1 is MINI_KIND. The thumbnail is written as PNG, a lossless format for
					// which the quality argument is ignored, and its path becomes the message's
					// extra.
					Bitmap bm = ThumbnailUtils.createVideoThumbnail(videoPath, 1);
					File mediaFile = new File(
							AzStackUtils.getSubCacheDir(this, "picture"),
							System.currentTimeMillis() + ".png");
					this.filePath = mediaFile.getPath();
					fOut = new FileOutputStream(mediaFile);
					bm.compress(Bitmap.CompressFormat.PNG, 70, fOut);
					fOut.flush();
					fOut.close();

					String imagePath = this.filePath;

					AppState.conversationChanged = true;
					Date date = new Date();
					String dateSent = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
					// The video message mirrors sendFileMessage with type 22: sequence from the
					// shared counter, duration 6, sendStatus 2 and the video path in fileName.
					IMMessage imageMsg = new IMMessage(AppState.currentUserId, this.roomId, "", dateSent, 22, 2);
					imageMsg.sequence = ChatRoomState.Holder.getInstance().counter.getAndIncrement();
					imageMsg.duration = 6;
					imageMsg.setState(1);
					imageMsg.fileName = videoPath;
					imageMsg.mimeType = DateHelper.formatHourMinute(date);
					imageMsg.width = AppState.currentUserId;
					imageMsg.sendStatus = 2;
					imageMsg.extra = imagePath;
					File imageLength = new File(videoPath);
					// Size in whole kilobytes, truncated: a 2,560,000-byte file gives 2500.
					imageMsg.orientation = ((int) (imageLength.length() / 1024.0D));
					imageMsg.content = fileNameThumb;
					messageList.add(imageMsg);
					if (messageList.size() == 1)
						messageList = AzStackUtils.insertDateHeaders(messageList, 0L);
					// A date header is re-inserted when the new message's localPath does not share
					// its prefix with the previous entry's, according to DateHelper.isSamePrefix.
					if (messageList.size() > 0) {
						IMMessage lastMessage = messageList.get(messageList.size() - 1);
						IMMessage prevMessage = messageList.get(messageList.size() - 2);
						if (!DateHelper.isSamePrefix(lastMessage.localPath, prevMessage.localPath))
							messageList = AzStackUtils.insertDateHeaders(messageList, 0L);
					}
					this.messageListView.setTranscriptMode(2);
					this.chatAdapter.setMessages(messageList);
					this.messageListView.setSelection(this.messageListView.getCount());
					Conversation con = ChatRoomState.Holder.getInstance().conversation;
					con.peerId = imageMsg.receiverId;
					// The conversation summary uses the generic file label, records 22 in unread,
					// and copies the room name into icon and avatar into title as the other send
					// paths do.
					con.lastContent = (this.currentUser.getPinyin() + ": " + getString(com.ralvono.R.string.azstack_file_message));
					con.draft = imageMsg.localPath;
					con.unread = 22;
					con.unreadCount = 2;
					con.top = imageMsg.sequence;
					con.status = 1;
					con.remark = AzStackUtils.formatConversationDate(imageMsg.localPath, this);
					con.icon = ChatRoomState.Holder.getInstance().room.name;
					con.title = ChatRoomState.Holder.getInstance().room.avatar;
					con.count = imageMsg.duration;
					int imageLengthFinal = (int) (imageLength.length() / 1024.0D);
					String fname = "";
					SyncRecord record = new SyncRecord();
					record.count = imageLengthFinal;
					record.status = 0;
					record.payload = videoPath;
					if (videoPath != null) {
						String[] stringArray = videoPath.split("/");
						if ((stringArray != null) && (stringArray.length > 0)) {
							fname = stringArray[(stringArray.length - 1)];
						}
					}
					record.checksum = fname;
					// The message is cached under its sequence before the uploads start. Two
					// tasks, an UploadTask that also gets the thumbnail path and a FileUploadTask,
					// are both registered in TaskCache under that same sequence.
					MessageCache.Holder.getInstance().putMessage(imageMsg.sequence, imageMsg);
					if (Build.VERSION.SDK_INT >= 11) {
						UploadTask task = new UploadTask(imageMsg.sequence, videoPath, imageMsg.receiverId, record,
								imagePath);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						TaskCache.Holder.getInstance().putTask(imageMsg.sequence, task);

						FileUploadTask task2 = new FileUploadTask(imageMsg.sequence, videoPath, imageMsg.receiverId, record);
						task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						TaskCache.Holder.getInstance().putTask(imageMsg.sequence, task2);
					} else {
						UploadTask task = new UploadTask(imageMsg.sequence, videoPath, imageMsg.receiverId, record,
								imagePath);
						task.execute(new Void[0]);
						TaskCache.Holder.getInstance().putTask(imageMsg.sequence, task);

						FileUploadTask task2 = new FileUploadTask(imageMsg.sequence, videoPath, imageMsg.receiverId, record);
						task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						TaskCache.Holder.getInstance().putTask(imageMsg.sequence, task2);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			break;
			}

		} else if (requestCode == 2) {
			// When the camera returns without RESULT_OK, the file at filePath is deleted.
			AzStackUtils.deleteImageFile(this, this.filePath);
		}
	}

	private void sendTextMessage(String text) {
		// dateSent is a 14-digit stamp from year down to second, and mimeType carries the
		// hour-minute text shown with the message.
		Date date = new Date();
		String dateSent = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
		IMMessage newMessage = new IMMessage(AppState.currentUserId, this.roomId, text, dateSent, 1, 2);
		newMessage.remoteUrl = "";
		// The shared counter's getAndIncrement gives each locally built message a distinct
		// sequence, later used as the MessageCache, TaskCache and forward key.
		newMessage.sequence = ChatRoomState.Holder.getInstance().counter.getAndIncrement();
		newMessage.setState(1);
		// duration holds the status onPrepareActionMode reads; 1 is set for a new text message and
		// width carries the sender id.
		newMessage.duration = 1;
		newMessage.mimeType = DateHelper.formatHourMinute(date);
		newMessage.width = AppState.currentUserId;
		messageList.add(newMessage);
		if (messageList.size() == 1)
			messageList = AzStackUtils.insertDateHeaders(messageList, 0L);
		if (messageList.size() > 0) {
			IMMessage lastMessage = messageList.get(messageList.size() - 1);
			IMMessage prevMessage = messageList.get(messageList.size() - 2);
			if (!DateHelper.isSamePrefix(lastMessage.localPath, prevMessage.localPath))
				messageList = AzStackUtils.insertDateHeaders(messageList, 0L);
		}
		this.messageListView.setTranscriptMode(2);
		this.chatAdapter.setMessages(messageList);
		this.messageListView.setSelection(this.messageListView.getCount());
		// The input is cleared only after the message is in the list and the list has scrolled.
		this.inputEdit.setText("");
		// The shared Conversation is changed in place: unread gets the message type, unreadCount
		// 2, top the sequence and count the status value.
		Conversation con = ChatRoomState.Holder.getInstance().conversation;
		con.peerId = newMessage.receiverId;
		con.lastContent = (this.currentUser.getPinyin() + ": " + newMessage.content);
		con.draft = newMessage.localPath;
		con.unread = 1;
		con.unreadCount = 2;
		con.top = newMessage.sequence;
		con.status = 1;
		con.remark = AzStackUtils.formatConversationDate(newMessage.localPath, this);
		con.icon = ChatRoomState.Holder.getInstance().room.name;
		con.title = ChatRoomState.Holder.getInstance().room.avatar;
		con.count = newMessage.duration;
		// Text goes straight to sessionManager; no upload task is involved.
		AppState.sessionManager.sendRoomMessage(newMessage, this.roomId);
	}

	private void sendFileMessage(String path, String fileName, int type) {
		AppState.conversationChanged = true;
		Date date = new Date();
		String dateSent = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
		// content is empty for most types; type 3 gets the photo-message label and types 14 and 22
		// get the file name.
		String subType = "";
		if (type == 3)
			subType = getString(com.ralvono.R.string.azstack_photo_message);
		IMMessage fileMessage = new IMMessage(AppState.currentUserId, this.roomId, subType, dateSent, type, 2);
		fileMessage.sequence = ChatRoomState.Holder.getInstance().counter.getAndIncrement();
		fileMessage.duration = 6;
		fileMessage.setState(1);
		fileMessage.fileName = path;
		fileMessage.mimeType = DateHelper.formatHourMinute(date);
		fileMessage.width = AppState.currentUserId;
		fileMessage.sendStatus = 2;
		File imageLength = new File(path);
		// Size in truncated kilobytes, e.g. 5000 bytes gives 4; a path that does not exist has
		// length 0 and gives 0.
		fileMessage.orientation = ((int) (imageLength.length() / 1024.0D));
		if ((type == 14) || (type == 22)) {
			fileMessage.content = fileName;
		}
		if (type == 3) {
			// Read only the image bounds to store its size
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// Only the bounds are decoded, so no pixels are loaded; the width is stored in url and
			// the height in thumbUrl as strings.
			fileMessage.url = (options.outWidth + "");
			fileMessage.thumbUrl = (options.outHeight + "");
		}
		messageList.add(fileMessage);
		if (messageList.size() == 1)
			messageList = AzStackUtils.insertDateHeaders(messageList, 0L);
		if (messageList.size() > 0) {
			IMMessage lastMessage = messageList.get(messageList.size() - 1);
			IMMessage prevMessage = messageList.get(messageList.size() - 2);
			if (!DateHelper.isSamePrefix(lastMessage.localPath, prevMessage.localPath))
				messageList = AzStackUtils.insertDateHeaders(messageList, 0L);
		}
		this.messageListView.setTranscriptMode(2);
		this.chatAdapter.setMessages(messageList);
		this.messageListView.setSelection(this.messageListView.getCount());
		Conversation con = ChatRoomState.Holder.getInstance().conversation;
		con.peerId = fileMessage.receiverId;
		con.lastContent = (this.currentUser.getPinyin() + ": " + getString(com.ralvono.R.string.azstack_file_message));
		con.draft = fileMessage.localPath;
		con.unread = type;
		con.unreadCount = 2;
		con.top = fileMessage.sequence;
		con.status = 1;
		con.remark = AzStackUtils.formatConversationDate(fileMessage.localPath, this);
		con.icon = ChatRoomState.Holder.getInstance().room.name;
		con.title = ChatRoomState.Holder.getInstance().room.avatar;
		con.count = fileMessage.duration;

		int imageLengthFinal = (int) (imageLength.length() / 1024.0D);

		String fname = "";
		// The record carries the size in kilobytes, status 0, the full path as payload and the
		// last path segment as checksum.
		SyncRecord record = new SyncRecord();
		record.count = imageLengthFinal;
		record.status = 0;
		record.payload = path;
		if (path != null) {
			String[] stringArray = path.split("/");
			if ((stringArray != null) && (stringArray.length > 0)) {
				fname = stringArray[(stringArray.length - 1)];
			}
		}
		record.checksum = fname;
		MessageCache.Holder.getInstance().putMessage(fileMessage.sequence, fileMessage);
		// From API 11, executeOnExecutor with THREAD_POOL_EXECUTOR lets uploads run in parallel,
		// since plain execute is serial there; older systems use execute.
		if (Build.VERSION.SDK_INT >= 11) {
			FileUploadTask task = new FileUploadTask(fileMessage.sequence, path, fileMessage.receiverId, record);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			TaskCache.Holder.getInstance().putTask(fileMessage.sequence, task);
		} else {
			FileUploadTask task = new FileUploadTask(fileMessage.sequence, path, fileMessage.receiverId, record);
			task.execute(new Void[0]);
			TaskCache.Holder.getInstance().putTask(fileMessage.sequence, task);
		}
	}

	/**
	 * The same send path serves picking from the pager and resending an existing emotion message
	 * through onCardClick.
	 */
	private void sendEmotionMessage(SortableContact c) {
		AppState.conversationChanged = true;
		Date date = new Date();
		String dateSent = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
		IMMessage newMessage = new IMMessage(AppState.currentUserId, this.roomId,
				getString(com.ralvono.R.string.azstack_emotion), dateSent, 9, 2);
		newMessage.sequence = ChatRoomState.Holder.getInstance().counter.getAndIncrement();
		newMessage.duration = 1;
		newMessage.setState(1);
		newMessage.mimeType = DateHelper.formatHourMinute(date);
		// errorCode keeps the sticker group and title the file name, so onCardClick can rebuild
		// the SortableContact from a stored message.
		newMessage.errorCode = c.rank;
		newMessage.title = c.sortName;
		newMessage.width = AppState.currentUserId;
		if (c.rank == 1)
			newMessage.fileName = ("assets://01/" + newMessage.title);
		else
			newMessage.fileName = ("file://" + AppState.currentUsername + "/" + c.rank + "/" + c.sortName);
		messageList.add(newMessage);
		if (messageList.size() == 1)
			messageList = AzStackUtils.insertDateHeaders(messageList, 0L);
		if (messageList.size() > 0) {
			IMMessage lastMessage = messageList.get(messageList.size() - 1);
			IMMessage prevMessage = messageList.get(messageList.size() - 2);
			if (!DateHelper.isSamePrefix(lastMessage.localPath, prevMessage.localPath))
				messageList = AzStackUtils.insertDateHeaders(messageList, 0L);
		}
		this.messageListView.setTranscriptMode(2);
		this.chatAdapter.setMessages(messageList);
		this.messageListView.setSelection(this.messageListView.getCount());
		Conversation con = ChatRoomState.Holder.getInstance().conversation;
		con.peerId = newMessage.receiverId;
		con.lastContent = (this.currentUser.getPinyin() + ": " + newMessage.content);
		con.draft = newMessage.localPath;
		con.unread = 9;
		con.unreadCount = 2;
		con.top = newMessage.sequence;
		con.status = 1;
		con.remark = AzStackUtils.formatConversationDate(newMessage.localPath, this);
		con.icon = ChatRoomState.Holder.getInstance().room.name;
		con.title = ChatRoomState.Holder.getInstance().room.avatar;
		con.count = newMessage.duration;
		AppState.sessionManager.sendRoomMessage(newMessage, this.roomId);
	}

	private void updateConversation(IMMessage message) {
		// Used for voice messages from the recorder, result case 5 and onVoiceClick; it always
		// writes the voice label and 7 into unread regardless of the message's own type.
		Conversation con = ChatRoomState.Holder.getInstance().conversation;
		con.peerId = message.receiverId;
		con.lastContent = (this.currentUser.getPinyin() + ": " + getString(com.ralvono.R.string.azstack_voice_msg));
		con.draft = message.localPath;
		con.unread = 7;
		con.unreadCount = 2;
		con.top = message.sequence;
		con.status = 1;
		con.remark = AzStackUtils.formatConversationDate(message.localPath, this);
		con.icon = ChatRoomState.Holder.getInstance().room.name;
		con.title = ChatRoomState.Holder.getInstance().room.avatar;
		con.count = message.duration;
	}

	// Scrolls to the newest message only while the user follows the end of the list
	private void showNewMessages() {
		if (this.autoScroll) {
			if (this.messageListView != null && this.chatAdapter != null) {
				this.messageListView.setTranscriptMode(2);
				this.chatAdapter.setMessages(messageList);
				this.handler.postDelayed(new Runnable() {
					public void run() {
						ChatRoomActivity.this.messageListView.setSelection(ChatRoomActivity.this.messageListView
								.getCount());
					}
				}, 200L);
			}
		} else {
			// When the user has scrolled up, the data is refreshed without moving the list.
			this.chatAdapter.setMessages(messageList);
		}
	}

	final void unregisterReceivers() {
		// A single try covers all unregistrations, so the first failure skips the rest. On a
		// second call the connectivity receiver, unregistered through the activity context, throws
		// and is caught, while LocalBroadcastManager ignores receivers it no longer holds.
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.newMessageReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.messageSentReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.stickerDoneReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.stickerDeleteReceiver);
			unregisterReceiver(this.connectivityReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.leaveRoomReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.downloadCompleteReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.updateInfoReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.authenticateReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.joinRoomResponseReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.leaveRoomResponseReceiver);
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
	}

	final void refreshMessageList() {
		// The first call creates the adapter over messageList and jumps to the last row; later
		// calls only hand the current list to setMessages.
		if (this.chatAdapter == null) {
			this.chatAdapter = new MessageListAdapter(this, messageList);
			this.messageListView.setAdapter(this.chatAdapter);
			this.messageListView.setSelection(this.messageListView.getCount());
		} else {
			this.chatAdapter.setMessages(messageList);
		}
		this.messageListView.setVisibility(View.VISIBLE);
		this.loadingView.setVisibility(View.GONE);
	}

	final void loadStickers() {
		// BackgroundTask receives this activity as the Worker; doWork fills stickerMap and
		// stickerIcons and end builds the pager and tab adapters from them.
		new BackgroundTask(this).execute(loadStickerTag);
	}

	@Override
	public void start() {
	}

	@Override
	public void doWork(Object... params) {
		String action = (String) params[0];
		if (action.equals(this.loadStickerTag)) {
			// Fresh collections are built, so a reload never mixes in entries from an earlier
			// scan.
			this.stickerMap = new HashMap<Integer, List<SortableContact>>();
			this.stickerIcons = new ArrayList<String>();
			this.stickerIcons.add("drawable://" + com.ralvono.R.drawable.azstack_st_07);

			List<SortableContact> defaultEmoticons = new ArrayList<SortableContact>();

			// Built-in names are zero-padded to three digits: i = 7 gives "007.png" and i = 12
			// gives "012.png". Each keeps group 1 and a drawable URI in phone.
			for (int i = 1; i <= Urls.StickerResources.stickerIdsSmall.length; i++) {
				SortableContact c = new SortableContact();
				c.rank = 1;
				if (i < 10)
					c.sortName = ("00" + i + ".png");
				else
					c.sortName = ("0" + i + ".png");
				c.sortName = c.sortName;
				c.phone = ("drawable://" + Urls.StickerResources.stickerIdsSmall[(i - 1)]);
				defaultEmoticons.add(c);
			}
			this.stickerMap.put(Integer.valueOf(0), defaultEmoticons);
			// Each numeric subfolder of the ".sticker" cache dir other than "01" is one downloaded
			// group; a folder whose name does not parse as an int is skipped.
			File dir = AzStackUtils.getSubCacheDir(this, ".sticker");
			File[] listItems = dir.listFiles();
			if ((listItems != null) && (listItems.length > 0)) {
				int pos = 0;
				for (File child : listItems) {
					if ((child.isDirectory()) && (child.getName() != null) && (!child.getName().equals("01"))) {
						String[] listStickers = child.list();
						int groupId;
						try {
							groupId = Integer.parseInt(child.getName());
						} catch (Exception e) {
							continue;
						}
						if ((listStickers != null) && (listStickers.length > 0)) {
							// pos rises once per non-empty folder and the matching icon.png tab
							// URI is appended to stickerIcons at the same time, so the map key and
							// the tab index stay aligned.
							pos++;
							this.stickerIcons.add("file://" + child.getAbsolutePath() + "/icon.png");
							List<SortableContact> cardList = new ArrayList<SortableContact>();
							for (int i = 0; i < listStickers.length; i++) {
								String card = listStickers[i];

								// The tab icon and any non-png file are left out of the pager
								// page.
								if ((card.equals("icon.png")) || (!card.endsWith(".png")))
									continue;
								SortableContact item = new SortableContact();
								item.rank = groupId;
								item.sortName = card;

								item.sortName = card;
								item.phone = ("file://" + child.getAbsolutePath() + "/" + item.sortName);
								cardList.add(item);
								// The list is sorted with SortableContact's natural ordering.
								Collections.sort(cardList);
							}
							this.stickerMap.put(Integer.valueOf(pos), cardList);
						}
					}
				}
			}
		}
	}

	@Override
	public void end(Object[] params) {
		String action = (String) params[0];
		if (action.equals(this.loadStickerTag)) {
			// The pager is rebuilt with this activity as the selection listener, so picking an
			// item ends in sendEmotionMessage.
			this.emoticonAdapter = new EmojiPagerAdapter(this, this.stickerMap, this);
			this.emoticonsPager.setAdapter(this.emoticonAdapter);
			this.emoticonsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				public void onPageScrollStateChanged(int arg0) {
				}

				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				// Swiping pages highlights the matching tab; onStickerChange does the reverse,
				// moving the pager when a tab is tapped.
				public void onPageSelected(int pos) {
					ChatRoomActivity.this.stickerAdapter.selectPosition(pos);
					ChatRoomActivity.this.stickerAdapter.notifyDataSetChanged();
				}
			});
			this.stickerAdapter = new StickerColumnAdapter(this, this.stickerIcons, this);
			this.stickerList.setAdapter(this.stickerAdapter);
		}
	}

	@Override
	public final void onItemLongClick(int position, int type) {
		// Items of type 5 are never selected by a long press.
		if (type != 5) {
			updateActionMode(position);
		}
	}

	@Override
	public void onEmotionSelect(SortableContact c) {
		sendEmotionMessage(c);
	}

	@Override
	public void onStickerChange(int pos) {
		this.emoticonsPager.setCurrentItem(pos);
	}

	@Override
	public final void onContentClick(IMMessage msg, int index) {
		// The copy is appended at the end before the original is removed. The send can re-run
		// insertDateHeaders, which may shift positions, so the original is looked up again.
		sendTextMessage(msg.content);
		// The original is looked up again with indexOf instead of using the index the adapter
		// passed.
		removeMessage(messageList.indexOf(msg));
		try {
			this.messageListView.setSelection(this.messageListView.getCount() - 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public final void onFileClick(IMMessage msg, int index) {
		// The same stored path is passed as both path and name and the message is resent as type
		// 3; the original at index is then removed.
		sendFileMessage(msg.fileName, msg.fileName, 3);
		removeMessage(index);
		try {
			this.messageListView.setSelection(this.messageListView.getCount() - 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public final void onImageClick(IMMessage msg, int index) {
		// The resend uses type 14 and names the file by the last segment of its path.
		String fname = "";
		if (msg.fileName != null) {
			String[] filePathArray = msg.fileName.split("/");
			if ((filePathArray != null) && (filePathArray.length > 0)) {
				fname = filePathArray[(filePathArray.length - 1)];
			}
		}
		sendFileMessage(msg.fileName, fname, 14);

		removeMessage(index);
		try {
			this.messageListView.setSelection(this.messageListView.getCount() - 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public final void onVoiceClick(IMMessage msg, int index) {
		String path = msg.fileName;
		// progress holds seconds plus one: progress 6.0 gives 1000 × 5.0 = 5000 ms, shown through
		// formatDuration, and the new message stores 5000 / 1000 = 5 as its progress.
		int duration = (int) (1000.0 * (msg.progress - 1.0));
		// The byte length is stored unconverted in orientation and in the record, unlike the
		// kilobyte sizes of sendFileMessage.
		int fileLength = (int) new File(path).length();

		Date date = new Date();
		String dateSent = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
		IMMessage newMessage = new IMMessage(AppState.currentUserId, this.roomId,
				AzStackUtils.formatDuration((long) duration), dateSent, 7, 2);
		newMessage.sequence = ChatRoomState.Holder.getInstance().counter.getAndIncrement();
		newMessage.duration = 1;
		newMessage.setState(1);
		newMessage.fileName = path;
		newMessage.width = AppState.currentUserId;
		newMessage.mimeType = DateHelper.formatHourMinute(date);
		newMessage.progress = (float) (duration / 1000);
		newMessage.sendStatus = 2;
		newMessage.orientation = fileLength;
		messageList.add(newMessage);
		if (messageList.size() == 1)
			messageList = AzStackUtils.insertDateHeaders(messageList, 0L);
		if (messageList.size() > 0) {
			IMMessage lastMessage = messageList.get(messageList.size() - 1);
			IMMessage prevMessage = messageList.get(messageList.size() - 2);
			if (!DateHelper.isSamePrefix(lastMessage.localPath, prevMessage.localPath))
				messageList = AzStackUtils.insertDateHeaders(messageList, 0L);
		}
		this.messageListView.setTranscriptMode(2);
		this.chatAdapter.setMessages(messageList);
		this.messageListView.setSelection(this.messageListView.getCount());

		SyncRecord record = new SyncRecord();
		record.count = fileLength;
		record.status = 0;
		record.payload = path;
		record.checksum = getString(com.ralvono.R.string.azstack_voice_msg);

		MessageCache.Holder.getInstance().putMessage(newMessage.sequence, newMessage);
		if (Build.VERSION.SDK_INT >= 11) {
			FileUploadTask task = new FileUploadTask(newMessage.sequence, path, newMessage.receiverId, record);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			TaskCache.Holder.getInstance().putTask(newMessage.sequence, task);
		} else {
			FileUploadTask task = new FileUploadTask(newMessage.sequence, path, newMessage.receiverId, record);
			task.execute(new Void[0]);
			TaskCache.Holder.getInstance().putTask(newMessage.sequence, task);
		}
		// The conversation is updated and the old message removed only after the upload task has
		// been queued.
		updateConversation(newMessage);
		removeMessage(index);
		try {
			this.messageListView.setSelection(this.messageListView.getCount() - 1);
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
	}

	@Override
	public final void onCardClick(IMMessage msg, int index) {
		// A SortableContact is rebuilt from the stored group and file name so sendEmotionMessage
		// produces the same sticker path as the first send.
		SortableContact object = new SortableContact();
		object.rank = msg.errorCode;
		object.sortName = msg.title;
		sendEmotionMessage(object);

		removeMessage(index);
		try {
			this.messageListView.setSelection(this.messageListView.getCount() - 1);
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
	}

	@Override
	public final void onResendLocationClick(IMMessage msg, int index) {
		// url and thumbUrl hold the two coordinates as text; a value that does not parse throws
		// NumberFormatException here, before anything is added or removed.
		IMMessage newMessage = MessageFactory.createLocationMessage(msg.receiverId,
				Double.parseDouble(msg.url), Double.parseDouble(msg.thumbUrl), msg.extra, 2);

		AppState.conversationChanged = true;

		if (messageList != null)
			messageList.add(newMessage);
		if (messageList.size() == 1)
			messageList = AzStackUtils.insertDateHeaders(messageList, 0L);
		if (this.messageListView != null) {
			if (this.chatAdapter != null) {
				this.messageListView.setTranscriptMode(2);
				this.chatAdapter.setMessages(messageList);
				if (messageList.size() > 0)
					this.noMessagesView.setVisibility(View.GONE);
				else
					this.noMessagesView.setVisibility(View.VISIBLE);
				this.handler.postDelayed(new Runnable() {
					public void run() {
						ChatRoomActivity.this.messageListView.setSelection(ChatRoomActivity.this.messageListView
								.getCount());
					}
				}, 200L);
			}
		}
		// The copy is sent before the original entry is removed at the index the adapter passed.
		AppState.sessionManager.sendRoomMessage(newMessage, this.roomId);

		removeMessage(index);
	}

	@Override
	public final void onContactClick(int userId) {
		try {
			// The contact's remark is passed to the client's user listener; a missing contact or
			// listener ends in the caught exception and nothing opens.
			AzContact c = ContactIdCache.Holder.getInstance().getContactById(userId);
			VStackClient.getInstance().getUserListener().viewUserInfo(c.remark);
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
	}

	@Override
	public void onButtonDoneClick(IMMessage message) {
		// The dim overlay shown by startRecording is removed first, even when no message comes
		// back.
		this.voiceDimView.setVisibility(View.GONE);
		AppState.conversationChanged = true;
		// The recorded message is appended and the conversation summary updated; no send is issued
		// from this method.
		if (message != null) {
			if (messageList != null)
				messageList.add(message);
			if (messageList.size() == 1)
				messageList = AzStackUtils.insertDateHeaders(messageList, 0L);
			if (this.messageListView != null) {
				if (this.chatAdapter != null) {
					this.messageListView.setTranscriptMode(2);
					this.chatAdapter.setMessages(messageList);
					if (messageList.size() > 0)
						this.noMessagesView.setVisibility(View.GONE);
					else
						this.noMessagesView.setVisibility(View.VISIBLE);
					this.handler.postDelayed(new Runnable() {
						public void run() {
							ChatRoomActivity.this.messageListView.setSelection(ChatRoomActivity.this.messageListView
									.getCount());
						}
					}, 200L);
				}
			}
			updateConversation(message);
		}
	}

	@Override
	public void onButtonCancelClick() {
	}

	@Override
	public void startRecording() {
		this.voiceDimView.setVisibility(View.VISIBLE);
		// Swallow clicks on the dimmed area while recording
		this.voiceDimView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
			}
		});
		// The dim view's height comes from the chat_top_offset preference, falling back to
		// AppState.halfScreenHeight.
		int height = AppState.prefs.getInt("chat_top_offset", AppState.halfScreenHeight);
		// The dim view is assumed to sit in a RelativeLayout; only its height changes.
		RelativeLayout.LayoutParams vParams = (RelativeLayout.LayoutParams) this.voiceDimView.getLayoutParams();
		vParams.height = height;
		this.voiceDimView.setLayoutParams(vParams);
	}

	@Override
	public void stopRecording() {
		this.voiceDimView.setVisibility(View.GONE);
	}

	@Override
	public void onChangeListMessageSize(int size) {
		// Only the height of the list's layout params is replaced by the given size.
		ViewGroup.LayoutParams mParams = this.messageListView.getLayoutParams();
		mParams.height = size;
		this.messageListView.setLayoutParams(mParams);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onButtonSendClick() {
		String message = this.inputEdit.getText().toString();
		// Text is trimmed before sending: "  hi " sends "hi", while "   " clears the field and
		// restores the voice icon without sending.
		if (message.length() > 0) {
			String msgToSend = message.trim();
			if (msgToSend.length() > 0) {
				AppState.conversationChanged = true;
				sendTextMessage(msgToSend);
			} else {
				this.inputEdit.setText("");
				this.sendButton.setImageResource(com.ralvono.R.drawable.azstack_ic_voice_chat);
			}
		} else {
			// With an empty field the emoji button switches to its disabled icon.
			this.attachEmojiButton.setImageResource(com.ralvono.R.drawable.azstack_emoji_disable);
		}
	}

	@Override
	public void onButtonAttachClick() {
	}

	@Override
	public void onButtonEmojiClick() {
	}

	@Override
	@SuppressLint("InlinedApi")
	public void onAttachLocationClick() {
		// Each attach handler follows one pattern from API 23: collect the permissions not yet
		// granted, launch when none are missing, otherwise request the missing ones with the code
		// onRequestPermissionsResult maps back to this action.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] flatNamePermission = { Manifest.permission.ACCESS_FINE_LOCATION };

			List<String> allChildRedirects = new ArrayList<String>();
			for (String permission : flatNamePermission) {
				if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					allChildRedirects.add(permission);
				}
			}
			if (allChildRedirects.size() == 0) {
				Intent intent = new Intent(this, SendLocationActivity.class);
				// The room id is passed under "userId" with chatType 2, and the result comes back
				// as request 4.
				intent.putExtra("userId", this.roomId);
				intent.putExtra("chatType", 2);
				startActivityForResult(intent, 4);
			} else {
				String[] perArray = new String[allChildRedirects.size()];
				for (int i = 0; i < allChildRedirects.size(); i++) {
					perArray[i] = allChildRedirects.get(i);
				}
				ActivityCompat.requestPermissions(this, perArray, 6);
			}
		} else {
			Intent intent = new Intent(this, SendLocationActivity.class);
			intent.putExtra("userId", this.roomId);
			intent.putExtra("chatType", 2);
			startActivityForResult(intent, 4);
		}
	}

	@Override
	@SuppressLint("InlinedApi")
	public void onAttachVoiceClick() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] flatNamePermission = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO };

			List<String> allChildRedirects = new ArrayList<String>();
			for (int i = 0; i < flatNamePermission.length; i++) {
				String permission = flatNamePermission[i];
				if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					allChildRedirects.add(permission);
				}
			}
			if (allChildRedirects.size() == 0) {
				// The fragment is created once per activity and reused, replacing whatever is in
				// the v_voice container on each click.
				if (this.voiceFragment == null)
					this.voiceFragment = new VoiceRecordRoomFragment(this.roomId, this);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(com.ralvono.R.id.v_voice, this.voiceFragment);
				ft.commit();
			} else {
				String[] perArray = new String[allChildRedirects.size()];
				for (int i = 0; i < allChildRedirects.size(); i++) {
					perArray[i] = allChildRedirects.get(i);
				}
				this.skipResumeRefresh = true;
				ActivityCompat.requestPermissions(this, perArray, 4);
			}
		} else {
			if (this.voiceFragment == null)
				this.voiceFragment = new VoiceRecordRoomFragment(this.roomId, this);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(com.ralvono.R.id.v_voice, this.voiceFragment);
			ft.commit();
		}
	}

	@Override
	@SuppressLint("InlinedApi")
	public void onAttachDrawClick() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] flatNamePermission = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

			List<String> allChildRedirects = new ArrayList<String>();
			for (String permission : flatNamePermission) {
				if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					allChildRedirects.add(permission);
				}
			}
			if (allChildRedirects.size() == 0) {
				// The drawing screen returns as request 3.
				startActivityForResult(new Intent(getBaseContext(), GunDrawActivity.class), 3);
			} else {
				String[] perArray = new String[allChildRedirects.size()];
				for (int i = 0; i < allChildRedirects.size(); i++) {
					perArray[i] = allChildRedirects.get(i);
				}
				ActivityCompat.requestPermissions(this, perArray, 5);
			}
		} else {
			startActivityForResult(new Intent(getBaseContext(), GunDrawActivity.class), 3);
		}
	}

	@Override
	@SuppressLint("InlinedApi")
	public void onAttachPhotoClick() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] flatNamePermission = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

			List<String> allChildRedirects = new ArrayList<String>();
			for (String permission : flatNamePermission) {
				if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					allChildRedirects.add(permission);
				}
			}
			if (allChildRedirects.size() == 0) {
				// The gallery returns its selection as request 1.
				startActivityForResult(new Intent(getBaseContext(), GunGGalleryActivity.class), 1);
			} else {
				String[] perArray = new String[allChildRedirects.size()];
				for (int i = 0; i < allChildRedirects.size(); i++) {
					perArray[i] = allChildRedirects.get(i);
				}
				ActivityCompat.requestPermissions(this, perArray, 2);
			}
		} else {
			startActivityForResult(new Intent(getBaseContext(), GunGGalleryActivity.class), 1);
		}
	}

	@Override
	@SuppressLint("InlinedApi")
	public void onAttachCameraClick() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] flatNamePermission = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA };

			List<String> allChildRedirects = new ArrayList<String>();
			for (String permission : flatNamePermission) {
				if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					allChildRedirects.add(permission);
				}
			}
			if (allChildRedirects.size() == 0) {
				File mediaFile = new File(
						AzStackUtils.getSubCacheDir(this, "picture"),
						System.currentTimeMillis() + ".jpg");
				// filePath is set before the capture intent starts so result case 2 and any saved
				// state refer to the same file.
				this.filePath = mediaFile.getPath();
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				intent.putExtra("output", Uri.fromFile(mediaFile));
				startActivityForResult(intent, 2);
			} else {
				String[] perArray = new String[allChildRedirects.size()];
				for (int i = 0; i < allChildRedirects.size(); i++) {
					perArray[i] = allChildRedirects.get(i);
				}
				ActivityCompat.requestPermissions(this, perArray, 1);
			}
		} else {
			File mediaFile = new File(
					AzStackUtils.getSubCacheDir(this, "picture"),
					System.currentTimeMillis() + ".jpg");
			this.filePath = mediaFile.getPath();
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			intent.putExtra("output", Uri.fromFile(mediaFile));
			startActivityForResult(intent, 2);
		}
	}

	@Override
	@SuppressLint("InlinedApi")
	public void onAttachFileClick() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] flatNamePermission = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
			List<String> allChildRedirects = new ArrayList<String>();
			for (String permission : flatNamePermission) {
				if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					allChildRedirects.add(permission);
				}
			}
			if (allChildRedirects.size() == 0) {
				Intent intent = new Intent(getBaseContext(), FileExplorerActivity.class);
				intent.setType("*/*");
				// The explorer returns the chosen path under "path" as request 9.
				startActivityForResult(intent, 9);
			} else {
				String[] perArray = new String[allChildRedirects.size()];
				for (int i = 0; i < allChildRedirects.size(); i++) {
					perArray[i] = allChildRedirects.get(i);
				}
				ActivityCompat.requestPermissions(this, perArray, 3);
			}
		} else {
			Intent intent = new Intent(getBaseContext(), FileExplorerActivity.class);
			intent.setType("*/*");
			startActivityForResult(intent, 9);
		}
	}

	@Override
	public void onButtonDownloadStickerClick() {
		// Stickers downloaded there reach this screen through the sticker broadcasts or the
		// stickersChanged flag checked in onResume.
		startActivity(new Intent(this, StickerListActivity.class));
	}

	@Override
	@SuppressLint("InlinedApi")
	public void onAttachVideoClick() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] flatNamePermission = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
			List<String> allChildRedirects = new ArrayList<String>();
			for (String permission : flatNamePermission) {
				if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					allChildRedirects.add(permission);
				}
			}
			if (allChildRedirects.size() == 0) {
				// With permissions held on API 23 and later, the camera records directly; the size
				// limit is 41943040 bytes, 40 × 1024 × 1024, the duration limit 30 seconds and
				// quality 0 is low. Both branches return as request 11.
				Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
				intent.putExtra("output", Uri.fromFile(new File(MediaStore.Images.Media.EXTERNAL_CONTENT_URI
						.getPath() + "/IRCMS_video.3gp")));
				intent.putExtra("android.intent.extra.sizeLimit", 41943040);
				intent.putExtra("android.intent.extra.durationLimit", 30);
				intent.putExtra("android.intent.extra.videoQuality", 0);
				startActivityForResult(intent, 11);
			} else {
				String[] perArray = new String[allChildRedirects.size()];
				for (int i = 0; i < allChildRedirects.size(); i++) {
					perArray[i] = allChildRedirects.get(i);
				}
				ActivityCompat.requestPermissions(this, perArray, 8);
			}
		} else {
			Intent intent = new Intent("android.intent.action.PICK", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			intent.putExtra("output", Uri.fromFile(new File(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath()
					+ "/IRCMS_video.3gp")));
			intent.putExtra("android.intent.extra.sizeLimit", 41943040);
			intent.putExtra("android.intent.extra.durationLimit", 30);
			intent.putExtra("android.intent.extra.videoQuality", 0);
			startActivityForResult(intent, 11);
		}
	}

	@Override
	public void onAttachTaskClick() {
	}

	private void updateActionMode(int pos) {
		// Mode 1 is TRANSCRIPT_MODE_NORMAL, so the list stops jumping to the bottom while the user
		// selects messages.
		this.messageListView.setTranscriptMode(1);
		this.chatAdapter.toggleSelection(pos);
		// The first selection starts action mode and clearing the last one finishes it; the title
		// shows the count, e.g. "3" for three selected messages.
		boolean hasCheckedItems = this.chatAdapter.selectedItems.size() > 0;
		if ((hasCheckedItems) && (this.actionMode == null)) {
			this.actionMode = startSupportActionMode(new ActionModeCallback());
		} else if ((!hasCheckedItems) && (this.actionMode != null)) {
			this.actionMode.finish();
		}
		if (this.actionMode != null) {
			this.actionMode.setTitle(String.valueOf(this.chatAdapter.selectedItems.size()));
			this.actionMode.invalidate();
		}
	}

	@Override
	public final void onSelectionChanged(int pos) {
		// Selection changes from the adapter only matter once action mode has started with a long
		// press.
		if (this.actionMode != null)
			updateActionMode(pos);
	}

	// Removes a resent message and any date headers left without messages
	private void removeMessage(int index) {
		IMMessage msg = messageList.get(index);
		int type = msg.type;
		int channel = 0;
		int sentType = 0;

		if ((type == 1) || (type == 18) || (type == 3) || (type == 5) || (type == 9) || (type == 7)
				|| (type == 14) || (type == 22))
			channel = msg.receiverId;
		else {
			sentType = msg.senderId;
		}
		int messageId = msg.messageId;
		// Entries of type 0 act as date headers and are never removed directly. After removing a
		// message, a header directly followed by another header is dropped: [H1, A, H2, B] with
		// index 1 becomes [H1, H2, B], then [H2, B].
		if (msg.type != 0) {
			messageList.remove(index);
			if ((index > 0) && (index < messageList.size() - 1)) {
				IMMessage temp = messageList.get(index - 1);
				if ((temp.type == 0) && (messageList.get(index).type == 0)) {
					messageList.remove(index - 1);
				}
			}
		}
		// Headers left at the end of the list are trimmed, e.g. [H1, A, H2] after removing B
		// becomes [H1, A].
		if (messageList.size() > 0) {
			for (int i = messageList.size() - 1; i >= 0; i--) {
				if (messageList.get(i).type != 0)
					break;
				messageList.remove(i);
			}
			this.messageListView.setTranscriptMode(1);
			this.chatAdapter.setMessages(messageList);
		}
		// A conversation-deleted broadcast with code 3 is sent for this room after every removal,
		// even when the list ends empty.
		BroadcastSender.sendConversationDeleted(this.roomId, 3);
	}

	private class ActionModeCallback implements ActionMode.Callback {
		private ActionModeCallback() {
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The context menu carries cancel, copy, delivery and forward items, whose visibility
			// onPrepareActionMode sets on every invalidate.
			mode.getMenuInflater().inflate(com.ralvono.R.menu.azstack_menu_context_chatgroup, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			MenuItem itemSync = menu.findItem(com.ralvono.R.id.azstack_menu_cancel);
			MenuItem itemCopy = menu.findItem(com.ralvono.R.id.azstack_menu_copy);
			MenuItem itemDelivery = menu.findItem(com.ralvono.R.id.azstack_menu_delivery);
			MenuItem itemForward = menu.findItem(com.ralvono.R.id.azstack_menu_forward);

			SparseBooleanArray checked = ChatRoomActivity.this.chatAdapter.selectedItems;
			// With several messages selected all four items are hidden; the rules below apply to a
			// single selection only.
			if (checked.size() > 1) {
				itemSync.setVisible(false);
				itemCopy.setVisible(false);
				itemDelivery.setVisible(false);
				itemForward.setVisible(false);
			} else {
				itemDelivery.setVisible(true);
				// The selection key is used as a position in messageList, so the adapter's
				// positions must match that list.
				int pos = checked.keyAt(0);
				IMMessage object = (IMMessage) ChatRoomActivity.messageList.get(pos);
				int type = object.type;
				int status = object.duration;
				if ((type == 1) || (type == 18) || (type == 3) || (type == 5) || (type == 7) || (type == 9)
						|| (type == 14) || (type == 22)) {
					if ((type == 1) || (type == 18)) {
						itemCopy.setVisible(true);
						itemForward.setVisible(false);
					} else {
						itemCopy.setVisible(false);
						itemForward.setVisible(true);
					}
					itemSync.setVisible(true);
					if (status == -1)
						itemSync.setVisible(false);
					else if (status == -2) {
						itemCopy.setVisible(false);
						itemSync.setVisible(false);
					} else if (status == -3) {
						itemSync.setVisible(false);
						itemDelivery.setVisible(false);
					}
				} else {
					itemSync.setVisible(false);
					if ((type == 2) || (type == 19)) {
						if (status == -2)
							itemCopy.setVisible(false);
						else if (status == -3) {
							itemSync.setVisible(false);

							itemDelivery.setVisible(false);
						}
					} else {
						itemCopy.setVisible(false);
					}
				}
				if (((type == 1) || (type == 18) || (type == 3) || (type == 5) || (type == 7) || (type == 9)
						|| (type == 14) || (type == 22))
						&& (status != -3)) {
					itemDelivery.setVisible(true);
				} else {
					itemDelivery.setVisible(false);
				}
				if ((type == 2) || (type == 19) || (type == 1) || (type == 18)) {
					itemForward.setVisible(false);
				} else {
					itemForward.setVisible(true);
				}

				// These last decisions override the ones above. Delivery is always hidden, and
				// azstack_menu_cancel is shown only for messages sent by the id in
				// AppState.currentUserId.
				itemDelivery.setVisible(false);
				if (object.senderId == AppState.currentUserId)
					itemSync.setVisible(true);
				else {
					itemSync.setVisible(false);
				}
			}
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Only the first selected position is acted on, and only copy and forward are handled;
			// returning false reports the click as not consumed.
			int pos = ChatRoomActivity.this.chatAdapter.selectedItems.keyAt(0);
			int id = item.getItemId();
			if (id == com.ralvono.R.id.azstack_menu_copy) {
				ChatRoomActivity.this.copy(pos);
			} else if (id == com.ralvono.R.id.azstack_menu_forward) {
				ChatRoomActivity.this.forward(pos);
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the field here lets the next long press start a new action mode.
			ChatRoomActivity.this.chatAdapter.clearSelection();
			ChatRoomActivity.this.actionMode = null;
		}
	}

	@SuppressWarnings("deprecation")
	private void copy(int index) {
		try {
			IMMessage msg = messageList.get(index);
			if (msg != null) {
				// Below API 11 the legacy text ClipboardManager is used; later systems set a
				// plain-text ClipData with the message content.
				if (Build.VERSION.SDK_INT < 11) {
					android.text.ClipboardManager cm = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					cm.setText(msg.content);
				} else {
					android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					cm.setPrimaryClip(ClipData.newPlainText("BomChat", msg.content));
				}
				// After copying, the selection and action mode are cleared so the menu does not
				// stay open.
				AzStackUtils.showCenteredToast(this, getString(com.ralvono.R.string.azstack_copy));
				this.chatAdapter.clearSelection();
				if (this.actionMode != null) {
					this.actionMode.finish();
					this.actionMode = null;
				}
			}
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
	}

	private void forward(int index) {
		IMMessage msg = messageList.get(index);
		Intent msgForwardIntent = new Intent(getBaseContext(), ForwardActivity.class);
		// The forward screen receives only the message's sequence under "msgForwardId".
		msgForwardIntent.putExtra("msgForwardId", msg.sequence);
		startActivity(msgForwardIntent);
		this.chatAdapter.clearSelection();
		if (this.actionMode != null) {
			this.actionMode.finish();
			this.actionMode = null;
		}
	}
}

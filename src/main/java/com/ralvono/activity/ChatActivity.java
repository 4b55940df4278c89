/*
 * Runs the chat with one peer, named by userId or appUserId. A background lookup resolves the
 * peer's contact, its stored messages are loaded into the `messages` list, and local broadcasts
 * for sends, arrivals, deletions, recalls, presence and typing keep that list current. Each send
 * adds its row to `messages` and shows it at once, then hands storage and dispatch to a
 * BackgroundTask keyed by one of the task strings. doWork does the database and cache work for a
 * task and end applies the result to the views. Rows of type 0 and 21 sit among the real messages
 * and are rebuilt by AzStackUtils.insertDateHeaders. The receivers registered in onCreate are
 * removed by unregisterReceivers on back, on home and in onDestroy.
 */
package com.ralvono.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.VStackUIOptions;
import com.ralvono.adapter.EmojiPagerAdapter;
import com.ralvono.adapter.EmoticonGridAdapter;
import com.ralvono.adapter.MessageListAdapter;
import com.ralvono.adapter.StickerColumnAdapter;
import com.ralvono.cache.ChatPacketSender;
import com.ralvono.cache.ContactCache;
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
import com.ralvono.extralibs.gallery.PickMode;
import com.ralvono.fragment.VoiceRecordFragment;
import com.ralvono.listener.ChatActionCallback;
import com.ralvono.listener.ChatActionListener;
import com.ralvono.sephiroth.widget.HListView;
import com.ralvono.service.BroadcastSender;
import com.ralvono.service.NotificationHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.ralvono.util.AppState;
import com.ralvono.util.AudioPlayer;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.BackgroundTask;
import com.ralvono.util.BitmapLoader;
import com.ralvono.util.DateHelper;
import com.ralvono.util.NotificationAction;
import com.ralvono.util.PreferenceUtil;
import com.ralvono.util.Urls;
import com.ralvono.util.Worker;
import com.ralvono.view.CusListView;
import com.ralvono.view.chat.ChatInputBarController;
import com.ralvono.view.chat.CusEdittextChat;
import com.ralvono.view.chat.CusKeyboardWidget;
import com.ralvono.view.chat.CusRelativeLayout;
import com.ralvono.view.dialog.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Chat screen for a one-to-one conversation. Sends text, sticker, voice,
 * location and file messages, and shows the contact's presence and typing
 * state.
 */

public class ChatActivity extends CusActionbarActivity implements
		MessageListAdapter.OnSelectionChangedListener,
		MessageListAdapter.OnMessageActionListener, EmoticonGridAdapter.EmotionSelectListener, StickerColumnAdapter.StickerChangeListener, Worker,
		VoiceRecordFragment.VoiceRecordListener, ChatActionListener,
		ChatActionCallback.Listener {

	/**
	 * Milliseconds. The text watcher sends a typing notice at most once per window, and
	 * showTypingIndicator hides the indicator after 80% of it, which is 4000 ms for the default
	 * 5000.
	 */
	static long typingTimeout = 5000;

	private ViewPager emoticonPager;

	private EmojiPagerAdapter emoticonAdapter;

	/**
	 * Each receiver field is registered in onCreate, and all of them are removed by
	 * unregisterReceivers. connectivityReceiver is registered on the Context itself, not on
	 * LocalBroadcastManager.
	 */
	private BroadcastReceiver typingReceiver;

	private BroadcastReceiver deleteMessageReceiver;
	private BroadcastReceiver downloadCompleteReceiver;

	private BroadcastReceiver authenticateReceiver;

	private BroadcastReceiver updatePageReceiver;
	/**
	 * Registered with Context.registerReceiver for the system connectivity action, so
	 * unregisterReceivers removes it with unregisterReceiver rather than through
	 * LocalBroadcastManager.
	 */
	private BroadcastReceiver connectivityReceiver;

	private BroadcastReceiver updateInfoReceiver;

	Vibrator vibrator;

	private CusKeyboardWidget keyboardWidget;

	private MenuItem muteItem;

	AudioManager audioManager;

	TextView typingView;

	View loadingView;

	ChatInputBarController inputHelper;

	CusListView messageList;

	CusEdittextChat inputEdit;

	View connectionView;

	TextView noConnectionView;

	View attachMoreView;

	MenuItem favoriteItem;

	View newMessageView;

	ActionMode actionMode;

	private ImageView backgroundImage;

	MessageListAdapter messageAdapter;

	View noMessagesView;

	StickerColumnAdapter stickerAdapter;

	/**
	 * Filled by loadStickerTask. Key 0 holds the bundled stickers and keys 1 and up hold the packs
	 * found in the ".sticker" cache directory. The key matches the stickerUrls index of that
	 * pack's tab icon.
	 */
	private Map<Integer, List<SortableContact>> stickerMap;

	private HListView stickerListView;

	/**
	 * Tab icons for the sticker column. Index 0 is the bundled pack's drawable, and each later
	 * entry is a pack's icon.png, added in the same order as the stickerMap keys.
	 */
	private List<String> stickerUrls;

	/**
	 * The firstVisibleItem from the previous onScroll call. Comparing against it tells whether the
	 * user is scrolling toward older rows.
	 */
	int scrollPosition = 0;

	private CusRelativeLayout rootLayout;

	private Timer onlineTimer;

	private TimerTask onlineTask;

	/**
	 * Created with the activity, so the Runnables it posts, such as delayed list selections and
	 * presence updates from the timer thread, run on the thread that owns the views.
	 */
	final Handler uiHandler = new Handler();

	/**
	 * The rows the adapter shows. insertDateHeaders and refreshMessages replace this reference
	 * instead of changing the list in place, so every change is followed by
	 * messageAdapter.setMessages(messages).
	 */
	List<IMMessage> messages = new ArrayList<IMMessage>();

	/**
	 * Filled by getMessageTask in doWork from the database, reversed and given headers.
	 * refreshMessages copies it into `messages` only when it is non-empty.
	 */
	private List<IMMessage> cachedMessages = new ArrayList<IMMessage>();

	private List<IMMessage> pendingMessages = new ArrayList<IMMessage>();

	/**
	 * Recomputed on every scroll callback. The older-page load fires only when the top row is
	 * reached while this is true.
	 */
	boolean reloadPending = false;

	/**
	 * These strings go in params[0] of every BackgroundTask this class starts, and both doWork and
	 * end branch on them with equals. The later slots of params differ per task.
	 */
	private final String updateAllMessageTask = "update_all_message";

	private final String updateMessageTask = "update_message";

	private final String getMessageTask = "get_message";

	private final String getUserInfoTask = "get_user_info";

	private final String loadStickerTask = "load_sticker";

	private final String cancelMessageTask = "cancel_message";

	private final String saveMessageTask = "save_msg";

	private final String saveFileTask = "save_file";

	private final String saveStickerTask = "save_sticker";

	private final String saveAudioTask = "save_audio";

	private final String seenTask = "seen";

	String fullName = "";

	private String avatarUrl = "";

	private View voiceDimView;

	String appUserId;

	int userId;

	/**
	 * Kept by onScroll. When it is false, addIncomingMessage shows the new-message view instead of
	 * updating and scrolling the list.
	 */
	boolean autoScroll = true;

	/**
	 * Set to 0 after each send, so the next keystroke sends a typing notice at once instead of
	 * waiting out the window.
	 */
	long lastTypingTime = 0;

	boolean readyToSend = true;

	boolean hasHistory = true;

	ProgressDialog loadingDialog;

	AzContact contact = null;

	/**
	 * Read from the conversation's lastReadTime in onCreate and passed to every insertDateHeaders
	 * call. removeUnreadMarker sets it to 0 once the user sends, so later rebuilds get 0.
	 */
	long unreadMarkerId = 0;

	/**
	 * True from the sync request in loadConversation until updatePageReceiver fires. While it is
	 * true, setPresenceSubtitle drops presence text so the "updating" subtitle stays.
	 */
	boolean isUpdating = false;

	/**
	 * Takes Conversation.type in loadConversation. updatePageReceiver compares it with the
	 * "conversationId" extra to decide whether the page belongs to this chat.
	 */
	int conversationId = 0;

	/**
	 * Post-incremented for each requestModifiedMessages call, so consecutive sync requests carry
	 * 1, 2, 3 and so on.
	 */
	int syncSequence = 1;

	long lastSyncTime = 0;

	/**
	 * A sentinel larger than any millisecond time. loadOlderMessages replaces it with the top
	 * row's time before prepending, and resets it to this value when the list is empty.
	 */
	long maxTimestamp = 999999999999999999L;

	private ImageButton emojiButton;

	private VoiceRecordFragment voiceFragment;

	/**
	 * Output path of the camera capture and of re-encoded images. onSaveInstanceState keeps it so
	 * case 2 of onActivityResult can still read the file if the activity was recreated while the
	 * camera was open.
	 */
	private String filePath;

	/**
	 * Last session id from DONE_MAKE_CALL, with 0 when none has arrived. It is passed to startCall
	 * and startVideoCall.
	 */
	private long callSessionId = 0;

	/**
	 * Set when the voice permissions are requested. onResume clears it.
	 */
	private boolean voicePermissionPending;

	private BroadcastReceiver messageIncomeReceiver;

	private BroadcastReceiver makeCallDoneReceiver;

	private BroadcastReceiver messageDeliverReceiver;

	private BroadcastReceiver messageSentReceiver;

	private BroadcastReceiver userInfoReceiver;

	private BroadcastReceiver loadStickerReceiver;

	private BroadcastReceiver deleteStickerReceiver;

	private BroadcastReceiver cancelMessageReceiver;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById below, and the extras must be read before
		// setActionBarTitle uses fullName.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.azstack_activity_chat);

		// Intent extras take priority, except that a saved file_path wins. Otherwise saved state
		// is read only when the intent carries none.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			userId = bundle.getInt("userId");
			appUserId = bundle.getString("appUserId");
			fullName = bundle.getString("fullname");
			avatarUrl = bundle.getString("avatar");
			filePath = savedInstanceState != null ? savedInstanceState.getString("file_path")
					: bundle.getString("file_path");
		} else if (savedInstanceState != null) {
			userId = savedInstanceState.getInt("userId");
			appUserId = savedInstanceState.getString("appUserId");
			fullName = savedInstanceState.getString("fullname");
			avatarUrl = savedInstanceState.getString("avatar");
			filePath = savedInstanceState.getString("file_path");
		}

		// Opening from a notification stores false under "com.azstack.is_notification_cancel". The
		// updateAllMessageTask branch of doWork reads that key.
		if (getIntent().getBooleanExtra("isNotificationDisplay", false)) {
			PreferenceUtil.putBoolean("com.azstack.is_notification_cancel", false);
		}
		// ADJUST_RESIZE shrinks the window above the soft keyboard, so the list and input bar stay
		// visible while typing.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		setActionBarTitle(fullName);

		backgroundImage = (ImageView) findViewById(R.id.im_background);
		inputEdit = (CusEdittextChat) findViewById(R.id.et_chat);
		sendButton = (ImageButton) findViewById(R.id.btn_send);
		typingView = (TextView) findViewById(R.id.v_typing);

		if (fullName != null)
			typingView.setText(fullName + " "
					+ getString(R.string.azstack_typing));

		rootLayout = (CusRelativeLayout) findViewById(R.id.root_view);
		keyboardWidget = (CusKeyboardWidget) findViewById(R.id.drawer);
		attachMoreView = findViewById(R.id.menu_chat_attach_more);
		emojiButton = (ImageButton) findViewById(R.id.menu_chat_attach_emoji);
		noConnectionView = (TextView) findViewById(R.id.tv_no_connection);
		connectionView = findViewById(R.id.v_connect);
		newMessageView = findViewById(R.id.v_new_msg);
		emoticonPager = (ViewPager) findViewById(R.id.emoticons_pager);
		stickerListView = (HListView) findViewById(R.id.lv_stickers);
		messageList = (CusListView) findViewById(R.id.lv_message);
		noMessagesView = findViewById(R.id.tv_no_messages);
		loadingView = findViewById(R.id.v_loading);
		loadingView.setVisibility(View.GONE);
		((TextView) findViewById(R.id.tv_loading)).setText(R.string.azstack_loading);
		voiceDimView = findViewById(R.id.v_dim_chat_voice);

		// The new-message view appears when something arrives while the list is away from the
		// bottom. Tapping it reloads from cachedMessages and scrolls down, and it hides only if
		// the list then has rows.
		newMessageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshMessages(true);
				if (messages.size() > 0) {
					newMessageView.setVisibility(View.GONE);
				}
			}
		});
		AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (newMessageView != null) {

					// Reaching the last row by scrolling hides the new-message view, as tapping it
					// would.
					if (messageList.getCount() >= 1) {
						if (messageList.getLastVisiblePosition() == messageList
								.getCount() - 1) {
							newMessageView.setVisibility(View.GONE);
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				// follow new messages only while the list is scrolled to the bottom
				autoScroll = firstVisibleItem + visibleItemCount >= totalItemCount;
				// reloadPending is set when the first visible row moved up since the previous call.
				reloadPending = firstVisibleItem < scrollPosition;
				scrollPosition = firstVisibleItem;
				// Example: scrolling up from first row 3 to 0 gives 0 < 3, so reloadPending is
				// true and the older page loads 200 ms later behind the loading view. Landing on 0
				// without moving up does not load.
				if (firstVisibleItem == 0 && reloadPending) {
					loadingView.setVisibility(View.VISIBLE);
					uiHandler.postDelayed(new Runnable() {
						public void run() {
							loadOlderMessages();
						}
					}, 200);
				}
			}
		};
		// With both pause flags false, the image loader keeps loading during scroll and fling, and
		// every scroll event is still forwarded to onScrollListener.
		messageList
				.setOnScrollListener(new PauseOnScrollListener(ImageLoader
						.getInstance(), false, false, onScrollListener));

		inputEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

				// The send button doubles as the voice button. Non-empty text shows the send icon
				// and a disabled emoji icon, and empty text brings back the voice and emoji icons.
				if (s.length() > 0) {
					emojiButton.setImageResource(R.drawable.azstack_emoji_disable);
					sendButton
							.setImageResource(R.drawable.azstack_send);
				} else {
					emojiButton.setImageResource(R.drawable.azstack_emoji);
					sendButton
							.setImageResource(R.drawable.azstack_ic_voice_chat);
				}
				// Sends a typing notice at most once per typingTimeout. The time is stamped even
				// when contact is null, which still restarts the window.
				long now = System.currentTimeMillis();
				// Example: keystrokes at 10000, 12000 and 15500 ms. The first sends and stamps
				// 10000, the second is 2000 ms later and is skipped, and the third is 5500 ms
				// later and sends again.
				if (now - lastTypingTime > typingTimeout) {
					lastTypingTime = now;
					if (contact != null) {
						AzStackUtils.sendTypingNotification(userId);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		inputEdit
				.setOnEditTextImeBackListener(new CusEdittextChat.OnEditTextImeBackListener() {

					@Override
					public void onImeBack(CusEdittextChat ctrl, String text) {
						// The back key while the IME is up closes the keyboard drawer and drops
						// focus, so one back press does not also leave the screen.
						keyboardWidget.close();
						inputEdit.clearFocus();
					}
				});
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		inputHelper = new ChatInputBarController(this,
				rootLayout, keyboardWidget, this, this);

		// Stickers load at once without waiting for the contact. DONE_LOAD_STICKER,
		// DONE_DELETE_STICKER and onResume run it again when packs change.
		loadStickers();

		// All local receivers are registered inside this one try. If one registration throws, the
		// ones after it are skipped, but loadUserInfo below still runs.
		try {
			IntentFilter messageIncomeFilter = new IntentFilter(
					NotificationAction.MESSAGE_INCOME.key);
			messageIncomeReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent == null) {
						return;
					}

					IMMessage message = intent.getParcelableExtra("im_message");

					if (message == null) {
						return;
					}

					// Accepts messages in either direction with this peer, so copies sent from the
					// user's other sessions also appear.
					if (message.senderId == userId || message.receiverId == userId) {
						addIncomingMessage(message);
					}
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(
					messageIncomeReceiver, messageIncomeFilter);

			IntentFilter messageSentFilter = new IntentFilter();
			messageSentFilter.addAction(NotificationAction.MESSAGE_SENT.key);

			messageSentReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent == null) {
						return;
					}

					IMMessage message = intent.getParcelableExtra("message");

					if (message == null) {
						return;
					}

					// Only messages addressed to this peer are merged. addSentMessage updates a
					// row already listed under the same messageId or inserts a new one.
					if (message.receiverId == userId) {
						addSentMessage(message);
					}
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(
					messageSentReceiver, messageSentFilter);

			IntentFilter messageDeliverFilter = new IntentFilter(
					NotificationAction.MESSAGE_DELIVER.key);
			messageDeliverReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (messages == null) {
						return;
					}

					// A delivery report reloads the whole conversation from the database instead
					// of patching one row.
					loadMessages();
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(
					messageDeliverReceiver, messageDeliverFilter);

			IntentFilter makeCallDoneFilter = new IntentFilter(
					NotificationAction.DONE_MAKE_CALL.key);
			makeCallDoneReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent == null) {
						return;
					}

					// A missing "session_id" extra stores 0.
					callSessionId = intent.getLongExtra("session_id", 0);
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(
					makeCallDoneReceiver, makeCallDoneFilter);
			IntentFilter userInfoFilter = new IntentFilter(
					NotificationAction.GET_USER_INFO.key);
			userInfoReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent == null) {
						return;
					}

					AzContact userInfo = intent.getParcelableExtra("contact");

					if (userInfo == null) {
						return;
					}

					// Closes the dialog that end(getUserInfoTask) shows when the contact was not
					// cached. The peer is then bound and loaded as on the cached path.
					if (loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}

					// Replacing contact and calling bindContact can change userId, so messages and
					// the conversation are loaded after it.
					contact = userInfo;
					bindContact(contact);
					loadMessages();
					loadConversation();
				}
			};

			LocalBroadcastManager.getInstance(this).registerReceiver(
					userInfoReceiver, userInfoFilter);

			IntentFilter loadStickerFilter = new IntentFilter(
					NotificationAction.DONE_LOAD_STICKER.key);
			loadStickerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					loadStickers();
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(
					loadStickerReceiver, loadStickerFilter);

			IntentFilter deleteStickerFilter = new IntentFilter(
					NotificationAction.DONE_DELETE_STICKER.key);
			deleteStickerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					loadStickers();
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(
					deleteStickerReceiver, deleteStickerFilter);

			IntentFilter cancelMessageFilter = new IntentFilter(
					NotificationAction.CANCEL_MESSAGE.key);
			cancelMessageReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent == null) {
						return;
					}

					int msgId = intent.getIntExtra("message_id", -1);
					// A recall of the contact's own message keeps the notice DeleteMessageHandler left.
					if (intent.getIntExtra("userId", 0) != userId) {
						executeCancelMessage(msgId, userId);
					}
					// The list is reloaded from the database in both cases.
					loadMessages();
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(
					cancelMessageReceiver, cancelMessageFilter);

			IntentFilter updateInfoFilter = new IntentFilter(
					NotificationAction.UPDATE_INFO.key);
			updateInfoReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Uses the same field mapping as bindContact: the title comes from getPinyin
					// and the avatar from getDisplayName.
					AzContact updated = ContactIdCache.Holder.getInstance()
							.getContactById(userId);

					if (updated != null) {
						fullName = updated.getPinyin();
						avatarUrl = updated.getDisplayName();
						setActionBarTitle(fullName);
						typingView
								.setText(fullName
										+ " "
										+ getString(R.string.azstack_typing));
					}
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(
					updateInfoReceiver, updateInfoFilter);

			IntentFilter presenceFilter = new IntentFilter(
					NotificationAction.PRESENCE.key);
			presenceReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					AzContact presenceContact = ContactIdCache.Holder
							.getInstance().getContactById(userId);

					if (presenceContact == null) {
						return;
					}

					// A non-zero sequence counts as online. Otherwise a positive timestamp shows
					// "last online" with a relative time. When both are zero, the subtitle is left
					// as it was.
					if (presenceContact.sequence != 0) {
						setPresenceSubtitle(getString(R.string.azstack_online));
					} else if (presenceContact.timestamp > 0L) {
						setPresenceSubtitle(getString(R.string.azstack_last_online)
								+ " " + AzStackUtils.formatRelativeTime(
								presenceContact.timestamp, ChatActivity.this));
					}
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(
					presenceReceiver, presenceFilter);

			IntentFilter connectivityFilter = new IntentFilter(
					"android.net.conn.CONNECTIVITY_CHANGE");
			// Reads EXTRA_NO_CONNECTIVITY from the system intent to show or hide the banner.
			// connectionView is hidden in both cases.
			connectivityReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent == null || noConnectionView == null
							|| connectionView == null) {
						return;
					}

					if (intent.getBooleanExtra(
							ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
						noConnectionView.setVisibility(View.VISIBLE);
					} else {
						noConnectionView.setVisibility(View.GONE);
					}
					connectionView.setVisibility(View.GONE);
				}
			};
			registerReceiver(connectivityReceiver, connectivityFilter);

			IntentFilter typingFilter = new IntentFilter(
					NotificationAction.TYPING.key);
			typingReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					if (intent == null) {
						return;
					}

					int recipient = intent.getIntExtra("userId", -1);

					// Typing events from other chats are ignored. A missing userId reads as -1.
					if (recipient != userId) {
						return;
					}

					showTypingIndicator();
				}

			};
			LocalBroadcastManager.getInstance(this).registerReceiver(
					typingReceiver, typingFilter);

			IntentFilter downloadCompleteFilter = new IntentFilter(
					NotificationAction.DOWNLOAD_COMPLETE.key);
			downloadCompleteReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Handing the same list back to the adapter redraws rows whose files have
					// finished downloading.
					if (messageAdapter != null) {
						messageAdapter.setMessages(messages);
					}
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(
					downloadCompleteReceiver, downloadCompleteFilter);

			IntentFilter deleteMessageFilter = new IntentFilter(
					NotificationAction.DELETE_MESSAGE.key);
			deleteMessageReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					if (intent == null || messages == null) {
						return;
					}

					// The "msgId" extra is matched against sequence, not messageId. The newest
					// match is removed locally, with false so no delete request goes back to the
					// server.
					int id = intent.getIntExtra("msgId", -1);
					for (int i = messages.size() - 1; i >= 0; i--) {
						if (messages.get(i).sequence == id) {
							deleteMessage(i, false);
							break;
						}
					}
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(
					deleteMessageReceiver, deleteMessageFilter);

			IntentFilter authenticateFilter = new IntentFilter(
					NotificationAction.AUTHENDICATE.key);
			authenticateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// After authentication the contact is resolved again, which also reloads
					// messages and re-requests the sync.
					loadUserInfo();
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(
					authenticateReceiver, authenticateFilter);

			final IntentFilter favoriteFilter = new IntentFilter(
					NotificationAction.REFESH_FAVORITE.key);
			favoriteRefreshReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Closes the progress shown by the favorite menu item and rebuilds the menu,
					// so onPrepareOptionsMenu reads the new sticky value.
					dismissProgressDialog();
					supportInvalidateOptionsMenu();
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(
					favoriteRefreshReceiver, favoriteFilter);

			updatePageReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Clearing isUpdating lets presence updates replace the subtitle again; the
					// presence that came during the update is shown from the cache. A page of this
					// chat's conversation marks its synced messages seen, as the chat fragment
					// does: opened by appUserId, userId was still 0 when onResume marked them.
					isUpdating = false;
					presenceReceiver.onReceive(context, intent);
					loadMessages();
					int conId = intent.getIntExtra("conversationId", 0);
					// The conId > 0 test keeps a missing extra (0) from matching a chat whose
					// conversationId is still 0.
					if (conversationId == conId && conId > 0) {
						markMessagesSeen();
						updateAllMessages();
					}
				}
			};
			LocalBroadcastManager
					.getInstance(this)
					.registerReceiver(
							updatePageReceiver,
							new IntentFilter(
									NotificationAction.UPDATE_ONE_PAGE_MESSAGE.key));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Resolving the contact starts the main load chain: end(getUserInfoTask) binds, loads
		// messages and starts the sync.
		loadUserInfo();

		// The conversation's lastReadTime becomes the unread marker position for every later
		// insertDateHeaders call. When there is no conversation row yet, the marker stays 0.
		Conversation param = AppState.messageDao.getConversation(userId, 1);

		if (param != null) {
			if (unreadMarkerId == 0) {
				unreadMarkerId = param.lastReadTime;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// MULTIPLY tints the icons with the configured icon color. The same filter goes on the
		// call, video call and more icons.
		PorterDuffColorFilter porter = new PorterDuffColorFilter(
				VStackUIOptions.getInstance(this)
						.getIconColor(),
				PorterDuff.Mode.MULTIPLY);

		MenuItem videoCallItem = menu
				.findItem(R.id.azstack_menu_videocall);
		MenuItem callItem = menu.findItem(R.id.azstack_menu_call);
		MenuItem moreItem = menu.findItem(R.id.azstack_menu_more);
		MenuItem backgroundItem = menu.findItem(R.id.azstack_menu_background);
		muteItem = menu.findItem(R.id.azstack_mute_notification);
		favoriteItem = menu.findItem(R.id.azstack_menu_favorite);
		MenuItem infoItem = menu.findItem(R.id.azstack_menu_info);

		// Each item is shown when its number is in getChatMenuFlags(). The call item is the
		// reverse: it is hidden when 2 is present.
		videoCallItem.setVisible(AzStackUtils.containsInt(VStackUIOptions
				.getInstance(this)
				.getChatMenuFlags(), 10));

		callItem.setVisible(!AzStackUtils.containsInt(VStackUIOptions
				.getInstance(this)
				.getChatMenuFlags(), 2));

		backgroundItem.setVisible(AzStackUtils.containsInt(VStackUIOptions
				.getInstance(this)
				.getChatMenuFlags(), 3));

		favoriteItem.setVisible(AzStackUtils.containsInt(VStackUIOptions
				.getInstance(this)
				.getChatMenuFlags(), 5));

		muteItem.setVisible(AzStackUtils.containsInt(VStackUIOptions
				.getInstance(this)
				.getChatMenuFlags(), 4));

		infoItem.setVisible(AzStackUtils.containsInt(VStackUIOptions
				.getInstance(this)
				.getChatMenuFlags(), 1));

		// The more item only holds overflow entries, so it is hidden when none of its four
		// children is visible.
		if (favoriteItem.isVisible() || muteItem.isVisible()
				|| backgroundItem.isVisible() || infoItem.isVisible()) {
			moreItem.setVisible(true);
		} else {
			moreItem.setVisible(false);
		}

		callItem.setIcon(VStackUIOptions
				.getInstance(this).getChatCallIcon());

		callItem.getIcon().setColorFilter(porter);
		videoCallItem.getIcon().setColorFilter(porter);
		moreItem.getIcon().setColorFilter(porter);

		if (muteItem.isVisible()) {
			// A stored value of 1 means notifications for this peer are muted, so the item offers
			// to unmute.
			if (AzStackUtils.getNotificationMute(userId, 1) == 1) {
				muteItem.setTitle(R.string.azstack_unmute_notification);
			} else {
				muteItem.setTitle(R.string.azstack_mute_notification);
			}
		}

		if (favoriteItem.isVisible()) {
			// When no conversation row exists, reading sticky from the null result throws. The
			// catch leaves the favorite title unchanged.
			try {
				if (AppState.messageDao.getConversation(userId, 1).sticky == 1) {
					favoriteItem.setTitle(R.string.azstack_remove_favorite_chat);
				} else {
					favoriteItem.setTitle(R.string.azstack_add_favorite_chat);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.azstack_menu_activity_chat, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// Toggles the stored mute value between 0 and 1 for chat type 1 and updates the title to
		// offer the opposite action.
		if (itemId == R.id.azstack_mute_notification) {
			if (AzStackUtils.getNotificationMute(userId, 1) == 1) {
				AzStackUtils.saveNotificationMute(
						userId, 1, 0);

				muteItem.setTitle(R.string.azstack_mute_notification);
			} else {
				AzStackUtils.saveNotificationMute(
						userId, 1, 1);

				muteItem.setTitle(R.string.azstack_unmute_notification);
			}
		} else if (itemId != R.id.azstack_menu_background) {
			// Mirrors onBackPressed without the drawer check. An active recording asks first;
			// otherwise the conversation update is broadcast if needed, receivers are removed and
			// the screen finishes.
			if (itemId == android.R.id.home) {
				if (voiceFragment != null && voiceFragment.isRecording()) {
					voiceFragment.showCancelDialog();
				} else {
					if (AppState.conversationChanged) {
						BroadcastSender.sendConversationUpdate(
								userId, 1);
					}

					AzStackUtils.hideKeyboard((FragmentActivity) this);

					Intent bus = new Intent(NotificationAction.UPDATE_NOTIFY.key);
					LocalBroadcastManager.getInstance(this).sendBroadcast(bus);

					AppState.conversationChanged = false;

					// Receivers are removed before finish so no broadcast reaches a closing
					// screen. onDestroy calls this again, and the exception from unregistering
					// connectivityReceiver a second time is caught inside.
					unregisterReceivers();

					if (VStackClient.getInstance()
							.getChatBackListener() != null) {
						VStackClient.getInstance()
								.getChatBackListener()
								.onChatBackClick(this);
					}

					finish();
				}
			} else if (itemId == R.id.azstack_menu_call) {
				// On API 23 and above, RECORD_AUDIO is checked at run time. When it is missing,
				// request code 7 lets onRequestPermissionsResult start the call after the grant.
				if (Build.VERSION.SDK_INT >= 23) {
					List<String> permissions = new ArrayList<String>();

					if (ContextCompat.checkSelfPermission(this,
							Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
						permissions.add(Manifest.permission.RECORD_AUDIO);
					}

					if (permissions.size() == 0) {
						AzStackUtils.hideKeyboard(this);
						inputHelper.resumeInput();

						VStackClient.getInstance().startCall(this, appUserId, fullName, avatarUrl, callSessionId);
					} else {
						String[] array = new String[permissions.size()];

						for (int i = 0; i < permissions.size(); i++) {
							array[i] = permissions.get(i);
						}

						// The video call below uses request code 9 in the same way, and needs
						// CAMERA as well.
						ActivityCompat.requestPermissions(this, array, 7);
					}
				} else {
					AzStackUtils.hideKeyboard(this);
					inputHelper.resumeInput();

					VStackClient.getInstance().startCall(this, appUserId, fullName, avatarUrl, callSessionId);
				}
			} else if (itemId == R.id.azstack_menu_videocall) {
				if (Build.VERSION.SDK_INT >= 23) {
					List<String> permissions = new ArrayList<String>();

					if (ContextCompat.checkSelfPermission(this,
							Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						permissions.add(Manifest.permission.CAMERA);
					}

					if (ContextCompat.checkSelfPermission(this,
							Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
						permissions.add(Manifest.permission.RECORD_AUDIO);
					}

					if (permissions.size() == 0) {
						AzStackUtils.hideKeyboard(this);
						inputHelper.resumeInput();

						VStackClient.getInstance().startVideoCall(this, appUserId, fullName, avatarUrl, callSessionId);
					} else {
						String[] array = new String[permissions.size()];

						for (int i = 0; i < permissions.size(); i++) {
							array[i] = permissions.get(i);
						}

						ActivityCompat.requestPermissions(this, array, 9);
					}
				} else {
					AzStackUtils.hideKeyboard(this);
					inputHelper.resumeInput();

					VStackClient.getInstance().startVideoCall(this, appUserId, fullName, avatarUrl, callSessionId);
				}
			} else if (itemId == R.id.azstack_menu_info) {
				VStackClient.getInstance().getUserListener()
						.viewUserInfo(appUserId);
			} else if (itemId == R.id.azstack_menu_favorite) {
				try {
					// sticky 1 sends action 2 (remove), otherwise action 1 (add). The progress
					// stays up until favoriteRefreshReceiver dismisses it, and a missing
					// conversation ends in the failure toast.
					if (AppState.messageDao.getConversation(userId, 1).sticky == 1) {
						ChatPacketSender.editFavoriteConversation(userId, 2, 1);
					} else {
						ChatPacketSender
								.editFavoriteConversation(userId, 1, 1);
					}

					showProgressResId(R.string.azstack_loading);
				} catch (Exception e) {
					e.printStackTrace();
					AzStackUtils.showCenteredToast(this, getString(R.string.azstack_favorite_fail));
				}
			}
		}

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] grantResults) {
		// granted is true only when the result array is non-empty and every entry is
		// PERMISSION_GRANTED. An empty array, which an interrupted request gives, counts as
		// denied.
		boolean granted = false;

		if (grantResults.length > 0) {
			granted = true;

			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
		}

		// Each request code repeats the action that asked for it: 1 camera, 2 gallery, 3 file
		// explorer, 4 voice recorder, 5 drawing, 6 location, 7 call, 8 video picker, 9 video call.
		// A denial does nothing.
		switch (requestCode) {
			case 1:
				if (granted) {
					// The capture file is named by the current millisecond in the "picture" cache
					// directory, and its path is kept in filePath for case 2 of onActivityResult.
					File path = new File(AzStackUtils.getSubCacheDir(
							ChatActivity.this, "picture"),
							System.currentTimeMillis() + ".jpg");
					filePath = path.getPath();

					Intent takePictureIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);

					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(path));

					ChatActivity.this.startActivityForResult(
							takePictureIntent, 2);
				}

				break;
			case 2:
				if (granted) {
					Intent intent = new Intent(ChatActivity.this, GunGGalleryActivity.class);
					intent.putExtra("mode", PickMode.PHOTO);
					ChatActivity.this.startActivityForResult(intent, 1);
				}

				break;
			case 3:
				if (granted) {
					Intent i = new Intent(this, FileExplorerActivity.class);
					i.setType("*/*");

					this.startActivityForResult(i, 9);
				}

				break;
			case 4:
				if (granted) {
					if (voiceFragment == null) {
						voiceFragment = new VoiceRecordFragment(
								ChatActivity.this.userId, ChatActivity.this);
					}

					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.replace(R.id.v_voice, voiceFragment);
					ft.commit();
				}

				break;
			case 5:
				if (granted) {
					Intent drawIntent = new Intent(ChatActivity.this,
							GunDrawActivity.class);
					startActivityForResult(drawIntent, 3);
				}

				break;
			case 6:
				if (granted) {
					Intent intent = new Intent(ChatActivity.this,
							SendLocationActivity.class);
					intent.putExtra("userId", ChatActivity.this.userId);
					intent.putExtra("chatType", 1);
					ChatActivity.this.startActivityForResult(intent, 4);
				}

				break;
			case 7:
				if (granted) {
					AzStackUtils.hideKeyboard(this);
					inputHelper.resumeInput();

					VStackClient.getInstance().startCall(this, appUserId, fullName, avatarUrl, callSessionId);
				}

				break;
			case 8:
				if (granted) {
					Intent intent = new Intent(
							Intent.ACTION_PICK,
							android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
					intent.setType("video/*");
					startActivityForResult(intent, 11);
				}

				break;
			case 9:
				if (granted) {
					AzStackUtils.hideKeyboard(this);
					inputHelper.resumeInput();

					VStackClient.getInstance().startVideoCall(this, appUserId, fullName, avatarUrl, callSessionId);
				}

				break;
		}
	}

	/**
	 * Runs on the UI thread after the 200 ms delay from the scroll listener. It prepends one page
	 * from the database, rebuilds the header rows and keeps the previous top row in view.
	 */
	private void loadOlderMessages() {
		String time = "";
		int conversationId = 0;
		// The first real message (not a marker of type 0 or 21) is the anchor for loading older ones
		for (int i = 0; i < messages.size(); i++) {
			IMMessage m = messages.get(i);
			if (!(m.type == 0 || m.type == 21)) {
				// localPath acts as the time cursor and peerId as the conversation id for
				// getOlderMessages.
				time = m.localPath;
				conversationId = m.peerId;
				break;
			}
		}
		// Taken before the prepend. The loop below counts the rows whose time is below this value
		// to find where the old top row ended up.
		if (messages.size() > 0) {
			maxTimestamp = messages.get(0).time;
		} else {
			maxTimestamp = 999999999999999999L;
		}
		// With no real message, conversation 0 and an empty time are passed.
		List<IMMessage> batch = AppState.messageDao.getOlderMessages(conversationId, time);
		// An empty batch leaves the list as it is. The loading view is still hidden and the sync
		// request below is still sent.
		if (batch.size() > 0) {
			Collections.reverse(batch);
			messages.addAll(0, batch);
			// Markers of type 0 and 21 are dropped by walking backwards, so a removal never shifts
			// an unvisited index. insertDateHeaders then rebuilds the list with unreadMarkerId.
			for (int i = messages.size() - 1; i >= 0; i--) {
				if (messages.get(i).type == 0 || messages.get(i).type == 21) {
					messages.remove(i);
				}
			}
			messages = AzStackUtils.insertDateHeaders(messages, unreadMarkerId);
			// TRANSCRIPT_MODE_NORMAL stops the list from jumping to the bottom when rows are added
			// at the top.
			messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			messageAdapter.setMessages(messages);
			if (messages.size() > 0) {
				noMessagesView.setVisibility(View.GONE);
			} else {
				noMessagesView.setVisibility(View.VISIBLE);
			}
			// Example: three older rows with times 100, 200 and 300 come in front of a row at 400,
			// with maxTimestamp 400. The loop counts 3, and setSelection(3) keeps the 400 row at
			// the top.
			int selection = 0;
			Iterator iterator = messages.iterator();
			while (iterator.hasNext()) {
				IMMessage message = (IMMessage) iterator.next();
				if (message.time >= maxTimestamp) {
					break;
				}
				selection++;
			}
			messageList.setSelection(selection);
		}
		// Hidden whether or not any rows were added.
		loadingView.setVisibility(View.GONE);
		// A sync is requested for the conversation. syncSequence is post-incremented for each
		// request.
		Conversation c = AppState.messageDao.getConversation(userId, 1);
		if (c != null) {
			ChatPacketSender.requestModifiedMessages(syncSequence++, c.peerId, c.unreadCount, lastSyncTime);
		}
	}

	final void loadConversation() {
		// AppState.idByName, keyed "1_" plus userId, records chats already synced in this process.
		// The first open sends a sync request and shows "updating"; later opens mark messages seen
		// directly.
		if (!AppState.idByName.containsKey("1_" + userId)) {
			Conversation conversation = AppState.messageDao.getConversation(userId, 1);
			if (conversation != null) {
				// conversationId takes Conversation.type. updatePageReceiver later matches
				// incoming pages against it.
				conversationId = conversation.type;
				int chatType = conversation.unreadCount;
				int chatId = conversation.peerId;

				// peerId and unreadCount are passed in the same order as in loadOlderMessages. The
				// key is stored after the request, so a conversation missing from the database is
				// tried again on the next call.
				ChatPacketSender.requestModifiedMessages(syncSequence++,
						chatId, chatType, lastSyncTime);

				AppState.idByName.put("1_" + userId, userId);
				isUpdating = true;

				getSupportActionBar().setSubtitle(R.string.azstack_updating);
			}
		} else {
			markMessagesSeen();
			updateAllMessages();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// AppState.stickersChanged is set outside this screen. The pack list is rebuilt once and
		// the flag cleared.
		if (AppState.stickersChanged) {
			loadStickers();
			AppState.stickersChanged = false;
		}

		if (voicePermissionPending) {
			voicePermissionPending = false;
		}

		// chatScreenVisible is true only between onResume and onPause. addIncomingMessage reads it to
		// decide whether arriving messages are stored with state 1.
		AppState.chatScreenVisible = true;
		AppState.openChatId = userId;
		AppState.openChatType = 1;

		// The notification id for a one-to-one chat is the peer's userId, so opening the chat
		// clears its notification. Until the contact resolves, userId may still be 0 and nothing
		// is cancelled.
		if (userId > 0) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
					.cancel(userId);
		}

		// markMessagesSeen runs under seenTask through BackgroundTask.
		Object[] params = new Object[1];
		params[0] = seenTask;
		new BackgroundTask(this).execute(params);

		// updateAllMessages passes false, so doWork takes the markConversationRead branch. end
		// then broadcasts the read state and the unread count.
		updateAllMessages();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (voiceFragment != null) {
			// Recording or playback stops when the screen leaves the front.
			voiceFragment.stopRecordingOrPlayback();
		}

		// Clearing these stops addIncomingMessage from marking arrivals read while another screen
		// is in front.
		AppState.chatScreenVisible = false;
		AppState.openChatId = 0;
		AppState.openChatType = 0;

		// Any clip playing from a voice row is stopped and a queued one is dropped.
		AudioPlayer.stopCurrent();
		AudioPlayer.resetPending();

		if (messageAdapter != null) {
			AudioPlayer.releasePlayerAsync();
		}
	}

	@Override
	public void onDestroy() {
		// The presence timer is cancelled too, or its task would keep posting to a destroyed
		// screen every minute.
		unregisterReceivers();
		if (onlineTimer != null) {
			onlineTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see the new extras.
		setIntent(intent);

		Bundle extras = intent.getExtras();

		if (extras != null) {
			// Only userId and file_path are replaced. appUserId, fullName and avatarUrl keep their
			// old values until loadUserInfo rebinds from the contact, and a missing "userId" extra
			// reads as 0.
			userId = extras.getInt("userId");
			filePath = extras.getString("file_path", null);
		}

		loadUserInfo();
	}

	@Override
	public void onBackPressed() {
		// Back works in three stages: first it cancels an active recording, then it closes the
		// open keyboard drawer, and only then leaves the screen.
		if (voiceFragment != null && voiceFragment.isRecording()) {
			voiceFragment.showCancelDialog();
		} else {
			if (keyboardWidget.opened) {
				keyboardWidget.close();
			} else {
				if (AppState.conversationChanged) {
					BroadcastSender.sendConversationUpdate(
							userId, 1);
				}

				AzStackUtils.hideKeyboard((FragmentActivity) this);

				Intent bus = new Intent(NotificationAction.UPDATE_NOTIFY.key);
				LocalBroadcastManager.getInstance(this).sendBroadcast(bus);

				AppState.conversationChanged = false;

				unregisterReceivers();

				if (VStackClient.getInstance().getChatBackListener() != null) {
					VStackClient.getInstance().getChatBackListener()
							.onChatBackClick(this);
				}

				finish();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Writes the keys onCreate reads back when the intent has no extras. file_path matters
		// most, since the camera result depends on it.
		bundle.putInt("userId", userId);
		bundle.putString("appUserId", appUserId);
		bundle.putString("fullname", fullName);
		bundle.putString("avatar", avatarUrl);
		bundle.putString("file_path", filePath);
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			Intent intent) {
		// Request codes match the startActivityForResult calls: 1 gallery, 2 camera, 3 drawing, 4
		// location, 5 recorded audio, 9 file, 10 photo path, 11 video. A non-OK result does
		// nothing except for the camera case below.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// images picked from the gallery
			case 1:
				try {
					List<GalleryImage> images = new ArrayList<GalleryImage>();
					// Each picked image is loaded with BitmapLoader.loadOriented, written as a
					// JPEG at quality 70 to a new cache file and sent as type 3. A failure on one
					// image shows a toast and the loop goes on.
					images = (List<GalleryImage>) intent
							.getSerializableExtra("listImageSelected");
					for (GalleryImage im : images) {
						try {
							GalleryImage image = (GalleryImage) im;
							String imagePath = image.path;
							String name = image.name;

							Bitmap original = BitmapLoader
									.loadOriented(imagePath);

							File newFile = new File(
									AzStackUtils.getSubCacheDir(
											this, "picture"), System.currentTimeMillis()
									+ ".jpg");
							filePath = newFile.getPath();

							FileOutputStream out = new FileOutputStream(
									newFile);
							try {
								original.compress(Bitmap.CompressFormat.JPEG, 70, out);
								out.flush();
							} finally {
								out.close();
							}

							sendAttachment(filePath, name, "photo",
									3, null);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(this,
									getString(R.string.azstack_invalid_file_format),
									Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			// photo taken with the camera
			case 2:
				try {
					Bitmap original = BitmapLoader
							.loadOriented(filePath);

					// The capture is re-encoded in place at filePath, replacing the camera's file
					// with the JPEG at quality 70.
					FileOutputStream out = new FileOutputStream(filePath);
					try {
						original.compress(Bitmap.CompressFormat.JPEG, 70, out);
						out.flush();
					} finally {
						out.close();
					}

					// The name is the last path segment. Example: "/a/picture/123.jpg" gives
					// "123.jpg".
					String fileName = "";
					if (filePath != null) {
						String[] paths = filePath.split("/");
						if (paths != null && paths.length > 0) {
							fileName = paths[paths.length - 1];
						}
					}

					sendAttachment(filePath, fileName, "photo",
							3, null);
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			// drawing
			case 3:
				DrawResult result = new DrawResult();

				result = (DrawResult) intent
						.getSerializableExtra("image");

				sendAttachment(result.path, result.name, "photo",
						3, null);

				break;

			// location
			case 4:
				// SendLocationActivity returns a built message. It is shown first and then sent
				// through ChatPacketSender.sendLocationMessage.
				AppState.conversationChanged = true;

				IMMessage locationMessage = intent
						.getParcelableExtra("message");

				if (messages != null) {
					messages.add(locationMessage);
				}

				removeUnreadMarker();

				// Headers are built here only when this row is the first in the list. Later rows
				// are appended without re-checking the day boundary.
				if (messages.size() == 1) {
					messages = AzStackUtils.insertDateHeaders(messages,
							unreadMarkerId);
				}

				if (messageList != null && messageAdapter != null) {
					messageList
							.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					messageAdapter.setMessages(messages);
					if (messages.size() > 0) {
						noMessagesView.setVisibility(View.GONE);
					} else {
						noMessagesView.setVisibility(View.VISIBLE);
					}
					uiHandler.postDelayed(new Runnable() {
						public void run() {
							messageList.setSelection(messageList.getCount());
						}
					}, 200);

				}

				ChatPacketSender.sendLocationMessage(locationMessage);

				break;

			// recorded audio
			case 5:
				AppState.conversationChanged = true;

				IMMessage audioMessage = intent
						.getParcelableExtra("message");

				if (audioMessage != null) {
					// duration 1 means the message was just stored. It is read back by messageId
					// so the shown row matches the stored one.
					if (audioMessage.duration == 1) {
						audioMessage = AppState.messageDao.getMessageById(
								String.valueOf(audioMessage.messageId));
					}

					if (messages != null) {
						messages.add(audioMessage);
					}

					if (messages.size() == 1) {
						messages = AzStackUtils.insertDateHeaders(messages,
								unreadMarkerId);
					}

					if (messageList != null && messageAdapter != null) {
						messageList
								.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
						messageAdapter.setMessages(messages);
						if (messages.size() > 0) {
							noMessagesView.setVisibility(View.GONE);
						} else {
							noMessagesView.setVisibility(View.VISIBLE);
						}
						uiHandler.postDelayed(new Runnable() {
							public void run() {
								messageList.setSelection(messageList.getCount());
							}
						}, 200);

					}

					// saveAudioTask updates the conversation row and stores the message.
					saveAudioMessage(audioMessage);
				}

				break;

			case 9:
				if (resultCode == RESULT_OK) {
					try {
						String selectedFilePath = intent
								.getStringExtra("path");

						// Everything after the last "/". A path with no slash gives lastIndexOf
						// -1, so the whole string is the name.
						String fileName = selectedFilePath
								.substring(selectedFilePath.lastIndexOf("/") + 1);

						sendAttachment(selectedFilePath, fileName, "file",
								14,
								null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				break;

			case 10:
				if (resultCode == RESULT_OK) {
					String photo = intent.getStringExtra("path");

					// A failure while decoding or writing shows the format toast and breaks out
					// before anything is sent.
					try {
						Bitmap original = BitmapLoader.loadOriented(photo);
						File file = new File(AzStackUtils.getSubCacheDir(
								this, "picture"), System.currentTimeMillis() + ".jpg");

						filePath = file.getPath();

						FileOutputStream out = new FileOutputStream(file);
						try {
							original.compress(Bitmap.CompressFormat.JPEG, 70, out);
							out.flush();
						} finally {
							out.close();
						}
					} catch (Exception e) {
						Toast.makeText(this,
								getString(R.string.azstack_invalid_file_format),
								Toast.LENGTH_LONG).show();
						e.printStackTrace();
						break;
					}


					String fileName = "";
					if (filePath != null) {
						String[] paths = filePath.split("/");
						if (paths != null && paths.length > 0) {
							fileName = paths[paths.length - 1];
						}
					}
					sendAttachment(filePath, fileName, "photo",
							3, null);
				}

				break;
			case 11:
				try {

					Bitmap bitmap;

					Uri selectedImageUri = intent.getData();
					// MediaStore.Images.Media.DATA and MediaStore.Video.Media.DATA name the same
					// "_data" column, so the path is read from that one index.
					String[] filePathColumn = { MediaStore.Images.Media.DATA,
							MediaStore.Images.Media.DATA,
							MediaStore.Video.Media.DATA };
					CursorLoader cursorLoader = new CursorLoader(this,
							selectedImageUri, filePathColumn, null, null, null);
					Cursor cursor = cursorLoader.loadInBackground();
					String videoFile;
					try {
						int column_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();

						videoFile = cursor.getString(column_index);
					} finally {
						cursor.close();
					}
					String fileName = videoFile
							.substring(videoFile.lastIndexOf("/") + 1);

					// The MINI_KIND thumbnail is written as PNG, where Bitmap.compress ignores the
					// quality value. Its path goes to sendAttachment as the thumbnail file.
					bitmap = ThumbnailUtils.createVideoThumbnail(videoFile,
							MediaStore.Video.Thumbnails.MINI_KIND);

					File newFile = new File(
							AzStackUtils.getSubCacheDir(this,
									"picture"), System.currentTimeMillis()
							+ ".png");
					filePath = newFile.getPath();

					FileOutputStream out = new FileOutputStream(newFile);
					try {
						bitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
						out.flush();
					} finally {
						out.close();
					}

					// The video is sent as type 22 with the video path and name, and the thumbnail
					// path is passed last.
					sendAttachment(videoFile, fileName, "video",
							22,
							filePath);

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			default:
				break;
			}
		} else if (requestCode == 2) {
			// When the camera returns without RESULT_OK, the file at filePath is deleted.
			AzStackUtils.deleteImageFile(this, filePath);
		}
	}

	/**
	 * Shared by photos (type 3), files (type 14) and videos (type 22). It builds the outgoing row,
	 * shows it, then queues saveFileTask to store it and start the uploads.
	 */
	private void sendAttachment(String attachedFilePath, String fileName, String fileType, int type, String thumbnailFilePath) {
		// conversationChanged marks that this screen added to the conversation. Back or home then broadcasts
		// a conversation update and resets it.
		AppState.conversationChanged = true;

		AppState.localMessageId++;

		Date date = new Date();
		// createTime is a 14-digit local time string in the yyyyMMddHHmmss pattern.
		String createTime = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
		String note = "";

		if (type == 3) {
			note = getString(R.string.azstack_photo_message);
		}

		IMMessage msg = new IMMessage(AppState.currentUserId, userId, note, createTime, type, 1);
		// Each outgoing message takes the next value of the shared AppState.localMessageId
		// counter as its msgId. sendText, sendSticker and onVoiceClick advance the same counter.
		msg.sequence = AppState.localMessageId;
		// Every sender starts duration at 1. addSentMessage later copies the send result's
		// duration onto the row, and the action menu reads it as the message status.
		msg.duration = 1;
		msg.setState(1);
		msg.fileName = attachedFilePath;
		msg.sendStatus = 2;

		String hour = DateHelper.formatHourMinute(date);
		// mimeType carries the hour and minute from DateHelper.formatHourMinute, and width carries
		// the sender id.
		msg.mimeType = hour;
		msg.width = AppState.currentUserId;
		msg.time = date.getTime();

		if (type == 3) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// inJustDecodeBounds reads only the image size, without loading pixels. Width goes
			// into url and height into thumbUrl as strings, and a file that cannot be decoded
			// gives "-1" for both.
			BitmapFactory.decodeFile(attachedFilePath, options);

			msg.url = "" + options.outWidth;
			msg.thumbUrl = "" + options.outHeight;
		}

		if (thumbnailFilePath != null){
			msg.extra = thumbnailFilePath;
		} else {
			msg.extra = "";
		}

		File file = new File(attachedFilePath);
		// The size is kept in whole kilobytes in orientation. Example: 2,560,000 bytes gives 2500,
		// a file under 1024 bytes gives 0, and a missing file also gives 0.
		int size = (int) (file.length() / 1024L);
		msg.orientation = size;

		// For types 14 and 22, content carries the file name in place of a caption.
		if (type == 14 || type == 22) {
			msg.content = fileName;
		}

		if (messages != null) {
			messages.add(msg);
		}

		removeUnreadMarker();

		// When the list held nothing before, insertDateHeaders adds the first row's header.
		if (messages.size() == 1) {
			messages = AzStackUtils.insertDateHeaders(messages,
					unreadMarkerId);
		}

		if (messageList != null && messageAdapter != null) {
			messageList
					.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			messageAdapter.setMessages(messages);
			if (messages.size() > 0) {
				noMessagesView.setVisibility(View.GONE);
			} else {
				noMessagesView.setVisibility(View.VISIBLE);
			}
			// The scroll to the end is posted 200 ms after the adapter change, so it runs once the
			// new row is in the list.
			uiHandler.postDelayed(new Runnable() {
				public void run() {
					messageList.setSelection(messageList.getCount());
				}
			}, 200);

		}

		// saveFileTask reads the array in this order: [1] message, [2] file path, [3]
		// "photo"/"file"/"video", [4] display name, [5] thumbnail path or null.
		Object[] params = new Object[6];

		params[0] = saveFileTask;
		params[1] = msg;
		params[2] = attachedFilePath;
		params[3] = fileType;
		params[4] = fileName;
		params[5] = thumbnailFilePath;

		new BackgroundTask(this).execute(params);
	}

	private void unregisterReceivers() {
		// One try covers every call. An exception stops the calls after it, so the order of these
		// lines decides what is still removed.
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					messageIncomeReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					messageSentReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					messageDeliverReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					makeCallDoneReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					userInfoReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					loadStickerReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					deleteStickerReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					cancelMessageReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					updateInfoReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					presenceReceiver);
			unregisterReceiver(connectivityReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					typingReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					downloadCompleteReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					deleteMessageReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					authenticateReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					updatePageReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					favoriteRefreshReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void deleteMessageAt(int position) {
		deleteMessage(position, true);
	}

	/**
	 * Used both for user deletes (sendToServer true) and for deletes pushed from elsewhere
	 * (false). After removing the row it updates or deletes the stored conversation and broadcasts
	 * the change.
	 */
	private void deleteMessage(int position, boolean sendToServer) {
		IMMessage message = messages.get(position);
		if (sendToServer) {
			// The server is told by the message's sequence, with chat type 1 and the original
			// sender.
			ChatPacketSender.deleteCloudMessage(this.userId, message.sequence, 1, message.senderId);
		}

		// The type picks the conversation's peer. For the listed types the receiver is used,
		// otherwise the sender.
		int type = message.type;
		int id;

		// outgoing message types belong to the receiver's conversation
		if (type != 1 && type != 18 && type != 3 && type != 5 && type != 9
				&& type != 7 && type != 17 && type != 22) {
			id = message.senderId;
		} else {
			id = message.receiverId;
		}

		int localId = message.messageId;

		// A type 0 row is not removed or deleted from the database here, but the conversation
		// summary below is still rebuilt.
		if (message.type != 0) {
			AppState.messageDao.deleteMessage(localId);
			messages.remove(position);

			// Two header rows left side by side lose the earlier one. Example: [H, A, H, B] with A
			// removed gives [H, H, B], and the H at index 0 is dropped, leaving [H, B].
			if (position > 0 && position < messages.size() - 1) {
				if (messages.get(position - 1).type == 0
						&& messages.get(position).type == 0) {
					messages.remove(position - 1);
				}
			}

			// priority holds the id of the upload's sync record for file and voice rows. That
			// record is deleted with the message.
			int fileId = message.priority;
			if (fileId > 0) {
				AppState.messageDao.deleteSyncRecord(fileId);
			}
		}

		if (messages.size() > 0) {
			// Header rows left at the end of the list have no message under them and are trimmed.
			for (int i = messages.size() - 1; i >= 0; i--) {
				if (messages.get(i).type == 0) {
					messages.remove(i);
				} else {
					break;
				}
			}

			if (messages.size() > 0) {
				String subtitle = "";

				IMMessage lastMessage = messages.get(messages.size() - 1);

				// The conversation preview is chosen from the new last row's type. Types not
				// listed leave it empty.
				switch (lastMessage.type) {
					case 1:
					case 2:
					case 18:
					case 19:
						subtitle = lastMessage.content;
						break;
					case 3:
					case 4:
					case 11:
						subtitle = getString(R.string.azstack_photo_message);
						break;
					case 5:
					case 6:
						subtitle = lastMessage.content;
						break;
					case 7:
					case 8:
					case 12:
						subtitle = getString(R.string.azstack_voice_msg);
						break;
					case 9:
					case 10:
						subtitle = getString(R.string.azstack_emotion);
						break;
					case 14:
					case 15:
						subtitle = lastMessage.content;
						break;
					case 16:
					case 17:
						if (lastMessage.duration == 7) {
							subtitle = getString(R.string.azstack_miss_call);
						} else {
							subtitle = getString(R.string.azstack_call_message);
						}
						break;
					default:
						break;
				}

				int isSent = 2;
				// Direction is 1 when the last sender equals AppState.currentUserId, the
				// value outgoing messages use as sender, and 2 otherwise.
				if (lastMessage.senderId == AppState.currentUserId) {
					isSent = 1;
				}

				Conversation conversation = AppState.messageDao.getConversation(id, 1);

				// The new last row supplies the preview, count from duration, draft from
				// localPath, unread from type and top from messageId, so the conversation list
				// shows it.
				if (conversation != null) {
					conversation.lastContent = subtitle;
					conversation.count = lastMessage.duration;
					conversation.draft = lastMessage.localPath;
					conversation.unread = lastMessage.type;
					conversation.unreadCount = 1;
					conversation.top = lastMessage.messageId;
					conversation.status = isSent;
					conversation.remark = AzStackUtils.formatConversationDate(lastMessage.localPath,
							this);
					conversation.icon = fullName;
					conversation.title = avatarUrl;

					AppState.messageDao.updateConversation(conversation);
				}
			} else {
				// When no rows are left, the conversation is removed instead of updated.
				AppState.messageDao.deleteConversation(id);
			}

			// TRANSCRIPT_MODE_NORMAL keeps the list from jumping to the bottom after a deletion.
			messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			messageAdapter.setMessages(messages);
			if (messages.size() > 0) {
				noMessagesView.setVisibility(View.GONE);
			} else {
				noMessagesView.setVisibility(View.VISIBLE);
			}
		}

		// Sent in every case, with the same peer id chosen above.
		BroadcastSender.sendConversationDeleted(id, 1);
	}

	private void refreshMessages(boolean scrollToBottom) {
		// The copy is taken only when cachedMessages has rows, so an empty database result keeps
		// the rows already on screen.
		if (cachedMessages != null && cachedMessages.size() > 0) {
			messages = new ArrayList<IMMessage>(cachedMessages);
		}

		// The first call creates the adapter and runs updateMessageTails. Later calls only hand
		// over the new list.
		if (messageAdapter == null) {
			AzStackUtils.updateMessageTails(messages);
			messageAdapter = new MessageListAdapter(ChatActivity.this, messages);
			messageList.setAdapter(messageAdapter);
			messageList.setSelection(messageList.getCount());
		} else {
			messageAdapter.setMessages(messages);
		}

		messageList.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);

		if (messages.size() > 0) {
			// A pending unread marker takes priority: the list scrolls to the first type 21 row
			// 200 ms later. When unreadMarkerId is set but no such row exists, no scroll happens.
			if (unreadMarkerId > 0) {
				// jump to the unread marker when there is one
				for (IMMessage msg : messages) {
					if (msg.type == 21) {
						final int index = messages.indexOf(msg);

						uiHandler.postDelayed(new Runnable() {
							public void run() {
								messageList.setSelection(index);
							}
						}, 200);
						break;
					}
				}
			} else if (scrollToBottom) {
				// Only when there is no unread marker does scrollToBottom move the list to the
				// end.
				messageList.postDelayed(new Runnable() {
					public void run() {
						messageList.setSelection(messageList.getCount());
					}
				}, 200);
			}

			noMessagesView.setVisibility(View.GONE);
		} else {
			noMessagesView.setVisibility(View.VISIBLE);
		}
	}

	private void bindContact(AzContact contact) {
		// An empty name from getPinyin is replaced with the current fullName before it is copied
		// back.
		if (contact == null || contact.getPinyin().length() == 0) {
			contact.setPinyin(fullName);
		}

		// The screen's identity is taken from the contact: userId, appUserId from remark, fullName
		// from getPinyin and avatarUrl from getDisplayName.
		userId = contact.userId;
		appUserId = contact.remark;
		fullName = contact.getPinyin();

		avatarUrl = contact.getDisplayName();

		if (fullName != null) {
			setActionBarTitle(fullName);
			typingView.setText(fullName + " " + getString(R.string.azstack_typing));
		}

		// Any earlier timer is cancelled so only one presence timer runs for the screen.
		if (onlineTimer != null) {
			onlineTimer.cancel();
		}
		onlineTimer = new Timer();

		onlineTask = new TimerTask() {
			public void run() {
				// TimerTask.run executes on the Timer's own thread, so the presence update is
				// posted to uiHandler to touch the action bar.
				uiHandler.post(new Runnable() {
					public void run() {
						AzContact onlineContact = ContactIdCache.Holder
								.getInstance().getContactById(userId);

						if (onlineContact != null) {
							if (onlineContact.sequence != 0) {
								setPresenceSubtitle(getString(R.string.azstack_online));
							} else {
								long lastOnline = onlineContact.timestamp;

								if (lastOnline > 0L) {
									String seenValue = AzStackUtils.formatRelativeTime(lastOnline, ChatActivity.this);
									setPresenceSubtitle(getString(R.string.azstack_last_online) + " " + seenValue);
								}
							}
						}
					}
				});
			}
		};

		// The first run comes at once, then one every 60,000 ms until onDestroy or the next
		// bindContact cancels the timer.
		onlineTimer.schedule(onlineTask, 0, 60 * 1000);
	}

	private void loadUserInfo() {
		// doWork looks the contact up. end then binds it, or shows a dialog and asks the server
		// for it.
		Object[] params = new Object[1];
		params[0] = getUserInfoTask;
		new BackgroundTask(this).execute(params);
	}

	final void loadStickers() {
		Object[] params = new Object[1];
		params[0] = loadStickerTask;
		new BackgroundTask(this).execute(params);
	}

	final void updateAllMessages() {
		Object[] params = new Object[2];
		params[0] = updateAllMessageTask;
		params[1] = false;
		new BackgroundTask(this).execute(params);
	}

	final void markMessagesSeen() {
		// Called from doWork under seenTask and directly from loadConversation and
		// updatePageReceiver. The first unread row's time goes along with the list.
		List<IMMessage> unread = AppState.messageDao.getUnreadMessages(userId);
		AzStackUtils.prepare();

		if (unread.size() > 0) {
			// Nothing is sent when there are no unread messages.
			ChatPacketSender.sendSeenMessages(unread, userId, unread.get(0).time, 1);
		}
	}

	final void loadMessages() {
		// params[1] false reaches refreshMessages in end, so a reload does not force a scroll to
		// the bottom.
		Object[] params = new Object[2];
		params[0] = getMessageTask;
		params[1] = false;
		new BackgroundTask(this).execute(params);
	}

	private void sendSticker(SortableContact sticker) {
		// Builds a type 9 row, shows it, then queues saveStickerTask, which stores it and sends it
		// with the sticker's size.
		AppState.conversationChanged = true;

		Date date = new Date();
		String createTime = new SimpleDateFormat("yyyyMMddHHmmss").format(date);

		IMMessage msg = new IMMessage(AppState.currentUserId,
				userId, getString(R.string.azstack_emotion), createTime,
				9, 1);

		AppState.localMessageId++;
		msg.sequence = AppState.localMessageId;
		msg.duration = 1;
		msg.setState(1);

		String hour = DateHelper.formatHourMinute(date);
		msg.mimeType = hour;

		// errorCode and title carry the pack number and file name. onCardClick reads them back to
		// resend.
		msg.errorCode = sticker.rank;
		msg.title = sticker.sortName;

		msg.width = AppState.currentUserId;
		msg.time = date.getTime();

		if (sticker.rank == 1) {
			msg.fileName = sticker.phone;
		} else {
			msg.fileName = "file://" + AppState.currentUsername
					+ "/" + sticker.rank + "/" + sticker.sortName;
		}

		// Unlike sendText, the row is added before the unread marker is removed.
		messages.add(msg);

		removeUnreadMarker();

		if (messages.size() == 1) {
			messages = AzStackUtils.insertDateHeaders(messages,
					unreadMarkerId);
		}

		messageList
				.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		if (messageAdapter != null) {
			messageAdapter.setMessages(messages);
		}
		if (messages.size() > 0) {
			noMessagesView.setVisibility(View.GONE);
		} else {
			noMessagesView.setVisibility(View.VISIBLE);
		}
		uiHandler.postDelayed(new Runnable() {
			public void run() {
				messageList.setSelection(messageList.getCount());
			}
		}, 200);

		// saveStickerTask reads [1] message, [2] pack number and [3] file name.
		int type = sticker.rank;
		String fileName = sticker.sortName;
		Object[] params = new Object[4];
		params[0] = saveStickerTask;
		params[1] = msg;
		params[2] = type;
		params[3] = fileName;
		new BackgroundTask(this).execute(params);
	}

	private void sendText(String text) {
		// The id is claimed before the row is built. The database id is set later in
		// saveMessageTask.
		AppState.localMessageId++;
		int id = AppState.localMessageId;
		int to = this.userId;

		Date date = new Date();
		String createTime = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
		IMMessage msg = new IMMessage(AppState.currentUserId, to, text, createTime,
				1,
				1);
		// Text messages carry an empty remoteUrl, and the content is the trimmed input from
		// onButtonSendClick.
		msg.remoteUrl = "";
		msg.sequence = id;
		msg.setState(1);
		msg.duration = 1;

		String hour = DateHelper.formatHourMinute(date);
		msg.mimeType = hour;

		msg.width = AppState.currentUserId;
		msg.time = date.getTime();

		removeUnreadMarker();

		messages.add(msg);

		if (messages.size() == 1) {
			messages = AzStackUtils.insertDateHeaders(messages,
					unreadMarkerId);
		}

		// a new day needs its date header
		if (messages.size() > 0) {
			// When the new row's localPath does not share the prefix DateHelper.isSamePrefix
			// checks with the row before it, the headers are rebuilt so the new day gets one.
			IMMessage lastMessage = messages.get(messages.size() - 1);
			IMMessage secondToLastMessage = messages
					.get(messages.size() - 2);

			if (!DateHelper.isSamePrefix(lastMessage.localPath,
					secondToLastMessage.localPath)) {
				messages = AzStackUtils.insertDateHeaders(messages,
						unreadMarkerId);
			}
		}

		messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		if (messageAdapter != null) {
			messageAdapter.setMessages(messages);
		}
		if (messages.size() > 0) {
			noMessagesView.setVisibility(View.GONE);
		} else {
			noMessagesView.setVisibility(View.VISIBLE);
		}
		// Unlike the other senders, text scrolls to the end at once, without the 200 ms delay.
		messageList.setSelection(messageList.getCount());
		// saveMessageTask stores the conversation and message, then sends with
		// ChatPacketSender.forwardMessage.
		Object[] params = new Object[2];
		params[0] = saveMessageTask;
		params[1] = msg;
		new BackgroundTask(this).execute(params);
	}

	private void saveAudioMessage(IMMessage msg) {
		// The row is already shown by the caller. The task only updates the conversation and
		// stores the message.
		Object[] params = new Object[2];
		params[0] = saveAudioTask;
		params[1] = msg;
		new BackgroundTask(this).execute(params);
	}

	private void executeCancelMessage(int messageId, int chatId) {
		// cancelMessageTask deletes the recalled message and the ones it covers, then refreshes
		// the conversation. end closes the progress dialog.
		Object[] params = new Object[3];
		params[0] = cancelMessageTask;
		params[1] = messageId;
		params[2] = chatId;
		new BackgroundTask(this).execute(params);
	}

	private void showTypingIndicator() {
		// Each typing event shows the indicator and posts its own hide 4000 ms later with the
		// default timeout. Steady events keep it visible because the sender repeats them.
		typingView.setVisibility(View.VISIBLE);
		typingView.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideTypingIndicator();
			}
		}, (long) (typingTimeout * 0.8));
	}

	private void hideTypingIndicator() {
		typingView.setVisibility(View.INVISIBLE);
	}

	void selectStickerPack(int position) {
		// Highlights the tab for the pager page. onStickerChange does the reverse, moving the
		// pager when a tab is picked.
		stickerAdapter.selectPosition(position);
		stickerAdapter.notifyDataSetChanged();
	}

	private void setPresenceSubtitle(String subtitle) {
		// Null text is ignored, and so is any presence that arrives while a sync shows "updating".
		if (subtitle != null && !isUpdating) {
			getSupportActionBar().setSubtitle(subtitle);
		}
	}

	private void openForward(int position) {
		// ForwardActivity gets the message's sequence as "msgForwardId". The selection and action
		// mode are cleared afterwards so the row is not left checked.
		IMMessage message = messages.get(position);
		Intent mForwardIntent = new Intent(getBaseContext(),
				ForwardActivity.class);
		mForwardIntent.putExtra("msgForwardId", message.sequence);
		startActivity(mForwardIntent);

		messageAdapter.clearSelection();
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
		}
	}

	private void addSentMessage(IMMessage message) {
		// Matching by messageId finds the row this screen already added. Only its duration is
		// updated, which carries the send result.
		boolean exists = false;
		for (int i = messages.size() - 1; i >= 0; i--) {
			if (messages.get(i).messageId == message.messageId) {
				exists = true;
				// a row already listed takes the send result's state
				messages.get(i).duration = message.duration;
				break;
			}
		}

		if (exists && messageAdapter != null) {
			messageAdapter.setMessages(messages);
		}
		// A send from elsewhere, such as another session, is placed by local id and given a header
		// if it starts a new day.
		if (!exists) {
			insertByLocalId(message);

			if (messages.size() == 1) {
				messages = AzStackUtils.insertDateHeaders(messages, unreadMarkerId);
			}

			if (messages.size() > 0) {
				IMMessage lastMessage = messages.get(messages.size() - 1);
				IMMessage secondToLastMessage = messages.get(messages.size() - 2);

				if (!DateHelper.isSamePrefix(lastMessage.localPath, secondToLastMessage.localPath)) {
					messages = AzStackUtils.insertDateHeaders(messages, unreadMarkerId);
				}
			}

			if (messageList != null && messageAdapter != null) {
				messageAdapter.setMessages(messages);
				if (messages.size() > 0) {
					noMessagesView.setVisibility(View.GONE);
				} else {
					noMessagesView.setVisibility(View.VISIBLE);
				}
				uiHandler.postDelayed(new Runnable() {
					public void run() {
						messageList.setSelection(messageList.getCount());
					}
				}, 200);
			}
		}
	}

	private void addIncomingMessage(IMMessage message) {
		// A message the user sent from elsewhere means the unread rows have been seen, so the
		// marker is removed.
		if (message.senderId == AppState.currentUserId) {
			removeUnreadMarker();
		}

		// A row with the same messageId is already shown and is skipped.
		boolean exists = false;
		for (int i = messages.size() - 1; i >= 0; i--) {
			if (messages.get(i).messageId == message.messageId) {
				exists = true;
				break;
			}
		}

		if (!exists) {
			// Only while this screen is in the foreground are arriving messages given state 1 and
			// written back, with the sender's unread count reset. The flag alone is set by any
			// chat screen in front, so the open chat must also be this one.
			if (AppState.chatScreenVisible && AppState.openChatType == 1 && AppState.openChatId == userId) {
				message.setState(1);
				Object[] params = new Object[2];
				params[0] = updateMessageTask;
				params[1] = message;
				new BackgroundTask(this).execute(params);
			}

			// The arrival is placed by local id, so a row that comes late lands among older rows
			// instead of at the end.
			insertByLocalId(message);

			if (messages.size() == 1) {
				messages = AzStackUtils.insertDateHeaders(messages, unreadMarkerId);
			}

			if (messages.size() > 0) {
				IMMessage lastMessage = messages.get(messages.size() - 1);
				IMMessage secondToLastMessage = messages.get(messages.size() - 2);

				if (!DateHelper.isSamePrefix(lastMessage.localPath, secondToLastMessage.localPath)) {
					messages = AzStackUtils.insertDateHeaders(messages, unreadMarkerId);
				}
				noMessagesView.setVisibility(View.GONE);
			} else {
				noMessagesView.setVisibility(View.VISIBLE);
			}

			// At the bottom of the list, the new rows are shown and scrolled to. Away from it, the
			// adapter keeps its old list and the new-message view appears; tapping it calls
			// refreshMessages(true).
			if (autoScroll) {
				if (messageList != null && messageAdapter != null) {
					messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					messageAdapter.setMessages(messages);
					if (messages.size() > 0) {
						noMessagesView.setVisibility(View.GONE);
					} else {
						noMessagesView.setVisibility(View.VISIBLE);
					}
					uiHandler.postDelayed(new Runnable() {
						public void run() {
							messageList.setSelection(messageList.getCount());
						}
					}, 200);
				}
			} else {
				newMessageView.setVisibility(View.VISIBLE);
			}
		}
	}

	// keeps the list ordered by local id
	private void insertByLocalId(IMMessage message) {
		// Example: ids [3, 5, 9] and a new 7. It is not above 9, the loop stops at index 1 (5),
		// and 7 goes in at index 2, giving [3, 5, 7, 9]. A new id equal to an existing one goes
		// after it.
		if (messages.size() == 0) {
			messages.add(message);
		} else if (message.messageId > messages.get(messages.size() - 1).messageId) {
			messages.add(message);
		} else {
			int i;
			// The empty body is intended: the loop only walks i back past the rows whose messageId
			// is larger.
			for (i = messages.size() - 1; messages.get(i).messageId > message.messageId; i--) {
			}
			messages.add(i + 1, message);
		}
	}

	@Override
	public void start() {
	}

	@Override
	public void doWork(Object... params) {
		// Each branch does the storage work for one task key. Results meant for views are left in
		// fields such as cachedMessages, contact and stickerMap, and end reads them.
		String task = (String) params[0];
		if (task.equals(updateAllMessageTask)) {
			boolean isConnected = (Boolean) params[1];

			// Messages from this peer are marked read in the database before any notification
			// work.
			AppState.messageDao.markMessagesReadWithUser(userId);

			// isConnected is params[1]. updateAllMessages passes false, which takes the
			// markConversationRead branch below.
			if (isConnected) {
				if (VStackClient.getInstance().getHomeIntent() != null) {
					boolean displayNotification = PreferenceUtil
							.getBoolean("com.azstack.is_notification_cancel");

					if (displayNotification) {
						NotificationHelper.showConversationNotification(this,
								null, true, false);
					}

					NotificationHelper
							.showMissedCallNotification(ChatActivity.this);
				} else {
					((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
							.cancel(userId);
				}
			} else {
				AppState.messageDao.markConversationRead(userId, 1);
			}
		} else if (task.equals(updateMessageTask)) {
			IMMessage message = (IMMessage) params[1];
			// The read state set by addIncomingMessage is saved, and the sender's conversation is
			// marked read.
			AppState.messageDao.updateMessage(message);
			AppState.messageDao.markConversationRead(message.senderId, 1);
		} else if (task.equals(getMessageTask)) {
			// When currentUsername is unset, it becomes the sticker cache path. sendSticker and
			// saveStickerTask build sticker file paths from it.
			if (AppState.currentUsername == null) {
				AppState.currentUsername = AzStackUtils
						.getSubCacheDir(ChatActivity.this, ".sticker")
						.getAbsolutePath();
			}

			// The stored rows are reversed and given headers around unreadMarkerId.
			// refreshMessages later copies the result into the shown list.
			cachedMessages = AppState.messageDao.getMessages(userId, 1);

			Collections.reverse(cachedMessages);

			cachedMessages = AzStackUtils.insertDateHeaders(cachedMessages,
					unreadMarkerId);
		} else if (task.equals(getUserInfoTask)) {
			// The contact is looked up by numeric id first, then by appUserId when that is
			// non-empty. A miss leaves contact null for end to handle.
			contact = ContactIdCache.Holder.getInstance()
					.getContactById(userId);

			if (contact == null && appUserId != null && appUserId.length() > 0) {
				contact = ContactIdCache.Holder.getInstance()
						.getContactByAppUserId(appUserId);
			}
		} else if (task.equals(loadStickerTask)) {
			// Rebuilds the sticker data from scratch. Pack 0 is the bundled set and each cache
			// subdirectory other than "01" adds one pack.
			stickerMap = new HashMap<Integer, List<SortableContact>>();
			stickerUrls = new ArrayList<String>();
			stickerUrls.add("drawable://" + R.drawable.azstack_st_07);

			List<SortableContact> stickerList = new ArrayList<SortableContact>();
			for (int i = 1; i <= Urls.StickerResources.stickerIdsSmall.length; i++) {
				SortableContact sticker = new SortableContact();
				sticker.rank = 1;
				// Names are zero-padded to three digits. Example: i = 7 gives "007.png" and i = 12
				// gives "012.png".
				if (i < 10) {
					sticker.sortName = "00" + i + ".png";
				} else {
					sticker.sortName = "0" + i + ".png";
				}
				sticker.sortName = sticker.sortName;
				sticker.phone = "drawable://"
						+ Urls.StickerResources.stickerIdsSmall[i - 1];

				stickerList.add(sticker);
			}

			stickerMap.put(0, stickerList);

			// File.listFiles gives no set order, so pack keys follow whatever order the directory
			// returns.
			File[] files = AzStackUtils.getSubCacheDir(ChatActivity.this, ".sticker").listFiles();

			if (files != null && files.length > 0) {
				int index = 0;

				for (File file : files) {
					// A directory counts only if it has at least one entry. icon.png becomes the
					// tab icon, and the other .png files become stickers.
					if (file.isDirectory() && file.getName() != null &&
							!file.getName().equals("01")) {
						String[] fileNames = file.list();

						if (fileNames != null && fileNames.length > 0) {
							stickerUrls.add("file://" + file.getAbsolutePath() + "/icon.png");
							index++;
							stickerList = new ArrayList<SortableContact>();

							for (int i = 0; i < fileNames.length; i++) {
								String fileName = fileNames[i];

								if (!fileName.equals("icon.png") &&
										fileName.endsWith(".png")) {
									SortableContact sticker = new SortableContact();
									// The directory name is parsed as the pack number. A name that
									// is not an integer throws NumberFormatException, which
									// nothing here catches.
									sticker.rank = Integer.parseInt(file.getName());
									sticker.sortName = fileName;
									sticker.sortName = fileName;
									sticker.phone = "file://" +
											file.getAbsolutePath() + "/" + sticker.sortName;
									stickerList.add(sticker);
									// The list is re-sorted after every add, so it ends in the
									// order SortableContact's compareTo gives.
									Collections.sort(stickerList);
								}
							}

							// A pack holding only icon.png still gets a tab and an empty sticker
							// list.
							stickerMap.put(index, stickerList);
						}
					}
				}
			}
		} else if (task.equals(cancelMessageTask)) {
			int messageId = (Integer) params[1];
			// The local userId shadows the field and holds the chat id from params[2].
			int userId = (Integer) params[2];

			IMMessage message = AppState.messageDao.getMessage(messageId,
					userId);
			// The recalled message is read before deleteMessagesBetween runs, so its localPath,
			// type and fileName are still there.
			AppState.messageDao.deleteMessagesBetween(userId, messageId);

			String time = message.localPath;

			Conversation c = AppState.messageDao.getConversation(userId, 1);

			// If the recalled message's localPath sorts at or after the conversation's draft, the
			// recall reached its latest row, and the conversation is marked deleted.
			if (time.compareTo(c.draft) >= 0) {
				AppState.messageDao.markConversationDeleted(c);
			}

			int type = message.type;

			// Types 3 and 7 have a local file at fileName, which is removed with the message.
			if (type == 3 || type == 7) {
				AzStackUtils.deleteFile(message.fileName);
			}

			// Other screens are told the conversation changed.
			BroadcastSender.sendConversationUpdate(userId, 1);
		} else if (task.equals(saveMessageTask)) {
			IMMessage msg = (IMMessage) params[1];

			int conversationId2 = 0;
			boolean isOld = false;

			// The conversation row must exist before the message is inserted, because the
			// message's peerId is that row's id.
			Conversation c = AppState.messageDao.getConversation(msg.receiverId, 1);

			if (c != null) {
				conversationId2 = c.type;
				isOld = true;
			} else {
				c = new Conversation();
			}

			// The preview fields are overwritten with the new message, with unread 1 as the text
			// type and status 1 as outgoing.
			c.peerId = msg.receiverId;
			c.lastContent = msg.content;
			c.draft = msg.localPath;
			c.unread = 1;
			c.unreadCount = 1;
			c.top = msg.sequence;
			c.status = 1;
			c.remark = AzStackUtils.formatConversationDate(msg.localPath, ChatActivity.this);
			c.icon = fullName;
			c.title = avatarUrl;
			c.count = msg.duration;
			// An existing row keeps its id from Conversation.type. A new row's id comes back from
			// insertConversation.
			if (isOld) {
				AppState.messageDao.updateConversation(c);
			} else {
				conversationId2 = AppState.messageDao.insertConversation(c);
			}

			msg.peerId = conversationId2;
			// The database row id replaces messageId, so later matches in addSentMessage find this
			// row.
			msg.messageId = AppState.messageDao.insertMessage(msg);

			// The message is sent only after it is stored with its ids.
			ChatPacketSender.forwardMessage(msg);
		} else if (task.equals(saveFileTask)) {
			IMMessage msg = (IMMessage) params[1];
			String filePath = (String) params[2];
			String fileType = (String) params[3];
			String fileName = (String) params[4];
			String extra = (String) params[5];

			int conversationId = 0;
			boolean isOld = false;

			// Same conversation update as saveMessageTask, except that unread depends on the file
			// kind.
			Conversation c = AppState.messageDao.getConversation(userId, 1);

			if (c != null) {
				conversationId = c.type;
				isOld = true;
			} else {
				c = new Conversation();
			}

			c.peerId = msg.receiverId;
			c.lastContent = msg.content;
			c.draft = msg.localPath;

			// "photo" sets 3 and "file" sets 14. A "video" send matches neither and leaves unread
			// as it was.
			if (fileType.contains("photo")) {
				c.unread = 3;
			} else if (fileType.contains("file")) {
				c.unread = 14;
			}

			c.unreadCount = 1;
			c.top = msg.sequence;
			c.status = 1;
			c.remark = AzStackUtils.formatConversationDate(msg.localPath, ChatActivity.this);
			c.icon = fullName;
			c.title = avatarUrl;
			c.count = 1;

			if (isOld) {
				AppState.messageDao.updateConversation(c);
			} else {
				conversationId = AppState.messageDao.insertConversation(c);
			}

			// The size is in kilobytes here too. Example: 3,072 bytes gives 3.
			File file = new File(filePath);
			int size = (int) (file.length() / 1024.0);

			SyncRecord record = new SyncRecord();
			record.count = size;
			record.status = 0;
			record.payload = filePath;
			// checksum is first set to the display name and then overwritten with the path's last
			// segment.
			record.checksum = fileName;

			String realName = "";
			if (filePath != null) {
				String[] names = filePath.split("/");
				if (names != null && names.length > 0) {
					realName = names[names.length - 1];
				}
			}
			record.checksum = realName;

			// The sync record is inserted first so its id can go into the message's priority. The
			// message id then goes back into the record's timestamp, linking the two both ways.
			int recordId = AppState.messageDao.insertSyncRecord(record);
			msg.priority = recordId;
			msg.peerId = conversationId;

			int messageId = AppState.messageDao.insertMessage(msg);

			msg.messageId = messageId;
			// updateSyncRecord saves the link back to the message.
			record.timestamp = messageId;

			AppState.messageDao.updateSyncRecord(record);

			msg.fileName = filePath;
			msg.extra = extra;

			// The message is cached by sequence, which the upload tasks receive.
			MessageCache.Holder.getInstance()
					.putMessage(msg.sequence, msg);

			// executeOnExecutor on THREAD_POOL_EXECUTOR lets the uploads run in parallel, since
			// plain execute runs AsyncTasks one at a time from API 11 on.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				if (extra != null && extra.length() > 0) {
					UploadTask task2 = new UploadTask(msg.sequence, filePath, userId, record, extra);
					task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					// The thumbnail upload runs only for a non-empty thumbnail path. Both tasks
					// are put under msg.sequence, the file upload last.
					TaskCache.Holder.getInstance().putTask(msg.sequence, task2);
				}

				FileUploadTask uploadTask = new FileUploadTask(msg.sequence, filePath, userId, record);
				uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				TaskCache.Holder.getInstance().putTask(msg.sequence, uploadTask);
			} else {
				if (extra != null && extra.length() > 0) {
					UploadTask task2 = new UploadTask(msg.sequence, filePath, userId, record, extra);
					task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					TaskCache.Holder.getInstance().putTask(msg.sequence, task2);
				}

				FileUploadTask uploadTask = new FileUploadTask(msg.sequence, filePath, userId, record);
				uploadTask.execute();
				TaskCache.Holder.getInstance().putTask(msg.sequence, uploadTask);
			}
		} else if (task.equals(saveStickerTask)) {
			IMMessage msg = (IMMessage) params[1];
			int type = (Integer) params[2];
			String fileName = (String) params[3];

			int conversationId = 0;
			boolean isOld = false;

			// Same conversation update as the other save tasks, with unread set to the sticker
			// type 9.
			Conversation c = AppState.messageDao.getConversation(userId, 1);

			if (c != null) {
				conversationId = c.type;
				isOld = true;
			} else {
				c = new Conversation();
			}

			c.peerId = msg.receiverId;
			c.lastContent = msg.content;
			c.draft = msg.localPath;
			c.unread = 9;
			c.unreadCount = 1;
			c.top = msg.sequence;
			c.status = 1;
			c.remark = AzStackUtils.formatConversationDate(msg.localPath, ChatActivity.this);
			c.icon = fullName;
			c.title = avatarUrl;
			c.count = 1;

			if (isOld) {
				AppState.messageDao.updateConversation(c);
			} else {
				conversationId = AppState.messageDao.insertConversation(c);
			}

			msg.peerId = conversationId;

			int messageId = AppState.messageDao.insertMessage(msg);
			msg.messageId = messageId;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// Only the size is decoded, from the file under currentUsername, pack number and name.
			// A missing file gives -1 for both width and height.
			BitmapFactory.decodeFile(
					AppState.currentUsername + "/" + type + "/"
					+ fileName, options);

			int bitmapWidth = options.outWidth;
			int bitmapHeight = options.outHeight;

			// The sticker message is sent with its pack, name and decoded size once it is stored.
			ChatPacketSender.sendStickerMessage(msg, type,
					fileName, bitmapWidth, bitmapHeight);
		} else if (task.equals(saveAudioTask)) {
			IMMessage msg = (IMMessage) params[1];

			int conversationId = 0;
			boolean isOld = false;

			Conversation c = AppState.messageDao.getConversation(userId, 1);

			if (c != null) {
				conversationId = c.type;
				isOld = true;
			} else {
				c = new Conversation();
			}

			c.peerId = msg.receiverId;
			// The preview is the voice-message string instead of the content, with unread 7 and
			// count from duration.
			c.lastContent = getString(R.string.azstack_voice_msg);
			c.draft = msg.localPath;
			c.unread = 7;
			c.unreadCount = 1;
			c.top = msg.sequence;
			c.status = 1;
			c.remark = AzStackUtils.formatConversationDate(msg.localPath, ChatActivity.this);
			c.icon = fullName;
			c.title = avatarUrl;
			c.count = msg.duration;

			if (isOld) {
				AppState.messageDao.updateConversation(c);
			} else {
				conversationId = AppState.messageDao.insertConversation(c);
			}

			msg.peerId = conversationId;

			// This path does not assign the returned row id to msg.messageId.
			AppState.messageDao.insertMessage(msg);
		} else if (task.equals(seenTask)) {
			// markMessagesSeen does a database read and a send, so seenTask runs it through
			// BackgroundTask.
			markMessagesSeen();
		}
	}

	@Override
	public void end(Object[] params) {
		// Runs after doWork with the same params, for the view updates and broadcasts that follow
		// each task.
		String task = (String) params[0];
		if (task.equals(updateAllMessageTask)) {
			// Other screens get the read state for this peer as chat type 1, plus a general notify
			// refresh.
			Intent readIntent = new Intent(NotificationAction.UPDATE_CON_READ.key);
			readIntent.putExtra("userId", userId);
			readIntent.putExtra("chatType", 1);
			LocalBroadcastManager.getInstance(this).sendBroadcast(readIntent);

			Intent updateIntent = new Intent(NotificationAction.UPDATE_NOTIFY.key);
			LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);

			// The app's listener, when set, gets the total unread count from the database.
			if (VStackClient.getInstance().getCountNotifyListener() != null){
				VStackClient.getInstance().getCountNotifyListener().onUpdateCountNotify(AppState.messageDao.getUnreadCount());
			}
		} else if (task.equals(updateMessageTask)) {

		} else if (task.equals(getMessageTask)) {
			// Reads back the flag loadMessages put in params[1].
			boolean displayAll = (Boolean) params[1];

			refreshMessages(displayAll);
		} else if (task.equals(getUserInfoTask)) {
			if (contact != null) {
				// A cached contact is still refreshed from the server, and the screen binds it at
				// once without waiting.
				ChatPacketSender.requestUserInfoById(contact.userId, 14);

				loadingView.setVisibility(View.VISIBLE);

				bindContact(contact);

				loadMessages();

				loadConversation();

				((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
						.cancel(contact.userId);
			} else {
				// No contact found: a cancelable progress dialog waits for userInfoReceiver, which
				// dismisses it and binds the reply.
				try {
					loadingDialog = new ProgressDialog(ChatActivity.this);
					loadingDialog
							.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog,
										int keyCode, KeyEvent event) {
									// BACK or SEARCH on key up, unless the event was cancelled,
									// cancels the dialog.
									if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH)
											&& event.getAction() == KeyEvent.ACTION_UP
											&& !event.isCanceled()) {
										dialog.cancel();
										return true;
									}
									return false;
								}
							});
					loadingDialog.setCancelable(true);
					loadingDialog.show();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// A placeholder contact is cached under appUserId when that is set, or under
				// userId when that is positive. It carries the known name and avatar until the
				// server replies.
				contact = new AzContact();

				if (appUserId != null) {
					contact.remark = appUserId;
					ContactCache.Holder.getInstance().addContact(contact);
				} else if (userId > 0) {
					contact.userId = userId;
					ContactIdCache.Holder.getInstance().cacheById(contact);
				}

				contact.setPinyin(fullName);
				contact.avatarUrl = avatarUrl;

				// appUserId takes priority for the request when it is non-empty. Otherwise a
				// positive userId is used, and with neither no request is sent.
				if (appUserId != null && appUserId.length() > 0) {
					ChatPacketSender.requestUserInfoByUsername(appUserId, 2);
				} else if (userId > 0) {
					ChatPacketSender.requestUserInfoById(userId, 2);
				}
			}
		} else if (task.equals(loadStickerTask)) {
			// The pager and the tab column are built from the same stickerMap and stickerUrls, so
			// page i and tab i show the same pack.
			emoticonAdapter = new EmojiPagerAdapter(this, stickerMap, this);
			emoticonPager.setAdapter(emoticonAdapter);
			emoticonPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					selectStickerPack(position);
				}
			});

			// A tab tap comes back through onStickerChange, and a page swipe through
			// selectStickerPack.
			stickerAdapter = new StickerColumnAdapter(this, stickerUrls, this);
			stickerListView.setAdapter(stickerAdapter);
		} else if (task.equals(cancelMessageTask)) {
			// Closes the progress shown when the cancel action was confirmed.
			dismissProgressDialog();
		}
	}

	/**
	 * TRANSCRIPT_MODE_NORMAL keeps the list still while selecting. The action mode starts with the
	 * first checked row and finishes when none are left.
	 */
	private void updateSelection(int position) {
		messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		messageAdapter.toggleSelection(position);
		boolean hasCheckedItems = messageAdapter.selectedItems.size() > 0;

		// Only one action mode exists at a time. onDestroyActionMode sets actionMode back to null.
		if (hasCheckedItems && actionMode == null) {
			actionMode = startSupportActionMode(new ActionModeCallback());
		} else if (!hasCheckedItems && actionMode != null) {
			actionMode.finish();
		}

		if (actionMode != null) {
			actionMode
					.setTitle(String.valueOf(messageAdapter.selectedItems.size()));
			actionMode.invalidate();
		}
	}

	/**
	 * Drives the context menu for selected rows. Which items appear depends on how many rows are
	 * checked and on the single row's type and duration status.
	 */
	private class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.azstack_menu_context_chat, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			MenuItem cancelItem = menu.findItem(R.id.azstack_menu_cancel),
					copyItem = menu.findItem(R.id.azstack_menu_copy),
					forwardItem = menu.findItem(R.id.azstack_menu_forward);
			SparseBooleanArray selected = messageAdapter.selectedItems;

			// With several rows checked, only delete stays, because the other actions work on one
			// row.
			if (selected.size() > 1) {
				cancelItem.setVisible(false);
				copyItem.setVisible(false);
				forwardItem.setVisible(false);
			} else {
				cancelItem.setVisible(true);

				// The one checked position indexes `messages` directly.
				int id = selected.keyAt(0);
				IMMessage message = messages.get(id);

				int messageType = message.type;
				int messageStatus = message.duration;

				// Rows outside the listed types cannot be cancelled. Of those, copy stays only for
				// types 2 and 19, and not with status -2.
				if (messageType != 1 && messageType != 18
						&& messageType != 3 && messageType != 5
						&& messageType != 7 && messageType != 9
						&& messageType != 14 && messageType != 22) {
					cancelItem.setVisible(false);

					if (messageType != 2 && messageType != 19) {
						copyItem.setVisible(false);
					} else if (messageStatus == -2) {
						copyItem.setVisible(false);
					} else if (messageStatus == -3) {
						cancelItem.setVisible(false);
					}
				} else {
					// Listed rows allow copy only for types 1 and 18. Cancel is shown unless the
					// status is -1, -2 or -3, and -2 also hides copy.
					if (messageType == 1 || messageType == 18) {
						copyItem.setVisible(true);
					} else {
						copyItem.setVisible(false);
					}

					cancelItem.setVisible(true);

					if (messageStatus == -1) {
						cancelItem.setVisible(false);
					} else if (messageStatus == -2) {
						copyItem.setVisible(false);
						cancelItem.setVisible(false);
					} else if (messageStatus == -3) {
						cancelItem.setVisible(false);
					}
				}

				// Forward is offered for every type except 1, 2, 18 and 19.
				if (messageType != 2 && messageType != 19
						&& messageType != 1 && messageType != 18) {
					forwardItem.setVisible(true);
				} else {
					forwardItem.setVisible(false);
				}
			}

			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// The first checked position is the target for copy, cancel and forward, which show
			// only with one row checked.
			final SparseBooleanArray selected = messageAdapter.selectedItems;
			final int id = selected.keyAt(0);
			int itemId = item.getItemId();

			if (itemId == R.id.azstack_menu_delete) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ChatActivity.this);

				final int count = selected.size();

				if (count > 1) {
					builder.setMessage(R.string.azstack_delete_messages);
				} else {
					builder.setMessage(R.string.azstack_delete_message);
				}

				builder.setNegativeButton(R.string.azstack_cancel, null);
				builder.setPositiveButton(R.string.azstack_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int w) {
								// SparseBooleanArray keys are in ascending order, so walking them
								// backwards deletes the highest position first. Example: 2 and 5
								// deletes 5 first, so index 2 still points at its row.
								for (int i = (count - 1); i >= 0; i--) {
									int keyAt = selected.keyAt(i);

									deleteMessage(keyAt, true);
								}

								messageAdapter.clearSelection();

								if (actionMode != null) {
									actionMode.finish();
									actionMode = null;
								}
							}
						});

				AlertDialog dialog = builder.create();
				dialog.show();
			} else if (itemId == R.id.azstack_menu_copy) {
				try {
					IMMessage copyMsg = messages.get(id);

					if (copyMsg != null) {
						// Below API 11 the old text ClipboardManager is used, and from API 11 on a
						// plain-text ClipData.
						if (android.os.Build.VERSION.SDK_INT < 11) {
							android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							clipboard.setText(copyMsg.content);
						} else {
							android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							android.content.ClipData clip = android.content.ClipData
									.newPlainText("AZStack", copyMsg.content);
							clipboard.setPrimaryClip(clip);
						}

						AzStackUtils.showCenteredToast(ChatActivity.this,
								getString(R.string.azstack_copy));

						messageAdapter.clearSelection();
						if (actionMode != null) {
							actionMode.finish();
							actionMode = null;
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (itemId == R.id.azstack_menu_cancel) {
				AlertDialog.Builder builder2 = new AlertDialog.Builder(
						ChatActivity.this);
				builder2.setMessage(getString(R.string.azstack_cancel_msg_confirm));
				builder2.setNegativeButton(
						getString(R.string.azstack_cancel), null);
				builder2.setPositiveButton(R.string.azstack_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int w) {
								IMMessage message = messages.get(id);

								// The server is asked to recall the message by sequence and
								// receiver. The progress stays up until end(cancelMessageTask)
								// closes it.
								ChatPacketSender.cancelMessage(
										message.sequence,
										message.receiverId);

								try {
									showProgressResId(R.string.azstack_loading);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						});

				AlertDialog dialog2 = builder2.create();
				dialog2.show();
			} else if (itemId == R.id.azstack_menu_forward) {
				// openForward clears the selection and finishes the action mode itself.
				openForward(id);
			}

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// The selection is cleared however the mode ends, including with the back key.
			messageAdapter.clearSelection();
			actionMode = null;
		}
	}

	@Override
	public final void onItemLongClick(int position, int status) {
		// A long press on a row reporting status 5 does not start or change the selection.
		if (status != 5) {
			updateSelection(position);
		}
	}

	@Override
	public final void onContentClick(IMMessage message, int position) {
		// The new copy is sent first, then the original, looked up again in the list, is deleted
		// both locally and on the server.
		sendText(message.content);
		deleteMessage(messages.indexOf(message), true);

		try {
			// The list moves to the row before the end, next to the new copy. An exception there
			// is caught.
			messageList.setSelection(messageList.getCount() - 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public final void onSelectionChanged(int position) {
		// Taps change the selection only while the action mode is open. Before that, only a long
		// press starts it.
		if (actionMode != null) {
			updateSelection(position);
		}
	}

	@Override
	public void onEmotionSelect(SortableContact sticker) {
		sendSticker(sticker);
	}

	@Override
	public void onStickerChange(int pos) {
		emoticonPager.setCurrentItem(pos);
	}

	private void setActionBarTitle(String title) {
		getSupportActionBar().setTitle(title);
	}

	@Override
	public final void onFileClick(IMMessage message, int position) {
		// The stored fileName is used as both the path and the display name and is sent again as a
		// type 3 photo.
		sendAttachment(message.fileName, message.fileName, "photo",
				3, null);
		// The original row is deleted locally and on the server after the new copy is queued.
		deleteMessage(messages.indexOf(message), true);

		try {
			messageList.setSelection(messageList.getCount() - 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public final void onImageClick(IMMessage message, int position) {
		String filePath = message.fileName;
		String fileName = "";

		if (filePath != null) {
			String[] names = filePath.split("/");
			if (names != null && names.length > 0) {
				fileName = names[names.length - 1];
			}
		}

		// The stored file is sent again as a type 14 file, named by its last path segment.
		sendAttachment(message.fileName, fileName, "file",
				14, null);
		deleteMessage(messages.indexOf(message), true);

		try {
			messageList.setSelection(messageList.getCount() - 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public final void onVoiceClick(IMMessage message, int position) {
		String attachment = message.fileName;
		// message.progress is in seconds and has one second taken off before conversion to ms: 5.0
		// gives 4000.
		int duration = (int) (1000.0 * (message.progress - 1.0));
		// The sync record's count is in bytes here, while sendAttachment and saveFileTask count
		// kilobytes.
		int size = (int) new File(attachment).length();

		// Like saveFileTask, the record and the message are linked both ways: the message's
		// priority holds the record id and the record's timestamp holds the message id.
		SyncRecord record = new SyncRecord();
		record.count = size;
		record.status = 0;
		record.payload = attachment;
		String fileName = "";

		if (attachment != null) {
			String[] names = attachment.split("/");
			if (names != null && names.length > 0) {
				fileName = names[names.length - 1];
			}
		}

		record.checksum = fileName;
		// The record is inserted before the message so its id can go into priority.
		int recordId = AppState.messageDao.insertSyncRecord(record);

		Date date = new Date();
		String createTime = new SimpleDateFormat("yyyyMMddHHmmss").format(date);

		IMMessage msg = new IMMessage(AppState.currentUserId,
				userId, AzStackUtils.formatDuration((long) duration),
				createTime, 7, 1);
		AppState.localMessageId++;
		msg.sequence = AppState.localMessageId;
		msg.duration = 1;
		msg.setState(1);
		msg.priority = recordId;
		msg.fileName = attachment;
		msg.sendStatus = 2;

		String hour = DateHelper.formatHourMinute(date);
		msg.mimeType = hour;

		// Converted back to seconds with integer division: 4000 / 1000 gives 4.0. Example:
		// progress 5.0 becomes duration 4000 and then progress 4.0.
		msg.progress = (float) (duration / 1000);

		// The message is stored here, before the upload starts. saveAudioMessage below runs
		// saveAudioTask, which calls insertMessage with it as well.
		int msgId = AppState.messageDao.insertMessage(msg);
		msg.messageId = msgId;

		record.timestamp = msgId;
		AppState.messageDao.updateSyncRecord(record);

		MessageCache.Holder.getInstance().putMessage(
				msg.sequence, msg);

		if (android.os.Build.VERSION.SDK_INT >= 11) {
			FileUploadTask task = new FileUploadTask(msg.sequence, attachment, userId, record);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			TaskCache.Holder.getInstance().putTask(msg.sequence, task);
		} else {
			FileUploadTask task = new FileUploadTask(msg.sequence, attachment, userId, record);
			task.execute();
			TaskCache.Holder.getInstance().putTask(msg.sequence, task);
		}

		AppState.conversationChanged = true;

		IMMessage audioMessage = msg;

		// duration was just set to 1, so the row is read back from the database by its new
		// messageId before it is shown.
		if (audioMessage.duration == 1) {
			audioMessage = AppState.messageDao.getMessageById(String.valueOf(audioMessage.messageId));
		}

		if (messages != null) {
			messages.add(audioMessage);
		}

		removeUnreadMarker();

		if (messages.size() == 1) {
			messages = AzStackUtils.insertDateHeaders(messages,
					unreadMarkerId);
		}

		if (messageList != null && messageAdapter != null) {
			messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			messageAdapter.setMessages(messages);
			if (messages.size() > 0) {
				noMessagesView.setVisibility(View.GONE);
			} else {
				noMessagesView.setVisibility(View.VISIBLE);
			}
			uiHandler.postDelayed(new Runnable() {
				public void run() {
					messageList.setSelection(messageList.getCount());
				}
			}, 200);

		}

		saveAudioMessage(audioMessage);
		// deleteMessageAt sends the delete to the server as well.
		deleteMessageAt(messages.indexOf(message));

		try {
			messageList.setSelection(messageList.getCount() - 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public final void onCardClick(IMMessage message, int position) {
		SortableContact sticker = new SortableContact();
		// Only the pack number and name are copied back from errorCode and title. sendSticker
		// builds the file path for packs other than 1 from them.
		sticker.rank = message.errorCode;
		sticker.sortName = message.title;

		sendSticker(sticker);
		deleteMessage(messages.indexOf(message), true);

		try {
			messageList.setSelection(messageList.getCount() - 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public final void onResendLocationClick(IMMessage message, int position) {
		// url and thumbUrl are parsed as doubles for the new location message. A value that is not
		// a number throws NumberFormatException, which nothing here catches.
		IMMessage msg = MessageFactory
				.createLocationMessage(message.receiverId,
						Double.parseDouble(message.url),
						Double.parseDouble(message.thumbUrl),
						message.extra,
						1);

		AppState.conversationChanged = true;

		if (messages != null) {
			messages.add(msg);
		}

		removeUnreadMarker();

		if (messages.size() == 1) {
			messages = AzStackUtils.insertDateHeaders(messages,
					unreadMarkerId);
		}

		if (messageList != null && messageAdapter != null) {
			messageList
					.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			messageAdapter.setMessages(messages);
			if (messages.size() > 0) {
				noMessagesView.setVisibility(View.GONE);
			} else {
				noMessagesView.setVisibility(View.VISIBLE);
			}
			uiHandler.postDelayed(new Runnable() {
				public void run() {
					messageList.setSelection(messageList.getCount());
				}
			}, 200);

		}

		// The new copy is sent first, then the original is deleted locally and on the server.
		ChatPacketSender.sendLocationMessage(msg);
		deleteMessage(messages.indexOf(message), true);
	}

	@Override
	public final void onContactClick(int position) {
		try {
			// The int argument is used as a contact id for the lookup. A missing contact or user
			// listener ends in the catch.
			AzContact contact = ContactIdCache.Holder.getInstance().getContactById(position);
			VStackClient.getInstance().getUserListener().viewUserInfo(contact.remark);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	ImageButton sendButton;

	private BroadcastReceiver presenceReceiver;

	private BroadcastReceiver favoriteRefreshReceiver;

	@Override
	public void onButtonSendClick() {
		// The raw text is tested before trimming, so a box holding only whitespace is cleared and
		// its voice icon restored instead of being sent.
		String text = inputEdit.getText().toString();

		if (text.length() > 0) {
			text = text.trim();

			if (text.length() > 0) {
				AppState.conversationChanged = true;
				inputEdit.setText("");

				sendText(text);

				// Zero lets the next keystroke send a typing notice at once.
				lastTypingTime = 0;
			} else {
				inputEdit.setText("");
				sendButton.setImageResource(R.drawable.azstack_ic_voice_chat);
			}
		} else {
			// An empty box only resets the emoji icon here. Voice recording is started through
			// onAttachVoiceClick.
			emojiButton.setImageResource(R.drawable.azstack_emoji_disable);
		}
	}

	@Override
	public void onButtonAttachClick() {
	}

	@Override
	public void onButtonEmojiClick() {
	}

	@Override
	public void onAttachLocationClick() {
		// Location needs ACCESS_FINE_LOCATION on API 23 and above. A denial, request code 6, opens
		// nothing.
		if (Build.VERSION.SDK_INT >= 23) {
			List<String> permissions = new ArrayList<String>();

			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}

			if (permissions.size() == 0) {
				Intent intent = new Intent(ChatActivity.this,
						SendLocationActivity.class);
				intent.putExtra("userId", userId);
				intent.putExtra("chatType", 1);
				ChatActivity.this.startActivityForResult(intent,
						4);
			} else {
				String[] array = new String[permissions.size()];

				for (int i = 0; i < permissions.size(); i++) {
					array[i] = permissions.get(i);
				}

				ActivityCompat.requestPermissions(this, array, 6);
			}
		} else {
			Intent intent = new Intent(ChatActivity.this,
					SendLocationActivity.class);
			intent.putExtra("userId", userId);
			intent.putExtra("chatType", 1);
			ChatActivity.this.startActivityForResult(intent,
					4);
		}
	}

	@Override
	public void onAttachVoiceClick() {
		if (Build.VERSION.SDK_INT >= 23) {
			List<String> permissions = new ArrayList<String>();

			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.RECORD_AUDIO);
			}

			if (permissions.size() == 0) {
				if (voiceFragment == null) {
					voiceFragment = new VoiceRecordFragment(
							ChatActivity.this.userId, ChatActivity.this);
				}

				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.v_voice, voiceFragment);
				ft.commit();
			} else {
				String[] array = new String[permissions.size()];

				for (int i = 0; i < permissions.size(); i++) {
					array[i] = permissions.get(i);
				}

				// Request code 4 makes onRequestPermissionsResult add the recorder fragment after
				// the grant.
				voicePermissionPending = true;
				ActivityCompat.requestPermissions(this, array, 4);
			}
		} else {
			if (voiceFragment == null) {
				voiceFragment = new VoiceRecordFragment(
						ChatActivity.this.userId, ChatActivity.this);
			}

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.v_voice, voiceFragment);
			ft.commit();
		}
	}

	@Override
	public void onAttachFileClick() {
		if (Build.VERSION.SDK_INT >= 23) {
			List<String> permissions = new ArrayList<String>();

			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}

			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			if (permissions.size() == 0) {
				Intent i = new Intent(this, FileExplorerActivity.class);
				i.setType("*/*");

				this.startActivityForResult(i, 9);
			} else {
				String[] array = new String[permissions.size()];

				for (int i = 0; i < permissions.size(); i++) {
					array[i] = permissions.get(i);
				}

				ActivityCompat.requestPermissions(this, array, 3);
			}
		} else {
			Intent i = new Intent(this, FileExplorerActivity.class);
			i.setType("*/*");

			this.startActivityForResult(i, 9);
		}
	}

	@Override
	public void onAttachDrawClick() {
		if (Build.VERSION.SDK_INT >= 23) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						5);
			} else {
				Intent drawIntent = new Intent(ChatActivity.this,
						GunDrawActivity.class);
				startActivityForResult(drawIntent, 3);
			}
		} else {
			Intent drawIntent = new Intent(ChatActivity.this,
					GunDrawActivity.class);
			startActivityForResult(drawIntent, 3);
		}
	}

	@Override
	public void onAttachPhotoClick() {
		if (Build.VERSION.SDK_INT >= 23) {
			List<String> permissions = new ArrayList<String>();

			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}

			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			if (permissions.size() == 0) {
				Intent intent = new Intent(ChatActivity.this,
						GunGGalleryActivity.class);
				intent.putExtra("mode", PickMode.PHOTO);
				this.startActivityForResult(intent, 1);
			} else {
				String[] array = new String[permissions.size()];

				for (int i = 0; i < permissions.size(); i++) {
					array[i] = permissions.get(i);
				}

				ActivityCompat.requestPermissions(this, array, 2);
			}
		} else {
			Intent intent = new Intent(ChatActivity.this,
					GunGGalleryActivity.class);
			intent.putExtra("mode", PickMode.PHOTO);
			this.startActivityForResult(intent, 1);
		}
	}

	@Override
	public void onAttachCameraClick() {
		if (Build.VERSION.SDK_INT >= 23) {
			List<String> permissions = new ArrayList<String>();

			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}

			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.CAMERA);
			}

			if (permissions.size() == 0) {
				File path = new File(AzStackUtils.getSubCacheDir(
						ChatActivity.this, "picture"),
						System.currentTimeMillis() + ".jpg");

				filePath = path.getPath();

				Intent takePictureIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);

				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(path));

				ChatActivity.this.startActivityForResult(
						takePictureIntent, 2);
			} else {
				String[] array = new String[permissions.size()];

				for (int i = 0; i < permissions.size(); i++) {
					array[i] = permissions.get(i);
				}

				ActivityCompat.requestPermissions(this, array, 1);
			}
		} else {
			File path = new File(AzStackUtils.getSubCacheDir(
					ChatActivity.this, "picture"),
					System.currentTimeMillis() + ".jpg");

			filePath = path.getPath();

			Intent takePictureIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);

			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(path));

			ChatActivity.this.startActivityForResult(takePictureIntent, 2);
		}
	}

	@Override
	public void onButtonDownloadStickerClick() {
		startActivity(new Intent(this, StickerListActivity.class));
	}

	@Override
	public void onAttachVideoClick() {
		if (Build.VERSION.SDK_INT >= 23) {
			List<String> permissions = new ArrayList<String>();

			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}

			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			if (permissions.size() == 0) {
				Intent intent = new Intent(
						Intent.ACTION_PICK,
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

				intent.setType("video/*");
				this.startActivityForResult(intent, 11);
			} else {
				String[] array = new String[permissions.size()];

				for (int i = 0; i < permissions.size(); i++) {
					array[i] = permissions.get(i);
				}

				ActivityCompat.requestPermissions(this, array, 8);
			}
		} else {
			Intent intent = new Intent(
					Intent.ACTION_PICK,
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

			intent.setType("video/*");
			this.startActivityForResult(intent, 11);
		}
	}

	@Override
	public void onAttachTaskClick() {
		startActivity(new Intent(this, TaskNewActivity.class));
	}

	@Override
	public void onChangeListMessageSize(int size) {
        // The height set here is in pixels, as ViewGroup.LayoutParams uses.
        ViewGroup.LayoutParams params = messageList.getLayoutParams();
        params.height = size;
        messageList.setLayoutParams(params);
	}

	@Override
	public void onButtonDoneClick(IMMessage msg) {
		AppState.conversationChanged = true;

		// The recorder's finished message is shown and stored the same way as case 5 of
		// onActivityResult.
		IMMessage message = msg;

		if (message != null) {
			// duration 1 means the message was just stored, so the row is read back by messageId.
			if (message.duration == 1) {
				message = AppState.messageDao.getMessageById(String.valueOf(message.messageId));
			}

			if (messages != null) {
				messages.add(message);
			}

			if (messages.size() == 1) {
				messages = AzStackUtils.insertDateHeaders(messages,
						unreadMarkerId);
			}

			if (messageList != null && messageAdapter != null) {
				messageList
						.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				messageAdapter.setMessages(messages);
				if (messages.size() > 0) {
					noMessagesView.setVisibility(View.GONE);
				} else {
					noMessagesView.setVisibility(View.VISIBLE);
				}
				uiHandler.postDelayed(new Runnable() {
					public void run() {
						messageList.setSelection(messageList.getCount());
					}
				}, 200);

			}

			saveAudioMessage(message);
		}

		// The dim overlay set up in startRecording is hidden whether or not a message came back.
		voiceDimView.setVisibility(View.GONE);
	}

	@Override
	public void onButtonCancelClick() {
	}

	@Override
	public void startRecording() {
		voiceDimView.setVisibility(View.VISIBLE);
		// An empty click listener makes the overlay clickable, so it takes the taps instead of the
		// list under it while recording.
		voiceDimView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		// The overlay height comes from the "chat_top_offset" preference, falling back to
		// AppState.halfScreenHeight.
		int top = AppState.prefs.getInt("chat_top_offset",
				AppState.halfScreenHeight);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) voiceDimView
				.getLayoutParams();
		// The height read from the preference is set on the overlay's layout params.
		params.height = top;
		voiceDimView.setLayoutParams(params);
	}

	@Override
	public void stopRecording() {
		voiceDimView.setVisibility(View.GONE);
	}

	final void removeUnreadMarker() {
		// unreadMarkerId is zeroed before the row is removed, so later insertDateHeaders calls get
		// 0.
		if (unreadMarkerId > 0) {
			unreadMarkerId = 0;

			// Only the first type 21 row is removed.
			Iterator<IMMessage> iterator = messages.iterator();
			while (iterator.hasNext()) {
				IMMessage x = iterator.next();
				if (x.type == 21) {
					messages.remove(x);
					// The loop breaks right after list.remove, before the iterator's next call, so
					// the change to the list does not throw ConcurrentModificationException.
					break;
				}
			}
		}
	}
}

/*
 * Runs the group chat screen. It lists a group's messages from the local message store and sends
 * text, sticker, photo, file, video, voice and location messages. Broadcasts about incoming, sent,
 * delivered, cancelled and deleted messages, typing, membership and group info keep the list in
 * step. Background jobs go through BackgroundTask with this activity as its Worker: each job is an
 * Object[] whose first element is one of the action strings, doWork does the database, file and
 * packet work, and end, keyed by the same string, updates the views. Each send path first appends
 * its message to the shared messages list and refreshes the adapter, then queues a save job that
 * writes the conversation and message rows and sends the packet or starts the upload. Receivers
 * are registered in onCreate and must be removed through unregisterReceivers when leaving by back,
 * home or onDestroy.
 */
package com.ralvono.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.R;
import com.ralvono.chat.sync.ConversationListSyncHandler;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.VStackClient;
import com.ralvono.VStackOptions;
import com.ralvono.VStackUIOptions;
import com.ralvono.adapter.EmojiPagerAdapter;
import com.ralvono.adapter.EmoticonGridAdapter;
import com.ralvono.adapter.MessageListAdapter;
import com.ralvono.adapter.StickerColumnAdapter;
import com.ralvono.cache.ChatPacketSender;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.cache.FileUploadTask;
import com.ralvono.cache.MessageCache;
import com.ralvono.cache.MessageFactory;
import com.ralvono.cache.TaskCache;
import com.ralvono.cache.UploadTask;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.database.model.SortableContact;
import com.ralvono.database.model.SyncRecord;
import com.ralvono.extralibs.draw.DrawResult;
import com.ralvono.extralibs.gallery.GalleryImage;
import com.ralvono.fragment.VoiceRecordFragment;
import com.ralvono.fragment.VoiceRecordGroupFragment;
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
import com.ralvono.util.Urls.StickerResources;
import com.ralvono.util.Worker;
import com.ralvono.view.CusListView;
import com.ralvono.view.chat.ChatInputBarController;
import com.ralvono.view.chat.CusEdittextChat;
import com.ralvono.view.chat.CusKeyboardWidget;
import com.ralvono.view.chat.CusRelativeLayout;
import com.ralvono.view.dialog.MessageDialog;
import com.ralvono.view.dialog.OkDialog;
import com.ralvono.view.dialog.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Implements the adapter, sticker, voice recorder and chat bar callbacks itself, so
 * MessageListAdapter, EmojiPagerAdapter, StickerColumnAdapter and VoiceRecordGroupFragment all
 * receive this instance. Its userId field is the group id, used with chat type 3 in the
 * conversation lookups and packets.
 */
public class ChatGroupActivity extends CusActionbarActivity implements
		MessageListAdapter.OnSelectionChangedListener, MessageListAdapter.OnMessageActionListener,
		EmoticonGridAdapter.EmotionSelectListener, StickerColumnAdapter.StickerChangeListener, Worker,
		VoiceRecordFragment.VoiceRecordListener, ChatActionListener, ChatActionCallback.Listener {
	/**
	 * Milliseconds between outgoing typing notices. updateTypingIndicator uses 80% of it, 4000 ms,
	 * both as the recheck delay and as the age after which a typing contact is dropped.
	 */
	static long typingTimeout = 5000L;

	/**
	 * Created with the activity on the main thread, so runnables posted here run on the UI thread:
	 * the delayed scroll-to-end calls and the reload that the sync job posts from doWork.
	 */
	final Handler handler = new Handler();
	CusEdittextChat inputEditText;
	private ImageView backgroundView;
	private TextView typingView;
	View attachMoreView;
	private ImageButton emojiButton;
	View noMessagesView;
	View loadingView;
	private CusRelativeLayout rootView;
	Vibrator vibrator;
	ImageButton sendButton;
	ChatInputBarController keyboardHelper;
	/**
	 * Value of VStackOptions.CODE_TYPE before onCreate set it to 1; onDestroy puts it back.
	 */
	private int savedCodeType;
	ActionMode actionMode;
	/**
	 * Rows shown by messageAdapter: real messages plus date headers (type 0) and an unread marker
	 * (type 21). The field is reassigned whenever insertDateHeaders rebuilds it, so the adapter
	 * only sees a change after setMessages is called again.
	 */
	List<IMMessage> messages = new ArrayList<IMMessage>();
	CusListView messageListView;
	MessageListAdapter messageAdapter;
	TextView noConnectionView;

	private boolean pendingVoiceRequest;
	View newMessageView;
	/**
	 * Group id of this chat. It comes from the intent or saved state, changes in onNewIntent and
	 * is overwritten with group.groupId when the group loads in end.
	 */
	int userId;
	/**
	 * Title for the action bar and conversation previews; replaced by group.name once the group
	 * loads, and used as the group name in packets while group is still null.
	 */
	String fullname = "";

	private String avatar = "";
	private int sex;
	AudioManager audioManager;
	View connectView;
	/**
	 * True while the list follows new rows. Any scroll motion clears it; coming to rest on the
	 * last row, or tapping the new-message banner, sets it again. addIncomingMessage scrolls only
	 * while it is true and otherwise shows newMessageView.
	 */
	boolean autoScroll = true;
	private CusKeyboardWidget keyboardWidget;
	/**
	 * Shown by end while the group is missing from the contact store, then dismissed and cleared
	 * once the group is found.
	 */
	ProgressDialog loadingDialog;
	private VoiceRecordGroupFragment voiceRecordFragment;
	/**
	 * Path of the last photo file this screen wrote or reserved. The camera result re-encodes it
	 * in place and a cancelled capture deletes it, so it is kept in the saved instance state.
	 */
	private String filePath;

	/**
	 * Set in end when the group's title marks a live support group; with it onPrepareOptionsMenu
	 * shows the end-support and call-visitor items.
	 */
	private boolean liveSupport = false;
	/**
	 * Time of the last typing notice check in the text watcher; reset to 0 after a send so the
	 * next keystroke notifies at once.
	 */
	long lastTypingTime = 0L;
	/**
	 * Read by removeMessage to prefix the preview of another member's latest message with that
	 * member's name, keyed by the message's width; a missing key leaves the preview without a
	 * name.
	 */
	Map<Integer, AzContact> contactsById = new HashMap<Integer, AzContact>();
	/**
	 * Members currently shown as typing, in order of their latest typing event; each contact's
	 * weight holds the time of that event.
	 */
	List<AzContact> typingContacts = new ArrayList<AzContact>();

	/**
	 * Null until the getGroupInfoAction job finds the group in the contact store. isNormal() on it
	 * decides whether the user may send; sendMediaMessage and onButtonSendClick let a send through
	 * while it is still null.
	 */
	ContactGroup group = null;
	/**
	 * -1 means nothing pending; any other value is written to group.ownerId and saved when the
	 * group loads.
	 */
	private int pendingGroupFlag = -1;
	private AzContact myContact = null;

	/**
	 * Mode from the intent; 4 hides the favorite item and is forwarded to GroupInfoActivity.
	 */
	private int chatMode;

	private HListView stickerListView;
	private EmojiPagerAdapter emoticonsPagerAdapter;
	private ViewPager emoticonsPager;
	/**
	 * Tab icon URIs for the sticker strip: position 0 is the built-in set, then one icon per
	 * downloaded sticker folder.
	 */
	private List<String> stickerUrls;
	/**
	 * Sticker lists per tab, keyed by the same index as the tab icon's position in stickerUrls;
	 * the loadStickerAction job replaces the whole map on each scan.
	 */
	private Map<Integer, List<SortableContact>> stickerGroups = new HashMap<Integer, List<SortableContact>>();
	StickerColumnAdapter stickerListAdapter;
	/**
	 * Overlay shown over the chat while recording; startRecording sets its height.
	 */
	private View voiceDimView;

	private BroadcastReceiver messageIncomeReceiver;
	private BroadcastReceiver makeCallReceiver;
	private BroadcastReceiver messageDeliverReceiver;
	private BroadcastReceiver messageSentReceiver;
	private BroadcastReceiver loadStickerReceiver;
	private BroadcastReceiver deleteStickerReceiver;
	private BroadcastReceiver cancelMessageReceiver;
	private BroadcastReceiver renameGroupReceiver;
	private BroadcastReceiver presenceReceiver;
	private BroadcastReceiver connectivityReceiver;
	private BroadcastReceiver groupTypingReceiver;
	private BroadcastReceiver leaveGroupReceiver;
	private BroadcastReceiver deleteMessageReceiver;
	private BroadcastReceiver inviteNotifyReceiver;
	private BroadcastReceiver downloadCompleteReceiver;
	private BroadcastReceiver updateInfoReceiver;
	private BroadcastReceiver authenticateReceiver;
	private BroadcastReceiver favoriteRefreshReceiver;
	private BroadcastReceiver onePageMessageReceiver;
	private BroadcastReceiver groupInfoReceiver;
	private BroadcastReceiver joinGroupReceiver;

	private MenuItem muteMenuItem;
	MenuItem favoriteMenuItem;

	/**
	 * Job keys carried in params[0]; doWork and end both branch on them with equals, so each must
	 * be distinct.
	 */
	private final String updateAllMessageAction = "update_all_message";
	private final String updateMessageAction = "update_message";
	private final String getMessageAction = "get_message";
	private final String getGroupInfoAction = "get_group_info";
	private final String loadStickerAction = "load_sticker";
	private final String cancelMessageAction = "cancel_message";
	private final String saveMessageAction = "save_msg";
	private final String saveFileAction = "save_file";
	private final String saveStickerAction = "save_sticker";
	private final String saveAudioAction = "save_audio";
	private final String getGroupUserAction = "get_group_user";
	private final String seenAction = "seen";
	private final String syncConversationAction = "sync_conversation";

	/**
	 * Read time of this conversation, taken from the stored conversation in onCreate and passed to
	 * every insertDateHeaders call. While it is positive, showMessages scrolls to the unread
	 * marker; removeUnreadMarker sets it to 0 on the first send.
	 */
	long lastReadTime = 0L;
	/**
	 * When true, setSubtitle3 leaves the action bar subtitle unchanged.
	 */
	boolean subtitleHidden = false;

	/**
	 * Id of the stored conversation (its type field), recorded when a sync is requested.
	 */
	int lastSyncId = 0;

	/**
	 * Request counter for requestModifiedMessages, incremented after each use so every request
	 * gets a new value.
	 */
	int syncCounter = 1;

	/**
	 * Time passed to each requestModifiedMessages call.
	 */
	long syncTime = 0L;

	/**
	 * Time of the first row before an older page is prepended. The initial value is larger than
	 * any millisecond timestamp, so when the list is empty no row counts as older.
	 */
	long minMessageTime = 999999999999999999L;

	/**
	 * firstVisibleItem from the previous onScroll call; comparing it with the new one tells
	 * whether the user scrolled up.
	 */
	int messageOffset = 0;

	boolean loadingMore = false;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.azstack_activity_chat);

		// Intent extras win over saved state, but the photo path is taken from saved state when
		// there is one, so a camera capture that outlived a recreation still finds the file it
		// reserved.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			userId = extras.getInt("userId");
			fullname = extras.getString("fullname");
			sex = extras.getInt("sex");
			avatar = extras.getString("avatar");
			filePath = savedInstanceState != null ? savedInstanceState.getString("file_path") : extras.getString("file_path");
			chatMode = extras.getInt("mode");
		} else if (savedInstanceState != null) {
			userId = savedInstanceState.getInt("userId");
			fullname = savedInstanceState.getString("fullname");
			sex = savedInstanceState.getInt("sex");
			avatar = savedInstanceState.getString("avatar");
			filePath = savedInstanceState.getString("file_path");
			chatMode = savedInstanceState.getInt("mode");
		}

		// Opening from a notification clears the is_notification_cancel preference; the
		// updateAllMessageAction job rebuilds the conversation notification only while that
		// preference is true.
		if (getIntent().getBooleanExtra("isNotificationDisplay", false)) {
			PreferenceUtil.putBoolean("com.azstack.is_notification_cancel", false);
		}

		// AppState.currentUserId is used throughout as the current user's id: it is the
		// sender of outgoing messages and is compared with senderId to detect own messages.
		// myContact supplies that user's name for conversation previews.
		myContact = ContactIdCache.Holder.getInstance().getContactById(AppState.currentUserId);

		// ADJUST_RESIZE makes the window shrink above the soft keyboard, keeping the input bar and
		// the end of the list visible.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		backgroundView = (ImageView) findViewById(R.id.im_background);
		emojiButton = (ImageButton) findViewById(R.id.menu_chat_attach_emoji);
		attachMoreView = findViewById(R.id.menu_chat_attach_more);
		inputEditText = (CusEdittextChat) findViewById(R.id.et_chat);
		sendButton = (ImageButton) findViewById(R.id.btn_send);
		rootView = (CusRelativeLayout) findViewById(R.id.root_view);

		noConnectionView = (TextView) findViewById(R.id.tv_no_connection);
		connectView = findViewById(R.id.v_connect);
		newMessageView = findViewById(R.id.v_new_msg);

		emoticonsPager = (ViewPager) this.findViewById(R.id.emoticons_pager);
		stickerListView = (HListView) this.findViewById(R.id.lv_stickers);

		messageListView = (CusListView) findViewById(R.id.lv_message);
		noMessagesView = findViewById(R.id.tv_no_messages);
		loadingView = findViewById(R.id.v_loading);
		TextView tvLoading = (TextView) findViewById(R.id.tv_loading);
		tvLoading.setText(R.string.azstack_loading);
		typingView = (TextView) findViewById(R.id.v_typing);
		voiceDimView = findViewById(R.id.v_dim_chat_voice);

		keyboardWidget = (CusKeyboardWidget) findViewById(R.id.drawer);

		// The next call replaces this listener, so a tap on the banner runs the anonymous one:
		// hide the banner, follow new rows again and jump to the end.
		newMessageView.setOnClickListener(this);
		newMessageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				newMessageView.setVisibility(View.GONE);
				autoScroll = true;
				messageListView.setSelection(messageListView.getCount());
			}
		});

		AbsListView.OnScrollListener lazyListener = new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only the idle state can turn autoScroll back on, and only when the last row is
				// visible; any touch scroll or fling turns it off.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Auto scroll again once the user is back at the end of the list
					if (messageListView.getLastVisiblePosition() >= messageListView.getCount() - 1) {
						autoScroll = true;
						newMessageView.setVisibility(View.GONE);
					}
				} else {
					autoScroll = false;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// loadingMore is true only when firstVisibleItem dropped, meaning the user scrolled
				// up. Staying put sets false, so repeated callbacks at 0 don't reload.
				loadingMore = firstVisibleItem < messageOffset;
				messageOffset = firstVisibleItem;
				// Example: the user scrolls from row 3 up to row 0, so loadingMore is true; the
				// spinner appears and the older page loads 200 ms later. Further callbacks at row
				// 0 set loadingMore false and do not load again.
				if (firstVisibleItem == 0 && loadingMore) {
					loadingView.setVisibility(View.VISIBLE);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							loadOlderMessages();
						}
					}, 200L);
				}
			}
		};

		// With both pause flags false, PauseOnScrollListener keeps images loading during scrolls
		// and forwards each event to lazyListener.
		messageListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false, lazyListener));

		inputEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				// An empty box shows the voice icon and typed text the send icon. Clearing the box
				// after a send goes through this watcher, which brings the voice icon back.
				if (text.length() == 0) {
					sendButton.setImageResource(R.drawable.azstack_ic_voice_chat);
				} else {
					sendButton.setImageResource(R.drawable.azstack_ic_send);
				}
				// Sends a typing notice at most once per typingTimeout. The timestamp advances
				// even when group is null.
				long now = System.currentTimeMillis();
				if (now - lastTypingTime > typingTimeout) {
					lastTypingTime = now;
					if (group != null)
						ChatPacketSender.sendGroupTyping(userId);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable text) {
			}
		});

		inputEditText.setOnEditTextImeBackListener(new CusEdittextChat.OnEditTextImeBackListener() {

			@Override
			public void onImeBack(CusEdittextChat ctrl, String text) {
				// If keyboardWidget is open, the back key that dismisses the soft keyboard also
				// closes it.
				if (keyboardWidget.opened) {
					keyboardWidget.close();
				}
			}
		});

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		keyboardHelper = new ChatInputBarController(this, rootView, keyboardWidget, this, this);
		// Queues the sticker scan; end then builds the pager and tab strip adapters from its
		// result.
		loadStickers();

		// All receivers are registered inside one try block, so an exception stops the ones after
		// it from being registered; unregisterReceivers removes them in the same order.
		try {
			IntentFilter filter = new IntentFilter(NotificationAction.MESSAGE_INCOME.key);
			messageIncomeReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					IMMessage message = intent.getParcelableExtra("im_message");
					// Only messages of this group are handled: an incoming one carries the group
					// as senderId, an own one as receiverId. width carries the sender's user id
					// (outgoing messages set it to the current user's id), so the sender stops
					// showing as typing once their message arrives.
					if (message != null && (message.senderId == userId || message.receiverId == userId)) {
						removeTypingContact(message.width);
						addIncomingMessage(message);
					}
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(messageIncomeReceiver, filter);

			filter = new IntentFilter();
			filter.addAction(NotificationAction.MESSAGE_SENT.key);
			// Sent and group-deliver broadcasts both merge the message by messageId through
			// updateMessageAdapter, so a message already listed is left alone.
			messageSentReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					IMMessage message = intent.getParcelableExtra("message");
					if (message != null) {
						updateMessageAdapter(message);
					}
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(messageSentReceiver, filter);

			filter = new IntentFilter(NotificationAction.MESSAGE_GROUP_DELIVER.key);
			messageDeliverReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					IMMessage message = intent.getParcelableExtra("message");
					if (message != null) {
						updateMessageAdapter(message);
					}
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(messageDeliverReceiver, filter);

			filter = new IntentFilter(NotificationAction.DONE_MAKE_CALL.key);
			makeCallReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The progress dialog from a call request closes when the call setup finishes.
					dismissProgressDialog();
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(makeCallReceiver, filter);

			filter = new IntentFilter(NotificationAction.DONE_LOAD_STICKER.key);
			loadStickerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					loadStickers();
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(loadStickerReceiver, filter);

			filter = new IntentFilter(NotificationAction.DONE_DELETE_STICKER.key);
			deleteStickerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					loadStickers();
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(deleteStickerReceiver, filter);

			filter = new IntentFilter(NotificationAction.CANCEL_MESSAGE.key);
			cancelMessageReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The cancelled id is matched against sequence, the local id a message got
					// when it was sent; a missing extra gives 0.
					removeMessageById(intent.getIntExtra("message_id", 0));
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(cancelMessageReceiver, filter);

			filter = new IntentFilter(NotificationAction.CHAT_GROUP_RENAME.key);
			renameGroupReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					loadGroupInfo();
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(renameGroupReceiver, filter);

			filter = new IntentFilter(NotificationAction.PRESENCE.key);
			presenceReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					loadGroupUsers();
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(presenceReceiver, filter);

			// Connectivity changes come from the system, so this receiver alone is registered on
			// the context instead of LocalBroadcastManager and must be removed with
			// unregisterReceiver.
			filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
			connectivityReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
					// connectView is hidden on every connectivity change, whatever the new state.
					noConnectionView.setVisibility(noConnectivity ? View.VISIBLE : View.GONE);
					connectView.setVisibility(View.GONE);
				}
			};
			registerReceiver(connectivityReceiver, filter);

			filter = new IntentFilter(NotificationAction.GROUP_TYPING.key);
			groupTypingReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Members missing from the contact cache, including the -1 default, are
					// ignored.
					int typingUserId = intent.getIntExtra("userId", -1);
					AzContact contact = ContactIdCache.Holder.getInstance().getContactById(typingUserId);

					if (contact == null) {
						return;
					}

					// remember when this user was last seen typing
					contact.weight = System.currentTimeMillis();
					// Removing and then adding moves the contact to the end, so the list stays
					// ordered by latest typing event.
					typingContacts.remove(contact);
					typingContacts.add(contact);

					updateTypingIndicator();
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(groupTypingReceiver, filter);

			filter = new IntentFilter(NotificationAction.LEAVE_CHAT_GROUP.key);
			leaveGroupReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					loadGroupInfo();
					loadGroupUsers();
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(leaveGroupReceiver, filter);

			filter = new IntentFilter(NotificationAction.DELETE_MESSAGE.key);
			deleteMessageReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					removeMessageById(intent.getIntExtra("msgId", 0));
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(deleteMessageReceiver, filter);

			filter = new IntentFilter(NotificationAction.INVITE_CHAT_GROUP_NOTIFY.key);
			inviteNotifyReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					loadGroupInfo();
					loadGroupUsers();
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(inviteNotifyReceiver, filter);

			filter = new IntentFilter(NotificationAction.DOWNLOAD_COMPLETE.key);
			downloadCompleteReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// A finished download only rebinds the same list so the rows redraw with the
					// downloaded file.
					if (messageAdapter != null) {
						messageAdapter.setMessages(messages);
					}
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(downloadCompleteReceiver, filter);

			filter = new IntentFilter(NotificationAction.UPDATE_INFO.key);
			updateInfoReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					loadGroupInfo();
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(updateInfoReceiver, filter);

			filter = new IntentFilter(NotificationAction.AUTHENDICATE.key);
			authenticateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// After authentication the conversation is marked read again and the unread
					// counts are rebroadcast from end.
					updateAllMessages(true);
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(authenticateReceiver, filter);

			filter = new IntentFilter(NotificationAction.REFESH_FAVORITE.key);
			favoriteRefreshReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					dismissProgressDialog();
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(favoriteRefreshReceiver, filter);

			onePageMessageReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// A page-update broadcast reloads the whole list from the database with
					// isScrollingUp true, which jumps to the end when there is no unread marker.
					loadMessages(true);
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(onePageMessageReceiver, new IntentFilter(NotificationAction.UPDATE_ONE_PAGE_MESSAGE.key));

			groupInfoReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					loadGroupInfo();
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(groupInfoReceiver, new IntentFilter(NotificationAction.GROUP_INFO.key));

			joinGroupReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Joining a public group ends the progress from the join button and reloads
					// the group; end then swaps the leave-group help for the chat bar once
					// isNormal() holds.
					dismissProgressDialog();
					loadGroupInfo();
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(joinGroupReceiver, new IntentFilter(NotificationAction.JOIN_GROUP.key));

		} catch (Exception e) {
			e.printStackTrace();
		}

		// lastReadTime is taken only while it is still 0, so the stored read time feeds the first
		// load and its unread marker.
		Conversation conversation = AppState.messageDao.getConversation(userId, 3);
		if (conversation != null && lastReadTime == 0L) {
			lastReadTime = conversation.lastReadTime;
		}
		// CODE_TYPE is global; it is set to 1 for as long as this screen exists and restored in
		// onDestroy.
		savedCodeType = VStackOptions.CODE_TYPE;
		VStackOptions.CODE_TYPE = 1;
		// First load with isScrollingUp false: the adapter is created and the list placed at its
		// end, or at the unread marker when lastReadTime is set.
		loadMessages(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Restores the global value saved in onCreate before the receivers go.
		VStackOptions.CODE_TYPE = savedCodeType;
		unregisterReceivers();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.azstack_menu_activity_chatgroup, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The overflow and call-visitor icons are tinted by multiplying with the configured icon
		// color.
		PorterDuffColorFilter filter = new PorterDuffColorFilter(VStackUIOptions.getInstance(ChatGroupActivity.this).getIconColor(),
				PorterDuff.Mode.MULTIPLY);
		final MenuItem choiceMenuItem = menu.findItem(R.id.azstack_menu_more);
		final MenuItem backgroundItem = menu.findItem(R.id.azstack_menu_background);
		muteMenuItem = menu.findItem(R.id.azstack_mute_notification);
		favoriteMenuItem = menu.findItem(R.id.azstack_menu_favorite);
		MenuItem infoItem = menu.findItem(R.id.azstack_menu_info);

		// Each optional item is shown only when its flag is among the configured chat menu flags.
		backgroundItem.setVisible(AzStackUtils.containsInt(VStackUIOptions.getInstance(ChatGroupActivity.this).getChatMenuFlags(), 7));
		favoriteMenuItem.setVisible(AzStackUtils.containsInt(VStackUIOptions.getInstance(ChatGroupActivity.this).getChatMenuFlags(), 9));
		muteMenuItem.setVisible(AzStackUtils.containsInt(VStackUIOptions.getInstance(ChatGroupActivity.this).getChatMenuFlags(), 8));
		infoItem.setVisible(true);

		// infoItem was just made visible, so the overflow item is shown too.
		choiceMenuItem.setVisible(favoriteMenuItem.isVisible() || muteMenuItem.isVisible() || backgroundItem.isVisible() || infoItem.isVisible());
		choiceMenuItem.getIcon().setColorFilter(filter);

		if (muteMenuItem.isVisible()) {
			// A stored mute value of 1 means muted, so the item then offers to unmute.
			if (AzStackUtils.getNotificationMute(userId, 3) == 1) {
				muteMenuItem.setTitle(R.string.azstack_unmute_notification);
			} else {
				muteMenuItem.setTitle(R.string.azstack_mute_notification);
			}
		}
		if (chatMode == 4) {
			favoriteMenuItem.setVisible(false);
		}
		if (favoriteMenuItem.isVisible()) {
			try {
				// A missing conversation throws here and the catch leaves the default title.
				if (AppState.messageDao.getConversation(userId, 3).sticky == 1) {
					favoriteMenuItem.setTitle(R.string.azstack_remove_favorite_chat);
				} else {
					favoriteMenuItem.setTitle(R.string.azstack_add_favorite_chat);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			// liveSupport comes from the group title in end, which calls invalidateOptionsMenu;
			// the live_support extra shows the items even before the group loads.
			if (liveSupport || getIntent().hasExtra("live_support")) {
				MenuItem endSupportMenuItem = menu.findItem(R.id.azstack_menu_end_support);
				endSupportMenuItem.setVisible(true);

				MenuItem callVisitorItem = menu.findItem(R.id.azstack_menu_call_visitor);
				callVisitorItem.getIcon().setColorFilter(filter);
				callVisitorItem.setVisible(true);
			}
		} catch (Exception e) {
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.azstack_mute_notification) {
			// Toggles the stored mute value between 1 and 0 and sets the title to the opposite
			// action.
			if (AzStackUtils.getNotificationMute(userId, 3) == 1) {
				AzStackUtils.saveNotificationMute(userId, 3, 0);
				muteMenuItem.setTitle(R.string.azstack_mute_notification);
			} else {
				AzStackUtils.saveNotificationMute(userId, 3, 1);
				muteMenuItem.setTitle(R.string.azstack_unmute_notification);
			}
		} else if (itemId == R.id.azstack_menu_background) {
			// The background item has no action on this screen.
		} else if (itemId == android.R.id.home) {
			// Home while recording asks to cancel the recording and stays on the screen.
			if (voiceRecordFragment != null && voiceRecordFragment.isRecording()) {
				voiceRecordFragment.showCancelDialog();
			} else {
				// conversationChanged is set by every send path. It is used here so a conversation update is
				// broadcast only when this screen changed the conversation.
				if (AppState.conversationChanged) {
					BroadcastSender.sendConversationUpdate(userId, 3);
				}
				// These steps match onBackPressed: announce the conversation change, hide the
				// keyboard, ask the list to refresh, reset the flag, drop the receivers, notify
				// the back listener and finish.
				AzStackUtils.hideKeyboard(ChatGroupActivity.this);
				Intent updateConversation = new Intent(NotificationAction.UPDATE_NOTIFY.key);
				LocalBroadcastManager.getInstance(ChatGroupActivity.this).sendBroadcast(updateConversation);
				AppState.conversationChanged = false;
				// Receivers are unregistered on this exit path, in onBackPressed and in
				// onDestroy.
				unregisterReceivers();

				if (VStackClient.getInstance().getChatBackListener() != null) {
					VStackClient.getInstance().getChatBackListener().onChatBackClick(ChatGroupActivity.this);
				}
				finish();
			}
		} else if (itemId == R.id.azstack_menu_info) {
			Intent intent = new Intent(this, GroupInfoActivity.class);
			intent.putExtra("userId", userId);
			if (chatMode == 4) {
				intent.putExtra("mode", 4);
			}
			startActivity(intent);
		} else if (itemId == R.id.azstack_menu_favorite) {
			try {
				// A sticky conversation is sent 2 and any other 1, the same test that picks the
				// remove or add title. The progress dialog stays until the REFESH_FAVORITE
				// broadcast dismisses it; a missing conversation throws and shows the failure
				// toast.
				if (AppState.messageDao.getConversation(userId, 3).sticky == 1) {
					ChatPacketSender.editFavoriteConversation(userId, 2, 3);
				} else {
					ChatPacketSender.editFavoriteConversation(userId, 1, 3);
				}
				showProgressResId(R.string.azstack_loading);
			} catch (Exception e) {
				e.printStackTrace();
				AzStackUtils.showCenteredToast(this, getString(R.string.azstack_favorite_fail));
			}
		} else if (itemId == R.id.azstack_menu_end_support) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.confirm_end_support_title);
			builder.setMessage(R.string.confirm_end_support);
			builder.setNeutralButton(getString(R.string.azstack_cancel), null);
			// Both outcome buttons report to the end-support listener, true for success and false
			// for failure, and close the chat; the neutral button only dismisses.
			builder.setPositiveButton(getString(R.string.support_success), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (VStackClient.getInstance().getAzStackEndSupportListenner() != null) {
						VStackClient.getInstance().getAzStackEndSupportListenner().onEndSupport(userId, true);
					}
					finish();
				}
			});
			builder.setNegativeButton(getString(R.string.support_fail), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (VStackClient.getInstance().getAzStackEndSupportListenner() != null) {
						VStackClient.getInstance().getAzStackEndSupportListenner().onEndSupport(userId, false);
					}
					finish();
				}
			});
			builder.show();
		} else if (itemId == R.id.azstack_menu_call_visitor) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.confirm_call_visitor);
			builder.setPositiveButton(getString(R.string.azstack_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The call-visitor listener gets the group id and the chat closes.
					if (VStackClient.getInstance().getAzStackCallVisitorListenner() != null) {
						VStackClient.getInstance().getAzStackCallVisitorListenner().onCallVisitor(userId);
					}
					finish();
				}
			});
			builder.setNegativeButton(getString(R.string.azstack_cancel), null);
			builder.show();
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		// result ends true only when grantResults is non-empty and every entry is granted; the
		// loop stops at the first denial. An empty array, as from an interrupted request, leaves
		// it false.
		boolean result = false;
		if (grantResults.length > 0) {

			for (int i = 0; i < grantResults.length; i++) {
				result = grantResults[i] == PackageManager.PERMISSION_GRANTED;
				if (!result) {
					break;
				}
			}
		}
		// Request codes match those passed to requestPermissions: 1 camera, 2 gallery, 3 file, 4
		// voice, 5 draw, 6 location, 7 video.
		switch (requestCode) {
		case 1:
			if (result) {
				// Same as onAttachCameraClick: reserve a timestamp-named JPEG in the picture cache
				// and ask the camera to write there; the photo comes back as request 2.
				File photo = new File(AzStackUtils.getSubCacheDir(this, "picture"), System.currentTimeMillis() + ".jpg");
				filePath = photo.getPath();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
				startActivityForResult(intent, 2);
			}
			break;

		case 2:
			if (result) {
				Intent intent = new Intent(getBaseContext(), GunGGalleryActivity.class);
				startActivityForResult(intent, 1);
			}
			break;

		case 3:
			if (result) {
				Intent intent = new Intent(getBaseContext(), FileExplorerActivity.class);
				intent.setType("*/*");
				startActivityForResult(intent, 9);
			}
			break;

		case 4:
			if (result) {
				if (voiceRecordFragment == null) {
					// The recorder fragment is created once and reused on later opens.
					voiceRecordFragment = new VoiceRecordGroupFragment(userId, this);
				}
				FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
				tx.replace(R.id.v_voice, voiceRecordFragment);
				tx.commit();
			}
			break;

		case 5:
			if (result) {
				Intent intent = new Intent(getBaseContext(), GunDrawActivity.class);
				startActivityForResult(intent, 3);
			}
			break;

		case 6:
			if (result) {
				Intent intent = new Intent(this, SendLocationActivity.class);
				intent.putExtra("userId", userId);
				intent.putExtra("chatType", 3);
				startActivityForResult(intent, 4);
			}
			break;

		case 7:
			if (result) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
				intent.setType("video/*");
				startActivityForResult(intent, 11);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The "3_"+userId key records that this group was synced during the process. Without it a
		// sync job runs, which requests modified messages, sets the key and reloads; with it the
		// job sends seen notices and the conversation is marked read.
		if (!AppState.idByName.containsKey("3_" + userId)) {
			Object[] params = new Object[1];
			params[0] = syncConversationAction;
			new BackgroundTask(this).execute(params);
		} else {
			Object[] params = new Object[1];
			params[0] = seenAction;
			new BackgroundTask(this).execute(params);
			updateAllMessages(true);
		}

		// Sticker changes made while the screen was away trigger one rescan, then the global flag
		// is cleared.
		if (AppState.stickersChanged) {
			loadStickers();
			AppState.stickersChanged = false;
		}

		if (pendingVoiceRequest) {
			pendingVoiceRequest = false;
		}

		// Group info and the member count are refreshed on every resume.
		loadGroupInfo();
		loadGroupUsers();

		AppState.chatScreenVisible = true;
		// Set while the screen is visible and cleared in onPause. addIncomingMessage marks
		// messages read only while chatScreenVisible is true.
		AppState.openChatId = userId;
		AppState.openChatType = 3;

		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(userId);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Recorder playback and AudioPlayer are stopped when the screen goes to the background.
		if (voiceRecordFragment != null) {
			voiceRecordFragment.togglePlayback();
		}
		// Clearing the open-chat globals means addIncomingMessage no longer marks this group's
		// messages read while the screen is hidden.
		AppState.chatScreenVisible = false;
		AppState.openChatId = 0;
		AppState.openChatType = 0;
		AudioPlayer.stopCurrent();
		AudioPlayer.resetPending();
		if (messageAdapter != null) {
			AudioPlayer.releasePlayerAsync();
		}
		// Marks everything read once more on leaving, without touching notifications.
		updateAllMessages(false);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls, such as the live_support check in the menu, see
		// the new extras.
		setIntent(intent);
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// A new intent without file_path clears filePath; group info and the list are then
			// reloaded for the possibly different userId.
			filePath = extras.getString("file_path", null);
			userId = extras.getInt("userId");
		}

		loadGroupInfo();
		loadMessages(false);
	}

	@Override
	public void onBackPressed() {
		// Back first cancels a running recording, then closes an open keyboardWidget, and leaves
		// the chat only when neither applies.
		if (voiceRecordFragment != null && voiceRecordFragment.isRecording()) {
			voiceRecordFragment.showCancelDialog();
		} else if (keyboardWidget.opened) {
			keyboardWidget.close();
		} else {
			if (AppState.conversationChanged) {
				BroadcastSender.sendConversationUpdate(userId, 3);
			}
			AzStackUtils.hideKeyboard(ChatGroupActivity.this);

			Intent updateConversation = new Intent(NotificationAction.UPDATE_NOTIFY.key);
			LocalBroadcastManager.getInstance(this).sendBroadcast(updateConversation);
			AppState.conversationChanged = false;

			unregisterReceivers();
			if (VStackClient.getInstance().getChatBackListener() != null) {
				VStackClient.getInstance().getChatBackListener().onChatBackClick(this);
			}
			finish();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the fields that onCreate reads back when it finds no intent extras.
		outState.putInt("userId", userId);
		outState.putString("fullname", fullname);
		outState.putInt("sex", sex);
		outState.putString("avatar", avatar);
		outState.putString("file_path", filePath);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		IMMessage imMessage = null;
		// Results are handled only on RESULT_OK. A cancelled camera capture (request 2) deletes the
		// file at filePath instead.
		if (resultCode == RESULT_OK) {
			// The codes started from this screen are 1 gallery, 2 camera, 3 drawing, 4 location, 9
			// file picker and 11 video.
			switch (requestCode) {
			case 1:
				try {
					List<GalleryImage> lsPhoto = new ArrayList<>();
					lsPhoto = (List<GalleryImage>) data.getSerializableExtra("listImageSelected");
					// Each selected image is decoded with its orientation applied, re-encoded as
					// JPEG at quality 70 into a new timestamp-named cache file and sent as a photo
					// under its original name. Undecodable images are skipped, and an exception
					// ends the loop.
					for (GalleryImage item : lsPhoto) {
						String itemPath = item.path;
						String itemName = item.name;

						Bitmap bitmap = BitmapLoader.loadOriented(itemPath);
						if (bitmap == null) {
							continue;
						}
						File photo = new File(AzStackUtils.getSubCacheDir(this, "picture"), System.currentTimeMillis() + ".jpg");
						filePath = photo.getPath();
						FileOutputStream fileOutputStream = new FileOutputStream(photo);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
						fileOutputStream.flush();
						fileOutputStream.close();
						sendMediaMessage(filePath, itemName, 1, 3, null);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				break;
			case 3:
				DrawResult gunDraw = new DrawResult();
				gunDraw = (DrawResult) data.getSerializableExtra("image");
				// A drawing is sent as a photo (types 1 and 3) straight from the path DrawResult
				// gives.
				sendMediaMessage(gunDraw.path, gunDraw.name, 1, 3, null);
				break;

			case 2:
				try {
					// The camera wrote to filePath; the image is re-encoded in place with its
					// orientation applied, at JPEG quality 70.
					Bitmap bitmap = BitmapLoader.loadOriented(filePath);

					FileOutputStream fileOutputStream = new FileOutputStream(filePath);
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
						fileOutputStream.flush();
					} finally {
						fileOutputStream.close();
					}
					String filename = "";
					if (filePath != null) {
						// The display name is the last path segment, e.g. /cache/picture/123.jpg
						// gives 123.jpg.
						String[] temp = filePath.split("/");
						if (temp != null && temp.length > 0) {
							filename = temp[temp.length - 1];
						}
					}
					sendMediaMessage(filePath, filename, 1, 3, null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;

			case 4:
				AppState.conversationChanged = true;

				// The location screen returns a ready message; it is listed first and sent
				// afterwards.
				imMessage = data.getParcelableExtra("message");
				if (messages != null) {
					messages.add(imMessage);
				}
				removeUnreadMarker();
				// A size of 1 means the list was empty before, so the date headers around this
				// first message are built now.
				if (messages.size() == 1) {
					messages = AzStackUtils.insertDateHeaders(messages, lastReadTime);
				}
				if (messageListView != null && messageAdapter != null) {
					messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					messageAdapter.setMessages(messages);
					if (messages.size() > 0) {
						noMessagesView.setVisibility(View.GONE);
					} else {
						noMessagesView.setVisibility(View.VISIBLE);
					}
					// Jumping to the end 200 ms later lets the refreshed list report its new count
					// first.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							messageListView.setSelection(messageListView.getCount());
						}
					}, 200L);

				}
				// The location is shown first and then sent under the group's name, or under the
				// screen's name while group is not loaded yet.
				ChatPacketSender.sendGroupLocationMessage(imMessage, group != null ? group.name : fullname);
				break;

			case 5:
				AppState.conversationChanged = true;
				IMMessage audioMessage = data.getParcelableExtra("message");
				if (audioMessage != null) {
					// With a duration of 1 the listed object is replaced by the stored row, loaded
					// again by messageId.
					if (audioMessage.duration == 1) {
						audioMessage = AppState.messageDao.getMessageById(String.valueOf(audioMessage.messageId));
					}
					if (messages != null) {
						messages.add(audioMessage);
					}
					if (messages.size() == 1) {
						messages = AzStackUtils.insertDateHeaders(messages, lastReadTime);
					}
					if (messageListView != null && messageAdapter != null) {
						messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
						messageAdapter.setMessages(messages);
						if (messages.size() > 0) {
							noMessagesView.setVisibility(View.GONE);
						} else {
							noMessagesView.setVisibility(View.VISIBLE);
						}
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								messageListView.setSelection(messageListView.getCount());
							}
						}, 200L);

					}
					saveAudioMessage(audioMessage);
				}
				break;

			case 9:
				if (resultCode == RESULT_OK) {
					try {
						String myPath = data.getStringExtra("path");
						String myfile = myPath.substring(myPath.lastIndexOf("/") + 1);
						// Files go out with types 8 and 14, which makes sendMediaMessage put the
						// file name in content.
						sendMediaMessage(myPath, myfile, 8, 14, null);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				break;

			case 10:
				if (resultCode == RESULT_OK) {
					String myPath = data.getStringExtra("path");
					try {
						// Request 10 re-encodes the image at the returned path into a new cache
						// JPEG; a decode or write failure shows the invalid-format toast and sends
						// nothing.
						Bitmap bitmap = BitmapLoader.loadOriented(myPath);

						File photo = new File(AzStackUtils.getSubCacheDir(this, "picture"), System.currentTimeMillis() + ".jpg");
						filePath = photo.getPath();
						FileOutputStream fileOutputStream = new FileOutputStream(photo);
						try {
							bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
							fileOutputStream.flush();
						} finally {
							fileOutputStream.close();
						}
					} catch (Exception ex) {
						Toast.makeText(this, getString(R.string.azstack_invalid_file_format), Toast.LENGTH_LONG).show();
						ex.printStackTrace();
						break;
					}

					String filename = "";
					if (filePath != null) {
						String[] temp = filePath.split("/");
						if (temp != null && temp.length > 0) {
							filename = temp[temp.length - 1];
						}
					}

					sendMediaMessage(filePath, filename, 1, 3, null);
				}
				break;
			case 11:
				try {
					// The picked video's content Uri is resolved to a file path through its DATA
					// column; only the first row is read.
					Uri mediaUri = data.getData();
					mediaUri.getPath();
					String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATA };
					CursorLoader loader = new CursorLoader(this, mediaUri, proj, null, null, null);

					Cursor cursor = loader.loadInBackground();
					String realPath;
					try {
						int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();

						realPath = cursor.getString(columnIndex);
					} finally {
						cursor.close();
					}
					String fileName = realPath.substring(realPath.lastIndexOf("/") + 1);
					// A MINI_KIND thumbnail of the video is saved as PNG in the picture cache, and
					// PNG ignores the quality argument. The video goes out with types 9 and 22,
					// with the thumbnail path as the fifth argument.
					Bitmap thumb = ThumbnailUtils.createVideoThumbnail(realPath, MediaStore.Video.Thumbnails.MINI_KIND);
					File photo = new File(AzStackUtils.getSubCacheDir(this, "picture"), System.currentTimeMillis() + ".png");
					filePath = photo.getPath();
					FileOutputStream fileOutputStream = new FileOutputStream(photo);
					try {
						thumb.compress(Bitmap.CompressFormat.PNG, 70, fileOutputStream);
						fileOutputStream.flush();
					} finally {
						fileOutputStream.close();
					}

					sendMediaMessage(realPath, fileName, 9, 22, filePath);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			default:
				break;
			}
		} else if (requestCode == 2) {
			// A cancelled or failed capture leaves the reserved file unused, so it is deleted.
			AzStackUtils.deleteImageFile(this, filePath);
		}
	}

	/**
	 * Lists an outgoing file message at once and queues saveFileAction to store it and start the
	 * upload. msgType is the message type: 3 for photos, whose width and height are read from the
	 * file, 14 for files and 22 for videos, whose content is the file name. thumb, when given,
	 * goes into extra and its upload is started before the file's.
	 */
	private void sendMediaMessage(String filePath, String filename, int type, int msgType, String thumb) {
		// Non-members get a toast and nothing is listed; a group that is not loaded yet does not
		// block the send.
		if (group != null && !group.isNormal()) {
			AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_not_member_of_group));
			return;
		}
		AppState.conversationChanged = true;
		// The sequence is a process-wide local id; removeMessageById and the cancel action find
		// messages by it.
		int sequence = ++AppState.localMessageId;
		Date now = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String time = formatter.format(now);
		String message = msgType == 3 ? getString(R.string.azstack_photo_message) : "";
		IMMessage imMessage = new IMMessage(AppState.currentUserId, userId, message, time, msgType, 3);
		imMessage.sequence = sequence;
		imMessage.duration = 6;
		imMessage.setState(1);
		imMessage.fileName = filePath;
		imMessage.mimeType = DateHelper.formatHourMinute(now);
		imMessage.width = AppState.currentUserId;
		imMessage.sendStatus = 2;
		imMessage.time = now.getTime();

		if (msgType == 3) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inJustDecodeBounds reads only the size without loading pixels; url and thumbUrl then
			// hold width and height as text.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			imMessage.url = "" + options.outWidth;
			imMessage.thumbUrl = "" + options.outHeight;
		}
		if (thumb != null && thumb.length() > 0) {
			imMessage.extra = thumb;
		} else {
			imMessage.extra = "";
		}
		// orientation holds the file size in whole KB, e.g. 2,600 bytes gives 2; a missing file
		// has length 0 and gives 0.
		imMessage.orientation = (int) (new File(filePath).length() / 1024.0);

		if (msgType == 14 || msgType == 22) {
			imMessage.content = filename;
		}

		if (messages != null) {
			messages.add(imMessage);
		}
		removeUnreadMarker();
		if (messages.size() == 1) {
			messages = AzStackUtils.insertDateHeaders(messages, lastReadTime);
		}

		if (messageListView != null && messageAdapter != null) {
			messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			messageAdapter.setMessages(messages);
			if (messages.size() > 0) {
				noMessagesView.setVisibility(View.GONE);
			} else {
				noMessagesView.setVisibility(View.VISIBLE);
			}
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					messageListView.setSelection(messageListView.getCount());
				}
			}, 200L);
		}

		// The save job reads the message, path, msgType and thumb from slots 1, 2, 5 and 6; type
		// and filename ride along in 3 and 4.
		Object[] params = new Object[7];
		params[0] = saveFileAction;
		params[1] = imMessage;
		params[2] = filePath;
		params[3] = type;
		params[4] = filename;
		params[5] = msgType;
		params[6] = thumb;

		new BackgroundTask(ChatGroupActivity.this).execute(params);
	}

	/**
	 * Removes the receivers registered in onCreate. It can run twice, on back or home and again in
	 * onDestroy: the second time Context.unregisterReceiver throws for the connectivity receiver,
	 * the catch absorbs it, and the local receivers after it were already removed by the first
	 * run.
	 */
	private void unregisterReceivers() {
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(messageIncomeReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(messageSentReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(messageDeliverReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(makeCallReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(loadStickerReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteStickerReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelMessageReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(renameGroupReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(presenceReceiver);
			unregisterReceiver(connectivityReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(groupTypingReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(leaveGroupReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteMessageReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(inviteNotifyReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadCompleteReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(updateInfoReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(authenticateReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(favoriteRefreshReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(onePageMessageReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(groupInfoReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(joinGroupReceiver);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Removes a row and also deletes the message on the server.
	 */
	private void removeMessageAt(int index) {
		removeMessage(index, true);
	}

	/**
	 * Searches from the newest end and removes only the first message with this sequence.
	 * Incoming deletions do not notify the server.
	 */
	private void removeMessageById(int messageId) {
		for (int i = messages.size() - 1; i >= 0; i--) {
			if (messages.get(i).sequence == messageId) {
				removeMessage(i, false);
				break;
			}
		}
	}

	/**
	 * Removes one row, its stored message and any upload record, tidies the date headers and
	 * rewrites the conversation preview from whatever message is now last. With notifyServer false
	 * the delete stays local.
	 */
	private void removeMessage(int position, boolean notifyServer) {
		IMMessage message = messages.get(position);
		if (notifyServer) {
			ChatPacketSender.deleteCloudMessage(userId, message.sequence, 3, message.width);
		}
		int type = message.type;
		int peerId;
		// For the listed types the conversation is looked up by receiverId, for all other types by
		// senderId.
		if (type != 1 && type != 18 && type != 3 && type != 5 && type != 9 && type != 7 && type != 14 && type != 22) {
			peerId = message.senderId;
		} else {
			peerId = message.receiverId;
		}
		int messageId = message.messageId;

		// date header items (type 0) only live in the list
		if (message.type != 0) {
			AppState.messageDao.deleteMessage(messageId);
			messages.remove(position);
			// If the removed message was its day's only one, its header now sits next to the
			// following header and is dropped. Example: [H, A, H, B] minus A at 1 gives [H, H, B];
			// 1 is below 2 and entries 0 and 1 are both headers, so entry 0 goes, leaving [H, B].
			if (position > 0 && position < messages.size() - 1) {
				if (messages.get(position - 1).type == 0 && messages.get(position).type == 0) {
					messages.remove(position - 1);
				}
			}
			// priority holds the id of the upload's sync record, set by the file and voice send
			// paths.
			int priority = message.priority;
			if (priority > 0) {
				AppState.messageDao.deleteSyncRecord(priority);
			}
		}

		// Headers left at the end with no message after them are trimmed, e.g. [A, H] becomes [A].
		int lastLatestPosition = messages.size();
		if (lastLatestPosition > 0) {
			for (int i = lastLatestPosition - 1; i >= 0; i--) {
				if (messages.get(i).type == 0) {
					messages.remove(i);
				} else {
					break;
				}
			}
			lastLatestPosition = messages.size();
			if (lastLatestPosition > 0) {
				IMMessage latestMessage = messages.get(lastLatestPosition - 1);
				String lastSavedContent;
				// Picks the preview text by type: content for text-like types, a fixed label for
				// photos, voice and stickers, and empty text for anything else.
				switch (latestMessage.type) {
				case 1:
				case 2:
				case 18:
				case 19:
					lastSavedContent = latestMessage.content;
					break;
				case 3:
				case 4:
				case 11:
					lastSavedContent = getString(R.string.azstack_photo_message);
					break;
				case 5:
				case 6:
					lastSavedContent = latestMessage.content;
					break;
				case 7:
				case 8:
				case 12:
					lastSavedContent = getString(R.string.azstack_voice_msg);
					break;
				case 9:
				case 10:
					lastSavedContent = getString(R.string.azstack_emotion);
					break;
				case 14:
				case 15:
					lastSavedContent = latestMessage.content;
					break;
				default:
					lastSavedContent = "";
					break;
				}
				int status;
				// Own messages get the user's name as prefix and status 1; others get the sender's
				// name through contactsById and status 2.
				if (latestMessage.senderId == AppState.currentUserId) {
					lastSavedContent = myContact.getPinyin() + ": " + lastSavedContent;
					status = 1;
				} else {
					AzContact contact = contactsById.get(latestMessage.width);
					if (contact != null && contact.getPinyin() != null) {
						lastSavedContent = contact.getPinyin() + ": " + lastSavedContent;
					}
					status = 2;
				}
				final Conversation conversation = AppState.messageDao.getConversation(peerId, 3);
				if (conversation != null) {
					conversation.lastContent = lastSavedContent;
					// Fields are filled as in the save jobs of doWork: count is the duration,
					// draft the localPath, unread the type, top the message id, icon the group
					// name and title the avatar.
					conversation.count = latestMessage.duration;
					conversation.draft = latestMessage.localPath;
					conversation.unread = latestMessage.type;
					conversation.unreadCount = 3;
					conversation.top = latestMessage.messageId;
					conversation.status = status;
					conversation.remark = AzStackUtils.formatConversationDate(latestMessage.localPath, this);
					conversation.icon = fullname;
					conversation.title = avatar;
					AppState.messageDao.updateConversation(conversation);
				}

			} else {
				// With no message left the conversation itself is deleted.
				AppState.messageDao.deleteConversation(peerId);
			}
			// NORMAL transcript mode keeps the list from jumping to the end after a delete.
			messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
			messageAdapter.setMessages(messages);
		}
		// Sent even when only a header row was removed.
		BroadcastSender.sendConversationUpdate(userId, 3);
	}

	/**
	 * Queues the job that marks this group's messages and conversation read; showNotification lets
	 * it refresh or cancel the notification.
	 */
	private void updateAllMessages(boolean showNotification) {
		Object[] params = new Object[2];
		params[0] = updateAllMessageAction;
		params[1] = showNotification;
		new BackgroundTask(this).execute(params);
	}

	/**
	 * Runs inside doWork. Sends one seen packet for all unread messages, using the time of the
	 * first; with none unread nothing is sent.
	 */
	final void seenMessage() {
		List<IMMessage> messagesUnread = AppState.messageDao.getUnreadMessages(userId);
		AzStackUtils.prepare();
		if (messagesUnread.size() > 0) {
			ChatPacketSender.sendSeenMessages(messagesUnread, userId, messagesUnread.get(0).time, 3);
		}
	}

	/**
	 * Filled by the getMessageAction job and copied into messages by showMessages; an empty load
	 * leaves the shown list as it was.
	 */
	private List<IMMessage> cachedMessages = new ArrayList<>();

	private void loadMessages(boolean isScrollingUp) {
		Object[] params = new Object[2];
		params[0] = getMessageAction;
		params[1] = isScrollingUp;
		new BackgroundTask(this).execute(params);
	}

	/**
	 * Applies a finished load. The first call creates the adapter and jumps to the end; later
	 * calls only swap the data.
	 */
	private void showMessages(boolean isScrollingUp) {
		if (cachedMessages != null && cachedMessages.size() > 0) {
			messages = new ArrayList<IMMessage>(cachedMessages);
		}

		if (messageAdapter == null) {
			messageAdapter = new MessageListAdapter(this, messages);
			messageListView.setAdapter(messageAdapter);
			messageListView.setSelection(messageListView.getCount());
		} else {
			messageAdapter.setMessages(messages);
		}
		messageListView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		if (messages.size() > 0) {
			// With lastReadTime set, the list scrolls to the unread marker 200 ms later. Otherwise
			// only loads with isScrollingUp true jump to the end, so the first load stays where
			// the adapter setup placed it.
			if (lastReadTime > 0L) {
				// scroll to the unread marker (type 21)
				for (IMMessage msg : messages) {
					if (msg.type == 21) {
						final int position = messages.indexOf(msg);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								messageListView.setSelection(position);
							}
						}, 200L);

						break;
					}
				}
			} else {
				if (isScrollingUp) {
					messageListView.postDelayed(new Runnable() {
						@Override
						public void run() {
							messageListView.setSelection(messageListView.getCount());
						}
					}, 200L);
				}
			}
			noMessagesView.setVisibility(View.GONE);
		} else {
			noMessagesView.setVisibility(View.VISIBLE);
		}
	}

	final void updateMemberCount() {
		if (group != null) {
			// More than one member gives the plural label, exactly one the singular, and 0 or less
			// clears the subtitle; e.g. size 5 shows 5 followed by the members label.
			if (group.size > 1) {
				setSubtitle3(group.size + " " + getString(R.string.azstack_members));
			} else if (group.size == 1) {
				setSubtitle3(group.size + " " + getString(R.string.azstack_member));
			} else {
				setSubtitle3("");
			}
		}
	}

	final void loadGroupInfo() {
		Object[] params = new Object[1];
		params[0] = getGroupInfoAction;
		new BackgroundTask(this).execute(params);
	}

	/**
	 * Prepends the page of messages before the current first one, keeps the previously first
	 * message in place, and asks the server for the conversation's changed messages.
	 */
	private void loadOlderMessages() {
		int selection = 0;
		String localPath = "";
		int index = 0;
		int peerId;
		// The first real message, not a header, is the paging anchor: its localPath and peerId
		// select the older page. With no such message the query gets peerId 0 and an empty
		// localPath.
		while (true) {
			if (index >= messages.size()) {
				peerId = 0;
				break;
			}
			IMMessage message = messages.get(index);
			if (message.type != 0) {
				localPath = message.localPath;
				peerId = message.peerId;
				break;
			}
			index++;
		}
		// minMessageTime remembers the old first row so the restore step below can find where it
		// moved.
		if (messages.size() > 0)
			minMessageTime = messages.get(0).time;
		else
			minMessageTime = 999999999999999999L;
		List<IMMessage> olderMessages = AppState.messageDao.getOlderMessages(peerId, localPath);
		if (olderMessages.size() > 0) {
			// The page is reversed before it is prepended, the same way the full load reverses
			// getMessages.
			Collections.reverse(olderMessages);
			messages.addAll(0, olderMessages);
			// All headers are stripped and rebuilt over the merged list, so a day spanning the old
			// boundary ends up with one header.
			for (int n = messages.size() - 1; n >= 0; n--) {
				if (messages.get(n).type == 0)
					messages.remove(n);
			}
			messages = AzStackUtils.insertDateHeaders(messages, lastReadTime);
			// NORMAL mode stops the refresh from jumping to the end; the old first row is then
			// selected so the view stays where the user was.
			messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
			messageAdapter.setMessages(messages);
			if (messages.size() > 0)
				noMessagesView.setVisibility(View.GONE);
			else
				noMessagesView.setVisibility(View.VISIBLE);
			// Counts leading entries older than minMessageTime. Example: prepended times 1000, 2000
			// and 3000 ahead of an old first entry at 5000 give selection 3.
			for (IMMessage message : messages) {
				if (message.time >= minMessageTime)
					break;
				selection++;
			}
			messageListView.setSelection(selection);
		}
		loadingView.setVisibility(View.GONE);
		// Without a stored conversation no sync request is sent.
		Conversation conversation = AppState.messageDao.getConversation(userId, 3);
		if (conversation != null) {
			// syncCounter is post-incremented, so each request carries a new value.
			ChatPacketSender.requestModifiedMessages(syncCounter++, conversation.peerId, conversation.unreadCount, syncTime);
		}
	}

	/**
	 * The job does nothing in doWork; its end only refreshes the member count from the loaded
	 * group.
	 */
	final void loadGroupUsers() {
		Object[] params = new Object[1];
		params[0] = getGroupUserAction;
		new BackgroundTask(this).execute(params);
	}

	final void loadStickers() {
		Object[] params = new Object[1];
		params[0] = loadStickerAction;
		new BackgroundTask(this).execute(params);
	}

	/**
	 * Lists a sticker message at once and queues saveStickerAction to store and send it. errorCode
	 * keeps the sticker set id (rank) and title the file name, which onCardClick reads back to
	 * resend.
	 */
	private void sendEmotion(SortableContact item) {
		// Requires a loaded group; non-members get a toast and nothing is listed.
		if (!group.isNormal()) {
			AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_not_member_of_group));
			return;
		}
		AppState.conversationChanged = true;
		Date now = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String time = formatter.format(now);
		IMMessage message = new IMMessage(AppState.currentUserId, userId, getString(R.string.azstack_emotion), time, 9, 3);
		message.sequence = ++AppState.localMessageId;
		message.duration = 1;
		message.setState(1);
		message.mimeType = DateHelper.formatHourMinute(now);
		message.errorCode = item.rank;
		message.title = item.sortName;
		message.width = AppState.currentUserId;
		message.time = now.getTime();
		if (item.rank == 1) {
			message.fileName = "assets://01/" + message.title;
		} else {
			message.fileName = "file://" + AppState.currentUsername + "/" + item.rank + "/" + item.sortName;
		}

		messages.add(message);
		removeUnreadMarker();
		if (messages.size() == 1) {
			messages = AzStackUtils.insertDateHeaders(messages, lastReadTime);
		}
		messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		messageAdapter.setMessages(messages);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				messageListView.setSelection(messageListView.getCount());
			}
		}, 200L);

		int type = item.rank;
		String name = item.sortName;

		Object[] params = new Object[4];
		params[0] = saveStickerAction;
		params[1] = message;
		params[2] = type;
		params[3] = name;
		new BackgroundTask(this).execute(params);
	}

	/**
	 * Lists a text message and queues saveMessageAction, which stores it and sends the packet.
	 * Membership is checked by the caller, not here.
	 */
	private void sendTextMessage(String message) {
		int sequence = ++AppState.localMessageId;
		int peerId = userId;
		Date now = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String time = formatter.format(now);
		IMMessage imMessage = new IMMessage(AppState.currentUserId, peerId, message, time, 1, 3);
		imMessage.remoteUrl = "";
		imMessage.sequence = sequence;
		imMessage.setState(1);
		imMessage.duration = 1;
		imMessage.mimeType = DateHelper.formatHourMinute(now);
		imMessage.width = AppState.currentUserId;
		imMessage.time = now.getTime();
		imMessage.senderId = AppState.currentUserId;
		messages.add(imMessage);
		removeUnreadMarker();
		if (messages.size() == 1) {
			messages = AzStackUtils.insertDateHeaders(messages, lastReadTime);
		}
		// When the new message's date prefix differs from the row before it, the headers are
		// rebuilt so the new day gets its own.
		if (messages.size() > 0) {
			IMMessage prev1 = messages.get(messages.size() - 1);
			IMMessage prev2 = messages.get(messages.size() - 2);
			if (!DateHelper.isSamePrefix(prev1.localPath, prev2.localPath)) {
				messages = AzStackUtils.insertDateHeaders(messages, lastReadTime);
			}
		}
		messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		messageAdapter.setMessages(messages);
		messageListView.setSelection(messageListView.getCount());
		// Clearing the input fires the text watcher, which puts the voice icon back.
		inputEditText.setText("");
		if (messages.size() > 0) {
			noMessagesView.setVisibility(View.GONE);
		} else {
			noMessagesView.setVisibility(View.VISIBLE);
		}
		// The job gets the same object that is in the list, so ids set there also appear on the
		// listed row.
		Object[] params = new Object[2];
		params[0] = saveMessageAction;
		params[1] = imMessage;
		new BackgroundTask(this).execute(params);
	}

	/**
	 * Queues storing an already recorded voice message; that job starts no packet and no upload.
	 */
	private void saveAudioMessage(IMMessage message) {
		Object[] params = new Object[2];
		params[0] = saveAudioAction;
		params[1] = message;
		new BackgroundTask(this).execute(params);
	}

	/**
	 * Queues the local cancel: messageId is the message's sequence and peerId the group id; end
	 * closes the progress dialog.
	 */
	private void cancelMessage(int messageId, int peerId) {
		Object[] params = new Object[3];
		params[0] = cancelMessageAction;
		params[1] = messageId;
		params[2] = peerId;
		new BackgroundTask(this).execute(params);
	}

	@Override
	public void start() {

	}

	/**
	 * Does the storage and network side of every job, chosen by the action string in params[0];
	 * the matching branch of end updates the views afterwards. Work that must touch views from
	 * here is posted through handler, as the sync branch does.
	 */
	@Override
	public void doWork(Object... params) {
		String action = (String) params[0];
		if (action.equals(updateAllMessageAction)) {
			boolean showNotification = (Boolean) params[1];
			// Marks every message of this group and the conversation read.
			AppState.messageDao.markMessagesReadWithUser(userId);
			AppState.messageDao.markConversationRead(userId, 3);

			if (showNotification) {
				// With a home intent configured the conversation notification is rebuilt, but only
				// while the is_notification_cancel preference is true; without one, this chat's
				// notification is cancelled.
				if (VStackClient.getInstance().getHomeIntent() != null) {
					if (PreferenceUtil.getBoolean("com.azstack.is_notification_cancel")) {
						NotificationHelper.showConversationNotification(ChatGroupActivity.this, null, true, false);
					}
				} else {
					((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(userId);
				}
			}
		} else if (action.equals(updateMessageAction)) {
			IMMessage msg = (IMMessage) params[1];
			// Stores the read state set in addIncomingMessage and marks the conversation of
			// msg.senderId, the group for incoming messages, as read.
			AppState.messageDao.updateMessage(msg);
			AppState.messageDao.markConversationRead(msg.senderId, 3);
		} else if (action.equals(getMessageAction)) {
			// AppState.currentUsername doubles as the sticker cache folder path; sendEmotion and
			// saveStickerAction build sticker paths from it.
			if (AppState.currentUsername == null) {
				AppState.currentUsername = AzStackUtils.getSubCacheDir(ChatGroupActivity.this, ".sticker").getAbsolutePath();
			}
			// The stored messages are reversed and wrapped with date headers here, then
			// showMessages picks them up in end.
			cachedMessages = AppState.messageDao.getMessages(userId, 3);
			Collections.reverse(cachedMessages);
			cachedMessages = AzStackUtils.insertDateHeaders(cachedMessages, lastReadTime);
		} else if (action.equals(getGroupInfoAction)) {
			group = AppState.contactDao.getGroup(userId);
		} else if (action.equals(getGroupUserAction)) {
			// nothing to load in the background, members are shown in end()
		} else if (action.equals(loadStickerAction)) {
			// Fresh collections are built on every scan and handed to new adapters in end.
			stickerGroups = new HashMap<>();
			stickerUrls = new ArrayList<>();
			stickerUrls.add("drawable://" + R.drawable.azstack_st_07);
			List<SortableContact> defaultGroupEmotion = new ArrayList<>();
			for (int i = 1; i <= StickerResources.stickerIdsSmall.length; i++) {
				SortableContact item = new SortableContact();
				item.rank = 1;
				// Built-in names are zero-padded to three digits: i = 7 gives 007.png and i = 12
				// gives 012.png; phone holds the drawable URI used to show it.
				if (i < 10) {
					item.sortName = "00" + i + ".png";
				} else {
					item.sortName = "0" + i + ".png";
				}
				item.path = item.sortName;
				item.phone = "drawable://" + StickerResources.stickerIdsSmall[i - 1];
				defaultGroupEmotion.add(item);
			}
			stickerGroups.put(0, defaultGroupEmotion);
			// Each subfolder named by a number, other than 01, that holds files becomes the next
			// tab. index rises only for such folders, so each stickerGroups key matches its icon's
			// position in stickerUrls. Folder order follows listFiles, which does not sort.
			File[] ids = AzStackUtils.getSubCacheDir(ChatGroupActivity.this, ".sticker").listFiles();
			if (ids != null && ids.length > 0) {
				int index = 0;
				for (File f : ids) {
					if (f.isDirectory() && f.getName() != null && !f.getName().equals("01")) {

						String[] files = f.list();
						int id;
						try {
							id = Integer.parseInt(f.getName());
						} catch (Exception ex) {
							continue;
						}
						if (files != null && files.length > 0) {
							index++;
							stickerUrls.add("file://" + f.getAbsolutePath() + "/icon.png");
							List<SortableContact> groupEmotion = new ArrayList<>();
							for (int i = 0; i < files.length; i++) {
								String name = files[i];
								// icon.png is the tab icon, not a sticker; only the other .png
								// files are listed.
								if (!name.equals("icon.png") && name.endsWith(".png")) {
									SortableContact item = new SortableContact();
									item.rank = id;
									item.sortName = name;
									item.path = name;
									item.phone = "file://" + f.getAbsolutePath() + "/" + item.path;
									groupEmotion.add(item);
									Collections.sort(groupEmotion);
								}
							}
							stickerGroups.put(index, groupEmotion);
						}
					}
				}
			}
		} else if (action.equals(cancelMessageAction)) {
			// params[1] is the message's sequence and params[2] the group id, as queued by
			// cancelMessage.
			int messageId = (Integer) params[1];
			int peerId = (Integer) params[2];
			IMMessage message = AppState.messageDao.getMessage(messageId, peerId);
			AppState.messageDao.deleteMessagesBetween(peerId, messageId);
			// mark the conversation deleted when the cancelled message is its latest one
			String lastSavedContent = message.localPath;
			Conversation existed = AppState.messageDao.getConversation(peerId, 3);
			// draft holds the localPath of the conversation's latest message, as the save branches
			// set it, so a string compareTo of 0 or more means the cancelled message is at or
			// after it.
			if (lastSavedContent.compareTo(existed.draft) >= 0) {
				AppState.messageDao.markConversationDeleted(existed);
			}
			int type = message.type;
			// Photo and voice messages (types 3 and 7) also lose their local file.
			if (type == 3 || type == 7) {
				AzStackUtils.deleteFile(message.fileName);
			}

			BroadcastSender.sendConversationUpdate(userId, 3);
		} else if (action.equals(saveMessageAction)) {
			IMMessage message = (IMMessage) params[1];
			// The conversation is found by the message's receiverId, the group. Its type field
			// serves as the conversation id that links the message; a new conversation gets the id
			// returned by insertConversation.
			Conversation conversation = AppState.messageDao.getConversation(message.receiverId, 3);

			boolean isConversationExisted;
			int conversationId = 0;
			if (conversation != null) {
				conversationId = conversation.type;
				isConversationExisted = true;
			} else {
				conversation = new Conversation();
				isConversationExisted = false;
			}

			conversation.peerId = message.receiverId;
			conversation.lastContent = myContact.getPinyin() + ": " + message.content;
			conversation.draft = message.localPath;
			conversation.unread = 1;
			conversation.unreadCount = 3;
			conversation.top = message.sequence;
			conversation.status = 1;
			conversation.remark = AzStackUtils.formatConversationDate(message.localPath, this);
			conversation.icon = fullname;
			conversation.title = avatar;
			conversation.count = message.duration;

			if (isConversationExisted) {
				AppState.messageDao.updateConversation(conversation);
			} else {
				conversationId = AppState.messageDao.insertConversation(conversation);
			}
			message.peerId = conversationId;
			// messageId is the new row id. Because this object is also in messages, the listed row
			// gets it too, and updateMessageAdapter matches on it to skip the copy a sent
			// broadcast brings.
			message.messageId = AppState.messageDao.insertMessage(message);
			ContactGroup currentGroup = group;
			// The packet carries the group's name, or fullname while group is still null.
			ChatPacketSender.sendGroupTextMessage(message, currentGroup != null ? currentGroup.name : fullname);
		} else if (action.equals(saveFileAction)) {
			IMMessage message = (IMMessage) params[1];
			String path = (String) params[2];
			int msgType = (Integer) params[5];
			String thumbPath = (String) params[6];

			Conversation conversation = AppState.messageDao.getConversation(userId, 3);

			boolean isConversationExisted = false;
			int conversationId = 0;
			if (conversation != null) {
				conversationId = conversation.type;
				isConversationExisted = true;
			} else {
				conversation = new Conversation();
			}

			conversation.peerId = message.receiverId;
			conversation.lastContent = myContact.getPinyin() + ": " + getString(R.string.azstack_file_message);
			conversation.draft = message.localPath;
			conversation.unread = msgType;
			conversation.unreadCount = 3;
			conversation.top = message.sequence;
			conversation.status = 1;
			conversation.remark = AzStackUtils.formatConversationDate(message.localPath, this);
			conversation.icon = fullname;
			conversation.title = avatar;
			conversation.count = 1;

			if (isConversationExisted) {
				AppState.messageDao.updateConversation(conversation);
			} else {
				conversationId = AppState.messageDao.insertConversation(conversation);
			}

			// Sizes are in whole KB, e.g. a 3,000-byte file gives 2.
			int size = (int) (new File(path).length() / 1024.0);

			// the sync record tracks the upload until it finishes
			SyncRecord syncRecord = new SyncRecord();
			syncRecord.count = size;
			syncRecord.retryCount = 0;
			syncRecord.payload = path;
			String checksum = "";
			if (path != null) {
				String[] temp = path.split("/");
				if (temp != null && temp.length > 0) {
					// checksum holds the file's name, the last path segment.
					checksum = temp[temp.length - 1];
				}
			}
			syncRecord.checksum = checksum;
			// The sync record id goes into priority, then the message id into the record's
			// timestamp and the record is saved again, so both point at each other before the
			// upload starts.
			message.priority = AppState.messageDao.insertSyncRecord(syncRecord);

			message.peerId = conversationId;
			syncRecord.timestamp = message.messageId = AppState.messageDao.insertMessage(message);
			AppState.messageDao.updateSyncRecord(syncRecord);
			message.fileName = path;
			message.extra = thumbPath;
			// The message and its upload tasks are cached under its sequence.
			MessageCache.Holder.getInstance().putMessage(message.sequence, message);

			// On Honeycomb and later the file upload runs on the thread pool; below that it uses
			// execute(), while the thumbnail upload uses the pool on both.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (thumbPath != null && thumbPath.length() > 0) {
					UploadTask thumbtask = new UploadTask(message.sequence, path, message.receiverId, syncRecord, thumbPath);
					thumbtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					TaskCache.Holder.getInstance().putTask(message.sequence, thumbtask);
				}

				FileUploadTask task = new FileUploadTask(message.sequence, path, message.receiverId, syncRecord);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				TaskCache.Holder.getInstance().putTask(message.sequence, task);
			} else {
				if (thumbPath != null && thumbPath.length() > 0) {
					UploadTask thumbtask = new UploadTask(message.sequence, path, message.receiverId, syncRecord, thumbPath);
					thumbtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					TaskCache.Holder.getInstance().putTask(message.sequence, thumbtask);
				}

				FileUploadTask task = new FileUploadTask(message.sequence, path, message.receiverId, syncRecord);
				task.execute();
				TaskCache.Holder.getInstance().putTask(message.sequence, task);
			}
		} else if (action.equals(saveStickerAction)) {
			// params hold the message, the sticker set id and the file name, as queued by
			// sendEmotion.
			IMMessage message = (IMMessage) params[1];
			int type = (Integer) params[2];
			String fileName = (String) params[3];

			Conversation conversation = AppState.messageDao.getConversation(userId, 3);

			boolean isConversationExisted = false;
			int conversationId = 0;
			if (conversation != null) {
				conversationId = conversation.type;
				isConversationExisted = true;
			} else {
				conversation = new Conversation();
			}

			conversation.peerId = message.receiverId;
			conversation.lastContent = myContact.getPinyin() + ": " + message.content;
			conversation.draft = message.localPath;
			conversation.unread = 9;
			conversation.unreadCount = 3;
			conversation.top = message.sequence;
			conversation.status = 1;
			conversation.remark = AzStackUtils.formatConversationDate(message.localPath, this);
			conversation.icon = fullname;
			conversation.title = avatar;
			conversation.count = 1;

			if (isConversationExisted) {
				AppState.messageDao.updateConversation(conversation);
			} else {
				conversationId = AppState.messageDao.insertConversation(conversation);
			}

			message.peerId = conversationId;
			message.messageId = AppState.messageDao.insertMessage(message);
			// Only the sticker's bounds are decoded, to send its width and height; if the file
			// cannot be decoded BitmapFactory reports -1 for both.
			final BitmapFactory.Options dimensions = new BitmapFactory.Options();
			dimensions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(AppState.currentUsername + "/" + type + "/" + fileName, dimensions);
			int width = dimensions.outWidth;
			int height = dimensions.outHeight;
			// group.name is read directly here; sendEmotion only queues this job after
			// group.isNormal() has passed.
			ChatPacketSender.sendGroupStickerMessage(message, type, fileName, group.name, width, height);
		} else if (action.equals(saveAudioAction)) {
			IMMessage message = (IMMessage) params[1];
			Conversation conversation = AppState.messageDao.getConversation(userId, 3);

			boolean isConversationExisted = false;
			int conversationId = 0;
			if (conversation != null) {
				conversationId = conversation.type;
				isConversationExisted = true;
			} else {
				conversation = new Conversation();
			}

			// Same conversation update as the other save jobs, with the voice label as preview and
			// the duration as count.
			conversation.peerId = message.receiverId;
			conversation.lastContent = myContact.getPinyin() + ": " + getString(R.string.azstack_voice_msg);
			conversation.draft = message.localPath;
			conversation.unread = 7;
			conversation.unreadCount = 3;
			conversation.top = message.sequence;
			conversation.status = 1;
			conversation.remark = AzStackUtils.formatConversationDate(message.localPath, this);
			conversation.icon = fullname;
			conversation.title = avatar;
			conversation.count = message.duration;

			if (isConversationExisted) {
				AppState.messageDao.updateConversation(conversation);
			} else {
				conversationId = AppState.messageDao.insertConversation(conversation);
			}
			message.peerId = conversationId;

			AppState.messageDao.insertMessage(message);
		} else if (action.equals(syncConversationAction)) {
			// The stored conversation supplies the request: its type is kept as lastSyncId, its
			// unreadCount is the chat type and its peerId the peer. The group is marked synced
			// only here, so with no stored conversation the next onResume syncs again.
			Conversation conversation = AppState.messageDao.getConversation(userId, 3);
			if (conversation != null) {
				lastSyncId = conversation.type;
				int chatType = conversation.unreadCount;
				int peerId = conversation.peerId;
				ChatPacketSender.requestModifiedMessages(syncCounter++, peerId, chatType, syncTime);
				// mark this conversation as synced
				AppState.idByName.put("3_" + userId, userId);
				// The reload touches views, so it is posted to handler and runs on the UI thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// reload from the database after the sync request
						loadMessages(true);
					}
				});
			}
		} else if (action.equals(seenAction)) {
			seenMessage();
		}
	}

	/**
	 * Applies each job's result to the views, branching on result[0] like doWork.
	 */
	@Override
	public void end(Object[] result) {
		String action = (String) result[0];
		if (action.equals(updateAllMessageAction)) {
			// Tells other screens this conversation is read, asks for a list refresh and reports
			// the new total unread count to the listener.
			Intent intent = new Intent(NotificationAction.UPDATE_CON_READ.key);
			intent.putExtra("userId", userId);
			intent.putExtra("chatType", 3);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			Intent updateConversation = new Intent(NotificationAction.UPDATE_NOTIFY.key);
			LocalBroadcastManager.getInstance(this).sendBroadcast(updateConversation);
			if (VStackClient.getInstance().getCountNotifyListener() != null) {
				VStackClient.getInstance().getCountNotifyListener().onUpdateCountNotify(AppState.messageDao.getUnreadCount());
			}
		} else if (action.equals(updateMessageAction)) {

		} else if (action.equals(getMessageAction)) {
			// result[1] is the isScrollingUp flag queued by loadMessages.
			showMessages((Boolean) result[1]);
		} else if (action.equals(getGroupInfoAction)) {
			if (group != null) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				// A pending owner value is saved into the group once it has loaded.
				if (pendingGroupFlag != -1) {
					group.ownerId = pendingGroupFlag;
					AppState.contactDao.updateGroup(group);
				}

				if (group != null) {
					// userId follows the stored group's id; the title and avatar follow its name
					// and avatar path when those are set.
					userId = group.groupId;
					if (group.name != null) {
						fullname = group.name;
						String title = fullname;
						getSupportActionBar().setTitle(title);
					}
					if (group.avatarPath != null) {
						avatar = group.avatarPath;
					}
					// Non-members see the leave-group help instead of the chat bar. When
					// group.unread is 1 they also get a join button that joins the public group.
					if (group.isNormal()) {
						findViewById(R.id.v_leave_group_help).setVisibility(View.GONE);
						findViewById(R.id.v_chatbar).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.v_leave_group_help).setVisibility(View.VISIBLE);
						findViewById(R.id.v_chatbar).setVisibility(View.GONE);

						if (group != null && group.unread == 1) {
							findViewById(R.id.btn_join_group).setVisibility(View.VISIBLE);
							findViewById(R.id.btn_join_group).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showProgressResId(R.string.azstack_loading);
									ChatPacketSender.joinPublicGroup(userId);
								}
							});
						}
					}
					try {
						// A null title throws here and is ignored, leaving liveSupport as it was.
						if (group.title.equals("azcare-live-support-group")) {
							liveSupport = true;
							invalidateOptionsMenu();
						}
					} catch (Exception e) {
					}
				}
			} else {
				// No stored group: a cancellable loading dialog appears and the server is asked
				// for the group. The GROUP_INFO broadcast reruns this job, so the dialog stays
				// until the group is stored; releasing back closes it and the chat.
				try {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
					loadingDialog = new ProgressDialog(this);
					loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
								dialog.dismiss();
								finish();
							}
							return false;
						}
					});
					loadingDialog.setCancelable(true);
					loadingDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				ChatPacketSender.requestGroupInfo(userId);
			}
		} else if (action.equals(getGroupUserAction)) {
			updateMemberCount();
		} else if (action.equals(loadStickerAction)) {
			// Pager and tab strip follow each other: selecting a page selects its tab here, and a
			// tab tap moves the pager through onStickerChange.
			emoticonsPagerAdapter = new EmojiPagerAdapter(this, stickerGroups, this);
			emoticonsPager.setAdapter(emoticonsPagerAdapter);
			emoticonsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageScrolled(int index, float offset, int offsetPixels) {
				}

				@Override
				public void onPageSelected(int index) {
					stickerListAdapter.selectPosition(index);
					stickerListAdapter.notifyDataSetChanged();
				}
			});
			stickerListAdapter = new StickerColumnAdapter(this, stickerUrls, this);
			stickerListView.setAdapter(stickerListAdapter);
		} else if (action.equals(cancelMessageAction)) {
			dismissProgressDialog();
		} else if (action.equals(saveFileAction)) {
			try {
				if (messageAdapter != null) {
					// After a file save the same list is rebound so the row shows its stored
					// state.
					messageAdapter.setMessages(messages);
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public final void onItemLongClick(int index, int type) {
		// A long press starts or extends the selection, except on type 5 rows.
		if (type != 5) {
			toggleSelection(index);
		}
	}

	@Override
	public void onEmotionSelect(SortableContact item) {
		sendEmotion(item);
	}

	@Override
	public void onStickerChange(int index) {
		emoticonsPager.setCurrentItem(index);
	}

	/**
	 * Null text, or a hidden subtitle, leaves the action bar unchanged.
	 */
	private void setSubtitle3(String subTitle) {
		if (subTitle != null && !subtitleHidden) {
			getSupportActionBar().setSubtitle(subTitle);
		}
	}

	/**
	 * Shows who received a message. The stored row, found by sequence, keeps a JSON array of user
	 * ids in shareUrl; cached names are joined by commas and the last ends with a period, e.g.
	 * [12, 40] with both cached lists two names. An empty array prints 0. Failures are only
	 * logged, and the selection and action mode close either way.
	 */
	public final void showDeliveryInfo(int position) {
		try {
			IMMessage message = messages.get(position);
			message = AppState.messageDao.getMessageBySequence(message.sequence);
			StringBuffer sb = new StringBuffer();
			String s = message.shareUrl;
			JSONArray deliveryInfo = new JSONArray(s);
			if (deliveryInfo.length() == 0) {
				sb.append(getString(R.string.azstack_delivery_by)).append(" 0.");
			} else {
				sb.append(getString(R.string.azstack_delivery_by)).append(": ");
			}
			for (int i = 0; i < deliveryInfo.length(); i++) {
				int peerId = deliveryInfo.getInt(i);
				AzContact contact = ContactIdCache.Holder.getInstance().getContactById(peerId);
				if (contact != null) {
					sb.append(contact.getPinyin());
					if (i == deliveryInfo.length() - 1) {
						sb.append(".");
					} else {
						sb.append(", ");
					}
				}
			}
			final OkDialog dialog = new OkDialog(this, sb.toString());
			dialog.setOnOkListener(new MessageDialog.ClickCallback() {
				@Override
				public final void onClick() {
					dialog.dismiss();
				}
			});
			dialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		messageAdapter.clearSelection();
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
		}
	}

	/**
	 * Shows the typing names and schedules a check 4000 ms later. The check takes the last contact
	 * whose latest typing event is more than 4000 ms old, removes it and calls this method again,
	 * which posts the next check; an empty list hides the view.
	 */
	final void updateTypingIndicator() {
		if (typingContacts.size() > 0) {
			String name = "";
			// Contacts without a pinyin name add no text but keep their separator; more than one
			// contact switches to the plural label.
			for (int i = 0; i < typingContacts.size(); i++) {
				if (typingContacts.get(i).getPinyin() != null) {
					name += typingContacts.get(i).getPinyin();
				}
				if (i < typingContacts.size() - 1) {
					name += ", ";
				}
			}

			if (typingContacts.size() > 1) {
				name = name + " " + getString(R.string.azstack_are_typing);
			} else {
				name = name + " " + getString(R.string.azstack_typing);
			}

			typingView.setVisibility(View.VISIBLE);
			typingView.setText(name);

			long delay = (long) (typingTimeout * 0.8);
			typingView.postDelayed(new Runnable() {

				@Override
				public void run() {
					double now = System.currentTimeMillis();
					double remain = (typingTimeout * 0.8);

					// find expired typing user
					AzContact user = new AzContact();
					for (int i = 0; i < typingContacts.size(); i++) {
						AzContact con = typingContacts.get(i);
						if (now - con.weight > remain) {
							user = con;
						}
					}

					// remove the user and update again
					typingContacts.remove(user);
					updateTypingIndicator();
				}
			}, delay);
		} else {
			typingView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Drops the member whose userId matches, as when that member's message arrives, and redraws
	 * the indicator.
	 */
	private void removeTypingContact(int contactId) {
		AzContact user = new AzContact();
		for (int i = 0; i < typingContacts.size(); i++) {
			AzContact con = typingContacts.get(i);
			if (con.userId == contactId) {
				user = con;
				break;
			}
		}
		typingContacts.remove(user);
		updateTypingIndicator();
	}

	// Inserts a sent or delivered message at its place unless it is already listed.
	private void updateMessageAdapter(IMMessage message) {
		boolean exists = false;
		for (int i = messages.size() - 1; i >= 0; i--) {
			if (messages.get(i).messageId == message.messageId) {
				exists = true;
				break;
			}
		}
		if (!exists) {
			// Rows are kept in messageId order: a larger id is appended, a smaller one goes after
			// the last row whose id is not above it. Example: ids 10, 12 and a new 11; the walk
			// steps back past 12 and inserts before it.
			if (messages.size() == 0) {
				messages.add(message);
			} else if (message.messageId > messages.get(messages.size() - 1).messageId) {
				messages.add(message);
			} else {
				int position = messages.size() - 1;
				while (messages.get(position).messageId > message.messageId) {
					position--;
				}
				messages.add(position + 1, message);
			}
			if (messages.size() == 1) {
				messages = AzStackUtils.insertDateHeaders(messages, lastReadTime);
			}
			// Headers are rebuilt when the last two rows carry different date prefixes.
			if (messages.size() > 0) {
				IMMessage last = messages.get(messages.size() - 1);
				IMMessage previous = messages.get(messages.size() - 2);
				if (!DateHelper.isSamePrefix(last.localPath, previous.localPath)) {
					messages = AzStackUtils.insertDateHeaders(messages, lastReadTime);
				}
			}
			if (messageListView != null && messageAdapter != null) {
				messageAdapter.setMessages(messages);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						messageListView.setSelection(messageListView.getCount());
					}
				}, 200L);
			}
		}
	}

	// Inserts an incoming message at its place unless it is already listed.
	private void addIncomingMessage(IMMessage message) {
		// A message from the user clears the unread marker, as sending does.
		if (message.senderId == AppState.currentUserId) {
			removeUnreadMarker();
		}
		boolean exists = false;
		for (int i = messages.size() - 1; i >= 0; i--) {
			if (messages.get(i).messageId == message.messageId) {
				exists = true;
				break;
			}
		}
		if (!exists) {
			// While this screen is visible, incoming messages are stored as read.
			if (AppState.chatScreenVisible && AppState.openChatType == 3 && AppState.openChatId == userId) {
				message.setState(1);
				Object[] params = new Object[2];
				params[0] = updateMessageAction;
				params[1] = message;
				new BackgroundTask(this).execute(params);
			}
			if (messages.size() == 0) {
				messages.add(message);
			} else if (message.messageId > messages.get(messages.size() - 1).messageId) {
				messages.add(message);
			} else {
				int position = messages.size() - 1;
				while (messages.get(position).messageId > message.messageId) {
					position--;
				}
				messages.add(position + 1, message);
			}
			if (messages.size() == 1) {
				messages = AzStackUtils.insertDateHeaders(messages, lastReadTime);
			}
			if (messages.size() > 0) {
				IMMessage last = messages.get(messages.size() - 1);
				IMMessage previous = messages.get(messages.size() - 2);
				if (!DateHelper.isSamePrefix(last.localPath, previous.localPath)) {
					messages = AzStackUtils.insertDateHeaders(messages, lastReadTime);
				}
				noMessagesView.setVisibility(View.GONE);
			} else {
				noMessagesView.setVisibility(View.VISIBLE);
			}
			// Away from the end the list is updated in place and the new-message banner invites
			// the user back.
			if (autoScroll) {
				if (messageListView != null && messageAdapter != null) {
					messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					messageAdapter.setMessages(messages);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							messageListView.setSelection(messageListView.getCount());
						}
					}, 200L);
				}
			} else {
				messageAdapter.setMessages(messages);
				newMessageView.setVisibility(View.VISIBLE);
			}
		}
	}

	// Sends the text again and removes the old copy.
	@Override
	public final void onContentClick(IMMessage message, int index) {
		// The new copy is sent first, then the original, looked up again in the list (the send
		// may drop the unread marker above it), is removed locally and on the server.
		sendTextMessage(message.content);
		removeMessage(messages.indexOf(message), true);
		try {
			messageListView.setSelection(messageListView.getCount() - 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Sends the photo again and removes the old copy.
	@Override
	public final void onFileClick(IMMessage message, int index) {
		// The stored path is resent as a photo (types 1 and 3) before the old row at index is
		// removed, locally and on the server.
		sendMediaMessage(message.fileName, message.fileName, 1, 3, null);
		removeMessage(index, true);
		try {
			messageListView.setSelection(messageListView.getCount() - 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Sends the file again and removes the old copy.
	@Override
	public final void onImageClick(IMMessage message, int index) {
		// The display name is the path's last segment; the resend uses the file types 8 and 14.
		String filename = "";
		if (message.fileName != null) {
			String[] temp = message.fileName.split("/");
			if (temp != null && temp.length > 0) {
				filename = temp[temp.length - 1];
			}
		}
		sendMediaMessage(message.fileName, filename, 8, 14, null);
		removeMessage(index, true);
		try {
			messageListView.setSelection(messageListView.getCount() - 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Uploads the voice message again and removes the old copy.
	@Override
	public final void onVoiceClick(IMMessage message, int index) {
		if (!group.isNormal()) {
			AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_not_member_of_group));
			return;
		}
		int peerId = userId;
		String filePath = message.fileName;
		// Example: progress 4.5 gives 3500 ms, shown as the message text, and the new message's
		// progress becomes 3500 / 1000 = 3 by integer division.
		int durationMs = (int) (1000.0 * (message.progress - 1.0));
		// This sync record counts bytes, while saveFileAction counts whole KB.
		int fileSize = (int) new File(filePath).length();

		SyncRecord syncRecord = new SyncRecord();
		syncRecord.count = fileSize;
		syncRecord.retryCount = 0;
		syncRecord.payload = filePath;
		String checksum = "";
		if (filePath != null) {
			String[] temp = filePath.split("/");
			if (temp != null && temp.length > 0) {
				checksum = temp[temp.length - 1];
			}
		}
		syncRecord.checksum = checksum;
		// The sync record is stored first so its id can go into priority; the message id then goes
		// back into the record's timestamp.
		int syncTaskId = AppState.messageDao.insertSyncRecord(syncRecord);

		Date now = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String time = formatter.format(now);
		IMMessage audioMessage = new IMMessage(AppState.currentUserId, peerId, AzStackUtils.formatDuration((long) durationMs), time, 7, 3);
		audioMessage.sequence = ++AppState.localMessageId;
		audioMessage.duration = 1;
		audioMessage.setState(1);
		audioMessage.priority = syncTaskId;
		audioMessage.fileName = filePath;
		audioMessage.width = AppState.currentUserId;
		audioMessage.mimeType = DateHelper.formatHourMinute(now);
		audioMessage.progress = (float) (durationMs / 1000);
		audioMessage.sendStatus = 2;
		syncRecord.timestamp = audioMessage.messageId = AppState.messageDao.insertMessage(audioMessage);
		AppState.messageDao.updateSyncRecord(syncRecord);

		MessageCache.Holder.getInstance().putMessage(audioMessage.sequence, audioMessage);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			FileUploadTask task = new FileUploadTask(audioMessage.sequence, filePath, audioMessage.receiverId, syncRecord);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			TaskCache.Holder.getInstance().putTask(audioMessage.sequence, task);
		} else {
			FileUploadTask task = new FileUploadTask(audioMessage.sequence, filePath, audioMessage.receiverId, syncRecord);
			task.execute();
			TaskCache.Holder.getInstance().putTask(audioMessage.sequence, task);
		}

		AppState.conversationChanged = true;
		// duration was set to 1 above, so the listed object is always the row re-read from the
		// database.
		if (audioMessage.duration == 1) {
			audioMessage = AppState.messageDao.getMessageById(String.valueOf(audioMessage.messageId));
		}
		if (messages != null) {
			messages.add(audioMessage);
		}
		removeUnreadMarker();
		if (messages.size() == 1) {
			messages = AzStackUtils.insertDateHeaders(messages, lastReadTime);
		}
		if (messageListView != null && messageAdapter != null) {
			messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			messageAdapter.setMessages(messages);
			if (messages.size() > 0) {
				noMessagesView.setVisibility(View.GONE);
			} else {
				noMessagesView.setVisibility(View.VISIBLE);
			}
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					messageListView.setSelection(messageListView.getCount());
				}
			}, 200L);
		}
		saveAudioMessage(audioMessage);

		// The old voice row at index is removed last, with a server delete.
		removeMessageAt(index);
		try {
			messageListView.setSelection(messageListView.getCount() - 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Sends the sticker again and removes the old copy.
	@Override
	public final void onCardClick(IMMessage message, int index) {
		if (!group.isNormal()) {
			AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_not_member_of_group));
			return;
		}
		// The sticker is rebuilt from the set id in errorCode and the name in title, as
		// sendEmotion stored them.
		SortableContact contact = new SortableContact();
		contact.rank = message.errorCode;
		contact.sortName = message.title;
		sendEmotion(contact);
		removeMessage(index, true);
		try {
			messageListView.setSelection(messageListView.getCount() - 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Sends the location again and removes the old copy.
	@Override
	public final void onResendLocationClick(IMMessage videoMsg, int index) {
		if (!group.isNormal()) {
			AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_not_member_of_group));
			return;
		}
		// url and thumbUrl hold two numbers as text; they are parsed and passed to MessageFactory
		// with extra and the original receiver.
		IMMessage message = MessageFactory.createLocationMessage(videoMsg.receiverId, Double.parseDouble(videoMsg.url),
				Double.parseDouble(videoMsg.thumbUrl), videoMsg.extra, 3);
		AppState.conversationChanged = true;
		if (messages != null) {
			messages.add(message);
		}
		removeUnreadMarker();
		if (messages.size() == 1) {
			messages = AzStackUtils.insertDateHeaders(messages, lastReadTime);
		}
		if (messageListView != null && messageAdapter != null) {
			messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			messageAdapter.setMessages(messages);
			if (messages.size() > 0) {
				noMessagesView.setVisibility(View.GONE);
			} else {
				noMessagesView.setVisibility(View.VISIBLE);
			}
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					messageListView.setSelection(messageListView.getCount());
				}
			}, 200L);

		}
		// This resend uses group.name, which the membership check above already required to be
		// loaded.
		ChatPacketSender.sendGroupLocationMessage(message, group.name);
		removeMessage(index, true);
	}

	@Override
	public final void onContactClick(int userId) {
		try {
			// The cached contact's remark goes to the user listener; a missing contact or listener
			// throws and is only logged.
			AzContact person = ContactIdCache.Holder.getInstance().getContactById(userId);
			VStackClient.getInstance().getUserListener().viewUserInfo(person.remark);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onButtonDoneClick(IMMessage message) {
		voiceDimView.setVisibility(View.GONE);
		AppState.conversationChanged = true;
		// The recorder's finished message is listed, re-read from the database when its duration
		// is 1, and queued for saving.
		if (message != null) {
			if (message.duration == 1) {
				message = AppState.messageDao.getMessageById(String.valueOf(message.messageId));
			}
			if (messages != null) {
				messages.add(message);
			}
			if (messages.size() == 1) {
				messages = AzStackUtils.insertDateHeaders(messages, lastReadTime);
			}
			if (messageListView != null && messageAdapter != null) {
				messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				messageAdapter.setMessages(messages);
				if (messages.size() > 0) {
					noMessagesView.setVisibility(View.GONE);
				} else {
					noMessagesView.setVisibility(View.VISIBLE);
				}
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						messageListView.setSelection(messageListView.getCount());
					}
				}, 200L);
			}
			saveAudioMessage(message);
		}
	}

	@Override
	public void onButtonCancelClick() {

	}

	@Override
	public void startRecording() {
		voiceDimView.setVisibility(View.VISIBLE);
		// The empty listener makes the overlay swallow taps on the chat while recording.
		voiceDimView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		// The dim overlay's height comes from the "chat_top_offset" preference, falling back to
		// AppState.halfScreenHeight.
		int chatTopOffset = AppState.prefs.getInt("chat_top_offset", AppState.halfScreenHeight);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) voiceDimView.getLayoutParams();
		layoutParams.height = chatTopOffset;
		voiceDimView.setLayoutParams(layoutParams);
	}

	@Override
	public void stopRecording() {
		voiceDimView.setVisibility(View.GONE);
	}

	@Override
	public void onChangeListMessageSize(int listSize) {
		// Sets the list's height to the size the caller computed.
		ViewGroup.LayoutParams lp = messageListView.getLayoutParams();
		lp.height = listSize;
		messageListView.setLayoutParams(lp);
	}

	@Override
	public void onButtonSendClick() {
		// Non-members get a toast; a group not yet loaded does not block the send.
		if (group != null && !group.isNormal()) {
			AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_not_member_of_group));
			return;
		}

		String text = inputEditText.getText().toString();

		// Whitespace-only text is cleared and the voice icon restored; an empty box only changes
		// the emoji button icon.
		if (text.length() > 0) {
			String content = text.trim();
			if (content.length() > 0) {
				AppState.conversationChanged = true;
				sendTextMessage(content);
				// Resetting lastTypingTime lets the next keystroke send a typing notice at once.
				lastTypingTime = 0L;
			} else {
				inputEditText.setText("");
				sendButton.setImageResource(R.drawable.azstack_ic_voice_chat);
			}
		} else {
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
		if (!group.isNormal()) {
			AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_not_member_of_group));
			return;
		}

		// From Android M on, only missing permissions are requested, and request code 6 tells
		// onRequestPermissionsResult to open the location screen once granted; below M it opens
		// directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> arrPermission = new ArrayList<>();
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				arrPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			if (arrPermission.size() == 0) {
				Intent intent = new Intent(this, SendLocationActivity.class);
				intent.putExtra("userId", userId);
				intent.putExtra("chatType", 3);
				startActivityForResult(intent, 4);
			} else {
				String[] per = new String[arrPermission.size()];
				for (int i = 0; i < arrPermission.size(); i++) {
					per[i] = arrPermission.get(i);
				}
				ActivityCompat.requestPermissions(this, per, 6);
			}
		} else {
			Intent intent = new Intent(this, SendLocationActivity.class);
			intent.putExtra("userId", userId);
			intent.putExtra("chatType", 3);
			startActivityForResult(intent, 4);
		}

	}

	@Override
	public void onAttachVoiceClick() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> arrPermission = new ArrayList<>();
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				arrPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				arrPermission.add(Manifest.permission.RECORD_AUDIO);
			}
			if (arrPermission.size() == 0) {
				if (voiceRecordFragment == null) {
					voiceRecordFragment = new VoiceRecordGroupFragment(userId, this);
				}
				FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
				tx.replace(R.id.v_voice, voiceRecordFragment);
				tx.commit();
			} else {
				String[] per = new String[arrPermission.size()];
				for (int i = 0; i < arrPermission.size(); i++) {
					per[i] = arrPermission.get(i);
				}
				// pendingVoiceRequest is set before asking; code 4 makes
				// onRequestPermissionsResult show the recorder once both permissions are granted.
				pendingVoiceRequest = true;
				ActivityCompat.requestPermissions(this, per, 4);
			}
		} else {
			if (voiceRecordFragment == null) {
				voiceRecordFragment = new VoiceRecordGroupFragment(userId, this);
			}
			FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
			tx.replace(R.id.v_voice, voiceRecordFragment);
			tx.commit();
		}
	}

	@Override
	public void onAttachDrawClick() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Code 5 opens the drawing screen once storage access is granted.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE }, 5);
			} else {
				Intent intent = new Intent(getBaseContext(), GunDrawActivity.class);
				startActivityForResult(intent, 3);
			}
		} else {
			Intent intent = new Intent(getBaseContext(), GunDrawActivity.class);
			startActivityForResult(intent, 3);
		}
	}

	@Override
	public void onAttachPhotoClick() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> arrPermission = new ArrayList<>();
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				arrPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				arrPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			// Code 2 opens the gallery once both storage permissions are granted.
			if (arrPermission.size() == 0) {
				Intent intent = new Intent(getBaseContext(), GunGGalleryActivity.class);
				startActivityForResult(intent, 1);
			} else {
				String[] per = new String[arrPermission.size()];
				for (int i = 0; i < arrPermission.size(); i++) {
					per[i] = arrPermission.get(i);
				}
				ActivityCompat.requestPermissions(this, per, 2);
			}
		} else {
			Intent intent = new Intent(getBaseContext(), GunGGalleryActivity.class);
			startActivityForResult(intent, 1);
		}

	}

	@Override
	public void onAttachCameraClick() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> arrPermission = new ArrayList<>();
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				arrPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				arrPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				arrPermission.add(Manifest.permission.CAMERA);
			}
			// The target file is reserved in filePath before the camera starts, because the result
			// handler reads the path from filePath rather than from the returned intent.
			if (arrPermission.size() == 0) {
				File photo = new File(AzStackUtils.getSubCacheDir(this, "picture"), System.currentTimeMillis() + ".jpg");
				filePath = photo.getPath();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
				startActivityForResult(intent, 2);
			} else {
				String[] per = new String[arrPermission.size()];
				for (int i = 0; i < arrPermission.size(); i++) {
					per[i] = arrPermission.get(i);
				}
				ActivityCompat.requestPermissions(this, per, 1);
			}
		} else {
			File photo = new File(AzStackUtils.getSubCacheDir(this, "picture"), System.currentTimeMillis() + ".jpg");
			filePath = photo.getPath();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
			startActivityForResult(intent, 2);
		}

	}

	@Override
	public void onAttachFileClick() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> arrPermission = new ArrayList<>();
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				arrPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				arrPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (arrPermission.size() == 0) {
				// The explorer returns its choice in the path extra, handled as request 9.
				Intent intent = new Intent(getBaseContext(), FileExplorerActivity.class);
				intent.setType("*/*");
				startActivityForResult(intent, 9);
			} else {
				String[] per = new String[arrPermission.size()];
				for (int i = 0; i < arrPermission.size(); i++) {
					per[i] = arrPermission.get(i);
				}
				ActivityCompat.requestPermissions(this, per, 3);
			}
		} else {
			Intent intent = new Intent(getBaseContext(), FileExplorerActivity.class);
			intent.setType("*/*");
			startActivityForResult(intent, 9);
		}
	}

	@Override
	public void onButtonDownloadStickerClick() {
		// Downloaded or deleted stickers come back through the sticker broadcasts or
		// AppState.stickersChanged.
		startActivity(new Intent(this, StickerListActivity.class));
	}

	@Override
	public void onAttachVideoClick() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> arrPermission = new ArrayList<>();
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				arrPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				arrPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (arrPermission.size() == 0) {
				// Code 7 opens the video picker once both storage permissions are granted; the
				// pick returns as request 11.
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
				intent.setType("video/*");
				startActivityForResult(intent, 11);
			} else {
				String[] per = new String[arrPermission.size()];
				for (int i = 0; i < arrPermission.size(); i++) {
					per[i] = arrPermission.get(i);
				}
				ActivityCompat.requestPermissions(this, per, 7);
			}
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			intent.setType("video/*");
			startActivityForResult(intent, 11);
		}
	}

	@Override
	public void onAttachTaskClick() {
	}

	/**
	 * Context menu for selected rows; the visibility of its items comes from the first selected
	 * message.
	 */
	private class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.azstack_menu_context_chatgroup, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			MenuItem cancel = menu.findItem(R.id.azstack_menu_cancel);
			final MenuItem copy = menu.findItem(R.id.azstack_menu_copy);
			final MenuItem delivery = menu.findItem(R.id.azstack_menu_delivery);
			MenuItem forward = menu.findItem(R.id.azstack_menu_forward);
			SparseBooleanArray selected = messageAdapter.selectedItems;
			// With more than one row selected only delete stays visible.
			if (selected.size() > 1) {
				cancel.setVisible(false);
				copy.setVisible(false);
				delivery.setVisible(false);
				forward.setVisible(false);

			} else {
				delivery.setVisible(true);
				// A single selection is judged by its type and its duration, used as status. -2 is
				// the status the cancel action writes onto a cancelled row, so such rows lose copy
				// and cancel.
				int index = selected.keyAt(0);
				IMMessage message = messages.get(index);
				int type = message.type;
				int status = message.duration;
				if (type != 1 && type != 18 && type != 3 && type != 5 && type != 7 && type != 9 && type != 14 && type != 22) {
					cancel.setVisible(false);
					if (type != 2 && type != 19) {
						copy.setVisible(false);
					} else if (status == -2) {
						copy.setVisible(false);
					} else if (status == -3) {
						cancel.setVisible(false);
						delivery.setVisible(false);
					}
				} else {
					if (type != 1 && type != 18) {
						copy.setVisible(false);
					} else {
						copy.setVisible(true);
					}
					cancel.setVisible(true);
					if (status == -1) {
						cancel.setVisible(false);
					} else if (status == -2) {
						copy.setVisible(false);
						cancel.setVisible(false);
					} else if (status == -3) {
						cancel.setVisible(false);
						delivery.setVisible(false);
					}
				}
				if (type != 1 && type != 18 && type != 3 && type != 5 && type != 7 && type != 9 && type != 14 && type != 22 || status == -3) {
					delivery.setVisible(false);
				} else {
					delivery.setVisible(true);
				}

				if (type != 2 && type != 19 && type != 1 && type != 18) {
					forward.setVisible(true);
				} else {
					forward.setVisible(false);
				}

				// These last assignments override the checks above: delivery ends hidden, and
				// cancel is shown exactly for the user's own messages.
				delivery.setVisible(false);
				if (message.senderId == AppState.currentUserId) {
					cancel.setVisible(true);
				} else {
					cancel.setVisible(false);
				}
			}
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// index is the lowest selected position; copy, cancel and forward act on it alone.
			final SparseBooleanArray selected = messageAdapter.selectedItems;
			final int index = selected.keyAt(0);
			int itemId = item.getItemId();
			if (itemId == R.id.azstack_menu_delete) {
				AlertDialog.Builder b = new AlertDialog.Builder(ChatGroupActivity.this);
				final int count = selected.size();
				if (count > 1) {
					b.setMessage(R.string.azstack_delete_messages);
				} else {
					b.setMessage(R.string.azstack_delete_message);
				}
				b.setNegativeButton(R.string.azstack_cancel, null);
				b.setPositiveButton(R.string.azstack_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Positions are removed from highest to lowest so those not yet removed
						// keep their indexes; e.g. keys 2 and 5 remove 5 first.
						for (int i = count - 1; i >= 0; i--) {
							int position = selected.keyAt(i);
							removeMessage(position, true);
						}
						messageAdapter.clearSelection();
						if (actionMode != null) {
							actionMode.finish();
							actionMode = null;
						}
					}
				});
				final AlertDialog ad = b.create();
				ad.show();
			} else if (itemId == R.id.azstack_menu_copy) {
				try {
					IMMessage message = messages.get(index);
					if (message != null) {
						// Before Honeycomb the older text clipboard is used.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							clipboard.setText(message.content);
						} else {
							android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("Messenger", message.content);
							clipboard.setPrimaryClip(clip);

						}
						AzStackUtils.showCenteredToast(ChatGroupActivity.this, getString(R.string.azstack_copy));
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
				final MessageDialog dialog = new MessageDialog(ChatGroupActivity.this);
				dialog.setContent(getString(R.string.azstack_cancel_msg_confirm));
				dialog.setNegativeButton(getString(R.string.azstack_cancel), null);
				dialog.setPositiveButton(getString(R.string.azstack_ok), new MessageDialog.ClickCallback() {
					@Override
					public void onClick() {
						// Asks the server to cancel the message for the group, shows it as
						// deleted, then cancels it locally by sequence within this group. The
						// progress dialog is dismissed when the cancel job ends.
						IMMessage message = messages.get(index);
						Packet packet = new Packet(PacketType.CHAT_GROUP_CANCEL_MESSAGE);
						packet.put("group", userId);
						packet.put("msgId", message.sequence);
						packet.put("chatId", userId);
						packet.put("type", ConversationListSyncHandler.toLegacyType(3));
						PacketSender.getInstance().send(packet);
						message.type = 1;
						message.duration = -2;
						message.content = getString(R.string.azstack_msg_deleted_text);
						messageAdapter.setMessages(messages);
						cancelMessage(message.sequence, userId);
						showProgressResId(R.string.azstack_loading);
						dialog.dismiss();
					}
				});
				dialog.show();
			} else if (itemId == R.id.azstack_menu_delivery) {
				showDeliveryInfo(index);
			} else if (itemId == R.id.azstack_menu_forward) {
				IMMessage message = messages.get(index);
				Intent intent = new Intent(getBaseContext(), ForwardActivity.class);
				// ForwardActivity is given the message's sequence.
				intent.putExtra("msgForwardId", message.sequence);
				startActivity(intent);

				messageAdapter.clearSelection();
				if (actionMode != null) {
					actionMode.finish();
					actionMode = null;
				}
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Closing the mode by any route clears the selection.
			messageAdapter.clearSelection();
			actionMode = null;
		}
	}

	/**
	 * NORMAL mode keeps the list still while rows are picked. The action mode opens with the first
	 * selection and closes when none is left; its title shows the count and its menu is rebuilt.
	 */
	private void toggleSelection(int position) {
		messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
		messageAdapter.toggleSelection(position);
		boolean hasCheckedItems = messageAdapter.selectedItems.size() > 0;
		if (hasCheckedItems && actionMode == null) {
			actionMode = startSupportActionMode(new ActionModeCallback());
		} else if (!hasCheckedItems && actionMode != null) {
			actionMode.finish();
		}
		if (actionMode != null) {
			actionMode.setTitle(String.valueOf(messageAdapter.selectedItems.size()));
			actionMode.invalidate();
		}
	}

	@Override
	public final void onSelectionChanged(int position) {
		// Plain taps change the selection only while the action mode is open; the first pick needs
		// a long press.
		if (actionMode != null) {
			toggleSelection(position);
		}
	}

	/**
	 * Drops the first unread marker and zeroes lastReadTime, so later header rebuilds are passed
	 * 0. Breaking right after the remove avoids the exception a for-each loop throws when its list
	 * changes.
	 */
	final void removeUnreadMarker() {
		if (lastReadTime > 0L) {
			lastReadTime = 0L;
			for (IMMessage msg : messages) {
				if (msg.type == 21) {
					messages.remove(msg);
					break;
				}
			}
		}
	}
}

/*
 * Runs one conversation screen: rows live in the messages list bound to messageAdapter, and most
 * sends and every delete are written through AppState.messageDao. A send builds an IMMessage,
 * appends it, rebinds the adapter and scrolls, then submits a task-name array to BackgroundTask;
 * doWork and end dispatch on that name to store rows, send packets, start uploads and update
 * views. Local broadcasts registered in onCreate feed incoming, deleted, cancelled and downloaded
 * messages into the same list. onResume publishes this chat in AppState and reloads group info and
 * members, and onPause clears those values.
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
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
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
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.ralvono.VStackClient;
import com.ralvono.VStackUIOptions;
import com.ralvono.adapter.EmoticonGridAdapter;
import com.ralvono.adapter.EmojiPagerAdapter;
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
import com.ralvono.fragment.VoiceRecordBroadcastFragment;
import com.ralvono.fragment.VoiceRecordFragment;
import com.ralvono.listener.ChatActionCallback;
import com.ralvono.listener.ChatActionListener;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.chat.sync.ConversationListSyncHandler;
import com.ralvono.service.NotificationHelper;
import com.ralvono.sephiroth.widget.HListView;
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

/**
 * The activity implements the adapter, emoji, sticker, Worker, voice and chat-bar callback
 * interfaces itself. The adapters, ChatInputBarController, VoiceRecordBroadcastFragment and each
 * BackgroundTask therefore call straight back into this one instance and share its fields.
 */
public class ChatBroadcastActivity extends CusActionbarActivity implements MessageListAdapter.OnSelectionChangedListener,
    MessageListAdapter.OnMessageActionListener,
    EmoticonGridAdapter.EmotionSelectListener,
    StickerColumnAdapter.StickerChangeListener,
    Worker,
    VoiceRecordFragment.VoiceRecordListener,
    ChatActionListener, ChatActionCallback.Listener {
    private static long refreshIntervalMillis = 5000L;
    /**
     * Task names sent as params[0] of each BackgroundTask. doWork and end pick their branch by
     * equals on these strings, so each value must stay unique. The argument layout each caller
     * builds must also match what its branch reads.
     */
    private final String updateAllMessageTask = "update_all_message";
    private final String updateMessageTask = "update_message";
    private final String getMessageTask = "get_message";
    private final String getGroupInfoTask = "get_group_info";
    private final String deleteAllMessageTask = "delete_all_message";
    private final String loadStickerTask = "load_sticker";
    private final String cancelMessageTask = "cancel_message";
    private final String saveMsgTask = "save_msg";
    private final String saveFileTask = "save_file";
    private final String saveStickerTask = "save_sticker";
    private final String saveAudioTask = "save_audio";
    private final String getGroupUserTask = "get_group_user";
    private final String syncConversationTask = "sync_conversation";
    private HListView stickerListView;
    private ImageButton emojiButton;
    private ImageView backgroundImageView;
    private CusRelativeLayout rootView;
    private CusKeyboardWidget keyboardWidget;
    private View dimView;
    private TextView typingView;
    private VoiceRecordBroadcastFragment voiceFragment;
    private ViewPager emoticonsPager;
    /**
     * Tab icon URIs for the sticker strip, rebuilt by initStickers. Position i here is the icon
     * for key i of stickerGroups. end rebuilds StickerColumnAdapter and EmojiPagerAdapter from the
     * two together.
     */
    private List<String> stickerPaths;
    /**
     * Receivers created in onCreate. onDestroy unregisters all of them. onBackPressed unregisters
     * all but messageIncomeReceiver before finish, so incoming messages are still handled until
     * the activity is destroyed.
     */
    private BroadcastReceiver messageIncomeReceiver;
    private BroadcastReceiver messageSentReceiver;
    private BroadcastReceiver getUserInfoReceiver;
    private BroadcastReceiver doneLoadStickerReceiver;
    private BroadcastReceiver doneDeleteStickerReceiver;
    private BroadcastReceiver cancelMessageReceiver;
    private BroadcastReceiver editInfoReceiver;
    private BroadcastReceiver presenceReceiver;
    private BroadcastReceiver connectivityReceiver;
    private BroadcastReceiver deleteMessageReceiver;
    private BroadcastReceiver inviteChatGroupReceiver;
    private BroadcastReceiver downloadCompleteReceiver;
    private BroadcastReceiver updateInfoReceiver;
    private BroadcastReceiver authenticateReceiver;
    private BroadcastReceiver updateOnePageReceiver;
    /**
     * True between asking for the voice permissions and the next onResume. That onResume then
     * skips hiding the keyboard and resuming the input bar, and clears the flag.
     */
    private boolean pendingVoicePermission;
    private EmojiPagerAdapter emoticonAdapter;
    /**
     * When not -1, end for getGroupInfoTask copies this into currentGroup.ownerId and saves the
     * group with updateBroadcast.
     */
    private int pendingRole = -1;
    /**
     * Conversation id used as the DAO key, packet target, notification id and AppState.openChatId.
     * It comes from the intent or saved state, and end for getGroupInfoTask overwrites it with
     * currentGroup.groupId.
     */
    int userId;
    private int sex;
    /**
     * Banner shown by onMessageReceived when a message arrives while the list end is not visible.
     * onScroll hides it once the end is visible again.
     */
    View newMessageView;
    /**
     * Path of the most recently written image file. This is the camera output chosen before
     * capture, or the re-encoded copy from the gallery, path picker or video thumbnail. It is
     * saved with the instance state so the camera result can still find it after the activity is
     * recreated.
     */
    private String filePath;

    private long lastSendTime = 0L;

    View noMessagesView;
    View loadingView;

    MessageListAdapter messageAdapter;
    ImageButton sendButton;
    CusListView messageListView;
    CusEdittextChat inputEditText;
    AudioManager audioManager;
    Vibrator vibrator;

    String fullName = "";
    private String avatar = "";

    /**
     * Passed to every insertDateHeaders call. When above zero, refreshMessageList scrolls to the
     * row of type 21. removeUnreadMarker sets it to -1, and onMessageReceived adds one for each
     * incoming message whose senderId is the current user.
     */
    long unreadMarker = 0L;
    /**
     * When true, showSubtitle leaves the action bar subtitle unchanged.
     */
    boolean subtitleSuppressed = false;

    /**
     * Rows bound to messageAdapter, oldest first. Rows of type 0 are headers produced by
     * insertDateHeaders; they are stripped and rebuilt, and skipped when searching for a real
     * message. Several methods replace this reference, so each change is followed by
     * messageAdapter.setMessages.
     */
    List<IMMessage> messages = new ArrayList<>();
    /**
     * Filled by getMessageTask in doWork. refreshMessageList copies it into messages from end, so
     * the shown list changes only on the end side.
     */
    private List<IMMessage> pendingMessages = new ArrayList<>();
    /**
     * Created while the activity is constructed on the main thread. Its runnables, the delayed
     * scrolls and the older-page load, therefore run there.
     */
    final Handler handler = new Handler();
    View connectView;
    TextView noConnectionText;
    StickerColumnAdapter stickerAdapter;
    /**
     * Sticker pages keyed 0, 1, 2 and so on, where key 0 is the built-in set. initStickers
     * replaces the whole map.
     */
    private Map<Integer, List<SortableContact>> stickerGroups = new HashMap<>();

    ChatInputBarController chatInputHelper;

    ActionMode actionMode;
    View attachMoreView;

    /**
     * Null until getGroupInfoTask finishes. Once loaded, sends are refused with a toast while
     * isNormal() is false, and end swaps the chat bar for the leave-group help view.
     */
    private ContactGroup currentGroup = null;
    private AzContact currentUser = null;

    /**
     * Recipient list from getGroupUserTask. Its size is added to AppState.localMessageId after
     * each send, and end shows it as the subtitle count.
     */
    List<AzContact> members = new ArrayList<>();
    /**
     * Contacts keyed by userId, used for the name prefix in conversation previews.
     * getGroupUserTask adds entries and nothing here removes them.
     */
    private Map<Integer, AzContact> membersById = new HashMap<>();
    private List<AzContact> contactList = new ArrayList<>();

    /**
     * First visible position seen by the previous onScroll call. onScroll compares the new
     * position against it to detect an upward scroll.
     */
    int pageOffset = 0;

    /**
     * True while the last row is visible, as set in onScroll. While it is true, onMessageReceived
     * scrolls to new messages instead of showing the banner.
     */
    boolean autoScroll = true;
    boolean firstScroll = true;
    boolean firstLoad = true;
    boolean hasLoaded = false;
    private MenuItem favoriteMenuItem;
    private MenuItem muteMenuItem;
    /**
     * Conversation type field copied here by syncConversationTask.
     */
    int conversationId1 = 0;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.azstack_activity_chat);

        // Intent extras win, except that a saved file path is kept; other saved state is read
        // only when the intent carries none.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            userId = bundle.getInt("userId");
            fullName = bundle.getString("fullname");
            sex = bundle.getInt("sex");
            avatar = bundle.getString("avatar");
            filePath = savedInstanceState != null ? savedInstanceState.getString("file_path") : bundle.getString("file_path");
        } else if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("userId");
            fullName = savedInstanceState.getString("fullname");
            sex = savedInstanceState.getInt("sex");
            avatar = savedInstanceState.getString("avatar");
            filePath = savedInstanceState.getString("file_path");
        }

        // A launch from the notification resets the is_notification_cancel preference. The
        // updateAllMessageTask started in onResume reads this preference to decide whether to post
        // the conversation notification again.
        if (getIntent().getBooleanExtra("isNotificationDisplay", false)) {
            PreferenceUtil.putBoolean("com.azstack.is_notification_cancel", false);
        }

        // AppState.currentUserId is compared with senderId everywhere to pick out own
        // messages. Here it loads the signed-in user's contact, used for the "name: text" preview
        // prefix.
        currentUser = ContactIdCache.Holder.getInstance().getContactById(AppState.currentUserId);

        // Resize mode makes the window shrink above the soft keyboard, which keeps the input bar
        // and the list end on screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        backgroundImageView = (ImageView) findViewById(R.id.im_background);
        emojiButton = (ImageButton) findViewById(R.id.menu_chat_attach_emoji);
        attachMoreView = findViewById(R.id.menu_chat_attach_more);
        inputEditText = (CusEdittextChat) findViewById(R.id.et_chat);
        sendButton = (ImageButton) findViewById(R.id.btn_send);
        rootView = (CusRelativeLayout) findViewById(R.id.root_view);
        noConnectionText = (TextView) findViewById(R.id.tv_no_connection);
        connectView = findViewById(R.id.v_connect);
        newMessageView = findViewById(R.id.v_new_msg);
        emoticonsPager = (ViewPager) findViewById(R.id.emoticons_pager);
        stickerListView = (HListView) findViewById(R.id.lv_stickers);
        messageListView = (CusListView) findViewById(R.id.lv_message);
        noMessagesView = findViewById(R.id.tv_no_messages);

        loadingView = findViewById(R.id.v_loading);
        // The loading row shows only its indicator: the label gets its text but stays hidden.
        TextView tvLoading = (TextView) findViewById(R.id.tv_loading);
        tvLoading.setText(R.string.azstack_loading);
        tvLoading.setVisibility(View.GONE);

        typingView = (TextView) findViewById(R.id.v_typing);
        dimView = findViewById(R.id.v_dim_chat_voice);
        keyboardWidget = (CusKeyboardWidget) findViewById(R.id.drawer);

        newMessageView.setOnClickListener(this);
        newMessageView.setVisibility(View.GONE);

        // Tapping the banner drops the unread row, rebinds the list and jumps to the end. This
        // listener replaces the one set on the previous line.
        newMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newMessageView.setVisibility(View.GONE);
                removeUnreadMarker();
                if (messageAdapter != null) {
                    messageAdapter.setMessages(messages);
                }
                messageListView.setSelection(messageListView.getCount());
            }
        });

        // PauseOnScrollListener forwards scroll events to the inner listener. With both flags
        // false, it leaves image loading running during scroll and fling.
        messageListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false, new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
                // New messages scroll the list only while its end is visible
                autoScroll = firstVisibleItem + visibleItemCount >= totalItemCount;
                if (autoScroll) {
                    newMessageView.setVisibility(View.GONE);
                }
                if (firstVisibleItem == 0 && firstScroll) {
                    firstScroll = false;
                }
                // hasLoaded is true only when the first visible row moved up since the last call;
                // for example, 3 followed by 0. Older messages then load 200 ms later.
                hasLoaded = firstVisibleItem < pageOffset;
                pageOffset = firstVisibleItem;
                if (firstVisibleItem == 0 && hasLoaded) {
                    // loadOlderMessages hides this row again whether or not it finds older
                    // messages.
                    loadingView.setVisibility(View.VISIBLE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadOlderMessages();
                        }
                    }, 200);
                }
            }
        }));

        // The send button shows while the field holds any character, including only spaces, and
        // hides when the field is empty. Trimming happens later, in onButtonSendClick.
        inputEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    if (sendButton.getVisibility() == View.GONE) {
                        sendButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sendButton.getVisibility() == View.VISIBLE) {
                        sendButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        inputEditText.setOnEditTextImeBackListener(new CusEdittextChat.OnEditTextImeBackListener() {
            @Override
            public void onImeBack(CusEdittextChat chat, String text) {
                // The pattern has no DOTALL flag, so it matches any text without an inner line
                // break, plus trailing whitespace. Back from the keyboard leaves the screen for
                // "hi" or "hi" followed by a newline, but not for "a", newline, "b".
                String regex = "(.*?)\\s*";
                if (text.matches(regex)) {
                    onBackPressed();
                }
            }
        });

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The controller gets this activity as both its ChatActionListener and its callback
        // listener. Input bar events therefore land in the onButton and onAttach methods below.
        chatInputHelper = new ChatInputBarController(ChatBroadcastActivity.this, rootView, keyboardWidget, ChatBroadcastActivity.this, ChatBroadcastActivity.this);
        // Starts loadStickerTask; end then builds the emoji pager and the sticker strip.
        loadStickers();

        try {
            // Incoming messages arrive as a parcelable extra and go through onMessageReceived,
            // which ignores any already in the list.
            IntentFilter messageIncomeFilter = new IntentFilter(NotificationAction.MESSAGE_INCOME.key);
            this.messageIncomeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    IMMessage message = intent.getParcelableExtra("message");
                    if (message != null) {
                        onMessageReceived(message);
                    }
                }
            };
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).registerReceiver(messageIncomeReceiver, messageIncomeFilter);

            IntentFilter messageSentFilter = new IntentFilter();
            messageSentFilter.addAction(NotificationAction.MESSAGE_SENT.key);
            // The sent and user-info broadcasts only rebind the current list; nothing is reloaded
            // from the DAO.
            this.messageSentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (messageListView != null && messageAdapter != null) {
                        messageAdapter.setMessages(messages);
                    }
                }
            };
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).registerReceiver(messageSentReceiver, messageSentFilter);

            IntentFilter getUserInfoFilter = new IntentFilter(NotificationAction.GET_USER_INFO.key);
            this.getUserInfoReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (messageListView != null && messageAdapter != null) {
                        messageAdapter.setMessages(messages);
                    }
                }
            };
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).registerReceiver(getUserInfoReceiver, getUserInfoFilter);

            IntentFilter downloadStickerFilter = new IntentFilter(NotificationAction.DONE_LOAD_STICKER.key);
            // Reloads the sticker tabs after a download or a delete. The download case also closes
            // the progress dialog.
            this.doneLoadStickerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    dismissProgressDialog();
                    loadStickers();
                }
            };
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).registerReceiver(doneLoadStickerReceiver, downloadStickerFilter);

            IntentFilter deleteStickerFilter = new IntentFilter(NotificationAction.DONE_DELETE_STICKER.key);
            this.doneDeleteStickerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    loadStickers();
                }
            };
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).registerReceiver(doneDeleteStickerReceiver, deleteStickerFilter);

            IntentFilter cancelMesasgeFilter = new IntentFilter(NotificationAction.CANCEL_MESSAGE.key);
            // Missing extras default to 0. The cancel menu in ActionModeCallback sends this same
            // broadcast, so a cancel started on this screen comes back through this receiver into
            // cancelMessageTask.
            this.cancelMessageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int messageId = intent.getIntExtra("messageId", 0);
                    int conversationId = intent.getIntExtra("conversationId", 0);
                    Object[] objects = new Object[3];
                    objects[0] = cancelMessageTask;
                    objects[1] = messageId;
                    objects[2] = conversationId;
                    new BackgroundTask(ChatBroadcastActivity.this).execute(objects);
                }
            };
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).registerReceiver(cancelMessageReceiver, cancelMesasgeFilter);

            IntentFilter editInfoFilter = new IntentFilter(NotificationAction.EDIT_INFO_BROADCAST.key);
            this.editInfoReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    loadGroupInfo();
                }
            };
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).registerReceiver(editInfoReceiver, editInfoFilter);

            IntentFilter presenceFilter = new IntentFilter(NotificationAction.PRESENCE.key);
            // Only a presence for the sender of the last row counts: status 5 or 0 shows
            // typingView, and any other value hides it. Presence from other users, or arriving
            // while the list is empty, leaves the view as it is.
            this.presenceReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (messages != null && messages.size() > 0) {
                        IMMessage message = messages.get(messages.size() - 1);

                        int status = -1;
                        int peerId = intent.getIntExtra("userId", 0);
                        if (message.senderId == peerId) {
                            status = intent.getIntExtra("status", -1);
                            if (status == 5 || status == 0) {
                                typingView.setVisibility(View.VISIBLE);
                            } else {
                                typingView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            };
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).registerReceiver(presenceReceiver, presenceFilter);

            // This is a system broadcast, so it is registered on the activity context rather than
            // LocalBroadcastManager and must be removed with unregisterReceiver. The text follows
            // AzStackUtils.isOnlineNotRoaming at each change.
            IntentFilter connectionFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            this.connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (AzStackUtils.isOnlineNotRoaming(ChatBroadcastActivity.this)) {
                        noConnectionText.setText(R.string.azstack_connecting);
                    } else {
                        noConnectionText.setText(R.string.azstack_connecting_off);
                    }
                }

            };
            registerReceiver(connectivityReceiver, connectionFilter);

            IntentFilter deleteMessageFilter = new IntentFilter(NotificationAction.DELETE_MESSAGE.key);
            // Matches by sequence, newest first, and stops at the first hit. removeMessage gets
            // false here, so no deleteCloudMessage packet is sent for this row.
            this.deleteMessageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int messageId = intent.getIntExtra("msgId", 0);
                    for (int i = messages.size() - 1; i >= 0; i--) {
                        if (messages.get(i).sequence == messageId) {
                            removeMessage(i, false);
                            break;
                        }
                    }
                }
            };
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).registerReceiver(deleteMessageReceiver, deleteMessageFilter);

            //Nhận thông báo đã invite vào nhóm chat
            IntentFilter inviteChatGroupFilter = new IntentFilter(NotificationAction.INVITE_CHAT_GROUP_NOTIFY.key);
            this.inviteChatGroupReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Acts only when the invited group id equals this screen's userId.
                    int groupId = intent.getIntExtra("groupId", 0);
                    if (groupId == userId) {
                        loadGroupInfo();
                        //Load danh bạ mới để cập nhật thành viên nhóm
                        loadGroupUsers();
                    }
                }
            };
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).registerReceiver(inviteChatGroupReceiver, inviteChatGroupFilter);

            IntentFilter downloadCompleteFilter = new IntentFilter(NotificationAction.DOWNLOAD_COMPLETE.key);
            // The matching row gets state 0 when isDownload is true and 13 otherwise. It is then
            // rebound and written back through updateMessageTask. A messageId of 0 or less is
            // ignored.
            this.downloadCompleteReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    int messageId = intent.getIntExtra("messageId", 0);
                    boolean isDownload = intent.getBooleanExtra("isDownload", false);
                    if (messages != null && messageId > 0) {
                        for (IMMessage message : messages) {
                            if (message.messageId == messageId) {
                                if (isDownload) {
                                    message.setState(0);
                                    messageAdapter.setMessages(messages);
                                } else {
                                    message.setState(13);
                                    messageAdapter.setMessages(messages);
                                }

                                Object[] objects = new Object[2];
                                objects[0] = updateMessageTask;
                                objects[1] = message;
                                new BackgroundTask(ChatBroadcastActivity.this).execute(objects);
                                break;
                            }
                        }
                    }
                }
            };
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).registerReceiver(downloadCompleteReceiver, downloadCompleteFilter);

            IntentFilter updateInfoFilter = new IntentFilter(NotificationAction.UPDATE_INFO.key);
            this.updateInfoReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    loadMessages(false);
                }
            };
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).registerReceiver(updateInfoReceiver, updateInfoFilter);

            IntentFilter authenticateFilter = new IntentFilter(NotificationAction.AUTHENDICATE.key);
            this.authenticateReceiver = new BroadcastReceiver() {

                // Refreshes group info and members each time this action arrives.
                @Override
                public void onReceive(Context context, Intent intent) {
                    loadGroupInfo();
                    loadGroupUsers();
                }
            };
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).registerReceiver(authenticateReceiver, authenticateFilter);

            //Nhận thông báo update message cho 1 page
            this.updateOnePageReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Reloads with flag true, which scrolls to the end, but only when the id extra
                    // names this conversation.
                    int id = intent.getIntExtra("id", 0);
                    if (id == userId) {
                        loadMessages(true);
                    }
                }
            };
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).registerReceiver(updateOnePageReceiver, new IntentFilter(NotificationAction.UPDATE_ONE_PAGE_MESSAGE.key));
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppState.messageDao.getConversation(userId, 4);

        // First load. refreshMessageList creates the adapter on this pass and jumps to the end, so
        // flag false still starts at the bottom unless an unread marker applies.
        loadMessages(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.azstack_menu_activity_chatgroup, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(VStackUIOptions.getInstance(this).getIconColor(), PorterDuff.Mode.MULTIPLY);
        MenuItem more = menu.findItem(R.id.azstack_menu_more);
        MenuItem backGround = menu.findItem(R.id.azstack_menu_background);
        muteMenuItem = menu.findItem(R.id.azstack_mute_notification);
        favoriteMenuItem = menu.findItem(R.id.azstack_menu_favorite);
        MenuItem info = menu.findItem(R.id.azstack_menu_info);

        backGround.setVisible(AzStackUtils.containsInt(VStackUIOptions.getInstance(this).getChatMenuFlags(), 7));
        favoriteMenuItem.setVisible(AzStackUtils.containsInt(VStackUIOptions.getInstance(this).getChatMenuFlags(), 9));
        muteMenuItem.setVisible(AzStackUtils.containsInt(VStackUIOptions.getInstance(this).getChatMenuFlags(), 8));

        info.setVisible(true);
        backGround.setVisible(false);
        muteMenuItem.setVisible(false);
        favoriteMenuItem.setVisible(false);

        // The overflow icon is tinted with the configured icon color in MULTIPLY mode. Returning
        // true keeps the menu shown.
        Drawable menuMoreIcon = more.getIcon();
        menuMoreIcon.setColorFilter(colorFilter);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up behaves like Back, but first asks to cancel while recording.
        if (id == android.R.id.home) {
            if (voiceFragment != null && voiceFragment.isRecording()) {
                voiceFragment.showCancelDialog();
            } else {
                onBackPressed();
            }
        } else if (id == R.id.azstack_menu_info) {
            // GroupInfoActivity receives this userId and mode 3.
            Intent i = new Intent(ChatBroadcastActivity.this, GroupInfoActivity.class);
            i.putExtra("userId", userId);
            i.putExtra("mode", 3);
            startActivity(i);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted only when every requested permission was granted
        boolean grant = false;
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    grant = true;
                } else {
                    grant = false;
                    break;
                }
            }
        }

        // Request codes match the onAttach methods: 1 camera, 2 gallery, 3 file picker, 4 voice, 5
        // draw, 6 location, 7 video. Each granted case repeats what its attach method does when
        // the permissions were already held. A denial, or an empty result from a dismissed dialog,
        // does nothing.
        switch (requestCode) {
            case 1:
                if (grant) {
                    // A new timestamp-named file in the picture cache folder. filePath keeps it
                    // for request 2 in onActivityResult, which re-encodes the file or deletes it.
                    File photoFilePath = new File(AzStackUtils.getSubCacheDir(ChatBroadcastActivity.this, "picture"), System.currentTimeMillis() + ".jpg");
                    filePath = photoFilePath.getPath();
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFilePath));
                    startActivityForResult(intent, 2);
                }
                break;
            case 2:
                if (grant) {
                    Intent intent = new Intent(getBaseContext(), GunGGalleryActivity.class);
                    startActivityForResult(intent, 1);
                }
                break;
            case 3:
                if (grant) {
                    Intent intent = new Intent(getBaseContext(), FileExplorerActivity.class);
                    intent.setType("*/*");
                    startActivityForResult(intent, 9);
                }
                break;
            case 4:
                if (grant) {
                    if (voiceFragment == null) {
                        voiceFragment = new VoiceRecordBroadcastFragment(userId, this);
                    }
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.v_voice, voiceFragment);
                    transaction.commit();
                }
                break;
            case 5:
                if (grant) {
                    Intent intent = new Intent(getBaseContext(), GunDrawActivity.class);
                    startActivityForResult(intent, 3);
                }
                break;
            case 6:
                if (grant) {
                    Intent i = new Intent(ChatBroadcastActivity.this, SendLocationActivity.class);
                    i.putExtra("userId", userId);
                    i.putExtra("chatType", 4);
                    startActivityForResult(i, 4);
                }
                break;
            case 7:
                if (grant) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("video/*");
                    startActivityForResult(intent, 11);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // syncConversationTask stores the "4_" key only when a stored conversation exists. The
        // sync packet therefore goes out once per conversation while AppState.idByName keeps that
        // key, and is retried on each resume until then.
        if (!AppState.idByName.containsKey("4_" + userId)) {
            Object[] objects = new Object[1];
            objects[0] = syncConversationTask;
            new BackgroundTask(ChatBroadcastActivity.this).execute(objects);
        }

        // Sticker folders changed elsewhere are reloaded once, then the flag is cleared.
        if (AppState.stickersChanged) {
            loadStickers();
            AppState.stickersChanged = false;
        }

        if (!pendingVoicePermission) {
            AzStackUtils.hideKeyboard(this);
            chatInputHelper.resumeInput();
        } else {
            pendingVoicePermission = false;
        }

        // Both tasks run on every resume, so the group name, membership state and member count
        // catch up with changes made on other screens.
        loadGroupInfo();
        loadGroupUsers();

        // These AppState values hold while the screen is in front and are reset in onPause.
        // chatScreenVisible makes onMessageReceived set state 1 on incoming messages.
        AppState.chatScreenVisible = true;
        AppState.openChatId = userId;
        AppState.openChatType = 4;
        // The value true asks the task to also handle notifications. When the task ends, end
        // broadcasts UPDATE_CON_READ and UPDATE_NOTIFY and reports the unread count.
        Object[] objects = new Object[2];
        objects[0] = updateAllMessageTask;
        objects[1] = true;
        new BackgroundTask(ChatBroadcastActivity.this).execute(objects);

        Intent intent = VStackClient.getInstance().getHomeIntent();
        // Without a host home intent, this conversation's notification, posted with userId as its
        // id, is cancelled directly.
        if (intent == null) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(userId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        //STOP GHI AM
        if (voiceFragment != null) {
            if (voiceFragment.state == 1) {
                voiceFragment.toggleRecording();
            } else if (voiceFragment.state == 3) {
                //Pause playing
                voiceFragment.state = 2;
                voiceFragment.playButton.setImageResource(R.drawable.azstack_play_icon);
                voiceFragment.timeText.setText(AzStackUtils.formatDuration((long) voiceFragment.elapsedMillis));
                if (voiceFragment.timer != null) {
                    voiceFragment.timer.cancel();
                    voiceFragment.timer.purge();
                }

                // stop when pause
                VoiceRecordBroadcastFragment.pausePlayback();
                try {
                    if (AppState.mediaPlayer != null) {
                        AppState.mediaPlayer.stop();
                        AppState.mediaPlayer.release();
                        AppState.mediaPlayer = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Undoes what onResume set, so onMessageReceived stops giving incoming messages state 1
        // while the screen is hidden.
        AppState.chatScreenVisible = false;
        AppState.openChatId = 0;
        AppState.openChatType = 0;
        AudioPlayer.stopCurrent();
        AudioPlayer.resetPending();
        // The shared player is released only once the list adapter exists.
        if (messageAdapter != null) {
            AudioPlayer.releasePlayerAsync();
        }
    }

    @Override
    public void onDestroy() {
        // Each receiver from onCreate is removed here. The platform-registered
        // connectivityReceiver gets its own try, because Context.unregisterReceiver throws
        // IllegalArgumentException for a receiver already removed.
        try {
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(messageIncomeReceiver);
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(messageSentReceiver);
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(getUserInfoReceiver);
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(doneLoadStickerReceiver);
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(doneDeleteStickerReceiver);
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(cancelMessageReceiver);
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(editInfoReceiver);
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(presenceReceiver);
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(deleteMessageReceiver);
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(inviteChatGroupReceiver);
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(downloadCompleteReceiver);
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(updateInfoReceiver);
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(authenticateReceiver);
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(updateOnePageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            // Already unregistered on Back.
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new extras. Only userId is read; the title
        // and avatar come back from getGroupInfoTask.
        setIntent(intent);

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            userId = bundle.getInt("userId");
        }

        loadGroupInfo();
        loadMessages(false);
    }

    @Override
    public void onBackPressed() {
        // The order matters. An active recording gets the cancel dialog first, then an open
        // keyboard drawer is closed, and only otherwise does the screen leave.
        if (voiceFragment != null && voiceFragment.isRecording()) {
            voiceFragment.showCancelDialog();
        } else if (keyboardWidget.opened) {
            keyboardWidget.close();
        } else {
            // conversationChanged is set by every send, so the conversation list is told to refresh only when
            // something was sent here.
            if (AppState.conversationChanged) {
                Intent intent = new Intent(NotificationAction.UPDATE_CONVERSATION.key);
                LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).sendBroadcast(intent);
            }

            AzStackUtils.hideKeyboard(this);

            // Cleared after the broadcast, so the next chat screen starts with no pending change.
            AppState.conversationChanged = false;

            // messageIncomeReceiver is not in this list, so it stays registered until onDestroy.
            try {
                LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(messageSentReceiver);
                LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(getUserInfoReceiver);
                LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(doneLoadStickerReceiver);
                LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(doneDeleteStickerReceiver);
                LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(cancelMessageReceiver);
                LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(editInfoReceiver);
                LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(presenceReceiver);
                unregisterReceiver(connectivityReceiver);
                LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(deleteMessageReceiver);
                LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(inviteChatGroupReceiver);
                LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(downloadCompleteReceiver);
                LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(updateInfoReceiver);
                LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(authenticateReceiver);
                LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).unregisterReceiver(updateOnePageReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The host's back listener, when one is set, runs before finish.
            if (VStackClient.getInstance().getChatBackListener() != null) {
                VStackClient.getInstance().getChatBackListener().onChatBackClick(ChatBroadcastActivity.this);
            }

            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys match those read in onCreate. file_path carries the camera output path across
        // recreation while the camera app is in front.
        outState.putInt("userId", userId);
        outState.putString("fullname", fullName);
        outState.putInt("sex", sex);
        outState.putString("avatar", avatar);
        outState.putString("file_path", filePath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request codes: 1 gallery selection, 2 camera capture, 3 drawing, 4 location, 5 voice
        // message, 9 file picker, 10 image path, 11 video. A result other than RESULT_OK matters
        // only for 2.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Each picked image is decoded with its orientation applied and re-encoded as JPEG
                // at quality 70 under a timestamp name in the "picture" cache folder. An image that
                // fails is skipped and the remaining images are still sent.
                case 1:
                    try {
                        List<GalleryImage> photosSelected = new ArrayList<>();
                        // A missing list makes the loop throw, and the outer catch absorbs it, so
                        // nothing is sent.
                        photosSelected = (List<GalleryImage>) intent.getSerializableExtra("listImageSelected");
                        for (GalleryImage photo : photosSelected) {
                            String path = photo.path;
                            String name = photo.name;
                            FileOutputStream out = null;
                            try {
                                Bitmap bmp = BitmapLoader.loadOriented(path);
                                File fileSave = new File(AzStackUtils.getSubCacheDir(ChatBroadcastActivity.this, "picture"), System.currentTimeMillis() + ".jpg");
                                // filePath is overwritten for each image, so after the loop it
                                // holds the last one written.
                                filePath = fileSave.getPath();
                                out = new FileOutputStream(fileSave);
                                bmp.compress(Bitmap.CompressFormat.JPEG, 70, out);
                                out.flush();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                continue;
                            } finally {
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            String orgfilePath = filePath;
                            String orgfileName = name;

                            // Images go out with docType 1 and type 3, under the picked image's
                            // own name rather than the cache file name.
                            sendFileMessage(orgfilePath, orgfileName, 1, 3, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        //Save ảnh qua Resize
                        Bitmap bmp = BitmapLoader.loadOriented(filePath);
                        FileOutputStream out = new FileOutputStream(filePath);
                        try {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 70, out);
                            out.flush();
                        } finally {
                            out.close();
                        }

                        String orgfilePath = filePath;
                        String orgfileName = "";
                        if (orgfilePath != null) {
                            String[] splits = orgfilePath.split("/");
                            if (splits != null && splits.length > 0) {
                                orgfileName = splits[splits.length - 1];
                            }
                        }

                        sendFileMessage(orgfilePath, orgfileName, 1, 3, null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 3: {
                    // The drawing screen's file is sent as it is, without re-encoding.
                    DrawResult drawImage = new DrawResult();
                    drawImage = (DrawResult) intent.getSerializableExtra("image");
                    String orgfilePath = drawImage.path;
                    String orgfileName = drawImage.name;
                    sendFileMessage(orgfilePath, orgfileName, 1, 3, null);
                    break;
                }
                case 4: {
                    // The location row is appended and shown here. ChatPacketSender then sends it
                    // with the group name as title, or fullName before group info has loaded.
                    AppState.conversationChanged = true;

                    IMMessage locationMessage = intent.getParcelableExtra("message");
                    if (messages != null) {
                        messages.add(locationMessage);
                    }
                    // Headers are inserted only when this is the first row; later rows are
                    // appended without a new header.
                    if (messages.size() == 1) {
                        messages = AzStackUtils.insertDateHeaders(messages, unreadMarker);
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

                        }, 200);
                    }

                    ChatPacketSender.sendBroadcastLocationMessage(locationMessage, currentGroup != null ? currentGroup.name : fullName);
                    break;
                }
                case 5: {
                    AppState.conversationChanged = true;
                    IMMessage voiceMessage = intent.getParcelableExtra("message");
                    // A result with duration 1 is replaced by the stored row, read by messageId,
                    // before it is shown and saved through saveAudioTask.
                    if (voiceMessage != null) {
                        if (voiceMessage.duration == 1) {
                            voiceMessage = AppState.messageDao.getMessageById(String.valueOf(voiceMessage.messageId));
                        }

                        if (messages != null) {
                            messages.add(voiceMessage);
                        }
                        if (messages.size() == 1) {
                            messages = AzStackUtils.insertDateHeaders(messages, unreadMarker);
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

                            }, 200);
                        }

                        saveAudioMessage(voiceMessage);
                    }
                    break;
                }
                case 9:
                    if (resultCode == RESULT_OK) {
                        try {
                            String path = intent.getStringExtra("path");
                            // The name is everything after the last slash, so /sdcard/docs/a.pdf
                            // becomes a.pdf. Picked files go out with docType 8 and type 14.
                            String fileName = path.substring(path.lastIndexOf("/") + 1);
                            sendFileMessage(path, fileName, 8, 14, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 10:
                    if (resultCode == RESULT_OK) {
                        String path = intent.getStringExtra("path");
                        try {
                            // A path that cannot be decoded shows the invalid-format toast and
                            // sends nothing.
                            Bitmap bmp = BitmapLoader.loadOriented(path);
                            File fileSave = new File(AzStackUtils.getSubCacheDir(ChatBroadcastActivity.this, "picture"), System.currentTimeMillis() + ".jpg");
                            filePath = fileSave.getPath();
                            FileOutputStream out = new FileOutputStream(fileSave);
                            try {
                                bmp.compress(Bitmap.CompressFormat.JPEG, 70, out);
                                out.flush();
                            } finally {
                                out.close();
                            }
                        } catch (Exception e) {
                            Toast.makeText(ChatBroadcastActivity.this, getString(R.string.azstack_invalid_file_format), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            break;
                        }
                        String orgfilePath = filePath;
                        String orgfileName = "";
                        if (orgfilePath != null) {
                            String[] splits = orgfilePath.split("/");
                            if (splits != null && splits.length > 0) {
                                orgfileName = splits[splits.length - 1];
                            }
                        }
                        sendFileMessage(orgfilePath, orgfileName, 1, 3, null);
                    }
                    break;
                case 11:
                    try {
                        // The video's file path is read from the DATA column of the first row for
                        // the picked URI.
                        Uri selectedImageUri = intent.getData();
                        selectedImageUri.getPath();

                        String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATA};
                        CursorLoader cursorLoader = new CursorLoader(this, selectedImageUri, proj, null, null, null);
                        Cursor cursor = cursorLoader.loadInBackground();
                        String videoPath;
                        try {
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.moveToFirst();

                            videoPath = cursor.getString(column_index);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        String fileName = videoPath.substring(videoPath.lastIndexOf("/") + 1);

                        // A MINI_KIND thumbnail is written as PNG, which ignores the quality
                        // value, and its path goes along as the thumbnail. The video itself is
                        // sent with docType 9 and type 22.
                        Bitmap bmp = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
                        File fileSave = new File(AzStackUtils.getSubCacheDir(ChatBroadcastActivity.this, "picture"), System.currentTimeMillis() + ".png");
                        filePath = fileSave.getPath();
                        FileOutputStream out = new FileOutputStream(fileSave);
                        try {
                            bmp.compress(Bitmap.CompressFormat.PNG, 70, out);
                            out.flush();
                        } finally {
                            out.close();
                        }

                        sendFileMessage(videoPath, fileName, 9, 22, filePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } else {
            //Nếu không chọn ảnh xóa file khi chụp xong
            if (requestCode == 2) {
                AzStackUtils.deleteImageFile(ChatBroadcastActivity.this, filePath);
            }
        }
    }

    /**
     * Shows a file message at once and hands the rest to saveFileTask, which writes the
     * conversation and message rows, creates the sync record and starts the uploads. The
     * membership check applies only once currentGroup has loaded.
     */
    private void sendFileMessage(String fullPath, String fileName, int docType, int msgType, String thumbnailPath) {

        if (currentGroup != null && !currentGroup.isNormal()) {
            AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_not_member_of_group));
            return;
        }

        AppState.conversationChanged = true;

        Date date = new Date();
        // The pattern yields a 14-digit local timestamp; at 2:05:09 pm the value ends in 140509.
        // IMMessage receives it as its date.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String serverDate = dateFormat.format(date);
        String content = "";
        // Only photos get content text here. Types 14 and 22 get the file name below, and all
        // others keep an empty string.
        if (msgType == 3) {
            content = getString(R.string.azstack_photo_message);
        }

        IMMessage message = new IMMessage(AppState.currentUserId, userId, content, serverDate, msgType, 4);
        // Sequence numbers: pre-increment for this message, then skip one more per member. With
        // localMessageId at 100 and 3 members, the message gets 101 and the counter ends at
        // 104, so the next send starts at 105.
        message.sequence = ++AppState.localMessageId;
        // Reserve one sequence number per group member
        AppState.localMessageId += members.size();

        // Initial duration and send status for file rows. Text and sticker sends use duration 1
        // instead.
        message.duration = 6;
        message.setState(1);
        message.fileName = fullPath;
        // mimeType carries the hour-minute label of the send time, as formatted by DateHelper.
        message.mimeType = DateHelper.formatHourMinute(date);

        // width holds the sender id and version the conversation id. removeMessage uses width for
        // the server delete and for the member-name lookup.
        message.width = AppState.currentUserId;
        message.sendStatus = 2;
        message.version = userId;

        // extra is never null after this: it holds either the thumbnail path or an empty string.
        if (thumbnailPath != null && thumbnailPath.length() > 0) {
            message.extra = thumbnailPath;
        }
        else {
            message.extra = "";
        }
        // The size in whole kilobytes, truncated, so a 2,560-byte file gives 2. A missing file has
        // length 0.
        message.orientation = (int) (new File(fullPath).length() / 1024.0);
        if (msgType == 14 || msgType == 22) {
            message.content = fileName;
        }

        if (messages != null) {
            messages.add(message);
        }

        if (messages.size() == 1) {
            messages = AzStackUtils.insertDateHeaders(messages, unreadMarker);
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

            }, 200);
        }

        // doWork reads index 2 as the path, 3 as docType, 5 as the type and 6 as the thumbnail
        // path. This order must stay in step with saveFileTask.
        Object[] objects = new Object[7];
        objects[0] = saveFileTask;
        objects[1] = message;
        objects[2] = fullPath;
        objects[3] = docType;
        objects[4] = fileName;
        objects[5] = msgType;
        objects[6] = thumbnailPath;
        new BackgroundTask(ChatBroadcastActivity.this).execute(objects);
    }

    /**
     * Takes a list position despite the parameter name, and always asks the server to delete.
     */
    private void removeMessageAndRefresh(int messageId) {
        removeMessage(messageId, true);
    }

    /**
     * Deletes the row at index from storage and from the list, optionally sending the server
     * delete, and strips orphaned headers. It then rewrites the conversation summary from whatever
     * row is now last, or deletes the conversation when no row is left.
     */
    private void removeMessage(int index, boolean isDeleteAtServer) {

        IMMessage msg = messages.get(index);
        if (isDeleteAtServer) {
            // The server delete is keyed by this conversation, the row's sequence and its width,
            // which the send paths set to the sender id.
            ChatPacketSender.deleteCloudMessage(userId, msg.sequence, 4, msg.width);
        }

        int peerId = 0;
        int messageId = msg.messageId;
        // For these types, the conversation lookup uses the receiver as peerId; for all other
        // types it uses the sender.
        if (msg.type == 1
            || msg.type == 18
            || msg.type == 3
            || msg.type == 5
            || msg.type == 9
            || msg.type == 7
            || msg.type == 14
            || msg.type == 22) {
            peerId = msg.receiverId;
        } else {
            peerId = msg.senderId;
        }

        // Header rows of type 0 are neither deleted from storage nor removed here.
        if (msg.type != 0) {
            AppState.messageDao.deleteMessage(messageId);
            messages.remove(index);
            // Drop a date header that no longer has messages under it
            if (index > 0) {
                // Take [H0, A, H1, B]: removing A at index 1 leaves [H0, H1, B]. Rows 0 and 1 are
                // now both headers, so H0 goes. A header left at the end is handled by the loop
                // below.
                if (index < messages.size() - 1 && messages.get(index - 1).type == 0 && messages.get(index).type == 0) {
                    messages.remove(index - 1);
                }
            }

            // priority holds the sync record id stored by saveFileTask, so that record is removed
            // along with the message.
            int priority = msg.priority;
            if (priority > 0) {
                AppState.messageDao.deleteSyncRecord(priority);
            }
        }
        // When the list is already empty at this point, neither the conversation nor the adapter
        // is touched.
        if (messages.size() > 0) {
            int nInt = messages.size() - 1;
            // Trailing headers are stripped, so removing B from [H0, A, H1, B] leaves [H0, A].
            while (nInt >= 0 && messages.get(nInt).type == 0) {
                messages.remove(nInt);
                nInt--;
            }

            if (messages.size() > 0) {
                IMMessage lastMessage = messages.get(messages.size() - 1);

                int flag;
                String summary;
                // The preview is the content for types 1, 2, 18, 19, 5, 6, 14 and 15. Types 3, 4
                // and 11, types 7, 8 and 12, and types 9 and 10 each get a fixed string. Any other
                // type gets an empty string.
                switch (lastMessage.type) {
                    case 1:
                    case 2:
                    case 18:
                    case 19:
                        summary = lastMessage.content;
                        break;
                    case 3:
                    case 4:
                    case 11:
                        summary = getString(R.string.azstack_photo_message);
                        break;
                    case 5:
                    case 6:
                        summary = lastMessage.content;
                        break;
                    case 7:
                    case 8:
                    case 12:
                        summary = getString(R.string.azstack_voice_msg);
                        break;
                    case 9:
                    case 10:
                        summary = getString(R.string.azstack_emotion);
                        break;
                    case 14:
                    case 15:
                        summary = lastMessage.content;
                        break;
                    default:
                        summary = "";
                        break;
                }

                // Own messages get the current user's pinyin and flag 1. Others get the member's
                // pinyin, looked up by width when it is known, and flag 2.
                if (lastMessage.senderId == AppState.currentUserId) {
                    summary = currentUser.getPinyin() + ": " + summary;
                    flag = 1;
                } else {
                    AzContact contact = membersById.get(lastMessage.width);
                    if (contact != null && contact.getPinyin() != null) {
                        summary = contact.getPinyin() + ": " + summary;
                    }
                    flag = 2;
                }

                // The conversation row copies the same fields the save branches in doWork write:
                // draft and remark come from localPath, unread from the type, and top from the
                // message id.
                Conversation conversation = AppState.messageDao.getConversation(peerId, 4);
                if (conversation != null) {
                    conversation.lastContent = summary;
                    conversation.count = lastMessage.duration;
                    conversation.draft = lastMessage.localPath;
                    conversation.unread = lastMessage.type;
                    conversation.unreadCount = 4;
                    conversation.top = lastMessage.messageId;
                    conversation.status = flag;
                    conversation.remark = AzStackUtils.formatConversationDate(lastMessage.localPath, this);
                    conversation.icon = fullName;
                    conversation.title = avatar;
                    AppState.messageDao.updateConversation(conversation);
                }
            } else {
                // No real row remains after stripping headers, so the conversation is deleted.
                AppState.messageDao.deleteConversation(peerId);
            }

            // NORMAL transcript mode keeps the list from jumping to the end after a delete.
            messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
            messageAdapter.setMessages(messages);
        }
    }

    /**
     * With true, refreshMessageList scrolls to the end when no unread marker is set. With false,
     * the position stays unless the adapter is being created.
     */
    private void loadMessages(boolean flagNotScroll) {
        Object[] objects = new Object[2];
        objects[0] = getMessageTask;
        objects[1] = flagNotScroll;
        new BackgroundTask(ChatBroadcastActivity.this).execute(objects);
    }

    /**
     * Prepends the page of messages before the current first one and keeps the previously first
     * message in view.
     */
    private void loadOlderMessages() {
        int peerId;
        String time;
        // Finds the first non-header row; its localPath is the time cursor and its peerId the
        // conversation id. An empty list, or one holding only headers, queries with 0 and an empty
        // string.
        int i = 0;
        while (true) {
            if (i >= messages.size()) {
                peerId = 0;
                time = "";
                break;
            }
            IMMessage firstMessage = messages.get(i);
            if (firstMessage.type != 0) {
                time = firstMessage.localPath;
                peerId = firstMessage.peerId;
                break;
            }
            i++;
        }
        List<IMMessage> older = AppState.messageDao.getOlderMessages(peerId, time);
        if (older.size() > 0) {
            final int oldOffset = older.size();
            // Reversed before prepending, the same way getMessageTask reverses the result of
            // getMessages.
            Collections.reverse(older);
            messages.addAll(0, older);
            // Old headers are removed so that insertDateHeaders can lay them out again over the
            // joined list.
            for (int i2 = messages.size() - 1; i2 >= 0; i2--) {
                if (messages.get(i2).type == 0) {
                    messages.remove(i2);
                }
            }
            messages = AzStackUtils.insertDateHeaders(messages, unreadMarker);
            messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
            messageAdapter.setMessages(messages);
            if (messages.size() > 0) {
                noMessagesView.setVisibility(View.GONE);
            } else {
                noMessagesView.setVisibility(View.VISIBLE);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Selecting oldOffset brings the row that was first before the load back near
                    // the top.
                    messageListView.setSelection(oldOffset);
                }
            });
        }
        loadingView.setVisibility(View.GONE);
    }

    private void refreshMessageList(boolean flag) {
        // An empty reload leaves the current list in place instead of clearing it.
        if (pendingMessages != null && pendingMessages.size() > 0) {
            messages = new ArrayList<>(pendingMessages);
        }

        if (messageAdapter == null) {
            // On the first pass the adapter is created and the list jumps to the end.
            messageAdapter = new MessageListAdapter(this, messages);
            messageListView.setAdapter(messageAdapter);
            messageListView.setSelection(messageListView.getCount());
        } else {
            messageAdapter.setMessages(messages);
        }

        messageListView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);

        if (messages.size() > 0) {
            if (unreadMarker > 0) {
                // Jump to the unread divider
                for (IMMessage iMMessage : messages) {
                    if (iMMessage.type == 21) {
                        final int unreadIndex = messages.indexOf(iMMessage);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                messageListView.setSelection(unreadIndex);
                            }
                        }, 200);
                        break;
                    }
                }
            } else {
                if (flag) {
                    messageListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            messageListView.setSelection(messageListView.getCount());
                        }

                    }, 200);
                }
            }
            noMessagesView.setVisibility(View.GONE);
        } else {
            noMessagesView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts getGroupInfoTask; end then applies the title, the avatar, the membership views and
     * the new userId.
     */
    final void loadGroupInfo() {
        Object[] objects = new Object[1];
        objects[0] = getGroupInfoTask;
        new BackgroundTask(ChatBroadcastActivity.this).execute(objects);
    }

    /**
     * Starts getGroupUserTask; end then sets the member-count subtitle.
     */
    final void loadGroupUsers() {
        Object[] objects = new Object[1];
        objects[0] = getGroupUserTask;
        new BackgroundTask(ChatBroadcastActivity.this).execute(objects);
    }

    final void loadStickers() {
        Object[] objects = new Object[1];
        objects[0] = loadStickerTask;
        new BackgroundTask(ChatBroadcastActivity.this).execute(objects);
    }

    /**
     * Builds the sticker tabs. Key 0 is the built-in set, and each non-empty numbered subfolder of
     * ".sticker" other than "01" adds the next key, in the same order as the tab icons in
     * stickerPaths.
     */
    private void initStickers() {
        stickerGroups = new HashMap<>();
        stickerPaths = new ArrayList<>();

        // Tab 0's icon is a bundled drawable.
        stickerPaths.add("drawable://" + R.drawable.azstack_st_07);

        List<SortableContact> group = new ArrayList<>();
        SortableContact contact;
        String imagePath;
        for (int i = 1; i <= Urls.StickerResources.stickerIdsSmall.length; i++) {
            contact = new SortableContact();
            contact.rank = 1;
            // Built-in names are zero-padded to three digits, so i = 7 gives 007.png and i = 12
            // gives 012.png. rank 1 marks the built-in set, which sendEmotion maps to the assets
            // path.
            if (i < 10) {
                contact.sortName = "00" + i + ".png";
            } else {
                contact.sortName = "0" + i + ".png";
            }
            contact.path = contact.sortName;

            // phone carries the display URI; the built-in set points at the small drawables in
            // order.
            imagePath = "drawable://" + Urls.StickerResources.stickerIdsSmall[i - 1];
            contact.phone = imagePath;
            group.add(contact);
        }
        stickerGroups.put(0, group);

        File stickerFolder = AzStackUtils.getSubCacheDir(ChatBroadcastActivity.this, ".sticker");	//Folder lưu mojo
        // listFiles gives no guaranteed order, so tab numbering follows whatever order the file
        // system returns.
        File[] files = stickerFolder.listFiles();
        if (files != null && files.length > 0) {
            int index = 0;
            for (File file : files) {
                if (file.isDirectory()) {
                    // Folder 01 is skipped.
                    if (file.getName() != null && !file.getName().equals("01")) {
                        int groupNo;
                        String[] fileNames = file.list();
                        try {
                            // A folder with a non-numeric name is skipped. Otherwise its number
                            // becomes the rank of every sticker inside it.
                            groupNo = Integer.parseInt(file.getName());
                        } catch (Exception e) {
                            continue;
                        }
                        // An empty folder adds no tab, so the map keys stay contiguous and in step
                        // with stickerPaths.
                        if (fileNames != null && fileNames.length > 0) {
                            stickerPaths.add("file://" + file.getAbsolutePath() + "/icon.png");
                            index++;
                            group = new ArrayList<>();
                            for (int i = 0; i < fileNames.length; i++) {
                                String fileName = fileNames[i];
                                // Only .png files other than icon.png become stickers, and the
                                // group is re-sorted after each add.
                                if (!fileName.equals("icon.png") && fileName.endsWith(".png")) {
                                    contact = new SortableContact();
                                    contact.rank = groupNo;
                                    contact.sortName = fileName;
                                    contact.path = fileName;
                                    imagePath = "file://" + file.getAbsolutePath() + "/" + contact.path;
                                    contact.phone = imagePath;
                                    group.add(contact);
                                    Collections.sort(group);
                                }
                            }
                            stickerGroups.put(index, group);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends a sticker: the row is appended and shown, then saveStickerTask stores it and sends the
     * packet.
     */
    private void sendEmotion(SortableContact emoticon) {
        if (!currentGroup.isNormal()) {
            AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_not_member_of_group));
            return;
        }

        AppState.conversationChanged = true;
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String serverDate = dateFormat.format(date);

        IMMessage message = new IMMessage(AppState.currentUserId, userId, getString(R.string.azstack_emotion), serverDate, 9, 4);
        message.sequence = ++AppState.localMessageId;
        AppState.localMessageId += members.size();

        message.duration = 1;
        message.setState(1);
        message.mimeType = DateHelper.formatHourMinute(date);
        // errorCode holds the sticker group and title its file name. onCardClick rebuilds the
        // sticker from these two fields.
        message.errorCode = emoticon.rank;
        message.title = emoticon.sortName;

        message.width = AppState.currentUserId;
        message.version = userId;

        if (emoticon.rank == 1) {
            message.fileName = "assets://01/" + message.title;
        } else {
            message.fileName = "file://" + AppState.currentUsername + "/" + emoticon.rank + "/" + emoticon.sortName;
        }

        messages.add(message);
        if (messages.size() == 1) {
            messages = AzStackUtils.insertDateHeaders(messages, unreadMarker);
        }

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
        }, 200);

        int catId = emoticon.rank;
        String imgName = emoticon.sortName;

        // saveStickerTask reads indexes 2 and 3 as catId and imgName.
        Object[] objects = new Object[4];
        objects[0] = saveStickerTask;
        objects[1] = message;
        objects[2] = catId;
        objects[3] = imgName;
        new BackgroundTask(ChatBroadcastActivity.this).execute(objects);
    }

    /**
     * Appends a text message, scrolls immediately, clears the input, and leaves storage and the
     * broadcast packet to saveMsgTask. The membership check happens in onButtonSendClick.
     */
    private void sendTextMessage(String content) {
        // The same reservation as sendFileMessage, split between this line and the member count
        // added below.
        int currentSeq = ++AppState.localMessageId;
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String serverDate = dateFormat.format(date);
        IMMessage message = new IMMessage(AppState.currentUserId, userId, content, serverDate, 1, 4);
        message.remoteUrl = "";
        message.sequence = currentSeq;
        message.setState(1);
        message.duration = 1;
        message.mimeType = DateHelper.formatHourMinute(date);
        message.width = AppState.currentUserId;
        message.version = userId;

        AppState.localMessageId += members.size();
        message.senderId = AppState.currentUserId;

        messages.add(message);
        messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        messageAdapter.setMessages(messages);
        messageListView.setSelection(messageListView.getCount());
        inputEditText.setText("");

        if (messages.size() > 0) {
            noMessagesView.setVisibility(View.GONE);
        } else {
            noMessagesView.setVisibility(View.VISIBLE);
        }

        Object[] objects = new Object[2];
        objects[0] = saveMsgTask;
        objects[1] = message;
        new BackgroundTask(ChatBroadcastActivity.this).execute(objects);
    }

    /**
     * Persists an already built voice message through saveAudioTask.
     */
    private void saveAudioMessage(IMMessage locationMessage) {
        Object[] objects = new Object[2];
        objects[0] = saveAudioTask;
        objects[1] = locationMessage;
        new BackgroundTask(ChatBroadcastActivity.this).execute(objects);
    }

    @Override
    public void start() {
    }

    @Override
    public void doWork(Object... params) {
        String requestType = (String) params[0];
        if (requestType.equals(updateAllMessageTask)) {
            // The flag asks for notification handling after the read marks.
            boolean rs = (boolean) params[1];
            AppState.messageDao.markMessagesReadWithUser(userId);
            AppState.messageDao.markConversationRead(userId, 4);

            if (rs) {
                Intent intent = VStackClient.getInstance().getHomeIntent();
                if (intent != null) {
                    // With a host home intent, the conversation notification is posted again only
                    // when the is_notification_cancel preference is true. Without one, this
                    // conversation's notification is cancelled.
                    boolean isCancelNotification = PreferenceUtil.getBoolean("com.azstack.is_notification_cancel");
                    if (isCancelNotification) {
                        NotificationHelper.showConversationNotification(ChatBroadcastActivity.this, null, true, false);
                    }
                } else {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(userId);
                }
            }
        } else if (requestType.equals(updateMessageTask)) {
            IMMessage message = (IMMessage) params[1];
            AppState.messageDao.updateMessage(message);
            AppState.messageDao.markConversationRead(message.senderId, 4);
        } else if (requestType.equals(getMessageTask)) {
            if (AppState.currentUsername == null) {
                // sendEmotion builds sticker file paths under this folder.
                AppState.currentUsername = AzStackUtils.getSubCacheDir(ChatBroadcastActivity.this, ".sticker").getAbsolutePath();
            }

            // The result goes to pendingMessages, not messages; refreshMessageList swaps it in
            // from end.
            pendingMessages = AppState.messageDao.getMessages(userId, 4);
            Collections.reverse(pendingMessages);
            pendingMessages = AzStackUtils.insertDateHeaders(pendingMessages, unreadMarker);
        } else if (requestType.equals(getGroupInfoTask)) {
            currentGroup = AppState.contactDao.getBroadcast(userId);
        } else if (requestType.equals(getGroupUserTask)) {
            // Replaces members; the map keeps older entries as well.
            members = AppState.contactDao.getBroadcastContacts(userId);
            if (members != null) {
                for (AzContact user : members) {
                    membersById.put(user.userId, user);
                }
            }
        } else if (requestType.equals(deleteAllMessageTask)) {
            AppState.messageDao.deleteMessagesWithUser(userId);
            AppState.messageDao.deleteConversation(userId);

            Intent intent = new Intent(NotificationAction.DELETE_CONVERSATION.key);
            intent.putExtra("userId", userId);
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).sendBroadcast(intent);
        } else if (requestType.equals(loadStickerTask)) {
            initStickers();
        } else if (requestType.equals(cancelMessageTask)) {
            int messageId = (int) params[1];
            int conversationId = (int) params[2];

            // The message is read before the range is deleted, because its localPath and type are
            // still needed below.
            IMMessage message = AppState.messageDao.getMessage(messageId, conversationId);
            AppState.messageDao.deleteMessagesBetween(conversationId, messageId);

            String localPath = message.localPath;
            Conversation conversation = AppState.messageDao.getConversation(conversationId, 4);
            // The save branches set conversation.draft to the last message's localPath. When the
            // cancelled message's localPath sorts at or after that string, the conversation is
            // marked deleted.
            if ((localPath.compareTo(conversation.draft)) >= 0) {
                AppState.messageDao.markConversationDeleted(conversation);
            }

            // Messages of type 3 or 7 also lose their local file.
            if (message.type == 3 || message.type == 7) {
                AzStackUtils.deleteFile(message.fileName);
            }
        } else if (requestType.equals(saveMsgTask)) {
            IMMessage message = (IMMessage) params[1];
            int receiverId = message.receiverId;
            int conversationId = 0;
            boolean isNew = true;
            // An existing conversation supplies its id through its type field. Otherwise a new row
            // is inserted and the returned id is used.
            Conversation conversation = AppState.messageDao.getConversation(receiverId, 4);
            if (conversation != null) {
                isNew = false;
                conversationId = conversation.type;
            } else {
                conversation = new Conversation();
            }

            conversation.peerId = message.receiverId;
            // The preview is the current user's pinyin, a colon, and the content.
            conversation.lastContent = currentUser.getPinyin() + ": " + message.content;
            conversation.draft = message.localPath;
            conversation.unread = 1;
            conversation.unreadCount = 4;
            conversation.top = message.sequence;
            conversation.status = 1;

            conversation.remark = AzStackUtils.formatConversationDate(message.localPath, ChatBroadcastActivity.this);
            conversation.icon = fullName;
            conversation.title = avatar;
            conversation.count = message.duration;
            if (!isNew) {
                AppState.messageDao.updateConversation(conversation);
            } else {
                conversationId = AppState.messageDao.insertConversation(conversation);
            }

            // The message row needs the conversation id, so the conversation is written first.
            message.peerId = conversationId;
            message.messageId = AppState.messageDao.insertMessage(message);

            // The packet targets currentGroup.groupId once the group has loaded, and the receiver
            // id before that. It carries type 0 and a msgId equal to the local sequence.
            int groupId = currentGroup != null ? currentGroup.groupId : message.receiverId;
            Packet packet = new Packet(PacketType.MESSAGE_BROADCAST);
            packet.put("broadcast", groupId);
            packet.put("type", 0);
            packet.put("msg", message.content);
            packet.put("msgId", message.sequence);
            ChatPacketSender.sendPacket(message, packet);
        } else if (requestType.equals(saveFileTask)) {
            IMMessage message = (IMMessage) params[1];
            String summary = getString(R.string.azstack_file_message);
            int conversationId = 0;
            String fullPath = (String) params[2];
            boolean isNew = true;
            ((Integer) params[3]).intValue();
            int msgType = (Integer) params[5];
            String thumbnailPath = (String) params[6];
            // The conversation preview uses the generic file string for every kind of file, with
            // unread set to the message type.
            Conversation conversation = AppState.messageDao.getConversation(userId, 4);
            if (conversation != null) {
                isNew = false;
                conversationId = conversation.type;
            } else {
                conversation = new Conversation();
            }

            conversation.peerId = message.receiverId;
            conversation.lastContent = currentUser.getPinyin() + ": " + summary;
            conversation.draft = message.localPath;
            conversation.unread = msgType;
            conversation.unreadCount = 4;
            conversation.top = message.sequence;
            conversation.status = 1;
            conversation.remark = AzStackUtils.formatConversationDate(message.localPath, ChatBroadcastActivity.this);
            conversation.icon = fullName;
            conversation.title = avatar;
            conversation.count = 1;
            if (!isNew) {
                AppState.messageDao.updateConversation(conversation);
            } else {
                conversationId = AppState.messageDao.insertConversation(conversation);
            }

            // The same kilobyte figure as sendFileMessage, stored in the sync record.
            int orientation = (int) (new File(fullPath).length() / 1024.0);

            SyncRecord record = new SyncRecord();
            record.count = orientation;
            record.retryCount = 0;
            record.payload = fullPath;

            String fileName = "";
            if (fullPath != null) {
                String[] splits = fullPath.split("/");
                if (splits != null && splits.length > 0) {
                    fileName = splits[splits.length - 1];
                }
            }
            record.checksum = fileName;
            // The order matters. The sync record is inserted first so its id can go into
            // message.priority; the message is then inserted and its id written back into
            // record.timestamp.
            int priority = AppState.messageDao.insertSyncRecord(record);
            message.priority = priority;
            message.peerId = conversationId;
            message.messageId = AppState.messageDao.insertMessage(message);
            record.timestamp = message.messageId;
            AppState.messageDao.updateSyncRecord(record);

            // fileName and extra are set back on the in-memory message after the insert.
            message.fileName = fullPath;
            message.extra = thumbnailPath;

            //Đẩy vào MessageQueue
            MessageCache.Holder.getInstance().putMessage(message.sequence, message);

            if (Build.VERSION.SDK_INT >= 11) {
                // A thumbnail, which is set only for videos, is uploaded by an UploadTask before
                // the file upload starts. Both tasks are put in TaskCache under the message
                // sequence.
                if (thumbnailPath != null && thumbnailPath.length() > 0) {
                    UploadTask uploadTask = new UploadTask(message.sequence, fullPath, message.receiverId, record, message.extra);
                    uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    TaskCache.Holder.getInstance().putTask(message.sequence, uploadTask);
                }

                FileUploadTask fileTask = new FileUploadTask(message.sequence, fullPath, message.receiverId, record);
                fileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                TaskCache.Holder.getInstance().putTask(message.sequence, fileTask);
            } else {
                if (thumbnailPath != null && thumbnailPath.length() > 0) {
                    UploadTask uploadTask = new UploadTask(message.sequence, fullPath, message.receiverId, record, message.extra);
                    uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    TaskCache.Holder.getInstance().putTask(message.sequence, uploadTask);
                }

                FileUploadTask fileTask = new FileUploadTask(message.sequence, fullPath, message.receiverId, record);
                fileTask.execute();
                TaskCache.Holder.getInstance().putTask(message.sequence, fileTask);
            }
        } else if (requestType.equals(saveStickerTask)) {
            IMMessage message = (IMMessage) params[1];
            String summary = message.content;
            int receiverId = message.receiverId;
            int conversationId = 0;
            int catId = (int) params[2];
            boolean isNew = true;
            String imgName = (String) params[3];
            Conversation conversation = AppState.messageDao.getConversation(userId, 4);
            if (conversation != null) {
                isNew = false;
                conversationId = conversation.type;
            } else {
                conversation = new Conversation();
                conversationId = catId;
            }

            conversation.peerId = message.receiverId;
            conversation.lastContent = currentUser.getPinyin() + ": " + summary;
            conversation.draft = message.localPath;
            conversation.unread = 9;
            conversation.unreadCount = 4;
            conversation.top = message.sequence;
            conversation.status = 1;
            conversation.remark = AzStackUtils.formatConversationDate(message.localPath, ChatBroadcastActivity.this);
            conversation.icon = fullName;
            conversation.title = avatar;
            conversation.count = 1;
            if (!isNew) {
                AppState.messageDao.updateConversation(conversation);
            } else {
                conversationId = AppState.messageDao.insertConversation(conversation);
            }

            message.peerId = conversationId;
            message.messageId = AppState.messageDao.insertMessage(message);

            // The sticker packet needs currentGroup to be loaded; its name goes in groupName.
            String groupName = currentGroup.name;
            Packet packet = new Packet(PacketType.MESSAGE_BROADCAST);
            packet.put("broadcast", receiverId);
            packet.put("msgId", message.sequence);
            packet.put("type", 3);
            packet.put("catId", catId);
            packet.put("imgName", imgName);
            // url joins Urls.stickerUrl, catId, a slash and imgName, so catId 3 with 005.png gives
            // stickerUrl followed by 3/005.png.
            packet.put("url", (Urls.stickerUrl + catId + "/" + imgName));
            packet.put("msgId", message.sequence);
            packet.messageId = message.sequence;
            packet.put("groupName", groupName);
            packet.put("width", 0);
            packet.put("height", 0);
            ChatPacketSender.sendPacket(message, packet);
        } else if (requestType.equals(saveAudioTask)) {
            // Voice messages are only stored here; messageId is not written back to the object.
            IMMessage message = (IMMessage) params[1];
            String summary = getString(R.string.azstack_voice_msg);
            int conversationId = 0;
            boolean isNew = true;
            Conversation conversation = AppState.messageDao.getConversation(userId, 4);
            if (conversation != null) {
                isNew = false;
                conversationId = conversation.type;
            } else {
                conversation = new Conversation();
            }

            conversation.peerId = message.receiverId;
            conversation.lastContent = currentUser.getPinyin() + ": " + summary;
            conversation.draft = message.localPath;
            conversation.unread = 7;
            conversation.unreadCount = 4;
            conversation.top = message.sequence;
            conversation.status = 1;
            conversation.remark = AzStackUtils.formatConversationDate(message.localPath, ChatBroadcastActivity.this);
            conversation.icon = fullName;
            conversation.title = avatar;
            conversation.count = message.duration;
            if (!isNew) {
                AppState.messageDao.updateConversation(conversation);
            } else {
                conversationId = AppState.messageDao.insertConversation(conversation);
            }

            message.peerId = conversationId;
            AppState.messageDao.insertMessage(message);
        } else if (requestType.equals(syncConversationTask)) {
            Conversation conversation = AppState.messageDao.getConversation(userId, 4);
            // Without a stored conversation nothing is sent and the key is not recorded, so
            // onResume tries again.
            if (conversation != null) {
                conversationId1 = conversation.type;
                long updateTime = conversation.updateTime;
                int desId = userId;
                Packet packet = new Packet(PacketType.CHAT_BROADCAST_GET_MESSAGES);
                // The stored updateTime goes out as lastUpdate, along with the type from
                // toLegacyType(4) and this userId.
                packet.put("lastUpdate", updateTime);
                packet.put("type", ConversationListSyncHandler.toLegacyType(4));
                packet.put("broadcastId", desId);
                PacketSender.getInstance().send(packet);

                AppState.idByName.put("4_" + userId, userId);

                // loadMessages is posted to the handler, so the reload starts on the main thread
                // right after the request is sent, without waiting for a reply.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadMessages(false);
                    }
                });
            }
        }
    }

    @Override
    public void end(Object[] params) {
        String requestType = (String) params[0];
        if (requestType.equals(updateAllMessageTask)) {
            // Tells other screens that this conversation is read and that notifications need
            // updating. It then reports the unread total to the host's count listener when one is
            // set.
            Intent intent = new Intent(NotificationAction.UPDATE_CON_READ.key);
            intent.putExtra("userId", userId);
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).sendBroadcast(intent);

            Intent i = new Intent(NotificationAction.UPDATE_NOTIFY.key);
            LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).sendBroadcast(i);

            if (VStackClient.getInstance().getCountNotifyListener() != null) {
                VStackClient.getInstance().getCountNotifyListener().onUpdateCountNotify(AppState.messageDao.getUnreadCount());
            }
        } else if (requestType.equals(updateMessageTask)) {

        } else if (requestType.equals(getMessageTask)) {
            boolean bl = (boolean) params[1];
            refreshMessageList(bl);
        } else if (requestType.equals(getGroupInfoTask)) {
            if (currentGroup != null) {
                if (pendingRole != -1) {
                    currentGroup.ownerId = pendingRole;
                    AppState.contactDao.updateBroadcast(currentGroup);
                }

                if (currentGroup != null) {
                    // userId is replaced with the group's id, so later DAO calls, packets and
                    // notifications use that id.
                    userId = currentGroup.groupId;
                    if (currentGroup.name != null) {
                        fullName = currentGroup.name;
                        getSupportActionBar().setTitle(fullName);
                    }

                    if (currentGroup.avatarPath != null) {
                        avatar = currentGroup.avatarPath;
                    }

                    // A group not in the normal state hides the chat bar and shows the leave-group
                    // help.
                    if (currentGroup.isNormal()) {
                        findViewById(R.id.v_leave_group_help).setVisibility(View.GONE);
                        findViewById(R.id.v_chatbar).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.v_leave_group_help).setVisibility(View.VISIBLE);
                        findViewById(R.id.v_chatbar).setVisibility(View.GONE);
                    }
                }
            }
        } else if (requestType.equals(getGroupUserTask)) {
            if (members != null) {
                // Counts of 0 and 1 both use the singular string.
                if (members.size() > 1) {
                    showSubtitle(members.size() + " " + getString(R.string.azstack_members));
                } else {
                    showSubtitle(members.size() + " " + getString(R.string.azstack_member));
                }
            }
        } else if (requestType.equals(loadStickerTask)) {
            // Both sticker adapters are rebuilt. Swiping the pager highlights the matching tab,
            // and tapping a tab moves the pager through onStickerChange.
            emoticonAdapter = new EmojiPagerAdapter(this, stickerGroups, this);
            emoticonsPager.setAdapter(emoticonAdapter);

            emoticonsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    selectStickerTab(position);
                }
            });

            stickerAdapter = new StickerColumnAdapter(this, stickerPaths, this);
            stickerListView.setAdapter(stickerAdapter);
        } else if (requestType.equals(cancelMessageTask)) {
            // Only closes the progress dialog.
            dismissProgressDialog();
        } else if (requestType.equals(saveFileTask)) {
            try {
                // Rebinds after the save so that values set on the message in doWork are shown;
                // any exception is ignored.
                if (messageAdapter != null) {
                    messageAdapter.setMessages(messages);
                }
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public final void onItemLongClick(int position, int index) {
        // Long presses with index 5 are ignored; others toggle the selection and drive action
        // mode.
        if (index != 5) {

            updateSelection(position);
        }
    }

    @Override
    public void onEmotionSelect(SortableContact contact) {
        sendEmotion(contact);
    }

    @Override
    public void onStickerChange(int catId) {
        // The tab position is used directly as the pager page.
        emoticonsPager.setCurrentItem(catId);
    }

    private void showSubtitle(String text) {
        // Null text, or a suppressed subtitle, leaves the subtitle unchanged.
        if (text != null && !subtitleSuppressed) {
            getSupportActionBar().setSubtitle(text);
        }
    }

    @Override
    public final void onContentClick(IMMessage message, int position) {
        // Resends by adding a new copy at the end and then deleting the original at position, both
        // locally and on the server. Appending first does not shift position, so the right row is
        // removed.
        sendTextMessage(message.content);
        removeMessage(position, true);
        try {
            messageListView.setSelection(messageListView.getCount() - 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onFileClick(IMMessage message, int position) {
        // The full path is passed as both path and name, with docType 1 and type 3, the values
        // onActivityResult uses for photos.
        sendFileMessage(message.fileName, message.fileName, 1, 3, null);
        removeMessage(position, true);
        try {
            messageListView.setSelection(messageListView.getCount() - 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onImageClick(IMMessage message, int position) {
        String fileName = "";
        if (message.fileName != null) {
            String[] splits = message.fileName.split("/");
            if (splits != null && splits.length > 0) {
                fileName = splits[splits.length - 1];
            }
        }

        // Resent with docType 8 and type 14, under the last path segment as its name.
        sendFileMessage(message.fileName, fileName, 8, 14, null);

        removeMessage(position, true);
        try {
            messageListView.setSelection(messageListView.getCount() - 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onVoiceClick(IMMessage message, int position) {
        // Resends a voice row. A new sync record and message are stored and a FileUploadTask is
        // started from this method; the row is then shown and the original removed.
        if (!currentGroup.isNormal()) {
            AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_not_member_of_group));
            return;
        }

        String fullPath = message.fileName;
        // progress holds seconds plus one, so 4.0 gives 3000 ms, which formatDuration turns into
        // the content.
        int duration = (int) (1000.0 * (message.progress - 1.0));
        // Here the record count is the size in bytes, not kilobytes as in saveFileTask.
        int orientation = (int) (new File(fullPath).length());

        SyncRecord record = new SyncRecord();
        record.count = orientation;
        record.retryCount = 0;
        record.payload = fullPath;

        String fileName = "";
        if (fullPath != null) {
            String[] splits = fullPath.split("/");
            if (splits != null && splits.length > 0) {
                fileName = splits[splits.length - 1];
            }
        }

        record.checksum = fileName;
        // The record is inserted first so its id can become the message priority; the message id
        // then goes back into record.timestamp.
        int priority = AppState.messageDao.insertSyncRecord(record);

        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String serverDate = dateFormat.format(date);
        IMMessage message2 = new IMMessage(AppState.currentUserId, userId, AzStackUtils.formatDuration((long) duration), serverDate, 7, 4);
        message2.sequence = ++AppState.localMessageId;
        AppState.localMessageId += members.size();

        message2.duration = 1;
        message2.setState(1);
        message2.priority = priority;
        message2.fileName = fullPath;
        message2.width = AppState.currentUserId;
        message2.mimeType = DateHelper.formatHourMinute(date);
        // Integer division: both 3000 ms and 3999 ms give progress 3.0.
        message2.progress = (float) (duration / 1000);
        message2.sendStatus = 2;

        int messageId = AppState.messageDao.insertMessage(message2);
        message2.messageId = messageId;
        record.timestamp = messageId;
        AppState.messageDao.updateSyncRecord(record);

        //Đẩy vào MessageQueue
        MessageCache.Holder.getInstance().putMessage(message2.sequence, message2);
        if (Build.VERSION.SDK_INT >= 11) {
            FileUploadTask fileTask = new FileUploadTask(message2.sequence, fullPath, message2.receiverId, record);
            fileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            TaskCache.Holder.getInstance().putTask(message2.sequence, fileTask);
        } else {
            FileUploadTask fileTask = new FileUploadTask(message2.sequence, fullPath, message2.receiverId, record);
            fileTask.execute();
            TaskCache.Holder.getInstance().putTask(message2.sequence, fileTask);
        }

        AppState.conversationChanged = true;

        // duration was set to 1 above, so the row is always reread from the DAO by its new id
        // before display.
        if (message2.duration == 1) {
            message2 = AppState.messageDao.getMessageById(String.valueOf(message2.messageId));
        }

        if (messages != null) {
            messages.add(message2);
        }

        if (messages.size() == 1) {
            messages = AzStackUtils.insertDateHeaders(messages, unreadMarker);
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

            }, 200);
        }

        saveAudioMessage(message2);
        // position still names the original row, because the copy was appended after it.
        removeMessageAndRefresh(position);
        try {
            messageListView.setSelection(messageListView.getCount() - 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onCardClick(IMMessage message, int position) {
        if (!currentGroup.isNormal()) {
            AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_not_member_of_group));
            return;
        }

        // Rebuilds the sticker from errorCode and title, the fields where sendEmotion stores the
        // rank and name.
        SortableContact emoticon = new SortableContact();
        emoticon.rank = message.errorCode;
        emoticon.sortName = message.title;
        sendEmotion(emoticon);
        removeMessage(position, true);
        try {
            messageListView.setSelection(messageListView.getCount() - 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onResendLocationClick(IMMessage message, int position) {
        if (!currentGroup.isNormal()) {
            AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_not_member_of_group));
            return;
        }

        // url and thumbUrl hold latitude and longitude as text. A new location message is built
        // from them and sent, then the original is removed.
        double latitude = Double.parseDouble(message.url);
        double longitude = Double.parseDouble(message.thumbUrl);

        IMMessage locationMessage = MessageFactory.createLocationMessage(message.receiverId, latitude, longitude, message.extra, 4);

        AppState.conversationChanged = true;
        if (messages != null) {
            messages.add(locationMessage);
        }
        if (messages.size() == 1) {
            messages = AzStackUtils.insertDateHeaders(messages, unreadMarker);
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

            }, 200);
        }

        ChatPacketSender.sendBroadcastLocationMessage(locationMessage, currentGroup.name);
        removeMessageAndRefresh(position);
    }

    @Override
    public final void onContactClick(int userId) {
        try {
            // The contact's remark is handed to the host's user listener; a missing contact or
            // listener ends in the catch.
            AzContact user = ContactIdCache.Holder.getInstance().getContactById(userId);
            VStackClient.getInstance().getUserListener().viewUserInfo(user.remark);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onButtonDoneClick(IMMessage voiceMessage) {
        // Called when the voice fragment finishes. The dim layer goes away, and the recorded
        // message is shown and saved the same way as a voice activity result.
        dimView.setVisibility(View.GONE);

        AppState.conversationChanged = true;
        if (voiceMessage != null) {
            if (voiceMessage.duration == 1) {
                voiceMessage = AppState.messageDao.getMessageById(String.valueOf(voiceMessage.messageId));
            }

            if (messages != null) {
                messages.add(voiceMessage);
            }

            if (messages.size() == 1) {
                messages = AzStackUtils.insertDateHeaders(messages, unreadMarker);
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
                }, 200);
            }

            saveAudioMessage(voiceMessage);
        }
    }

    @Override
    public void onButtonCancelClick() {
    }

    @Override
    public void startRecording() {
        dimView.setVisibility(View.VISIBLE);

        // An empty click listener makes the dim layer take taps, so the views beneath it cannot be
        // used while recording.
        dimView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        // The dim layer's height comes from "chat_top_offset", defaulting to
        // AppState.halfScreenHeight.
        int topPosition = AppState.prefs.getInt("chat_top_offset", AppState.halfScreenHeight);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dimView.getLayoutParams();
        params.height = topPosition;
        dimView.setLayoutParams(params);
    }

    @Override
    public void stopRecording() {
        dimView.setVisibility(View.GONE);
    }

    @Override
    public void onChangeListMessageSize(int messsageListHeight) {
        // The input bar controller reports the height the list should take.
        ViewGroup.LayoutParams p = messageListView.getLayoutParams();
        p.height = messsageListHeight;
        messageListView.setLayoutParams(p);
    }

    @Override
    public void onButtonSendClick() {
        if (currentGroup != null && !currentGroup.isNormal()) {
            AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_not_member_of_group));
            return;
        }

        // Text is trimmed before sending, so "  hi  " goes out as "hi". Whitespace-only text
        // clears the field and restores the voice icon. An empty field switches the emoji button
        // to its disabled image.
        String sourceString = inputEditText.getText().toString();

        if (sourceString.length() > 0) {
            sourceString = sourceString.trim();
            if (sourceString.length() > 0) {
                AppState.conversationChanged = true;
                sendTextMessage(sourceString);
                lastSendTime = 0L;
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

        if (!currentGroup.isNormal()) {
            AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_not_member_of_group));
            return;
        }

        // On API 23 and up, fine location must be granted; otherwise it is requested with code 6,
        // and onRequestPermissionsResult opens the screen. The result arrives as request 4.
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> mPermissionList = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(ChatBroadcastActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (mPermissionList.size() == 0) {
                Intent i = new Intent(ChatBroadcastActivity.this, SendLocationActivity.class);
                i.putExtra("userId", userId);
                i.putExtra("chatType", 4);
                startActivityForResult(i, 4);
            } else { //Request Permission
                String[] permissions = new String[mPermissionList.size()];
                for (int i = 0; i < mPermissionList.size(); i++) {
                    permissions[i] = mPermissionList.get(i);
                }
                ActivityCompat.requestPermissions(ChatBroadcastActivity.this, permissions, 6);
            }
        } else {
            Intent i = new Intent(ChatBroadcastActivity.this, SendLocationActivity.class);
            i.putExtra("userId", userId);
            i.putExtra("chatType", 4);
            startActivityForResult(i, 4);
        }
    }

    @Override
    public void onAttachVoiceClick() {
        // Storage and audio recording must both be granted. The voice fragment is created once and
        // reused, and each attach puts it into the v_voice container.
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> mPermissionList = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.RECORD_AUDIO);
            }

            if (mPermissionList.size() == 0) { //Cho phép cả 2 permission
                if (voiceFragment == null) {
                    voiceFragment = new VoiceRecordBroadcastFragment(userId, this);
                }
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.v_voice, voiceFragment);
                transaction.commit();
            } else { //Request Permission
                String[] permissions = new String[mPermissionList.size()];
                for (int i = 0; i < mPermissionList.size(); i++) {
                    permissions[i] = mPermissionList.get(i);
                }
                // Marks the permission dialog so that the following onResume leaves the input bar
                // alone.
                pendingVoicePermission = true;
                ActivityCompat.requestPermissions(this, permissions, 4);
            }
        } else {
            if (voiceFragment == null) {
                voiceFragment = new VoiceRecordBroadcastFragment(userId, this);
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.v_voice, voiceFragment);
            transaction.commit();
        }
    }

    @Override
    public void onAttachDrawClick() {
        // Only write storage is required; the request code is 5 and the result code is 3.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(ChatBroadcastActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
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
        // Needs read and write storage; the request code is 2 and the gallery result code is 1.
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> mPermissionList = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(ChatBroadcastActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (ContextCompat.checkSelfPermission(ChatBroadcastActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (mPermissionList.size() == 0) { //Cho phép cả 2 permission
                Intent intent = new Intent(getBaseContext(), GunGGalleryActivity.class);
                startActivityForResult(intent, 1);
            } else { //Request Permission
                String[] permissions = new String[mPermissionList.size()];
                for (int i = 0; i < mPermissionList.size(); i++) {
                    permissions[i] = mPermissionList.get(i);
                }
                ActivityCompat.requestPermissions(ChatBroadcastActivity.this, permissions, 2);
            }
        } else {
            Intent intent = new Intent(getBaseContext(), GunGGalleryActivity.class);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onAttachCameraClick() {
        // Needs read, write and camera; the request code is 1. The output file is named before
        // launch and kept in filePath for the result.
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> mPermissionList = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(ChatBroadcastActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (ContextCompat.checkSelfPermission(ChatBroadcastActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (ContextCompat.checkSelfPermission(ChatBroadcastActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.CAMERA);
            }

            if (mPermissionList.size() == 0) {
                File photoFilePath = new File(AzStackUtils.getSubCacheDir(ChatBroadcastActivity.this, "picture"), System.currentTimeMillis() + ".jpg");
                filePath = photoFilePath.getPath();

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFilePath));
                startActivityForResult(intent, 2);
            } else { //Request Permission
                String[] permissions = new String[mPermissionList.size()];
                for (int i = 0; i < mPermissionList.size(); i++) {
                    permissions[i] = mPermissionList.get(i);
                }
                ActivityCompat.requestPermissions(ChatBroadcastActivity.this, permissions, 1);
            }
        } else {
            File photoFilePath = new File(AzStackUtils.getSubCacheDir(ChatBroadcastActivity.this, "picture"), System.currentTimeMillis() + ".jpg");
            filePath = photoFilePath.getPath();

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFilePath));
            startActivityForResult(intent, 2);
        }
    }

    @Override
    public void onAttachFileClick() {
        // Needs read and write storage; the request code is 3 and the result code is 9.
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> mPermissionList = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(ChatBroadcastActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (ContextCompat.checkSelfPermission(ChatBroadcastActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (mPermissionList.size() == 0) {
                Intent intent = new Intent(getBaseContext(), FileExplorerActivity.class);
                intent.setType("*/*");
                startActivityForResult(intent, 9);
            } else {
                String[] permissions = new String[mPermissionList.size()];
                for (int i = 0; i < mPermissionList.size(); i++) {
                    permissions[i] = mPermissionList.get(i);
                }

                ActivityCompat.requestPermissions(ChatBroadcastActivity.this, permissions, 3);
            }
        } else {
            Intent intent = new Intent(getBaseContext(), FileExplorerActivity.class);
            intent.setType("*/*");
            startActivityForResult(intent, 9);
        }
    }

    @Override
    public void onButtonDownloadStickerClick() {
        startActivity(new Intent(this, StickerListActivity.class));
    }

    @Override
    public void onAttachVideoClick() {

        // Needs read and write storage; the request code is 7 and the picker result code is 11.
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> mPermissionList = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(ChatBroadcastActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (ContextCompat.checkSelfPermission(ChatBroadcastActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (mPermissionList.size() == 0) { //Cho phép cả 2 permission
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                intent.setType("video/*");
                startActivityForResult(intent, 11);
            } else { //Request Permission
                String[] permissions = new String[mPermissionList.size()];
                for (int i = 0; i < mPermissionList.size(); i++) {
                    permissions[i] = mPermissionList.get(i);
                }
                ActivityCompat.requestPermissions(ChatBroadcastActivity.this, permissions, 7);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            intent.setType("video/*");
            startActivityForResult(intent, 11);
        }
    }

    @Override
    public void onAttachTaskClick() {
        startActivity(new Intent(ChatBroadcastActivity.this, TaskNewActivity.class));
    }

    private void updateSelection(int position) {
        // NORMAL mode stops the list from jumping while rows are toggled. Action mode starts with
        // the first selected row and finishes when the last one is cleared. The title shows the
        // count, and invalidate reruns onPrepareActionMode.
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
    public final void onSelectionChanged(int index) {
        // Selection changes from the adapter matter only once action mode is running.
        if (actionMode != null) {
            updateSelection(index);
        }
    }

    private void removeUnreadMarker() {
        // The marker becomes -1 even when no row of type 21 exists. The method returns right after
        // removing the first match, so the for-each loop never continues over the changed list.
        if (unreadMarker > 0L) {
            unreadMarker = -1L;
            for (IMMessage message : messages) {
                if (message.type == 21) {
                    messages.remove(message);
                    return;
                }
            }
        }
    }

    private void selectStickerTab(int position) {
        // Highlights the tab and redraws the strip.
        stickerAdapter.selectPosition(position);
        stickerAdapter.notifyDataSetChanged();
    }

    private void onMessageReceived(IMMessage message) {
        // Incoming rows whose sender is the current user raise unreadMarker by one.
        if (message.senderId == AppState.currentUserId) {
            unreadMarker += 1L;
        }

        boolean exists = false;
        // Duplicates are detected by messageId, scanning from the newest row.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).messageId == message.messageId) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            // While this chat is open in front, incoming messages get state 1 before they are
            // shown.
            if (AppState.chatScreenVisible && AppState.openChatType == 4 && AppState.openChatId == userId) {
                message.setState(1);
            }
            if (messages.size() == 0) {
                messages.add(message);
            } else if (message.messageId > messages.get(messages.size() - 1).messageId) {
                messages.add(message);
            } else {
                // Keep the list ordered by message id
                int index = messages.size() - 1;
                // Walks back while rows have larger ids. With ids 10, 12 and 15 and an incoming
                // 13, the walk stops at 12 and 13 goes in between.
                while (messages.get(index).messageId > message.messageId) {
                    index--;
                }
                messages.add(index + 1, message);
            }
            if (messages.size() == 1) {
                messages = AzStackUtils.insertDateHeaders(messages, unreadMarker);
            }
            if (messages.size() > 0) {
                IMMessage lastMessage = messages.get(messages.size() - 1);
                IMMessage previousMessage = messages.get(messages.size() - 2);
                // Headers are rebuilt for the whole list when the last two rows fail
                // DateHelper.isSamePrefix on localPath.
                if (!DateHelper.isSamePrefix(lastMessage.localPath, previousMessage.localPath)) {
                    messages = AzStackUtils.insertDateHeaders(messages, unreadMarker);
                }
                noMessagesView.setVisibility(View.GONE);
            } else {
                noMessagesView.setVisibility(View.VISIBLE);
            }
            // At the list end the new row is shown and scrolled to. Otherwise the list is rebound
            // in place and the new-message banner appears.
            if (autoScroll) {
                if (messageListView != null && messageAdapter != null) {
                    messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    messageAdapter.setMessages(messages);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            messageListView.setSelection(messageListView.getCount());
                        }
                    }, 200);
                }
            } else {
                messageAdapter.setMessages(messages);
                newMessageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Context actions for the selected rows: delete, copy and cancel, with their visibility
     * decided per selection in onPrepareActionMode.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.azstack_menu_context_chatgroup, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            MenuItem menuCancel = menu.findItem(R.id.azstack_menu_cancel);
            MenuItem menuCopy = menu.findItem(R.id.azstack_menu_copy);
            MenuItem menuDelivery = menu.findItem(R.id.azstack_menu_delivery);

            SparseBooleanArray selectedItemPositions = messageAdapter.selectedItems;
            // Selecting more than one row hides cancel, copy and delivery.
            if (selectedItemPositions.size() > 1) {
                menuCancel.setVisible(false);
                menuCopy.setVisible(false);
                menuDelivery.setVisible(false);
            } else {
                menuDelivery.setVisible(true);
                int positionSelected = selectedItemPositions.keyAt(0);
                IMMessage message = messages.get(positionSelected);

                int messageType = message.type;
                int messageState = message.duration;
                // For these types, copy shows only for 1 and 18. A duration of -1 hides cancel, -2
                // hides copy and cancel, and -3 hides cancel and delivery.
                if (messageType == 1
                    || messageType == 18
                    || messageType == 3
                    || messageType == 5
                    || messageType == 7
                    || messageType == 9
                    || messageType == 14
                    || messageType == 22) {
                    if (messageType == 1 || messageType == 18) {
                        menuCopy.setVisible(true);
                    } else {
                        menuCopy.setVisible(false);
                    }
                    menuCancel.setVisible(true);
                    if (messageState == -1) {
                        menuCancel.setVisible(false);
                    } else if (messageState == -2) {
                        menuCopy.setVisible(false);
                        menuCancel.setVisible(false);
                    } else if (messageState == -3) {
                        menuCancel.setVisible(false);
                        menuDelivery.setVisible(false);
                    }
                } else {
                    menuCancel.setVisible(false);
                    if (messageType != 2 && messageType != 19) {
                        menuCopy.setVisible(false);
                    } else if (messageState == -2) {
                        menuCopy.setVisible(false);
                    } else if (messageState == -3) {
                        menuCancel.setVisible(false);
                        menuDelivery.setVisible(false);
                    }
                }

                if ((messageType == 1
                    || messageType == 18
                    || messageType == 3
                    || messageType == 5
                    || messageType == 7
                    || messageType == 9
                    || messageType == 14
                    || messageType == 22)
                    && messageState != -3) {
                    menuDelivery.setVisible(true);
                } else {
                    menuDelivery.setVisible(false);
                }

                menuDelivery.setVisible(false);
                // Whatever the branches above chose, cancel ends up visible only for the current
                // user's own rows.
                if (message.senderId == AppState.currentUserId) {
                    menuCancel.setVisible(true);
                } else {
                    menuCancel.setVisible(false);
                }
            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            final SparseBooleanArray selectedItemPositions = messageAdapter.selectedItems;
            // keyAt(0) is the lowest selected position; copy and cancel use it.
            final int positionSelected = selectedItemPositions.keyAt(0);
            int id = item.getItemId();
            if (id == R.id.azstack_menu_delete) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ChatBroadcastActivity.this);
                final int count = selectedItemPositions.size();
                if (count > 1) {
                    builder.setMessage(R.string.azstack_delete_messages);
                } else {
                    builder.setMessage(R.string.azstack_delete_message);
                }
                builder.setNegativeButton(R.string.azstack_cancel, null);
                builder.setPositiveButton(R.string.azstack_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes from the highest position down. SparseBooleanArray keys are
                        // ascending, so with positions 2 and 5, row 5 goes first and 2 still
                        // points at the same row.
                        for (int i = count - 1; i >= 0; i--) {
                            int positionSelect = selectedItemPositions.keyAt(i);
                            removeMessage(positionSelect, true);
                        }
                        messageAdapter.clearSelection();
                        if (actionMode != null) {
                            actionMode.finish();
                            actionMode = null;
                        }
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else if (id == R.id.azstack_menu_copy) {
                try {
                    IMMessage message = messages.get(positionSelected);
                    if (message != null) {
                        // Below API 11 the older text ClipboardManager is used; from API 11 on, a
                        // plain-text ClipData is set.
                        if (Build.VERSION.SDK_INT < 11) {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(message.content);
                        } else {
                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("ExampleMessenger", message.content);
                            clipboard.setPrimaryClip(clip);
                        }
                        AzStackUtils.showCenteredToast(ChatBroadcastActivity.this, getString(R.string.azstack_copy));
                        messageAdapter.clearSelection();
                        if (actionMode != null) {
                            actionMode.finish();
                            actionMode = null;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (id == R.id.azstack_menu_cancel) {
                final MessageDialog messageDialog = new MessageDialog(ChatBroadcastActivity.this);
                messageDialog.setContent(getString(R.string.azstack_cancel_msg_confirm));
                messageDialog.setNegativeButton(getString(R.string.azstack_cancel), null);
                messageDialog.setPositiveButton(getString(R.string.azstack_ok), new MessageDialog.ClickCallback() {

                    @Override
                    public void onClick() {
                        // The cancel broadcast carries the row's messageId, with its receiverId as
                        // conversationId. This activity's cancelMessageReceiver then runs
                        // cancelMessageTask with them.
                        IMMessage message = messages.get(positionSelected);
                        int messageId = message.messageId;
                        Intent intent = new Intent(NotificationAction.CANCEL_MESSAGE.key);
                        intent.putExtra("messageId", messageId);
                        intent.putExtra("conversationId", message.receiverId);
                        LocalBroadcastManager.getInstance(ChatBroadcastActivity.this).sendBroadcast(intent);
                        messageAdapter.clearSelection();
                        if (actionMode != null) {
                            actionMode.finish();
                            actionMode = null;
                        }
                    }
                });
                messageDialog.show();
            }
            // Returning false reports the item as not handled here.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving action mode by any route clears the selection and the field, so the next
            // long press starts a new action mode.
            messageAdapter.clearSelection();
            actionMode = null;
        }
    }
}

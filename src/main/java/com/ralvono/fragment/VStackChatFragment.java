package com.ralvono.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.support.annotation.Nullable;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import com.ralvono.adapter.ChatMessageAdapter;
import com.ralvono.adapter.EmojiPagerAdapter;
import com.ralvono.adapter.EmoticonGridAdapter;
import com.ralvono.adapter.StickerColumnAdapter;
import com.ralvono.activity.FileExplorerActivity;
import com.ralvono.activity.ForwardActivity;
import com.ralvono.activity.GunDrawActivity;
import com.ralvono.activity.GunGGalleryActivity;
import com.ralvono.activity.SendLocationActivity;
import com.ralvono.activity.StickerListActivity;
import com.ralvono.activity.TaskNewActivity;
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
import com.ralvono.listener.ChatActionCallback;
import com.ralvono.listener.ChatActionListener;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.chat.sync.ConversationListSyncHandler;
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
import com.ralvono.view.chat.ChatInputController;
import com.ralvono.view.chat.CusEdittextChat;
import com.ralvono.view.chat.CusKeyboardWidget;
import com.ralvono.view.chat.CusRelativeLayout;
import com.ralvono.view.dialog.ContactActionDialog;
import com.ralvono.view.dialog.MessageDialog;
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
import java.util.Timer;
import java.util.TimerTask;

public class VStackChatFragment extends MFragment implements EmoticonGridAdapter.EmotionSelectListener, StickerColumnAdapter.StickerChangeListener, Worker, VoiceRecordFragment.VoiceRecordListener, ChatActionListener, ChatActionCallback.Listener {
    /**
     * Request codes for startActivityForResult, matched in onActivityResult. They share values
     * with the REQUEST_PERMISSION_* codes, since both sets start at 1. This causes no clash,
     * because permission codes come back only through onRequestPermissionsResult and activity
     * codes only through onActivityResult.
     */
    private static final int REQUEST_SELECT_PHOTO = 1;
    private static final int REQUEST_CAPTURE_PHOTO = 2;
    private static final int REQUEST_DRAW = 3;
    public static final int REQUEST_LOCATION = 4;


    public static final int REQUEST_SEND_VOICE = 5;
    public static final int REQUEST_REVIEW_PHOTO_SELECT = 10;


    public static final int REQUEST_CHOOSE_FILE = 9;
    public static final int REQUEST_VIDEO_SELECT = 11;
    /**
     * Request codes for requestPermissions. Each case in onRequestPermissionsResult repeats the
     * launch that the matching attach handler performs directly when its permissions are already
     * granted.
     */
    public static final int REQUEST_PERMISSION_CAMERA = 1;
    public static final int REQUEST_PERMISSION_GALLERY = 2;
    public static final int REQUEST_PERMISSION_FILE = 3;
    public static final int REQUEST_PERMISSION_VOICE = 4;
    public static final int REQUEST_PERMISSION_DRAW = 5;
    public static final int REQUEST_PERMISSION_LOCATION = 6;
    public static final int REQUEST_PERMISSION_CALL = 7;
    public static final int REQUEST_PERMISSION_VIDEO = 8;
    public static final int REQUEST_PERMISSION_VIDEO_CALL = 9;
    public static final int REQUEST_PERMISSION_DOWNLOAD_ = 10;


    private ImageView imBackground;
    private CusEdittextChat etChat;
    /**
     * Peer identity: userId is the numeric id and appUserId the string id that contacts keep in
     * their remark field. The launching intent may carry either one; fillData overwrites both from
     * the resolved contact.
     */
    private int userId;
    private String appUserId;
    /**
     * Path of the latest local image file: the camera output target, a recompressed gallery or
     * review copy, or a video thumbnail. It is written to the saved state, so the camera result
     * can still find its file after the activity is recreated.
     */
    private String picturePath;
    private ImageButton btnSend;
    private View btnAttachMore;
    private TextView vTyping;
    /**
     * Created with the fragment and bound to that thread's looper. Most scrolls after a list
     * change go through it with a 200 ms delay, which gives the list time to lay out the rows just
     * handed to the adapter before setSelection runs.
     */
    private final Handler handler = new Handler();
    private CusKeyboardWidget keyboardWidget;
    private ImageButton btnAttachEmoji;
    private VoiceRecordFragment voiceRecordFragment;
    private EmojiPagerAdapter emotionAdapter;
    private CusListView lvMessages;
    private ChatMessageAdapter adapter;
    private ViewPager pageSticker;
    private View vNoMessages;
    private View vLoading;
    private View vNewMsg;
    private View vDimChatVoice;
    /**
     * Set just before the voice permission request. The permission dialog pauses and resumes the
     * fragment, and onResume uses this flag once to skip closing the input drawer that holds the
     * recorder.
     */
    private boolean isVoiceShowing;
    private ActionMode mActionMode;
    private List<String> stickerIcons;
    private StickerColumnAdapter stickerIconAdapter;
    private HListView lvStickers;
    private TextView tvConnect;
    private CusRelativeLayout rootView;
    /**
     * lstMessages is the list the adapter shows, with header and marker rows between messages.
     * Many methods replace the whole reference after sorting or insertDateHeaders, so code must
     * re-read the field rather than keep the old list. doGetMessage fills lstMessagesGet in
     * doWork, and only doneGetMessage copies it into lstMessages.
     */
    private List<IMMessage> lstMessages = new ArrayList<IMMessage>();
    private List<IMMessage> lstMessagesGet = new ArrayList<IMMessage>();
    private List<IMMessage> lstPhotoGet = new ArrayList<IMMessage>();
    /**
     * firstVisibleItem from the previous onScroll call. Comparing it with the current value tells
     * whether the user is moving towards older rows.
     */
    private int mLastVisibleItem = 0;
    private boolean isScrollingUp = false;

    /**
     * Action keys for the Worker dispatch. Each async entry point puts one of these first in its
     * params array; doWork switches on it to do the work, and end switches on it again to update
     * the views.
     */
    private final String UPDATE_ALL_MESSAGE = "update_all_message";
    private final String UPDATE_MESSAGE = "update_message";
    private final String GET_MESSAGE = "get_message";
    private final String GET_USER_INFO = "get_user_info";
    private final String LOAD_STICKER = "load_sticker";
    private final String CANCEL_MESSAGE = "cancel_message";

    private ProgressDialog progressDialog;
    private View vConnect;

    private Vibrator vibrator;

    private ChatInputController keyboardController;

    private BroadcastReceiver haveMessageReceiver;
    private BroadcastReceiver msgSentReceiver;
    private BroadcastReceiver msgDeliveredReceiver;
    private BroadcastReceiver doneCallReceiver;
    private BroadcastReceiver getUserInfoReceiver;
    private BroadcastReceiver downloadStickerDoneReceiver;
    private BroadcastReceiver deleteStickerDoneReceiver;
    private BroadcastReceiver cancelMessageReceiver;
    private BroadcastReceiver updateInfoReceiver;
    private BroadcastReceiver presenceReceiver;
    private BroadcastReceiver authendicateReceiver;
    private BroadcastReceiver favoriteReceiver;

    private BroadcastReceiver checkNetworkReceiver;
    private BroadcastReceiver typingReceiver;
    private BroadcastReceiver downloadCompleteReceiver;
    private BroadcastReceiver deleteMessageReceiver;
    private BroadcastReceiver updateOnePageMessage;

    /**
     * More action keys handled in doWork. None of these five has a step in end.
     */
    private final String SAVE_MESSAGE = "save_msg";
    private final String SAVE_FILE = "save_file";
    private final String SAVE_STICKER = "save_sticker";
    private final String SAVE_AUDIO = "save_audio";
    private final String SEEN = "seen";

    /**
     * Display name and avatar of the peer. They are copied into every conversation summary this
     * class writes (icon and title) and passed to the call screens.
     */
    private String fullname = "";
    private String avatar = "";
    private AudioManager audioManager;

    /**
     * Sticker pages for the emoji pager. Key 0 holds the built-in stickers and keys 1..n hold the
     * downloaded packs in folder listing order. stickerIcons holds the tab icon of each page at
     * the same index, so a pager position and an icon strip position name the same pack.
     */
    private Map<Integer, List<SortableContact>> stickerMap = new HashMap<Integer, List<SortableContact>>();
    /**
     * True while the last row is on screen. updateListMessage uses it to choose between following
     * a new incoming message and showing the vNewMsg banner.
     */
    private boolean isShowLast = true;
    /**
     * timeTyping is when the last typing notification went out. periodTyping is the throttle
     * interval for sending them (5000 ms) and also the base for how long the peer's typing label
     * stays up (0.8 × 5000 = 4000 ms).
     */
    private long timeTyping = 0;
    private static long periodTyping = 5000;
    boolean sendTypingAble = true;
    boolean receiverTypingAble = true;

    /**
     * Resolved peer contact. Typing notifications are sent only once this is set.
     */
    private AzContact mContact = null;
    /**
     * Last read time of the conversation, passed to every insertDateHeaders call. While it is
     * above zero an unread marker row can be in the list; clearReadUnread sets it to 0 and removes
     * the marker as soon as a message goes out.
     */
    private long lastMsgUnread = 0;

    private MenuItem menuFavorite; //chuc nang yeu thich

    private Timer timer;
    private TimerTask timerTask;
    /**
     * True from the sync request in requestSyncMessage until a page for this conversation arrives
     * in updateOnePageMessage.
     */
    boolean isUpdating = false;

    /**
     * Server conversation id of this chat, taken from the stored conversation row's type field in
     * requestSyncMessage. updateOnePageMessage ignores pages that carry any other id, and pages
     * with id 0.
     */
    private int conversationId = 0;
    /**
     * pageRead is the next page number sent to ChatPacketSender.requestModifiedMessages and goes
     * up by one after each request. lastMsgReadCreated is the time of the first message on page 1
     * of this conversation and goes along as the cursor with later requests.
     */
    private int pageRead = 1;
    private long lastMsgReadCreated = 0;
    /**
     * Time of the top row just before an older page was put in front. Restoring the scroll
     * position counts the leading rows whose time is below this value; the very large default
     * makes every row count when nothing was shown before.
     */
    private long topCreatedMsgBeforeScroll = 999999999999999999l;
    private MenuItem menuMuteNotification;

    /**
     * Handles taps and long presses on ChatMessageAdapter rows. Every click callback except
     * onAvatarClick resends a row: it builds a fresh outgoing copy from the stored fields, then
     * deletes the old row by position. The new copy is appended at the end first, so the old
     * position is still valid when deleteMessage removes it.
     */
    ChatMessageAdapter.OnMessageActionListener messageLongClick = new ChatMessageAdapter.OnMessageActionListener() {
        // Highlights the row and opens an action dialog whose edit action copies the row's text
        // and whose delete action asks for confirmation before deleting it locally and on the
        // server. Action 5 does nothing. The highlight is cleared right after the dialog is shown,
        // because show returns without waiting for a choice.
        @Override
        public void onItemLongClick(final int position, int action) { //long press chatt
            if (action != 5) {
                lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                adapter.toggleSelection(position);
                ContactActionDialog alert = new ContactActionDialog(getActivity(), "", new ContactActionDialog.ContactActionListener() {
                    @Override
                    public void onEdit() {
                        copyMessage(position);
                    }

                    @Override
                    public void onDelete() {
                        MessageDialog alertDialog = new MessageDialog(getActivity());
                        alertDialog.setContent(getString(R.string.azstack_delete_broadcast));
                        alertDialog.setPositiveButton(getString(R.string.azstack_ok), new MessageDialog.ClickCallback() {
                            @Override
                            public void onClick() {
                                showProgressDialog(getString(R.string.azstack_loading));
                                deleteMessage(position);
                            }
                        });
                        alertDialog.setNegativeButton(getString(R.string.azstack_cancel), null);
                        alertDialog.show();
                    }
                });
                alert.show();
                adapter.clearSelection();
            }
        }

        // The text goes out again through sendMessageText, which takes a new sequence, so the
        // server sees a separate message; deleteMessage(position) also sends a cloud delete for
        // the old sequence. Selecting getCount() - 1 jumps to the last row, and a failure there is
        // only logged.
        @Override
        public void onMessageClick(IMMessage message, int position) {
            // Resend a text message
            sendMessageText(message.content);
            deleteMessage(position);
            try {
                lvMessages.setSelection(lvMessages.getCount() - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Resends the stored file as a photo (type 3), passing the stored path as both path and
        // display name.
        @Override
        public void onRetryClick(IMMessage message, int position) {
            sendFile(message.fileName, message.fileName, "photo", 3, null, null);
            deleteMessage(position);
            try {
                lvMessages.setSelection(lvMessages.getCount() - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Resends the stored file as a generic file (type 14). The display name is the last path
        // segment: "/sdcard/Download/report.pdf" gives "report.pdf"; a null fileName leaves it
        // empty.
        @Override
        public void onFileClick(IMMessage message, int position) {
            String displayName = "";
            if (message.fileName != null) {
                String[] pathSegments = message.fileName.split("/");
                if (pathSegments != null && pathSegments.length > 0) {
                    displayName = pathSegments[pathSegments.length - 1];
                }
            }
            sendFile(message.fileName, displayName, "file", 14, null, null);
            deleteMessage(position);
            try {
                lvMessages.setSelection(lvMessages.getCount() - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Resends the stored file through sendAudio. The duration in ms is 1000 × (progress − 1):
        // a progress of 6.0 gives 5000.
        @Override
        public void onImageClick(IMMessage message, int position) {
            sendAudio(message.fileName, (int) (1000.0 * (message.progress - 1.0)));
            deleteMessage(position);
            try {
                lvMessages.setSelection(lvMessages.getCount() - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Rebuilds the sticker from the two fields sendSticker wrote: errorCode holds the pack
        // rank and title the sticker file name. sendSticker derives the file URI from them again.
        @Override
        public void onLinkClick(IMMessage message, int position) {
            SortableContact st = new SortableContact();
            st.rank = message.errorCode;
            st.sortName = message.title;
            sendSticker(st);
            deleteMessage(position);
            try {
                lvMessages.setSelection(lvMessages.getCount() - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Rebuilds a location message from the stored row: url and thumbUrl are parsed as doubles
        // and passed with extra to MessageFactory.createLocationMessage, so a non-numeric value
        // throws NumberFormatException out of this callback. The new message is shown and sent the
        // same way as a REQUEST_LOCATION result, then the old row is deleted.
        @Override
        public void onVoiceClick(IMMessage message, int position) {
            IMMessage mIMMessage = MessageFactory.createLocationMessage(message.receiverId, Double.parseDouble(message.url), Double.parseDouble(message.thumbUrl), message.extra, 1);
            AppState.conversationChanged = true;

            if (lstMessages != null) {
                lstMessages.add(mIMMessage);
            }
            clearReadUnread();
            if (lstMessages.size() == 1) {
                lstMessages = AzStackUtils.insertDateHeaders(lstMessages, lastMsgUnread);
            }
            if (lvMessages != null && adapter != null) {
                lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                adapter.setMessages(lstMessages);
                if (lstMessages.size() > 0) {
                    vNoMessages.setVisibility(View.GONE);
                } else {
                    vNoMessages.setVisibility(View.VISIBLE);
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lvMessages.setSelection(lvMessages.getCount());
                    }
                }, 200);
            }
            ChatPacketSender.sendLocationMessage(mIMMessage);
            deleteMessage(position);
        }

        // Opens the user's profile through the host app's user listener, keyed by the cached
        // contact's remark. A missing contact or listener ends in a logged exception and nothing
        // opens.
        @Override
        public void onAvatarClick(int userId) {
            try {
                AzContact contact = ContactIdCache.Holder.getInstance().getContactById(userId);
                VStackClient.getInstance().getUserListener().viewUserInfo(contact.remark);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public VStackChatFragment() {
    }

    /**
     * Inflates the layout, resolves the peer from the intent or saved state, binds views and
     * listeners, then starts the sticker load, the receivers and the contact lookup. The receivers
     * are registered before getUserInfo, so getUserInfoReceiver is already listening when
     * doneGetUserInfo requests the peer's info.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.azstack_activity_chat, container, false);

        // Intent extras take precedence. The saved state is read only when the launching intent
        // carries no extras, except for file_path: a saved one (the camera output path before
        // recreation) always wins.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            userId = bundle.getInt("userId");
            appUserId = bundle.getString("appUserId");
            fullname = bundle.getString("fullname");
            avatar = bundle.getString("avatar");
            picturePath = savedInstanceState != null ? savedInstanceState.getString("file_path") : bundle.getString("file_path");
        } else if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("userId");
            appUserId = savedInstanceState.getString("appUserId");
            fullname = savedInstanceState.getString("fullname");
            avatar = savedInstanceState.getString("avatar");
            picturePath = savedInstanceState.getString("file_path");
        }
        // Opening from a displayed notification clears the stored notification-cancel flag that
        // doUpdateAllMessages reads.
        if (getActivity().getIntent().getBooleanExtra("isNotificationDisplay", false)) {
            PreferenceUtil.putBoolean("com.azstack.is_notification_cancel", false);
        }
        // ADJUST_RESIZE shrinks the layout when the soft keyboard opens, so the input bar stays
        // above it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setComponentView(view);
        setListenerView();
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        keyboardController = new ChatInputController(this, rootView, keyboardWidget, VStackChatFragment.this, VStackChatFragment.this);
        loadSticker();
        registerBroadCastReceiver();
        getUserInfo();
        // Seeds the unread marker time from the stored conversation, but only if nothing set
        // lastMsgUnread before.
        Conversation con = AppState.messageDao.getConversation(userId, 1);
        if (con != null && lastMsgUnread == 0) {
            lastMsgUnread = con.lastReadTime;
        }
        return view;
    }

    /**
     * The request counts as granted only if at least one result came back and every result is 0
     * (PERMISSION_GRANTED). An empty array, as when the request is interrupted, counts as denied,
     * and nothing is launched.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        if (grantResults.length > 0) {
            granted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != 0) {
                    granted = false;
                    break;
                }
            }
        }
        switch (requestCode) {
            /**
             * Camera
             */
            case REQUEST_PERMISSION_CAMERA:
                // New target file named by the current time in ms under the picture cache folder.
                // REQUEST_CAPTURE_PHOTO reads the image back from picturePath, not from the result
                // intent.
                if (granted) {
                    File f = new File(AzStackUtils.getSubCacheDir(getActivity(), "picture"), System.currentTimeMillis() + ".jpg");
                    picturePath = f.getPath();
                    final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                    startActivityForResult(intent, VStackChatFragment.REQUEST_CAPTURE_PHOTO);
                }
                break;
            /**
             *  Gallery
             */
            case REQUEST_PERMISSION_GALLERY:
                if (granted) {
                    final Intent intentImage = new Intent(getActivity(), GunGGalleryActivity.class);
                    intentImage.putExtra("mode", PickMode.MULTIPLE);
                    startActivityForResult(intentImage, REQUEST_SELECT_PHOTO);
                }
                break;
            /**
             *  File
             */
            case REQUEST_PERMISSION_FILE:
                if (granted) {
                    final Intent intent = new Intent(getActivity(), FileExplorerActivity.class);
                    intent.setType("*/*"); //intent type to filter application based on your requirement
                    startActivityForResult(intent, VStackChatFragment.REQUEST_CHOOSE_FILE);
                }
                break;
            /**
             * Voice
             */
            case REQUEST_PERMISSION_VOICE:
                // One VoiceRecordFragment is created on first use and reused; it is placed into
                // the v_voice container.
                if (granted) {
                    if (voiceRecordFragment == null) {
                        voiceRecordFragment = new VoiceRecordFragment(userId, VStackChatFragment.this);
                    }
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.v_voice, voiceRecordFragment);
                    ft.commit();
                }
                break;

            case REQUEST_PERMISSION_DRAW:
                if (granted) {
                    final Intent intent = new Intent(getActivity(), GunDrawActivity.class);
                    startActivityForResult(intent, REQUEST_DRAW);
                }
                break;
            case REQUEST_PERMISSION_LOCATION:
                if (granted) {
                    final Intent intent = new Intent(getActivity(), SendLocationActivity.class);
                    intent.putExtra("userId", userId);
                    intent.putExtra("chatType", 1);
                    startActivityForResult(intent, REQUEST_LOCATION);
                }
                break;
            case REQUEST_PERMISSION_CALL:
                if (granted) {
                    AzStackUtils.hideKeyboard((Activity) getActivity());
                    keyboardController.closeDrawer();
                    VStackClient.getInstance().startCall(getActivity(),
                            appUserId,
                            fullname,
                            avatar, 0L);
                }
                break;
            case REQUEST_PERMISSION_VIDEO:
                if (granted) {
                    final Intent videoI = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    videoI.setType("video/*");
                    startActivityForResult(videoI, REQUEST_VIDEO_SELECT);
                }
                break;
            case REQUEST_PERMISSION_VIDEO_CALL:
                if (granted) {
                    AzStackUtils.hideKeyboard((Activity) getActivity());
                    keyboardController.closeDrawer();
                    VStackClient.getInstance().startVideoCall(getActivity(),
                            appUserId,
                            fullname,
                            avatar, 0L);
                }
                break;
        }
    }

    private void initActionbar() {
        setName(fullname);
    }


    /**
     * Binds the view fields. An adapter that already exists is attached again so the list shows
     * its rows at once. The loading view starts hidden; doneGetUserInfo and getUserInfoReceiver
     * show it while messages load.
     */
    private void setComponentView(View view) {
        imBackground = (ImageView) view.findViewById(R.id.im_background);
        etChat = (CusEdittextChat) view.findViewById(R.id.et_chat);
        btnSend = (ImageButton) view.findViewById(R.id.btn_send);
        vTyping = (TextView) view.findViewById(R.id.v_typing);
        // fullname is null when the extras carried no name; fillData sets the label later.
        if (fullname != null) {
            vTyping.setText(fullname + " " + getString(R.string.azstack_typing));
        }
        rootView = (CusRelativeLayout) view.findViewById(R.id.root_view);
        keyboardWidget = (CusKeyboardWidget) view.findViewById(R.id.drawer);
        btnAttachMore = view.findViewById(R.id.menu_chat_attach_more);
        btnAttachEmoji = (ImageButton) view.findViewById(R.id.menu_chat_attach_emoji);
        tvConnect = (TextView) view.findViewById(R.id.tv_no_connection);
        vConnect = (View) view.findViewById(R.id.v_connect);
        vNewMsg = view.findViewById(R.id.v_new_msg);
        pageSticker = (ViewPager) view.findViewById(R.id.emoticons_pager);
        lvStickers = (HListView) view.findViewById(R.id.lv_stickers);
        lvMessages = (CusListView) view.findViewById(R.id.lv_message);
        if (adapter != null) lvMessages.setAdapter(adapter);
        vNoMessages = (View) view.findViewById(R.id.tv_no_messages);
        vLoading = (View) view.findViewById(R.id.v_loading);
        vLoading.setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.tv_loading)).setText(R.string.azstack_loading);
        vDimChatVoice = view.findViewById(R.id.v_dim_chat_voice);
    }



    /**
     * Wires the new-message banner, the scroll listener that tracks position and loads older
     * messages, the typing throttle on the input box, and closing the drawer on the keyboard's
     * back key.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setListenerView() {
        vNewMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vNewMsg.setVisibility(View.GONE);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lvMessages.setSelection(lvMessages.getCount());
                    }
                }, 200);
            }
        });
        AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // isShowLast is true when the last row is visible: first row 10, 5 visible, 15 in
            // total gives 15 >= 15. The direction compares with the previous first row, so moving
            // from row 1 to row 0 counts as scrolling up.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    isShowLast = true;
                    vNewMsg.setVisibility(View.GONE);
                } else {
                    isShowLast = false;
                }
                if (firstVisibleItem >= mLastVisibleItem) {
                    isScrollingUp = false;
                } else {
                    isScrollingUp = true;
                }
                mLastVisibleItem = firstVisibleItem;
                // Reached the top while scrolling up: load older messages
                if (firstVisibleItem == 0
                        && isScrollingUp) {
                    // The loading view appears at once and the load runs 200 ms later on the
                    // handler. Each arrival at row 0 while scrolling up posts its own load.
                    vLoading.setVisibility(View.VISIBLE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // The cursor for older messages is the localPath date string of the
                            // first real message, skipping header (0) and marker (21) rows, and
                            // that row's peerId names the conversation to query. This local
                            // conversationId hides the field of the same name. With no real rows
                            // both stay empty or 0.
                            String time = "";
                            int conversationId = 0;
                            for (int i = 0; i < lstMessages.size(); i++) {
                                IMMessage message = lstMessages.get(i);
                                if (message.type != 0 && message.type != 21) {
                                    time = message.localPath;
                                    conversationId = message.peerId;
                                    break;
                                }
                            }
                            if (lstMessages.size() > 0) {
                                topCreatedMsgBeforeScroll = lstMessages.get(0).time;
                            } else {
                                topCreatedMsgBeforeScroll = 999999999999999999l;
                            }
                            // The rows from getOlderMessages are reversed, as doGetMessage
                            // reverses the rows from getMessages, before going in front of the
                            // current rows.
                            List<IMMessage> list = AppState.messageDao.getOlderMessages(conversationId, time);
                            if (list.size() > 0) {
                                Collections.reverse(list);

                                lstMessages.addAll(0, list);

                                // Drop date headers (0) and the unread marker (21) before rebuilding them
                                for (int i = lstMessages.size() - 1; i >= 0; i--) {

                                    if (lstMessages.get(i).type == 0 || lstMessages.get(i).type == 21) {
                                        lstMessages.remove(i);
                                    }
                                }
                                lstMessages = AzStackUtils.insertDateHeaders(lstMessages, lastMsgUnread);
                                lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                                adapter.setMessages(lstMessages);
                                if (lstMessages.size() > 0) {
                                    vNoMessages.setVisibility(View.GONE);
                                } else {
                                    vNoMessages.setVisibility(View.VISIBLE);
                                }
                                // Counts the leading rows whose time is below the former top row's
                                // time and selects that index, so the row that was on top stays in
                                // view: if 20 prepended rows are older, setSelection(20) is
                                // called.
                                int count = 0;
                                for (IMMessage message : lstMessages) {
                                    if (message.time < topCreatedMsgBeforeScroll) {
                                        count++;
                                    } else {
                                        break;
                                    }
                                }
                                lvMessages.setSelection(count);
                            }
                            vLoading.setVisibility(View.GONE);
                            // The next page of modified messages is requested from the server each
                            // time the top is reached, even when the local database had nothing
                            // older; pageRead advances with each request.
                            Conversation conversation = AppState.messageDao.getConversation(userId, 1);
                            if (conversation != null) {
                                int t = conversation.unreadCount;
                                int to = conversation.peerId;
                                ChatPacketSender.requestModifiedMessages(pageRead++, to, t, lastMsgReadCreated);
                            }
                        }
                    }, 200);
                }
            }
        };
        lvMessages.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false, onScrollListener));
        etChat.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        long typing = System.currentTimeMillis();
                        if (typing - timeTyping > periodTyping) {
                            timeTyping = typing;
                            if (mContact != null) {
                                AzStackUtils.sendTypingNotification(userId);
                            }
                        }
                    }
                }).start();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Text that is only whitespace counts as empty, and the attach button replaces the
            // send button. The visibility check stops both views from being reset on every change
            // once text exists.
            @Override
            public void afterTextChanged(Editable s) {
                if (etChat.getText().toString().trim().length() == 0) {
                    btnSend.setVisibility(View.GONE);
                    btnAttachMore.setVisibility(View.VISIBLE);

                } else if (btnSend.getVisibility() != View.VISIBLE) {
                    btnSend.setVisibility(View.VISIBLE);
                    btnAttachMore.setVisibility(View.GONE);
                }
            }
        });
        // The custom edit text reports the back key while the keyboard is up, and the input drawer
        // closes with it.
        etChat.setOnEditTextImeBackListener(new CusEdittextChat.OnEditTextImeBackListener() {
            @Override
            public void onImeBack(CusEdittextChat ctrl, String text) {
                keyboardController.closeDrawer();
            }
        });
    }

    /**
     * AppState.idByName records, for the life of the process, which chats have already requested a
     * server sync; for userId 42 the key is "1_42". The first open requests a page and stores the
     * key; later opens only send seen receipts and mark the conversation read. Without a stored
     * conversation row nothing is requested and no key is stored, so the next call tries again.
     */
    private void requestSyncMessage() {
        if (!AppState.idByName.containsKey("1_" + userId)) {
            Conversation conversation = AppState.messageDao.getConversation(userId, 1);
            if (conversation != null) {
                // The conversation row's type field is used as its id here, the same way
                // saveMessageToDb treats con.type, and the sync receiver matches pages against it.
                conversationId = conversation.type;
                int t = conversation.unreadCount;
                int to = conversation.peerId;

                ChatPacketSender.requestModifiedMessages(pageRead++, to, t, lastMsgReadCreated);
                AppState.idByName.put("1_" + userId, userId);
                isUpdating = true;
            }
        } else {
            seenMessage();

            updateAllMessages(false);
        }
    }

    /**
     * Reloads stickers if another screen changed them, closes the input drawer unless returning
     * from the voice permission dialog, records this chat as the open one, cancels the
     * notification whose id is userId, and sends seen receipts and marks the conversation read
     * through doWork.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (AppState.stickersChanged) {
            loadSticker();
            AppState.stickersChanged = false;
        }

        if (!isVoiceShowing) {
            keyboardController.closeDrawer();
        } else {
            isVoiceShowing = false;
        }

        // These AppState values hold only while the chat is resumed, and onPause resets them.
        // haveMessageReceiver uses chatScreenVisible to decide whether to send seen receipts and vibrate.
        AppState.chatScreenVisible = true;
        AppState.openChatId = userId;
        AppState.openChatType = 1;
        if (userId > 0) {
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(userId);
        }
        seen();
        updateAllMessages(false);
    }

    /**
     * Stops recording or playback and clears the open-chat state. Messages that arrive while
     * paused are then neither acknowledged with a seen receipt nor marked read, and no vibration
     * runs.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (voiceRecordFragment != null) {
            voiceRecordFragment.stopRecordingOrPlayback();
        }

        AppState.chatScreenVisible = false;
        AppState.openChatId = 0;
        AppState.openChatType = 0;
        AudioPlayer.stopCurrent();
        AudioPlayer.resetPending();
        if (adapter != null) {
            AudioPlayer.releasePlayerAsync();
        }
    }

    /**
     * The receivers may already have been removed by onBackPressed; unRegisterBroadCastReceiver
     * catches any exception from a repeated removal.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unRegisterBroadCastReceiver();
    }

    /**
     * Back works in three steps: an active recording asks whether to cancel, an open keyboard
     * widget closes, and only then the screen leaves. Leaving notifies other screens, removes the
     * receivers, runs the host's back listener and finishes the activity.
     */
    public void onBackPressed() {
        if (voiceRecordFragment != null && voiceRecordFragment.isRecording()) {
            voiceRecordFragment.showCancelDialog();
        } else if (keyboardWidget.opened) {
            keyboardWidget.close();
        } else {
            // AppState.conversationChanged is set by every send or receive here. Other screens are told about
            // the conversation only if something happened.
            if (AppState.conversationChanged) {
                BroadcastSender.sendConversationUpdate(userId, 1);
            }
            AzStackUtils.hideKeyboard(getActivity());
            Intent intent = new Intent(NotificationAction.UPDATE_NOTIFY.key);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            AppState.conversationChanged = false;
            unRegisterBroadCastReceiver();
            if (VStackClient.getInstance().getChatBackListener() != null) {
                VStackClient.getInstance().getChatBackListener().onChatBackClick(getActivity());
            }
            getActivity().finish();
        }
    }

    /**
     * Stores the same keys that onCreateView reads back; file_path keeps the camera target across
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("userId", userId);
        savedInstanceState.putString("appUserId", appUserId);
        savedInstanceState.putString("fullname", fullname);
        savedInstanceState.putString("avatar", avatar);
        savedInstanceState.putString("file_path", picturePath);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled. A cancelled drawing deletes nothing: onAttachDrawClick
        // clears picturePath, and the drawing screen writes no file unless it sends.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Each selected image is decoded with its orientation applied, written again as
                // JPEG at quality 70 to a new cache file, and sent as a photo. A failure on one
                // image shows a toast and moves on to the next; the outer catch covers a missing
                // or malformed list extra.
                case REQUEST_SELECT_PHOTO:
                    try {
                        List<GalleryImage> listImages = (List<GalleryImage>) data.getSerializableExtra("listImageSelected");
                        for (GalleryImage item : listImages) {
                            try {
                                String filePath = item.path;
                                String fileName = item.name;
                                Bitmap photo = BitmapLoader.loadOriented(filePath);
                                File mediaStorageDir = new File(AzStackUtils.getSubCacheDir(getActivity(), "picture"), System.currentTimeMillis() + ".jpg");
                                picturePath = mediaStorageDir.getPath();
                                FileOutputStream out = new FileOutputStream(mediaStorageDir);
                                try {
                                    photo.compress(Bitmap.CompressFormat.JPEG, 70, out);
                                    out.flush();
                                } finally {
                                    out.close();
                                }
                                sendFile(picturePath, fileName, "photo", 3, null, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), getString(R.string.azstack_invalid_file_format),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // The camera wrote its output to picturePath. The file is decoded with its
                // orientation applied and overwritten in place as JPEG 70 before sending, and its
                // file name becomes the display name.
                case REQUEST_CAPTURE_PHOTO: {
                    Bitmap photo = null;
                    try {
                        photo = BitmapLoader.loadOriented(picturePath);

                        FileOutputStream out = new FileOutputStream(picturePath);
                        try {
                            photo.compress(Bitmap.CompressFormat.JPEG, 70, out);
                            out.flush();
                        } finally {
                            out.close();
                        }
                        String displayName = "";
                        if (picturePath != null) {
                            String[] pathSegments = picturePath.split("/");
                            if (pathSegments != null && pathSegments.length > 0) {
                                displayName = pathSegments[pathSegments.length - 1];
                            }
                        }
                        sendFile(picturePath, displayName, "photo", 3, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

                // The drawing screen returns its file path and name in a serializable DrawResult.
                case REQUEST_DRAW: {
                    DrawResult drawResult = new DrawResult();
                    drawResult = (DrawResult) data.getSerializableExtra("image");
                    sendFile(drawResult.path, drawResult.name, "photo", 3, null, null);
                }
                break;

                // The location screen returns a finished message. It is shown at the end of the
                // list and handed to ChatPacketSender.sendLocationMessage; this branch does no
                // local save.
                case REQUEST_LOCATION: {
                    AppState.conversationChanged = true;
                    IMMessage mIMMessage = (IMMessage) data.getParcelableExtra("message");
                    if (lstMessages != null) {
                        lstMessages.add(mIMMessage);
                    }
                    clearReadUnread();
                    if (lstMessages.size() == 1) {
                        lstMessages = AzStackUtils.insertDateHeaders(lstMessages, lastMsgUnread);
                    }
                    if (lvMessages != null && adapter != null) {
                        lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                        adapter.setMessages(lstMessages);
                        if (lstMessages.size() > 0) {
                            vNoMessages.setVisibility(View.GONE);
                        } else {
                            vNoMessages.setVisibility(View.VISIBLE);
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                lvMessages.setSelection(lvMessages.getCount());
                            }
                        }, 200);
                    }
                    ChatPacketSender.sendLocationMessage(mIMMessage);
                }
                break;

                // Outgoing messages built in this class start with duration 1, their pending send
                // state. A returned message in that state is replaced by its stored copy, found by
                // messageId, before it is shown and saved.
                case REQUEST_SEND_VOICE: {
                    AppState.conversationChanged = true;
                    IMMessage imessage = (IMMessage) data.getParcelableExtra("message");
                    if (imessage != null) {
                        if (imessage.duration == 1) {
                            imessage = AppState.messageDao.getMessageById(String.valueOf(imessage.messageId));
                        }
                        if (lstMessages != null) {
                            lstMessages.add(imessage);
                        }
                        if (lstMessages.size() == 1) {
                            lstMessages = AzStackUtils.insertDateHeaders(lstMessages, lastMsgUnread);
                        }
                        if (lvMessages != null && adapter != null) {
                            lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                            adapter.setMessages(lstMessages);
                            if (lstMessages.size() > 0) {
                                vNoMessages.setVisibility(View.GONE);
                            } else {
                                vNoMessages.setVisibility(View.VISIBLE);
                            }
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    lvMessages.setSelection(lvMessages.getCount());
                                }
                            }, 200);
                        }
                        saveAudio(imessage);
                    }
                }
                break;

                // The name is everything after the last '/': "/storage/docs/a.pdf" gives "a.pdf".
                // A path without '/' is used whole, since lastIndexOf returns -1. A missing path
                // extra throws, and the exception is only logged.
                case REQUEST_CHOOSE_FILE:
                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            final String path = data.getStringExtra("path");
                            final String name = path.substring(path.lastIndexOf("/") + 1);
                            sendFile(path, name, "file", 14, null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // The reviewed image is recompressed into a new cache file. If that fails, the
                // method returns after a toast and nothing is sent.
                case REQUEST_REVIEW_PHOTO_SELECT:
                    String path = "";
                    if (resultCode == Activity.RESULT_OK) {
                        path = data.getStringExtra("path");
                        try {
                            Bitmap photo = BitmapLoader.loadOriented(path);
                            File mediaStorageDir = new File(AzStackUtils.getSubCacheDir(getActivity(), "picture"), System.currentTimeMillis() + ".jpg");
                            picturePath = mediaStorageDir.getPath();
                            FileOutputStream out = new FileOutputStream(mediaStorageDir);
                            try {
                                photo.compress(Bitmap.CompressFormat.JPEG, 70, out);
                                out.flush();
                            } finally {
                                out.close();
                            }
                        } catch (Exception e) {
                            Toast toast = Toast.makeText(getActivity(), getString(R.string.azstack_invalid_file_format), Toast.LENGTH_LONG);
                            toast.show();
                            e.printStackTrace();
                            return;
                        }
                        String displayName2 = "";
                        if (picturePath != null) {
                            String[] pathSegments = picturePath.split("/");
                            if (pathSegments != null && pathSegments.length > 0) {
                                displayName2 = pathSegments[pathSegments.length - 1];
                            }
                        }
                        sendFile(picturePath, displayName2, "photo", 3, null, null);
                    }
                    break;
                // The picked video's file path is read from the media store DATA column. A
                // thumbnail is saved as PNG in the picture cache, where the quality 70 has no
                // effect, and passed as thumbnailPath; sendFile keeps it in extra and doSaveFile
                // uploads it alongside the video (type 22).
                case REQUEST_VIDEO_SELECT: {
                    try {
                        String uriMp4 = null;
                        Uri uri = data.getData();
                        String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATA};
                        CursorLoader loader = new CursorLoader(getActivity(), uri, proj, null, null, null);
                        Cursor cursor = loader.loadInBackground();

                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        uriMp4 = cursor.getString(column_index);
                        cursor.close();
                        String fileName = uriMp4.substring(uriMp4.lastIndexOf("/") + 1);
                        Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(uriMp4, MediaStore.Images.Thumbnails.MINI_KIND);
                        File mediaStorageDir = new File(AzStackUtils.getSubCacheDir(getActivity(), "picture"), System.currentTimeMillis() + ".png");
                        picturePath = mediaStorageDir.getPath();
                        FileOutputStream out = new FileOutputStream(mediaStorageDir);
                        try {
                            bmThumbnail.compress(Bitmap.CompressFormat.PNG, 70, out);
                            out.flush();
                        } finally {
                            out.close();
                        }
                        sendFile(uriMp4, fileName, "video", 22, null, picturePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                default:
                    break;
            }
        } else if (requestCode == REQUEST_DRAW) {
            if (picturePath != null) {
                AzStackUtils.deleteImageFile(getActivity(), picturePath);
            }
        }

    }

    /**
     * Builds an outgoing file message, shows it at once, then hands it to saveFile for storage and
     * upload in doWork. msgType picks the content: 3 uses the photo label, 7 uses link when one is
     * given, and 14 and 22 use fileName. url is the local path; thumbnailPath, if any, goes into
     * extra.
     */
    private void sendFile(String url, String fileName, String type, int msgType, String link, String thumbnailPath) {
        AppState.conversationChanged = true;
        // Each outgoing message takes the next AppState.localMessageId as its sequence. The
        // sent, delivered and cancel broadcasts find the row again by that sequence, so two
        // pending messages must never share one.
        AppState.localMessageId++;
        Date date = new Date();
        // dateText is the local time as 14 digits, year down to second. Because the width is
        // fixed, string comparisons on these values, as in doCancelMessage, follow time order.
        String dateText = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
        String content = "";
        if (msgType == 3) {
            content = getString(R.string.azstack_photo_message);
        } else if (msgType == 7 && link != null) {
            content = link;
        }
        IMMessage message = new IMMessage(AppState.currentUserId, userId, content, dateText, msgType, 1);

        message.sequence = AppState.localMessageId;
        // duration 1 is the pending state that the sent and delivered receivers later overwrite.
        // mimeType holds the hour and minute text from DateHelper.formatHourMinute.
        message.duration = 1;
        message.setState(1);
        message.fileName = url;
        message.sendStatus = 2;

        message.mimeType = DateHelper.formatHourMinute(date);
        // haveMessageReceiver treats a message as belonging to this chat when its width equals
        // AppState.currentUserId and its receiverId equals userId.
        message.width = AppState.currentUserId;
        message.time = date.getTime();
        if (msgType == 3) {
            // Read only the image bounds to store its width and height
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(url, options);
            // With inJustDecodeBounds set, no bitmap is allocated and only the size is read; width
            // and height are stored as strings in url and thumbUrl. A file that cannot be decoded
            // gives -1 for both.
            message.url = "" + options.outWidth;
            message.thumbUrl = "" + options.outHeight;
        }
        if (thumbnailPath != null) {
            message.extra = thumbnailPath;
        } else {
            message.extra = "";
        }
        // orientation holds the size in whole KiB: 1,572,864 bytes gives 1536. A missing file has
        // length 0, which gives 0.
        long fileSize = new File(url).length();
        int fileSizePoint = (int) (fileSize / 1024);
        message.orientation = fileSizePoint;
        if (msgType == 14 || msgType == 22) {
            message.content = fileName;
        }
        if (lstMessages != null) {
            lstMessages.add(message);
        }
        // The marker is removed before any header rebuild. Headers are built here only when this
        // message is the list's first row.
        clearReadUnread();
        if (lstMessages.size() == 1) {
            lstMessages = AzStackUtils.insertDateHeaders(lstMessages, lastMsgUnread);
        }
        if (lvMessages != null && adapter != null) {
            lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            adapter.setMessages(lstMessages);
            if (lstMessages.size() > 0) {
                vNoMessages.setVisibility(View.GONE);
            } else {
                vNoMessages.setVisibility(View.VISIBLE);
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lvMessages.setSelection(lvMessages.getCount());
                }
            }, 200);
        }
        saveFile(message, url, type, fileName, thumbnailPath);
    }

    /**
     * Builds and shows an outgoing message the same way as sendFile, without the photo bounds, the
     * time field, or the save and upload step.
     */
    private void sendVideo(String url, String fileName, String type, int msgType, String link, String thumbnailPath) {
        AppState.conversationChanged = true;
        AppState.localMessageId++;
        Date date = new Date();
        String dateText = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
        String content = "";
        if (msgType == 3) {
            content = getString(R.string.azstack_photo_message);
        } else if (msgType == 7 && link != null) {
            content = link;
        }
        IMMessage message = new IMMessage(AppState.currentUserId, userId, content, dateText, msgType, 1);

        message.sequence = AppState.localMessageId;
        message.duration = 1;
        message.setState(1);
        message.fileName = url;
        message.sendStatus = 2;

        message.mimeType = DateHelper.formatHourMinute(date);
        message.width = AppState.currentUserId;
        message.extra = thumbnailPath;
        long fileSize = new File(url).length();
        int fileSizePoint = (int) (fileSize / 1024);
        message.orientation = fileSizePoint;
        if (msgType == 14 || msgType == 22) {
            message.content = fileName;
        }
        if (lstMessages != null) {
            lstMessages.add(message);
        }
        clearReadUnread();
        if (lstMessages.size() == 1) {
            lstMessages = AzStackUtils.insertDateHeaders(lstMessages, lastMsgUnread);
        }
        if (lvMessages != null && adapter != null) {
            lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            adapter.setMessages(lstMessages);
            if (lstMessages.size() > 0) {
                vNoMessages.setVisibility(View.GONE);
            } else {
                vNoMessages.setVisibility(View.VISIBLE);
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lvMessages.setSelection(lvMessages.getCount());
                }
            }, 200);
        }
    }


    /**
     * Runs from doSaveMessage in doWork. Finds or creates the conversation summary for the
     * receiver and points it at this message. The message is then inserted, so it carries its
     * database id and conversation id before ChatPacketSender.forwardMessage sends it. A new
     * conversation's id comes from insertConversation.
     */
    private void saveMessageToDb(IMMessage message) {
        int conversationId;
        boolean exists = true;
        Conversation con = AppState.messageDao.getConversation(message.receiverId, 1);
        if (con != null) {
            conversationId = con.type;
        } else {
            con = new Conversation();
            conversationId = 0;
            exists = false;
        }
        con.peerId = message.receiverId;
        // con.draft holds the message date string and con.top its sequence; deleteMessage rewrites
        // these fields and doCancelMessage compares against draft.
        con.lastContent = message.content;
        con.draft = message.localPath;
        con.unread = 1;
        con.unreadCount = 1;
        con.top = message.sequence;
        con.status = 1;
        con.remark = AzStackUtils.formatConversationDate(message.localPath, getActivity());
        con.icon = fullname;
        con.title = avatar;
        con.count = message.duration;
        if (exists) {
            AppState.messageDao.updateConversation(con);
        } else {
            conversationId = AppState.messageDao.insertConversation(con);
        }
        message.peerId = conversationId;
        message.messageId = AppState.messageDao.insertMessage(message);
        ChatPacketSender.forwardMessage(message);
    }

    /**
     * Registers every receiver inside one try block; an exception part way through leaves the
     * later receivers unregistered and is only logged. All but the connectivity receiver use
     * LocalBroadcastManager and hear only broadcasts sent inside the app.
     */
    private void registerBroadCastReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter(NotificationAction.MESSAGE_INCOME.key);
            haveMessageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Three cases: a message from the peer, a message from this account to the
                    // peer, and a message that belongs to another chat.
                    AppState.conversationChanged = true;
                    IMMessage message = intent.getParcelableExtra("im_message");
                    if (userId == message.senderId) {
                        // A seen receipt goes back only while the screen is resumed. The 100 ms
                        // vibration needs the vibrate setting (default true), a ringer that isn't
                        // silent and a resumed screen.
                        if (AppState.chatScreenVisible) {
                            ChatPacketSender.sendSeenMessage(userId, message.sequence, 1, message.senderId);
                        }
                        hideTyping();
                        if (AppState.prefs.getBoolean("com.azstack.new_msg_vibrate", true)) {
                            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT && AppState.chatScreenVisible) {
                                vibrator.vibrate(100);
                            }
                        }
                        updateListMessage(message);
                    } else if (message.width == AppState.currentUserId && message.receiverId == userId) {
                        clearReadUnread();
                        updateListMessage(message);
                    } else if (message.width != AppState.currentUserId) {
                        if (message.type != 16 && message.type != 17) {
                            NotificationHelper.showMessageNotification(getActivity(), message);
                        }
                    }
                }
            };
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(haveMessageReceiver, intentFilter);

            IntentFilter intentSent = new IntentFilter();
            intentSent.addAction(NotificationAction.MESSAGE_SENT.key);
            msgSentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Defaults when an extra is missing: result 1 (no toast), message id -1, state
                    // 3. The row is found by sequence and receiver, its duration takes the
                    // reported state, and when a message extra is present its time and date
                    // strings replace the local ones.
                    int result = intent.getIntExtra("result_code", 1);
                    int messageId = intent.getIntExtra("message_id", -1);
                    int to = intent.getIntExtra("userId", -1);
                    int state = intent.getIntExtra("state", 3);
                    if (lstMessages != null && lstMessages.size() > 0) {
                        for (int i = 0; i < lstMessages.size(); i++) {
                            IMMessage message = lstMessages.get(i);
                            if (message != null) {
                                if (message.sequence == messageId && message.receiverId == to) {
                                    message.duration = state;
                                    IMMessage msg = intent.getParcelableExtra("message");
                                    if (msg != null) {
                                        message.time = msg.time;
                                        message.mimeType = msg.mimeType;
                                        message.localPath = msg.localPath;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    if (lvMessages != null && adapter != null) {
                        lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                        adapter.setMessages(lstMessages);
                    }
                    // The send sound plays only for state 2, only with the sound setting on
                    // (default true) and with the ringer in normal mode.
                    if (state == 2) {
                        if (AppState.prefs.getBoolean("com.azstack.sent_msg_sound", true)) {
                            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
                                AppState.soundPoolEffects.play(AppState.soundIdSend, 1, 1, 0, 0, 1);
                        }
                    }
                    // Each result from -1 to -4 shows its own toast, some naming the peer; any
                    // other value shows nothing.
                    if (result == -1) {
                        AzStackUtils.showCenteredToast(context, getString(R.string.azstack_user_not_exists));
                    } else if (result == -2) {
                        AzStackUtils.showCenteredToast(context, getString(R.string.azstack_friend_message_only, fullname));
                    } else if (result == -3) {
                        AzStackUtils.showCenteredToast(context, getString(R.string.azstack_msg_blocked, fullname));
                    } else if (result == -4) {
                        AzStackUtils.showCenteredToast(context, getString(R.string.azstack_msg_send_error));
                    }
                }
            };
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(msgSentReceiver, intentSent);

            IntentFilter intentDeliver = new IntentFilter(NotificationAction.MESSAGE_DELIVER.key);
            msgDeliveredReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The matching outgoing row gets duration 3. The list is refreshed even when
                    // no row matched.
                    int messageId = intent.getIntExtra("message_id", -1);
                    int to = intent.getIntExtra("userId", -1);

                    if (lstMessages != null && lstMessages.size() > 0) {
                        for (int i = 0; i < lstMessages.size(); i++) {
                            IMMessage message = lstMessages.get(i);
                            if (message != null) {
                                if (message.sequence == messageId && message.receiverId == to) {
                                    message.duration = 3;
                                    break;
                                }
                            }
                        }
                    }
                    if (lvMessages != null && adapter != null) {
                        lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                        adapter.setMessages(lstMessages);
                    }
                }
            };
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(msgDeliveredReceiver, intentDeliver);

            IntentFilter intentDoneCall = new IntentFilter(NotificationAction.DONE_MAKE_CALL.key);
            doneCallReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    IMMessage message = intent.getParcelableExtra("im_message");
                    updateDoneCall(message);
                }
            };
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(doneCallReceiver, intentDoneCall);

            IntentFilter intentGetUserInfo = new IntentFilter(NotificationAction.GET_USER_INFO.key);
            getUserInfoReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only replies about this peer pass, matched by userId or by appUserId against
                    // the contact's remark. Only purpose 2, the request doneGetUserInfo sends when
                    // the contact wasn't cached, continues startup: the waiting dialog closes, and
                    // messages load and sync as on doneGetUserInfo's found path.
                    AzContact contact = intent.getParcelableExtra("contact");
                    int purpose = intent.getIntExtra("purpose", -1);
                    if (contact != null && (contact.userId == userId || (appUserId != null && contact.remark != null && appUserId.equals(contact.remark)))) {
                        if (purpose == 2) {
                            try {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            mContact = contact;
                            fillData(contact);
                            vLoading.setVisibility(View.VISIBLE);
                            getMessage(false);
                            requestSyncMessage();
                        }
                    }
                }
            };
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(getUserInfoReceiver, intentGetUserInfo);

            IntentFilter intentStickerDownloadDone = new IntentFilter(NotificationAction.DONE_LOAD_STICKER.key);
            downloadStickerDoneReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    loadSticker();
                }
            };
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadStickerDoneReceiver, intentStickerDownloadDone);

            IntentFilter intentStickerDeleteDone = new IntentFilter(NotificationAction.DONE_DELETE_STICKER.key);
            deleteStickerDoneReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    loadSticker();
                }
            };
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deleteStickerDoneReceiver, intentStickerDeleteDone);

            IntentFilter intentCancelMessage = new IntentFilter(NotificationAction.CANCEL_MESSAGE.key);
            cancelMessageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The row whose sequence matches and whose sender equals the userId extra
                    // becomes type 2 with duration -2 and the deleted-text placeholder. The method
                    // returns after the first match.
                    int messageId = intent.getIntExtra("message_id", 0);
                    int to = intent.getIntExtra("userId", 0);

                    if (lstMessages != null) {
                        for (int i = 0; i < lstMessages.size(); i++) {
                            IMMessage message = lstMessages.get(i);
                            if (message.sequence == messageId && message.senderId == to) {
                                message.type = 2;
                                message.duration = -2;
                                message.content = getString(R.string.azstack_msg_deleted_text);
                                if (lvMessages != null && adapter != null) {
                                    lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                                    adapter.setMessages(lstMessages);
                                }
                                return;
                            }
                        }
                    } else {
                        return;
                    }
                }
            };
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(cancelMessageReceiver, intentCancelMessage);

            IntentFilter intentUpdateInfo = new IntentFilter(NotificationAction.UPDATE_INFO.key);
            updateInfoReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // When this peer's info changed, the name and typing label are refreshed from
                    // the id cache.
                    int id = intent.getIntExtra("userId", 0);
                    if (id == userId) {
                        AzContact contact = ContactIdCache.Holder.getInstance().getContactById(id);
                        if (contact != null) {
                            mContact = contact;
                            fillData(contact);
                            setName(fullname);
                            vTyping.setText(fullname + " " + getString(R.string.azstack_typing));
                        }
                    }
                }
            };
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateInfoReceiver, intentUpdateInfo);

            IntentFilter intentPresence = new IntentFilter(NotificationAction.PRESENCE.key);
            presenceReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A nonzero status shows online. Otherwise a positive lastVisitDate shows the
                    // last-online time as relative text, and 0 clears the status.
                    int to = intent.getIntExtra("userId", 0);
                    int status = intent.getIntExtra("status", 0);
                    long lastVisitDate = intent.getLongExtra("lastVisitDate", 0);
                    AzStackUtils.prepare();
                    if (to == userId) {
                        if (status != 0) {
                            setStatus(getString(R.string.azstack_online));
                        } else {
                            if (lastVisitDate > 0) {
                                String dateStr = AzStackUtils.formatRelativeTime(lastVisitDate, getActivity());
                                setStatus(getString(R.string.azstack_last_online) + " " + dateStr);
                            } else {
                                setStatus("");
                            }
                        }
                    }
                }
            };
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(presenceReceiver, intentPresence);

            IntentFilter intentConnect = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            checkNetworkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Checked in order: when AzStackUtils.isOnlineNotRoaming is false the bar
                    // shows waiting for network, a network without an authenticated session shows
                    // connecting, and otherwise the bar hides.
                    if (!AzStackUtils.isOnlineNotRoaming(context)) {
                        if (tvConnect != null && vConnect != null) {
                            tvConnect.setText(R.string.azstack_waiting_for_network);
                            vConnect.setVisibility(View.VISIBLE);
                        }
                    } else if (!VStackClient.getInstance().isAuthenticated()) {
                        if (tvConnect != null && vConnect != null) {
                            tvConnect.setText(R.string.azstack_connecting);
                            vConnect.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vConnect != null) {
                            vConnect.setVisibility(View.GONE);
                        }
                    }
                }
            };
            // Connectivity changes are system broadcasts, so this receiver is registered on the
            // activity, and unRegisterBroadCastReceiver removes it from the activity too.
            getActivity().registerReceiver(checkNetworkReceiver, intentConnect);

            IntentFilter intentTyping = new IntentFilter(NotificationAction.TYPING.key);
            typingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getIntExtra("userId", 0) == userId) {
                        showTyping();
                    }
                }
            };
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(typingReceiver, intentTyping);

            IntentFilter intentDownload = new IntentFilter(NotificationAction.DOWNLOAD_COMPLETE.key);
            downloadCompleteReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // The download result goes into sendStatus of the row with that sequence;
                        // the -1 default matches no row. Exceptions are only logged.
                        int msgId = intent.getIntExtra("msgId", -1);
                        int downloaded = intent.getIntExtra("downloaded", 0);
                        for (IMMessage message : lstMessages) {
                            if (message.sequence == msgId) {
                                message.sendStatus = downloaded;
                                adapter.setMessages(lstMessages);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadCompleteReceiver, intentDownload);

            IntentFilter intentDeleteMessage = new IntentFilter(NotificationAction.DELETE_MESSAGE.key);
            deleteMessageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // The delete goes to deleteMessage by list index. sendDelete defaults to
                        // true, so the server is told unless the broadcast says otherwise.
                        // Returning right after the delete avoids continuing the for-each over a
                        // list that was just changed, which would throw
                        // ConcurrentModificationException.
                        int msgId = intent.getIntExtra("msgId", -1);
                        boolean sendDeletePacket = intent.getBooleanExtra("sendDelete", true);
                        for (IMMessage message : lstMessages) {
                            if (message.sequence == msgId) {
                                deleteMessage(lstMessages.indexOf(message), sendDeletePacket);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deleteMessageReceiver, intentDeleteMessage);

            IntentFilter intentAuthendicate = new IntentFilter(NotificationAction.AUTHENDICATE.key);
            authendicateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only when online and the session is authenticated does the bar show
                    // connected, then hide one second later.
                    if (AzStackUtils.isOnlineNotRoaming(getActivity())) {
                        if (VStackClient.getInstance().isAuthenticated()) {
                            tvConnect.setText(R.string.azstack_connected);
                            vConnect.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    vConnect.setVisibility(View.GONE);
                                }
                            }, 1000);
                        }
                    }
                }
            };
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(authendicateReceiver, intentAuthendicate);
            //*** Nhan ket qua ve chuc nang yeu thich//
            IntentFilter intentFavorite = new IntentFilter(NotificationAction.REFESH_FAVORITE.key);
            favoriteReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // r equal to 0 means the favorite change succeeded; the toast and menu title
                    // then follow addOrRemove (1 added, else removed), and only for this chat with
                    // type 1. Any other r shows the failure toast whichever chat it was for.
                    dismissProgressDialog();
                    int r = intent.getIntExtra("r", -1);
                    if (r == 0) {
                        int chatId = intent.getIntExtra("chatId", 0);
                        int type = intent.getIntExtra("type", 0);
                        if (chatId == userId && type == 1) {
                            if (intent.getIntExtra("addOrRemove", 0) == 1) {
                                AzStackUtils.showCenteredToast(AppState.appContext, AppState.appContext.getString(R.string.azstack_add_favorite_successfull));
                                menuFavorite.setTitle(R.string.azstack_remove_favorite_chat);
                            } else {
                                AzStackUtils.showCenteredToast(AppState.appContext, AppState.appContext.getString(R.string.azstack_remove_favorite_successfull));
                                menuFavorite.setTitle(R.string.azstack_add_favorite_chat);
                            }
                        }
                    } else {
                        AzStackUtils.showCenteredToast(AppState.appContext, AppState.appContext.getString(R.string.azstack_favorite_fail));
                    }
                }
            };
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(favoriteReceiver, intentFavorite);


            // Handles one page of messages synced from the server. The page is used only when it
            // belongs to this chat's conversationId, which requestSyncMessage sets. Page 1 of this
            // chat's conversation also sets lastMsgReadCreated, the cursor sent with later page
            // requests.
            updateOnePageMessage = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final List<IMMessage> list = intent.getParcelableArrayListExtra("messages");
                    int page = intent.getIntExtra("page", 0);
                    int conId = intent.getIntExtra("conversationId", 0);
                    intent.getIntExtra("readUnread", 0);
                    if (page == 1 && conversationId == conId && conId > 0) {
                        if (list != null && list.size() > 0) {
                            lastMsgReadCreated = list.get(0).time;
                        }
                    }
                    // Before merging, seen receipts go out, the conversation is marked read, and
                    // the status line and unread time are refreshed from the caches.
                    if (conversationId == conId && conId > 0) {
                        AzStackUtils.prepare();
                        AzStackUtils.prepare();
                        seenMessage();
                        updateAllMessages(false);
                        isUpdating = false;

                        setStatus("");
                        if (userId > 0) {
                            AzContact acontact = ContactIdCache.Holder.getInstance().getContactById(userId);
                            if (acontact == null) {
                                setStatus("");
                            } else if (acontact.sequence != 0) {
                                setStatus(getString(R.string.azstack_online));
                            } else {
                                if (acontact.timestamp > 0) {
                                    String dateStr = AzStackUtils.formatRelativeTime(acontact.timestamp, getActivity());
                                    setStatus(getString(R.string.azstack_last_online) + " " + dateStr);
                                } else {
                                    setStatus("");
                                }
                            }
                        } else {
                            setStatus("");
                        }

                        Conversation conversation = AppState.messageDao.getConversation(userId, 1);
                        if (conversation != null)
                        {
                            lastMsgUnread = conversation.lastReadTime;
                            AzStackUtils.prepare();

                        }
                        // Update messages already shown, append the new ones
                        for (IMMessage message : list) {
                            // Rows are matched by sequence: a match takes the page's state, time
                            // and date strings, and unmatched rows are appended. Then headers and
                            // the marker are stripped, the list is sorted by time, and headers are
                            // rebuilt with the fresh lastMsgUnread.
                            boolean add = true;
                            for (IMMessage aMessage : lstMessages) {
                                if (message.sequence == aMessage.sequence) {
                                    aMessage.duration = message.duration;
                                    aMessage.time = message.time;
                                    aMessage.mimeType = message.mimeType;
                                    aMessage.localPath = message.localPath;
                                    add = false;
                                }
                            }
                            if (add) {
                                lstMessages.add(message);
                            }
                        }

                        for (int i = lstMessages.size() - 1; i >= 0; i--) {
                            if (lstMessages.get(i).type == 0 || lstMessages.get(i).type == 21) {
                                lstMessages.remove(i);
                            }
                        }
                        lstMessages = AzStackUtils.sortMessagesByTime(lstMessages);
                        lstMessages = AzStackUtils.insertDateHeaders(lstMessages, lastMsgUnread);

                        // A page that arrives before doneGetMessage has created an adapter creates
                        // it here and starts at the bottom.
                        if (adapter == null) {
                            adapter = new ChatMessageAdapter(getActivity(), lstMessages, messageLongClick);
                            lvMessages.setAdapter(adapter);
                            lvMessages.setSelection(lvMessages.getCount());
                        } else {
                            lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                            adapter.setMessages(lstMessages);

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int count = 0;
                                    if (lstMessages.size() > 0) {
                                        IMMessage message = lstMessages.get(lstMessages.size() - 1);
                                        // When the newest row was sent by
                                        // AppState.currentUserId, or has already been read,
                                        // the view goes back to where it was before the older-page
                                        // load. Otherwise it jumps to the unread marker.
                                        if (message.senderId == AppState.currentUserId || message.state != 0) {
                                            for (IMMessage message1 : lstMessages) {
                                                if (message1.time < topCreatedMsgBeforeScroll) {
                                                    count++;
                                                } else {
                                                    break;
                                                }
                                            }
                                        } else {
                                            for (IMMessage msg : lstMessages) {
                                                if (msg.type == 21) {
                                                    count = lstMessages.indexOf(msg);
                                                    break;
                                                }
                                            }
                                        }
                                        // A count of 0 means no row qualified or the marker is the
                                        // first row, and the view then goes to the end. The jump
                                        // happens only when the page carried messages.
                                        if (count == 0) {
                                            count = lstMessages.size();
                                        }
                                        if (list.size() > 0)
                                        {
                                            lvMessages.setSelection(count);
                                        }
                                    }
                                }
                            }, 200);
                        }
                        if (lstMessages.size() > 0) {
                            vNoMessages.setVisibility(View.GONE);
                        } else {
                            vNoMessages.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateOnePageMessage, new IntentFilter(NotificationAction.UPDATE_ONE_PAGE_MESSAGE.key));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors registerBroadCastReceiver: the connectivity receiver is removed from the activity,
     * the rest from LocalBroadcastManager. An exception stops the remaining removals and is only
     * logged.
     */
    private void unRegisterBroadCastReceiver() {
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(haveMessageReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(msgSentReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(msgDeliveredReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(doneCallReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(getUserInfoReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadStickerDoneReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deleteStickerDoneReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(cancelMessageReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateInfoReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(presenceReceiver);
            getActivity().unregisterReceiver(checkNetworkReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(typingReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadCompleteReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deleteMessageReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(authendicateReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateOnePageMessage);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(favoriteReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges a batch into the shown list. Rows are keyed by sequence in a HashMap, so an incoming
     * message replaces a shown one with the same sequence, and header and marker rows drop out.
     * HashMap order is arbitrary, so the list is sorted by time before headers are rebuilt. Unread
     * rows, old and new, are collected for seen receipts.
     */
    private void updateListMessage(ArrayList<IMMessage> list) {
        if (list.size() == 0) {
            return;
        }
        List<IMMessage> listMessageUnread = new ArrayList<>();
        // Distance of the first visible row from the end, used to keep the view still: 50 rows
        // with row 40 on top is 10 from the end, and after growing to 60 rows, row 50 is selected.
        int position = lvMessages.getFirstVisiblePosition();
        int lastPositionFromEnd = lstMessages.size() - position;

        Map<Integer, IMMessage> hashmapMessages = new HashMap<Integer, IMMessage>();
        for (IMMessage message : lstMessages) {
            if (message.type != 0 && message.type != 21) {
                hashmapMessages.put(message.sequence, message);
                if (message.state == 0) {
                    listMessageUnread.add(message);
                }
            }
        }
        for (IMMessage message : list) {
            hashmapMessages.put(message.sequence, message);
            if (message.state == 0) {
                listMessageUnread.add(message);
            }
        }
        lstMessages = new ArrayList<>(hashmapMessages.values());


        if (lstMessages.size() == 1) {
            lstMessages = AzStackUtils.insertDateHeaders(lstMessages, lastMsgUnread);
        } else if (lstMessages.size() > 0) {
            lstMessages = AzStackUtils.sortMessagesByTime(lstMessages);
            lstMessages = AzStackUtils.insertDateHeaders(lstMessages, lastMsgUnread);
        }
        lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        if (adapter == null) {
            adapter = new ChatMessageAdapter(getActivity(), lstMessages, messageLongClick);
            lvMessages.setAdapter(adapter);
        } else {
            adapter.setMessages(lstMessages);
        }

        // With unread rows the view jumps to the marker; otherwise it keeps its distance from the
        // end.
        if (listMessageUnread.size() > 0) {
            int p = -1;
            for (IMMessage message : lstMessages) {
                if (message.type == 21) {
                    p = lstMessages.indexOf(message);
                    break;
                }
            }
            if (p >= 0) {
                final int position2 = p;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lvMessages.setSelection(position2);
                    }
                }, 200);
            }
        } else {
            lvMessages.setSelection(lstMessages.size() - lastPositionFromEnd);
        }
        if (lstMessages.size() > 0) {
            vNoMessages.setVisibility(View.GONE);
        } else {
            vNoMessages.setVisibility(View.VISIBLE);
        }
        // The seen receipts carry the time of the newest row.
        if (listMessageUnread.size() > 0 && lstMessages.size() > 0) {
            ChatPacketSender.sendSeenMessages(listMessageUnread, userId, lstMessages.get(lstMessages.size() - 1).time, 1);
        }
    }

    /**
     * Adds one incoming message unless a row with the same messageId is already shown. Messages
     * sent by this account clear the unread marker first. The row is marked read and saved through
     * doWork only when this chat is the open, resumed one.
     */
    private void updateListMessage(IMMessage message) {
        if (message.senderId == AppState.currentUserId) {
            clearReadUnread();
        }

        boolean isContain = false;
        int WholeCount = lstMessages.size();
        if (WholeCount > 0) {
            for (int i = WholeCount - 1; i >= 0; i--) {
                if (lstMessages.get(i).messageId == message.messageId) {
                    isContain = true;
                    break;
                }
            }
        }
        if (!isContain) {
            // The stored message is only marked and saved as read while the screen is resumed.
            // AppState.chatScreenVisible is true only between onResume and onPause, of any chat
            // screen, so the open chat must also be this one.
            if (AppState.chatScreenVisible && AppState.openChatType == 1 && AppState.openChatId == userId) {
                message.setState(1);
                updateMessage(message);
            }
            // Insert keeping the list ordered by message id
            if (lstMessages.size() == 0) {
                lstMessages.add(message);
            } else {
                // Walks back from the end past larger ids and inserts after the first smaller or
                // equal one: ids 10, 12, 15 with 13 arriving stop at 12 and give 10, 12, 13, 15.
                if (message.messageId > lstMessages.get(lstMessages.size() - 1).messageId) {
                    lstMessages.add(message);
                } else {
                    int i = lstMessages.size() - 1;
                    while (lstMessages.get(i).messageId > message.messageId) {
                        i--;
                    }
                    lstMessages.add(i + 1, message);
                }
            }
            if (lstMessages.size() == 1) {
                lstMessages = AzStackUtils.insertDateHeaders(lstMessages, lastMsgUnread);
            }
            if (lstMessages.size() > 0) {
                IMMessage message1 = lstMessages.get(lstMessages.size() - 1);
                IMMessage message2 = lstMessages.get(lstMessages.size() - 2);
                // Headers are rebuilt when DateHelper.isSamePrefix finds that the last two rows'
                // date strings differ, so a row on a new date gets its header.
                if (!DateHelper.isSamePrefix(message1.localPath, message2.localPath)) {
                    lstMessages = AzStackUtils.insertDateHeaders(lstMessages, lastMsgUnread);
                }
                vNoMessages.setVisibility(View.GONE);
            } else {
                vNoMessages.setVisibility(View.VISIBLE);
            }
            // If the user was at the bottom, the list follows the new row after 200 ms; otherwise
            // the new-message banner appears and the scroll position is left alone.
            if (isShowLast) {
                if (lvMessages != null && adapter != null) {
                    lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    adapter.setMessages(lstMessages);
                    if (lstMessages.size() > 0) {
                        vNoMessages.setVisibility(View.GONE);
                    } else {
                        vNoMessages.setVisibility(View.VISIBLE);
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lvMessages.setSelection(lvMessages.getCount());
                        }
                    }, 200);
                }
            } else {
                vNewMsg.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Inserts a finished-call record the same way updateListMessage does, in messageId order and
     * skipping duplicates, but without read marking or the banner; whenever the list and adapter
     * exist it scrolls to the end.
     */
    private void updateDoneCall(IMMessage message) {
        boolean isContain = false;
        int count = lstMessages.size();
        if (count > 0) {
            for (int i = count - 1; i >= 0; i--) {
                if (lstMessages.get(i).messageId == message.messageId) {
                    isContain = true;
                    break;
                }
            }
        }
        if (!isContain) {
            if (lstMessages.size() == 0) {
                lstMessages.add(message);
            } else {
                if (message.messageId > lstMessages.get(lstMessages.size() - 1).messageId) {
                    lstMessages.add(message);
                } else {
                    int i = lstMessages.size() - 1;
                    while (lstMessages.get(i).messageId > message.messageId) {
                        i--;
                    }
                    lstMessages.add(i + 1, message);
                }
            }
            if (lstMessages.size() == 1) {
                lstMessages = AzStackUtils.insertDateHeaders(lstMessages, lastMsgUnread);
            }
            if (lstMessages.size() > 0) {

                IMMessage message1 = lstMessages.get(lstMessages.size() - 1);
                IMMessage message2 = lstMessages.get(lstMessages.size() - 2);
                if (!DateHelper.isSamePrefix(message1.localPath, message2.localPath)) {
                    lstMessages = AzStackUtils.insertDateHeaders(lstMessages, lastMsgUnread);
                }
            }
            if (lvMessages != null && adapter != null) {
                adapter.setMessages(lstMessages);
                if (lstMessages.size() > 0) {
                    vNoMessages.setVisibility(View.GONE);
                } else {
                    vNoMessages.setVisibility(View.VISIBLE);
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lvMessages.setSelection(lvMessages.getCount());
                    }
                }, 200);
            }
        }
    }

    private void deleteMessage(int position) {
        deleteMessage(position, true);
    }

    /**
     * Deletes one row locally and, when sendDelete is set, on the server by sequence. It then
     * rewrites the conversation summary from the newest remaining message, or deletes the
     * conversation when none is left. The database work runs on the calling thread.
     */
    private void deleteMessage(int position, boolean sendDelete) {
        IMMessage message = lstMessages.get(position);
        if (sendDelete) {
            ChatPacketSender.deleteCloudMessage(userId, message.sequence, 1, message.senderId);
        }
        int type = message.type;
        int chatId = message.senderId;
        // chatId is the receiver for the listed types and the sender for all others; it addresses
        // the conversation row and the deleted broadcast.
        if (type == 1 || type == 18 || type == 3 || type == 5 || type == 9 || type == 7 || type == 17 || type == 22) {
            chatId = message.receiverId;
        }
        int messageId = message.messageId;
        // Header rows (type 0) are not deleted from the database or the list here.
        if (message.type != 0) {
            AppState.messageDao.deleteMessage(messageId);
            lstMessages.remove(position);
            // Remove a date header left with no messages under it
            if (position > 0 && position < lstMessages.size() - 1) {
                // Example: H, m1, H, m2 with m1 deleted leaves H, H, m2 and position 1; both rows
                // around it are headers, so the earlier H goes, leaving H, m2.
                if (lstMessages.get(position - 1).type == 0 && lstMessages.get(position).type == 0) {
                    lstMessages.remove(position - 1);
                }
            }
            // priority holds the id of the upload sync record that doSaveFile or sendAudio
            // inserted; that record is deleted with the message.
            int syncRecordId = message.priority;
            if (syncRecordId > 0) {
                AppState.messageDao.deleteSyncRecord(syncRecordId);
            }
        }
        // Trailing header rows are stripped so the last row is a real message.
        if (lstMessages.size() > 0) {
            for (int i = lstMessages.size() - 1; i >= 0; i--) {
                if (lstMessages.get(i).type == 0) {
                    lstMessages.remove(i);
                } else {
                    break;
                }
            }
            if (lstMessages.size() > 0) {
                IMMessage lastMsg = lstMessages.get(lstMessages.size() - 1);
                String content = "";
                // The summary text depends on the message type; types not listed leave it empty.
                switch (lastMsg.type) {
                    case 1:
                    case 2:
                    case 18:
                    case 19:
                        content = lastMsg.content;
                        break;
                    case 3:
                    case 4:
                    case 11:
                        content = getString(R.string.azstack_photo_message);
                        break;
                    case 5:
                    case 6:
                        content = lastMsg.content;
                        break;
                    case 7:
                    case 8:
                    case 12:
                        content = getString(R.string.azstack_voice_msg);
                        break;
                    case 9:
                    case 10:
                        content = getString(R.string.azstack_emotion);
                        break;
                    case 14:
                    case 15:
                        content = lastMsg.content;
                        break;
                    case 16:
                    case 17:
                        if (lastMsg.duration == 7) {
                            content = getString(R.string.azstack_miss_call);
                        } else {
                            content = getString(R.string.azstack_call_message);
                        }
                        break;
                }
                // The summary's status becomes 1 when the last remaining message was sent by
                // AppState.currentUserId, and 2 otherwise.
                int unReadCount = 2;
                if (lastMsg.senderId == AppState.currentUserId) {
                    unReadCount = 1;
                }
                Conversation con = AppState.messageDao.getConversation(chatId, 1);
                if (con != null) {
                    con.lastContent = content;
                    con.count = lastMsg.duration;
                    con.draft = lastMsg.localPath;
                    con.unread = lastMsg.type;
                    con.unreadCount = 1;
                    con.top = lastMsg.messageId;
                    con.status = unReadCount;
                    con.remark = AzStackUtils.formatConversationDate(lastMsg.localPath, getActivity());
                    con.icon = fullname;
                    con.title = avatar;
                    AppState.messageDao.updateConversation(con);
                }
            } else {
                AppState.messageDao.deleteConversation(chatId);
            }
            lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            adapter.setMessages(lstMessages);
            if (lstMessages.size() > 0) {
                vNoMessages.setVisibility(View.GONE);
            } else {
                vNoMessages.setVisibility(View.VISIBLE);
            }
        }
        dismissProgressDialog();
        BroadcastSender.sendConversationDeleted(chatId, 1);
    }

    /**
     * Every call in this class passes false, so the doWork step only marks the conversation read,
     * and the end step then tells other screens and the unread counter.
     */
    private void updateAllMessages(boolean isFromNotification) {
        Object[] params = new Object[]{UPDATE_ALL_MESSAGE, isFromNotification};
        new BackgroundTask(this).execute(params);
    }

    private void doUpdateAllMessages(boolean isFromNotification) {
        // From a notification with a host home intent, the conversation notification is shown
        // again when the cancel flag is set and missed-call notifications are shown; without one,
        // only this peer's notification is cancelled.
        AppState.messageDao.markConversationRead(userId, 1);
        if (isFromNotification) {
            if (VStackClient.getInstance().getHomeIntent() != null) {
                if (PreferenceUtil.getBoolean("com.azstack.is_notification_cancel")) {
                    NotificationHelper.showConversationNotification(getActivity(), null, true, false);
                }
                NotificationHelper.showMissedCallNotification(getActivity());
            } else {
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(userId);
            }
        } else {
            AppState.messageDao.markConversationRead(userId, 1);
        }
    }


    /**
     * Runs after the read marking: broadcasts that this chat (type 1) was read, asks for
     * notifications to refresh, and reports the total unread count to the host's listener if one
     * is set.
     */
    private void doneUpdateAllMessages() {
        Intent conReadUpdate = new Intent(NotificationAction.UPDATE_CON_READ.key);
        conReadUpdate.putExtra("userId", userId);
        conReadUpdate.putExtra("chatType", 1);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(conReadUpdate);
        Intent intent = new Intent(NotificationAction.UPDATE_NOTIFY.key);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        if (VStackClient.getInstance().getCountNotifyListener() != null) {
            VStackClient.getInstance().getCountNotifyListener().onUpdateCountNotify(AppState.messageDao.getUnreadCount());
        }
    }

    private void updateMessage(IMMessage message) {
        Object[] params = new Object[]{UPDATE_MESSAGE, message};
        new BackgroundTask(this).execute(params);
    }

    /**
     * Saves the message's new state and marks the sender's conversation read, in doWork.
     */
    private void doUpdateMessage(IMMessage message) {
        AppState.messageDao.updateMessage(message);
        AppState.messageDao.markConversationRead(message.senderId, 1);
    }

    /**
     * Sends seen receipts for all stored unread messages of this peer, with the time of the first
     * one returned. It runs in doWork from seen() and directly from requestSyncMessage and the
     * sync receiver.
     */
    private void seenMessage() {
        List<IMMessage> listMessageUnread = AppState.messageDao.getUnreadMessages(userId);
        AzStackUtils.prepare();
        if (listMessageUnread.size() > 0) {
            ChatPacketSender.sendSeenMessages(listMessageUnread, userId, listMessageUnread.get(0).time, 1);
        }
    }

    private void getMessage(boolean isScrollLast) {
        Object[] params = new Object[]{GET_MESSAGE, isScrollLast};
        new BackgroundTask(this).execute(params);
    }

    /**
     * Runs in doWork. When AppState.currentUsername is unset it becomes the sticker cache folder
     * path, which sendSticker and doSaveSticker use to build sticker file paths. The stored
     * messages are reversed and given headers in lstMessagesGet, leaving lstMessages untouched
     * here.
     */
    private void doGetMessage() {
        if (AppState.currentUsername == null) {
            AppState.currentUsername = AzStackUtils.getSubCacheDir(getActivity(), ".sticker").getAbsolutePath();
        }
        lstMessagesGet = AppState.messageDao.getMessages(userId, 1);
        Collections.reverse(lstMessagesGet);
        lstMessagesGet = AzStackUtils.insertDateHeaders(lstMessagesGet, lastMsgUnread);
    }

    /**
     * An empty result keeps the rows already shown. A new adapter starts at the bottom. With an
     * unread time the view then jumps to the marker; without one it goes to the end only when
     * isScrollLast is set.
     */
    private void doneGetMessage(boolean isScrollLast) {
        if (lstMessagesGet != null && lstMessagesGet.size() > 0) {
            lstMessages = new ArrayList<IMMessage>(lstMessagesGet);
        }
        if (adapter == null) {
            adapter = new ChatMessageAdapter(getActivity(), lstMessages, messageLongClick);
            lvMessages.setAdapter(adapter);
            lvMessages.setSelection(lvMessages.getCount());
        } else {
            adapter.setMessages(lstMessages);
        }
        lvMessages.setVisibility(View.VISIBLE);
        vLoading.setVisibility(View.GONE);
        if (lstMessages.size() > 0) {
            if (lastMsgUnread > 0) {
                int position = -1;
                for (IMMessage message : lstMessages) {
                    if (message.type == 21) {
                        position = lstMessages.indexOf(message);
                        break;
                    }
                }
                if (position >= 0) {
                    final int position2 = position;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lvMessages.setSelection(position2);
                        }
                    }, 200);
                }
            } else if (isScrollLast) {
                lvMessages.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lvMessages.setSelection(lvMessages.getCount());
                    }
                }, 200);
            }
            vNoMessages.setVisibility(View.GONE);
        } else {
            vNoMessages.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the contact into the peer fields: remark into appUserId, pinyin into fullname and
     * displayName into avatar. An empty pinyin is first replaced by the current fullname, so a
     * known name is kept.
     */
    private void fillData(AzContact contact) {
        if (contact != null && contact.getPinyin().length() == 0) {
            contact.setPinyin(fullname);
        }

        userId = contact.userId;
        appUserId = contact.remark;
        fullname = contact.getPinyin();
        avatar = contact.getDisplayName();

        if (fullname != null) {
            setName(fullname);
            vTyping.setText(fullname + " " + getString(R.string.azstack_typing));
        }
    }

    private void getUserInfo() {
        Object[] params = new Object[]{GET_USER_INFO};
        new BackgroundTask(this).execute(params);
    }

    /**
     * Lookup in doWork, first by numeric id, then by appUserId when that is non-empty.
     */
    private void doGetUserInfo() {
        mContact = ContactIdCache.Holder.getInstance().getContactById(userId);
        if (mContact == null) {
            if (appUserId != null && appUserId.length() > 0) {
                mContact = ContactIdCache.Holder.getInstance().getContactByAppUserId(appUserId);
            }
        }
    }

    /**
     * When the contact is found, its info is refreshed from the server (purpose 14, which
     * getUserInfoReceiver ignores), stored messages load, the sync starts and this peer's
     * notification is cancelled. When it is missing, a waiting dialog shows, a placeholder contact
     * with the known name and avatar is cached, and the info is requested with purpose 2;
     * getUserInfoReceiver finishes startup when that reply arrives.
     */
    private void doneGetUserInfo() {
        if (mContact != null) {
            ChatPacketSender.requestUserInfoById(mContact.userId, 14);
            vLoading.setVisibility(View.VISIBLE);
            fillData(mContact);
            getMessage(false);
            requestSyncMessage();
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(mContact.userId);
        } else {
            try {
                progressDialog = new ProgressDialog(this.getActivity());
                // The key listener returns true for every key, so the dialog consumes all keys,
                // and back finishes the activity rather than only closing the dialog.
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            getActivity().finish();
                        }
                        return true;
                    }
                });
                progressDialog.setCancelable(true);
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The placeholder is cached under appUserId when that is known, otherwise under
            // userId.
            mContact = new AzContact();
            if (appUserId != null) {
                mContact.remark = appUserId;
                ContactCache.Holder.getInstance().addContact(mContact);
            } else if (userId > 0) {
                mContact.userId = userId;
                ContactIdCache.Holder.getInstance().cacheById(mContact);
            }
            mContact.setPinyin(fullname);
            mContact.displayName = avatar;
            if (appUserId != null && appUserId.length() > 0) {
                ChatPacketSender.requestUserInfoByUsername(appUserId, 2);
            } else if (userId > 0) {
                ChatPacketSender.requestUserInfoById(userId, 2);
            }
        }
    }

    private void cancelMessage(int sequence, int chatId) {
        Object[] params = new Object[]{CANCEL_MESSAGE, sequence, chatId};
        new BackgroundTask(this).execute(params);
    }

    /**
     * Cleanup in doWork after a recall. The message is read before deleteMessagesBetween removes
     * stored messages for this chat and sequence, since it would be gone afterwards. The
     * conversation is marked deleted when the recalled message's date string is not older than the
     * summary's latest date, and for types 3 and 7 the local file is deleted.
     */
    private void doCancelMessage(int sequence, int chatId) {
        IMMessage message = AppState.messageDao.getMessage(sequence, chatId);
        AppState.messageDao.deleteMessagesBetween(chatId, sequence);
        String date = message.localPath;
        Conversation con = AppState.messageDao.getConversation(chatId, 1);
        if (date.compareTo(con.draft) >= 0) {
            AppState.messageDao.markConversationDeleted(con);
        }
        int type = message.type;
        if (type == 3 || type == 7) {
            String path = message.fileName;
            AzStackUtils.deleteFile(path);
        }
        BroadcastSender.sendConversationUpdate(chatId, 1);
    }

    /**
     * Builds an outgoing text (type 1) from this account to chatId, with pending duration 1, state
     * 1, the hour and minute label and the current time. The caller supplies the sequence, which
     * sendMessageText takes from AppState.localMessageId; file goes into remoteUrl.
     */
    public static IMMessage createMessageText(int sequence, String message, int chatId, String file) {
        Date date = new Date();
        String dateText = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
        IMMessage msg = new IMMessage(AppState.currentUserId, chatId, message, dateText, 1, 1);
        msg.remoteUrl = file;
        msg.sequence = sequence;
        msg.setState(1);
        msg.duration = 1;
        msg.mimeType = DateHelper.formatHourMinute(date);
        msg.width = AppState.currentUserId;
        msg.time = date.getTime();
        return msg;
    }

    private void loadSticker() {
        Object[] params = new Object[]{LOAD_STICKER};
        new BackgroundTask(this).execute(params);
    }

    /**
     * Runs in doWork and rebuilds stickerMap and stickerIcons from scratch. Page 0 is the built-in
     * set from drawables with rank 1. Each non-empty subfolder of the .sticker cache except "01"
     * becomes the next page, with its folder name parsed as the rank and its icon.png as the tab
     * icon.
     */
    private void doLoadSticker() {
        stickerMap = new HashMap<Integer, List<SortableContact>>();
        stickerIcons = new ArrayList<String>();
        // Index 0 of stickerIcons is the tab icon of the built-in page.
        stickerIcons.add("drawable://" + R.drawable.azstack_st_07);

        // Built-in stickers come from drawables, downloaded packs from the ".sticker" cache folder
        List<SortableContact> listDefSticker = new ArrayList<SortableContact>();
        for (int i = 1; i <= Urls.StickerResources.stickerIdsSmall.length; i++) {
            SortableContact st = new SortableContact();
            st.rank = 1;
            // Names are zero-padded to three digits: 7 becomes "007.png" and 12 becomes "012.png".
            if (i < 10) st.sortName = "00" + i + ".png";
            else st.sortName = "0" + i + ".png";
            st.path = st.sortName;
            // phone holds the image URI for the pager; for built-ins it is a drawable URI taken
            // from the resource array at index i - 1.
            st.phone = "drawable://" + Urls.StickerResources.stickerIdsSmall[i - 1];
            listDefSticker.add(st);
        }
        stickerMap.put(0, listDefSticker);
        File dir = AzStackUtils.getSubCacheDir(getActivity(), ".sticker");
        File[] fileList = dir.listFiles();
        int i = 0;
        if (fileList != null && fileList.length > 0) {
            for (File file : fileList) {
                if (file.isDirectory()) {
                    if (file.getName() != null && !file.getName().equals("01")) {
                        String[] files = file.list();
                        if (files != null && files.length > 0) {
                            // The icon is added and i advanced in the same block as the
                            // stickerMap.put below, which keeps each icon index equal to its page
                            // key.
                            stickerIcons.add("file://" + file.getAbsolutePath() + "/icon.png");
                            i++;
                            List listSC = new ArrayList<SortableContact>();
                            for (int j = 0; j < files.length; j++) {
                                String name = files[j];
                                // icon.png and files that aren't PNG are skipped, and the list is
                                // kept in SortableContact order.
                                if (!name.equals("icon.png") && name.endsWith(".png")) {
                                    SortableContact bc = new SortableContact();
                                    bc.rank = Integer.parseInt(file.getName());
                                    bc.sortName = name;
                                    bc.path = name;
                                    bc.phone = "file://" + file.getAbsolutePath() + "/" + bc.path;
                                    listSC.add(bc);
                                    Collections.sort(listSC);
                                }
                            }
                            stickerMap.put(i, listSC);
                        }
                    }
                }
            }
        }

    }

    /**
     * Connects the pager and the icon strip both ways: swiping to a page highlights its icon, and
     * picking an icon, through onStickerChange, switches the page.
     */
    private void doneLoadSticker() {
        emotionAdapter = new EmojiPagerAdapter(getActivity(), stickerMap, this);
        pageSticker.setAdapter(emotionAdapter);
        pageSticker.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                onEmotionPageChanged(position);
            }

        });
        stickerIconAdapter = new StickerColumnAdapter(getActivity(), stickerIcons, this);
        lvStickers.setAdapter(stickerIconAdapter);
    }

    /**
     * Shows an outgoing sticker (type 9) at once, then saves and sends it through doWork.
     * errorCode and title keep the pack rank and file name, which onLinkClick reads back to
     * resend.
     */
    private void sendSticker(SortableContact st) {
        AppState.conversationChanged = true;
        Date date = new Date();
        String dateText = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
        IMMessage message = new IMMessage(AppState.currentUserId, userId, getString(R.string.azstack_emotion), dateText, 9, 1);
        AppState.localMessageId++;
        message.sequence = AppState.localMessageId;
        message.duration = 1;
        message.setState(1);
        message.mimeType = DateHelper.formatHourMinute(date);
        message.errorCode = st.rank;
        message.title = st.sortName;
        message.width = AppState.currentUserId;
        message.time = date.getTime();
        if (st.rank == 1) {
            message.fileName = st.phone;
        } else {
            message.fileName = "file://" + AppState.currentUsername + "/" + st.rank + "/" + st.sortName;
        }
        lstMessages.add(message);

        clearReadUnread();

        if (lstMessages.size() == 1) {
            lstMessages = AzStackUtils.insertDateHeaders(lstMessages, lastMsgUnread);
        }
        lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        adapter.setMessages(lstMessages);
        if (lstMessages.size() > 0) {
            vNoMessages.setVisibility(View.GONE);
        } else {
            vNoMessages.setVisibility(View.VISIBLE);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lvMessages.setSelection(lvMessages.getCount());
            }
        }, 200);
        saveSticker(message, st.rank, st.sortName);
    }

    private void sendMessageText(String message) {
        // The pre-increment gives this message the next localMessageId. Unlike the file paths, the
        // list scrolls at once rather than after a delay, and saveMessage stores and sends the
        // message in doWork.
        IMMessage msg = createMessageText(++AppState.localMessageId, message, userId, "");
        clearReadUnread();
        lstMessages.add(msg);
        if (lstMessages.size() == 1) {
            lstMessages = AzStackUtils.insertDateHeaders(lstMessages, lastMsgUnread);
        }
        if (lstMessages.size() > 0) {
            IMMessage message1 = lstMessages.get(lstMessages.size() - 1);
            // As in updateListMessage, headers are rebuilt when the new row's date string differs
            // from the row before it.
            IMMessage message2 = lstMessages.get(lstMessages.size() - 2);
            if (!DateHelper.isSamePrefix(message1.localPath, message2.localPath)) {
                lstMessages = AzStackUtils.insertDateHeaders(lstMessages, lastMsgUnread);
            }
        }
        lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        adapter.setMessages(lstMessages);
        if (lstMessages.size() > 0) {
            vNoMessages.setVisibility(View.GONE);
        } else {
            vNoMessages.setVisibility(View.VISIBLE);
        }
        lvMessages.setSelection(lvMessages.getCount());
        saveMessage(msg);
    }

    private void saveMessage(IMMessage message) {
        Object[] params = new Object[]{SAVE_MESSAGE, message};
        new BackgroundTask(this).execute(params);
    }

    private void doSaveMessage(IMMessage message) {
        saveMessageToDb(message);

    }

    private void saveFile(IMMessage message, String url, String type, String fileName, String thumbnailPath) {
        Object[] params = new Object[]{SAVE_FILE, message, url, type, fileName, thumbnailPath};
        new BackgroundTask(this).execute(params);
    }

    /**
     * doWork step for a file message: updates or creates the conversation summary, records a sync
     * entry for the upload, inserts the message, and starts the uploads. con.unread gets 3 for
     * photo and 14 for file; a video type contains neither word, so the value the row already had
     * stays.
     */
    private void doSaveFile(IMMessage message, String url, String type, String fileName, String thumbnailPath) {
        int conversationId;
        boolean exists = true;
        Conversation con = AppState.messageDao.getConversation(userId, 1);
        if (con != null) {
            conversationId = con.type;
        } else {
            con = new Conversation();
            conversationId = 0;
            exists = false;
        }
        con.peerId = message.receiverId;
        con.lastContent = message.content;
        con.draft = message.localPath;
        if (type.contains("photo")) {
            con.unread = 3;

        } else if (type.contains("file")) {
            con.unread = 14;
        }

        con.unreadCount = 1;
        con.top = message.sequence;
        con.status = 1;
        con.remark = AzStackUtils.formatConversationDate(message.localPath, getActivity());
        con.icon = fullname;
        con.title = avatar;
        con.count = 1;
        if (exists) {
            AppState.messageDao.updateConversation(con);
        } else {
            conversationId = AppState.messageDao.insertConversation(con);
        }
        // The sync record stores the size in KiB, the local path in payload, and the file's last
        // path segment in checksum, which replaces the fileName written just above.
        long fileSize = new File(url).length();
        int fileSizePoint = (int) (fileSize / 1024.0);
        SyncRecord syncRecord = new SyncRecord();
        syncRecord.count = fileSizePoint;
        syncRecord.retryCount = 0;
        syncRecord.payload = url;
        syncRecord.checksum = fileName;
        String displayName = "";
        if (url != null) {
            String[] pathSegments = url.split("/");
            if (pathSegments != null && pathSegments.length > 0) {
                displayName = pathSegments[pathSegments.length - 1];
            }
        }
        syncRecord.checksum = displayName;
        // Order matters: the sync record is inserted first so its id can go into message.priority,
        // then the message is inserted, and then the record is updated with the new messageId as
        // its timestamp, linking the two both ways.
        message.priority = AppState.messageDao.insertSyncRecord(syncRecord);
        message.peerId = conversationId;
        syncRecord.timestamp = message.messageId = AppState.messageDao.insertMessage(message);
        AppState.messageDao.updateSyncRecord(syncRecord);
        message.fileName = url;
        message.extra = thumbnailPath;
        // The message is cached by sequence before any upload starts.
        MessageCache.Holder.getInstance().putMessage(message.sequence, message);
        // Upload the thumbnail (if any) and the file itself
        if (Build.VERSION.SDK_INT >= 11) {
            UploadTask task = null;
            if (thumbnailPath != null && thumbnailPath.length() > 0) {
                task = new UploadTask(message.sequence, url, userId, syncRecord, thumbnailPath);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                TaskCache.Holder.getInstance().putTask(message.sequence, task);
            }
            FileUploadTask task1 = new FileUploadTask(message.sequence, url, userId, syncRecord);
            task1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            TaskCache.Holder.getInstance().putTask(message.sequence, task1);
        } else {
            UploadTask task = null;
            if (thumbnailPath != null && thumbnailPath.length() > 0) {
                task = new UploadTask(message.sequence, url, userId, syncRecord, thumbnailPath);
                task.execute();
                TaskCache.Holder.getInstance().putTask(message.sequence, task);
            }
            FileUploadTask task1 = new FileUploadTask(message.sequence, url, userId, syncRecord);
            task1.execute();
            TaskCache.Holder.getInstance().putTask(message.sequence, task1);
        }
    }


    private void saveSticker(IMMessage message, int rank, String title) {
        Object[] params = new Object[]{SAVE_STICKER, message, rank, title};
        new BackgroundTask(this).execute(params);
    }

    /**
     * doWork step for a sticker: updates or creates the summary (unread 9), inserts the message,
     * reads the image size from the pack folder path and sends it with the message through
     * ChatPacketSender.sendStickerMessage. A file that cannot be decoded gives a size of -1 by -1.
     */
    private void doSaveSticker(IMMessage message, int rank, String title) {
        boolean exists = true;
        int conversationId;
        Conversation con = AppState.messageDao.getConversation(userId, 1);
        if (con != null) {
            conversationId = con.type;
        } else {
            con = new Conversation();
            conversationId = 0;
            exists = false;
        }
        con.peerId = message.receiverId;
        con.lastContent = message.content;
        con.draft = message.localPath;
        con.unread = 9;
        con.unreadCount = 1;
        con.top = message.sequence;
        con.status = 1;
        con.remark = AzStackUtils.formatConversationDate(message.localPath, getActivity());
        con.icon = fullname;
        con.title = avatar;
        con.count = 1;
        if (exists) {
            AppState.messageDao.updateConversation(con);
        } else {
            conversationId = AppState.messageDao.insertConversation(con);
        }
        message.peerId = conversationId;
        message.messageId = AppState.messageDao.insertMessage(message);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(AppState.currentUsername + "/" + rank + "/" + title, options);
        int width = options.outWidth;
        int height = options.outHeight;
        ChatPacketSender.sendStickerMessage(message, rank, title, width, height);
    }

    private void saveAudio(IMMessage message) {
        Object[] params = new Object[]{SAVE_AUDIO, message};
        new BackgroundTask(this).execute(params);
    }

    /**
     * doWork step for a voice message: the summary gets the voice label, unread 7 and the
     * message's send state as count, and the message is inserted under the found or new
     * conversation.
     */
    private void doSaveAudio(IMMessage message) {
        boolean exists = true;
        int conversationId;
        Conversation con = AppState.messageDao.getConversation(userId, 1);
        if (con != null) {
            conversationId = con.type;
        } else {
            con = new Conversation();
            conversationId = 0;
            exists = false;
        }
        con.peerId = message.receiverId;
        con.lastContent = getString(R.string.azstack_voice_msg);
        con.draft = message.localPath;
        con.unread = 7;
        con.unreadCount = 1;
        con.top = message.sequence;
        con.status = 1;
        con.remark = AzStackUtils.formatConversationDate(message.localPath, getActivity());
        con.icon = fullname;
        con.title = avatar;
        con.count = message.duration;
        if (exists) {
            AppState.messageDao.updateConversation(con);
        } else {
            conversationId = AppState.messageDao.insertConversation(con);
        }
        message.peerId = conversationId;
        AppState.messageDao.insertMessage(message);
    }


    @Override
    public void start() {

    }

    /**
     * Receives the params array built by an entry point: the first element is the action key, and
     * the rest are its arguments, cast back in the order they were packed. A mismatch between
     * packing and casting throws ClassCastException.
     */
    @Override
    public void doWork(Object... params) {
        String action = (String) params[0];
        if (action.equals(UPDATE_ALL_MESSAGE)) {
            boolean isNotification = (Boolean) params[1];
            doUpdateAllMessages(isNotification);
        } else if (action.equals(UPDATE_MESSAGE)) {
            IMMessage message = (IMMessage) params[1];
            doUpdateMessage(message);
        } else if (action.equals(GET_MESSAGE)) {
            doGetMessage();
        } else if (action.equals(GET_USER_INFO)) {
            doGetUserInfo();
        } else if (action.equals(LOAD_STICKER)) {
            doLoadSticker();
        } else if (action.equals(CANCEL_MESSAGE)) {
            doCancelMessage((Integer) params[1], (Integer) params[2]);
        } else if (action.equals(SAVE_MESSAGE)) {
            IMMessage message = (IMMessage) params[1];
            doSaveMessage(message);
        } else if (action.equals(SAVE_FILE)) {
            IMMessage message = (IMMessage) params[1];
            String path = (String) params[2];
            String type = (String) params[3];
            String fileName = (String) params[4];
            String thumbnailPath = (String) params[5];
            doSaveFile(message, path, type, fileName, thumbnailPath);
        } else if (action.equals(SAVE_STICKER)) {
            IMMessage message = (IMMessage) params[1];
            int rank = (Integer) params[2];
            String title = (String) params[3];
            doSaveSticker(message, rank, title);
        } else if (action.equals(SAVE_AUDIO)) {
            IMMessage message = (IMMessage) params[1];
            doSaveAudio(message);
        }
        else if (action.equals(SEEN)) {
            doSeen();
        }
    }

    /**
     * Second step of each action, called with the same params after doWork. Only actions that
     * update views or send follow-up broadcasts have a step here; the save actions and SEEN finish
     * in doWork.
     */
    @Override
    public void end(Object[] params) {
        String action = (String) params[0];
        if (action.equals(UPDATE_ALL_MESSAGE)) {
            doneUpdateAllMessages();
        } else if (action.equals(UPDATE_MESSAGE)) {
            // nothing to do on the UI thread
        } else if (action.equals(GET_MESSAGE)) {
            boolean isScrollLast = (Boolean) params[1];
            doneGetMessage(isScrollLast);
        } else if (action.equals(GET_USER_INFO)) {
            doneGetUserInfo();
        } else if (action.equals(LOAD_STICKER)) {
            doneLoadSticker();
        } else if (action.equals(CANCEL_MESSAGE)) {
            dismissProgressDialog();
        }
    }

    @Override
    public void onEmotionSelect(SortableContact contact) {
        sendSticker(contact);
    }

    private void onEmotionPageChanged(int position) {
        stickerIconAdapter.selectPosition(position);
        stickerIconAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStickerChange(int position) {
        pageSticker.setCurrentItem(position);
    }

    /**
     * Shows the typing label and posts a hide 0.8 × 5000 = 4000 ms later.
     */
    private void showTyping() {
        vTyping.setVisibility(View.VISIBLE);
        vTyping.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideTyping();
            }
        }, (long) (periodTyping * 0.8));
    }

    private void hideTyping() {
        vTyping.setVisibility(View.INVISIBLE);
    }


    private void setStatus(String status) {

    }

    private void setName(String name) {

    }

    /**
     * Copies the row's content as plain text, through the text clipboard before API 11 and through
     * ClipData from API 11, then clears the selection and ends any action mode. Exceptions, such
     * as one from a position outside the list, are only logged.
     */
    public void copyMessage(int position) {
        try {
            IMMessage imMessage = lstMessages.get(position);
            if (imMessage != null) {
                if (Build.VERSION.SDK_INT < 11) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(imMessage.content);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("AZStack", imMessage.content);
                    clipboard.setPrimaryClip(clip);
                }

                AzStackUtils.showCenteredToast(getActivity(), getString(R.string.azstack_copy));
                adapter.clearSelection();
                if (mActionMode != null) {
                    mActionMode.finish();
                    mActionMode = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recalls a message after confirmation: sends a DELETE_MESSAGE packet to the peer with the
     * message's sequence, marks the row locally with the deleted-text placeholder and duration -2,
     * and lets doCancelMessage clean the database. The progress dialog shown here closes in end.
     */
    public void cancelMessage(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.azstack_cancel_msg_confirm));
        builder.setNegativeButton(getString(R.string.azstack_cancel), null);
        builder.setPositiveButton(R.string.azstack_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressDialog(getString(R.string.azstack_loading));
                IMMessage message = lstMessages.get(position);
                int sequence = message.sequence;
                Packet packet = new Packet(PacketType.DELETE_MESSAGE);
                packet.addParam("to", Integer.valueOf(userId));
                packet.addParam("id", Integer.valueOf(sequence));
                packet.addParam("chatId", Integer.valueOf(userId));
                packet.addParam("type", Integer.valueOf(ConversationListSyncHandler.toLegacyType(1)));
                PacketSender.getInstance().send(packet);
                message.type = 1;
                message.duration = -2;
                message.content = getString(R.string.azstack_msg_deleted_text);
                lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                cancelMessage(sequence, userId);
                adapter.clearSelection();
                if (mActionMode != null) {
                    mActionMode.finish();
                    mActionMode = null;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends a recorded voice file. The sync record, holding the size in bytes and the file name as
     * checksum, and the message are written on the calling thread, then the upload starts and the
     * list is updated. progress keeps the duration in whole seconds because of integer division:
     * 5400 ms gives 5.0. The content is the formatted duration.
     */
    private void sendAudio(String url, int duration) {
        long fileSize = new File(url).length();
        int fileSizePoint = (int) (fileSize);
        SyncRecord syncRecord = new SyncRecord();
        syncRecord.count = fileSizePoint;
        syncRecord.retryCount = 0;
        syncRecord.payload = url;
        String displayName = "";
        if (url != null) {
            String[] pathSegments = url.split("/");
            if (pathSegments != null && pathSegments.length > 0) {
                displayName = pathSegments[pathSegments.length - 1];
            }
        }
        syncRecord.checksum = displayName;
        int priority = AppState.messageDao.insertSyncRecord(syncRecord);
        Date date = new Date();
        String dateText = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
        IMMessage message = new IMMessage(AppState.currentUserId, userId, AzStackUtils.formatDuration((long) duration), dateText, 7, 1);
        AppState.localMessageId++;
        message.sequence = AppState.localMessageId;
        message.duration = 1;
        message.setState(1);
        message.priority = priority;
        message.fileName = url;
        message.sendStatus = 2;
        message.mimeType = DateHelper.formatHourMinute(date);
        message.progress = (float) (duration / 1000);
        message.messageId = AppState.messageDao.insertMessage(message);
        syncRecord.timestamp = message.messageId;
        AppState.messageDao.updateSyncRecord(syncRecord);
        MessageCache.Holder.getInstance().putMessage(message.sequence, message);
        if (Build.VERSION.SDK_INT >= 11) {
            FileUploadTask task = new FileUploadTask(message.sequence, url, userId, syncRecord);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            TaskCache.Holder.getInstance().putTask(message.sequence, task);
        } else {
            FileUploadTask task = new FileUploadTask(message.sequence, url, userId, syncRecord);
            task.execute();
            TaskCache.Holder.getInstance().putTask(message.sequence, task);
        }
        updateListMessageAfterSendAudio(message);
    }
    /**
     * Shows a voice message that was just inserted: a pending one (duration 1) is replaced by its
     * stored row, the marker is cleared, the list scrolls to the end after 200 ms, and saveAudio
     * writes the conversation summary in doWork.
     */
    public void updateListMessageAfterSendAudio(IMMessage message){
        AppState.conversationChanged = true;
        if (message != null) {
            if (message.duration == 1) {
                message = AppState.messageDao.getMessageById(String.valueOf(message.messageId));
            }
            if (lstMessages != null) {
                lstMessages.add(message);
            }
            clearReadUnread();
            if (lstMessages.size() == 1) {
                lstMessages = AzStackUtils.insertDateHeaders(lstMessages, lastMsgUnread);
            }
            if (lvMessages != null && adapter != null) {
                lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                adapter.setMessages(lstMessages);
                if (lstMessages.size() > 0) {
                    vNoMessages.setVisibility(View.GONE);
                } else {
                    vNoMessages.setVisibility(View.VISIBLE);
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lvMessages.setSelection(lvMessages.getCount());
                    }
                }, 200);
            }
            saveAudio(message);
        }
    }

    /**
     * Sends the trimmed text. Text that is only whitespace is cleared and the send button gets the
     * voice icon; empty text only changes the emoji button's image. timeTyping goes back to 0, so
     * the next change after a send notifies the peer at once.
     */
    @Override
    public void onButtonSendClick() {
        String text = etChat.getText().toString();
        if (text.length() > 0) {
            String nText = text.trim();
            if (nText.length() > 0) {
                AppState.conversationChanged = true;
                etChat.setText("");
                sendMessageText(nText);
                timeTyping = 0;
            } else {
                etChat.setText("");
                btnSend.setImageResource(R.drawable.azstack_ic_voice_chat);
            }
        } else {
            btnAttachEmoji.setImageResource(R.drawable.azstack_emoji_disable);
        }
    }

    public void onButtonVoiceClick() {

    }

    @Override
    public void onButtonAttachClick() {

    }

    @Override
    public void onButtonEmojiClick() {

    }

    /**
     * From API 23 (M) permissions are granted at run time: a missing one is requested with
     * REQUEST_PERMISSION_LOCATION, and onRequestPermissionsResult opens the screen once it is
     * granted. Below M they are granted at install, so the screen opens directly.
     */
    @Override
    public void onAttachLocationClick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionNeeded = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (permissionNeeded.size() == 0) {
                final Intent i = new Intent(getActivity(), SendLocationActivity.class);
                i.putExtra("userId", userId);
                i.putExtra("chatType", 1);
                startActivityForResult(i, REQUEST_LOCATION);
            } else {
                String[] permission = new String[permissionNeeded.size()];
                for (int j = 0; j < permissionNeeded.size(); j++) {
                    permission[j] = permissionNeeded.get(j);
                }
                requestPermissions(permission, REQUEST_PERMISSION_LOCATION);
            }
        } else {
            final Intent i = new Intent(getActivity(), SendLocationActivity.class);
            i.putExtra("userId", userId);
            i.putExtra("chatType", 1);
            startActivityForResult(i, REQUEST_LOCATION);
        }
    }

    /**
     * Recording needs storage and microphone permission. isVoiceShowing is set only when the
     * permission dialog is shown, so the onResume that follows the dialog keeps the input drawer
     * open.
     */
    @Override
    public void onAttachVoiceClick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionNeeded = new ArrayList<>();

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionNeeded.add(Manifest.permission.RECORD_AUDIO);
            }
            if (permissionNeeded.size() == 0) {
                if (voiceRecordFragment == null) {
                    voiceRecordFragment = new VoiceRecordFragment(userId, VStackChatFragment.this);
                }
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.v_voice, voiceRecordFragment);
                ft.commit();
            } else {
                String[] permission = new String[permissionNeeded.size()];
                for (int i = 0; i < permissionNeeded.size(); i++) {
                    permission[i] = permissionNeeded.get(i);
                }
                isVoiceShowing = true;
                requestPermissions(permission, REQUEST_PERMISSION_VOICE);
            }
        } else {
            if (voiceRecordFragment == null) {
                voiceRecordFragment = new VoiceRecordFragment(userId, VStackChatFragment.this);
            }
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.v_voice, voiceRecordFragment);
            ft.commit();
        }

    }

    /**
     * File picking needs read and write storage permission; the explorer returns a path extra that
     * onActivityResult reads.
     */
    @Override
    public void onAttachFileClick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionNeeded = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissionNeeded.size() == 0) {
                final Intent intent = new Intent(getActivity(), FileExplorerActivity.class);
                intent.setType("*/*"); //intent type to filter application based on your requirement
                startActivityForResult(intent, VStackChatFragment.REQUEST_CHOOSE_FILE);
            } else {
                String[] permission = new String[permissionNeeded.size()];
                for (int i = 0; i < permissionNeeded.size(); i++) {
                    permission[i] = permissionNeeded.get(i);
                }
                requestPermissions(permission, REQUEST_PERMISSION_FILE);
            }
        } else {
            final Intent intent = new Intent(getActivity(), FileExplorerActivity.class);
            intent.setType("*/*"); //intent type to filter application based on your requirement
            startActivityForResult(intent, VStackChatFragment.REQUEST_CHOOSE_FILE);
        }

    }

    /**
     * picturePath is cleared first, so a cancelled drawing leaves no earlier photo path for
     * onActivityResult to delete.
     */
    @Override
    public void onAttachDrawClick() {
        picturePath = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_DRAW);
            } else {
                final Intent intent = new Intent(getActivity(), GunDrawActivity.class);
                startActivityForResult(intent, REQUEST_DRAW);
            }
        } else {
            final Intent intent = new Intent(getActivity(), GunDrawActivity.class);
            startActivityForResult(intent, REQUEST_DRAW);
        }
    }

    @Override
    public void onAttachPhotoClick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionNeeded = new ArrayList<>();

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissionNeeded.size() == 0) {
                final Intent intentImage = new Intent(getActivity(), GunGGalleryActivity.class);
                intentImage.putExtra("mode", PickMode.MULTIPLE);
                startActivityForResult(intentImage, REQUEST_SELECT_PHOTO);
            } else {
                String[] permission = new String[permissionNeeded.size()];
                for (int i = 0; i < permissionNeeded.size(); i++) {
                    permission[i] = permissionNeeded.get(i);
                }
                requestPermissions(permission, REQUEST_PERMISSION_GALLERY);
            }
        } else {
            final Intent intentImage = new Intent(getActivity(), GunGGalleryActivity.class);
            intentImage.putExtra("mode", PickMode.MULTIPLE);
            startActivityForResult(intentImage, REQUEST_SELECT_PHOTO);
        }
    }

    /**
     * The target file and picturePath are set before the camera starts; when permissions are
     * missing, onRequestPermissionsResult creates them after the grant instead.
     */
    @Override
    public void onAttachCameraClick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionNeeded = new ArrayList<>();

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionNeeded.add(Manifest.permission.CAMERA);
            }
            if (permissionNeeded.size() == 0) {
                File f = new File(AzStackUtils.getSubCacheDir(getActivity(), "picture"), System.currentTimeMillis() + ".jpg");
                picturePath = f.getPath();
                final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                startActivityForResult(intent, REQUEST_CAPTURE_PHOTO);
            } else {
                String[] permission = new String[permissionNeeded.size()];
                for (int i = 0; i < permissionNeeded.size(); i++) {
                    permission[i] = permissionNeeded.get(i);
                }
                requestPermissions(permission, REQUEST_PERMISSION_CAMERA);
            }
        } else {
            File f = new File(AzStackUtils.getSubCacheDir(getActivity(), "picture"), System.currentTimeMillis() + ".jpg");
            picturePath = f.getPath();
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
            startActivityForResult(intent, REQUEST_CAPTURE_PHOTO);
        }
    }

    @Override
    public void onButtonDownloadStickerClick() {
        startActivity(new Intent(getActivity(), StickerListActivity.class));
    }

    /**
     * Picks from the external video store; onActivityResult reads the file path back from the
     * media store.
     */
    @Override
    public void onAttachVideoClick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionNeeded = new ArrayList<>();

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissionNeeded.size() == 0) {
                final Intent videoI = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                videoI.setType("video/*");
                startActivityForResult(videoI, REQUEST_VIDEO_SELECT);
            } else {
                String[] permission = new String[permissionNeeded.size()];
                for (int i = 0; i < permissionNeeded.size(); i++) {
                    permission[i] = permissionNeeded.get(i);
                }
                requestPermissions(permission, REQUEST_PERMISSION_VIDEO);
            }
        } else {
            final Intent videoI = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            videoI.setType("video/*");
            startActivityForResult(videoI, REQUEST_VIDEO_SELECT);
        }
    }

    @Override
    public void onAttachTaskClick() {
        startActivity(new Intent(getActivity(), TaskNewActivity.class));
    }

    /**
     * The input controller reports the space left for the list as the keyboard or drawer opens and
     * closes.
     */
    @Override
    public void onChangeListMessageSize(int height) {
        ViewGroup.LayoutParams params = lvMessages.getLayoutParams();
        params.height = height;
        lvMessages.setLayoutParams(params);
    }


    /**
     * Called by the voice recorder when a recording is sent. The message is shown like in
     * updateListMessageAfterSendAudio, but the unread marker is left in place, and the dim overlay
     * is removed.
     */
    @Override
    public void onButtonDoneClick(IMMessage message) {
        AppState.conversationChanged = true;
        if (message != null) {
            if (message.duration == 1) {
                message = AppState.messageDao.getMessageById(String.valueOf(message.messageId));
            }
            if (lstMessages != null) {
                lstMessages.add(message);
            }
            if (lstMessages.size() == 1) {
                lstMessages = AzStackUtils.insertDateHeaders(lstMessages, lastMsgUnread);
            }
            if (lvMessages != null && adapter != null) {
                lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                adapter.setMessages(lstMessages);
                if (lstMessages.size() > 0) {
                    vNoMessages.setVisibility(View.GONE);
                } else {
                    vNoMessages.setVisibility(View.VISIBLE);
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lvMessages.setSelection(lvMessages.getCount());
                    }
                }, 200);
            }
            saveAudio(message);
        }
        vDimChatVoice.setVisibility(View.GONE);
    }

    @Override
    public void onButtonCancelClick() {
    }

    @Override
    public void startRecording() {
        vDimChatVoice.setVisibility(View.VISIBLE);
        // Swallow clicks on the dimmed area while recording
        vDimChatVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The height of the dim overlay comes from the "chat_top_offset" preference, with
        // AppState.halfScreenHeight as the default.
        int topOffSet = AppState.prefs.getInt("chat_top_offset", AppState.halfScreenHeight);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vDimChatVoice.getLayoutParams();
        params.height = topOffSet;
        vDimChatVoice.setLayoutParams(params);
    }

    @Override
    public void stopRecording() {
        vDimChatVoice.setVisibility(View.GONE);
    }

    /**
     * Toggles a row's selection. When nothing stays selected the action mode ends; otherwise its
     * title shows the selected count.
     */
    private void onListItemCheck(int pos) {
        lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        adapter.toggleSelection(pos);
        boolean hasCheckedItems = adapter.selectedItems.size() > 0;

        if (hasCheckedItems && mActionMode == null) {
        } else if (!hasCheckedItems && mActionMode != null)
            mActionMode.finish();
        if (mActionMode != null) {
            mActionMode.setTitle(String.valueOf(adapter.selectedItems.size()));
            mActionMode.invalidate();
        }
    }

    /**
     * Context menu for selected rows. It reads the selection and the message list through its
     * fragment field.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        VStackChatFragment fragment;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.azstack_menu_context_chat, menu);
            return true;
        }

        /**
         * More than one selected row hides cancel, copy and forward. For one row, types outside
         * the listed set get no cancel and get copy only for 2 and 19 with a duration other than
         * -2. Listed types get copy only for 1 and 18, and get cancel unless the duration is -1,
         * -2 or -3, with -2 also hiding copy. Forward shows for every type except 1, 2, 18 and 19.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            MenuItem cancel = menu.findItem(R.id.azstack_menu_cancel);
            MenuItem copy = menu.findItem(R.id.azstack_menu_copy);
            MenuItem forward = menu.findItem(R.id.azstack_menu_forward);
            // Show the actions allowed for the selected message
            SparseBooleanArray selectedItems = fragment.adapter.selectedItems;
            if (selectedItems.size() > 1) {
                cancel.setVisible(false);
                copy.setVisible(false);
                forward.setVisible(false);
            } else {
                cancel.setVisible(true);
                int key = selectedItems.keyAt(0);
                IMMessage message = fragment.lstMessages.get(key);
                int messageType = message.type;
                int sendStatus = message.duration;
                if (messageType != 1 && messageType != 18 && messageType != 3 && messageType != 5
                        && messageType != 7 && messageType != 9 && messageType != 14 && messageType != 22) {
                    cancel.setVisible(false);
                    if (messageType != 2 && messageType != 19) {
                        copy.setVisible(false);
                    } else if (sendStatus == -2) {
                        copy.setVisible(false);
                    } else if (sendStatus == -3) {
                        cancel.setVisible(false);
                    }
                } else {
                    if (messageType != 1 && messageType != 18) {
                        copy.setVisible(false);
                    } else {
                        copy.setVisible(true);
                    }
                    cancel.setVisible(true);
                    if (sendStatus == -1) {
                        cancel.setVisible(false);
                    } else if (sendStatus == -2) {
                        copy.setVisible(false);
                        cancel.setVisible(false);
                    } else if (sendStatus == -3) {
                        cancel.setVisible(false);
                    }
                }
                if (messageType != 2 && messageType != 19 && messageType != 1 && messageType != 18) {
                    forward.setVisible(true);
                } else {
                    forward.setVisible(false);
                }
            }
            return true;
        }
        /**
         * Copy, cancel and forward act on the first selected row; delete acts on every selected
         * row.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            final SparseBooleanArray selectedItems = fragment.adapter.selectedItems;
            int key = selectedItems.keyAt(0);
            int itemId = item.getItemId();
            if (itemId == R.id.azstack_menu_delete) {
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                final int count = selectedItems.size();
                if (count > 1) {
                    builder.setMessage(R.string.azstack_delete_messages);
                } else {
                    builder.setMessage(R.string.azstack_delete_message);
                }
                builder.setNegativeButton(R.string.azstack_cancel, null);
                builder.setPositiveButton(R.string.azstack_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // SparseBooleanArray keys are sorted ascending, so deleting from the last
                        // key down leaves the lower indices pointing at the same rows: with rows 3
                        // and 7 selected, 7 goes first, then 3.
                        for (int ii = count - 1; ii >= 0; ii--) {
                            int key = selectedItems.keyAt(ii);
                            fragment.deleteMessage(key);
                        }

                        fragment.adapter.clearSelection();
                        if (fragment.mActionMode != null) {
                            fragment.mActionMode.finish();
                            fragment.mActionMode = null;
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else if (itemId == R.id.azstack_menu_copy) {
                fragment.copyMessage(key);
            } else if (itemId == R.id.azstack_menu_cancel) {
                fragment.cancelMessage(key);
            } else if (itemId == R.id.azstack_menu_forward) {
                fragment.forwardMessage(key);
            }
            return true;
        }
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            fragment.adapter.clearSelection();
            fragment.mActionMode = null;
        }
    }

    /**
     * The forward screen receives only the message's sequence.
     */
    private void forwardMessage(int pos) {
        IMMessage message = lstMessages.get(pos);
        final Intent intent = new Intent(getActivity(), ForwardActivity.class);
        intent.putExtra("msgForwardId", message.sequence);
        startActivity(intent);
        adapter.clearSelection();
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    /**
     * Removes the unread marker only while lastMsgUnread is set, and sets it to 0 so later
     * insertDateHeaders calls get 0. The break is needed because removing inside a for-each and
     * then continuing would throw ConcurrentModificationException.
     */
    private void clearReadUnread() {
        if (lastMsgUnread > 0) {
            lastMsgUnread = 0;

            // Remove the unread marker row
            for (IMMessage imMessage : lstMessages) {
                if (imMessage.type == 21) {
                    lstMessages.remove(imMessage);
                    break;
                }
            }
        }
    }

    /**
     * Sends seen receipts for stored unread messages through doWork.
     */
    private void seen() {
        Object[] params = new Object[]{SEEN};
        new BackgroundTask(this).execute(params);
    }
    private void doSeen() {
        seenMessage();
    }
}

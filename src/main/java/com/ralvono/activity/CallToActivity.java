/*
 * Runs the full-screen screen for an incoming voice or video call, from ringing to teardown.
 * onCreate reads the caller from the intent, starts the ringtone, vibration and a one-second
 * timeout check, inserts a call message and conversation row, registers broadcast receivers, and
 * then signals ringing, after a permission request if one is needed. The answer button starts
 * RtcClient on a worker thread and applies the stored remote description and queued ICE
 * candidates. The reject and end buttons, the 60-second timeout, permission denial and status
 * broadcasts each mark the call ended and, 2 seconds later, restore the saved audio state,
 * unregister receivers and finish through endCall; the 704 case finishes from its dialog instead.
 * Outcomes go to recordCall, and doWork takes the same message and duration to update the message,
 * conversation, unread count and notifications, while RtcClient.current and AppState.inCall are
 * shared with Timer and worker threads.
 */
package com.ralvono.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.cache.ChatPacketSender;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.listener.CallPhoneStateListener;
import com.ralvono.listener.VStackCallListener;
import com.ralvono.rtc.call.PeerSession;
import com.ralvono.rtc.call.RtcClient;
import com.ralvono.rtc.call.SignalListener;
import com.ralvono.service.BroadcastSender;
import com.ralvono.service.HeadsetPlugReceiver;
import com.ralvono.service.NotificationHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.BackgroundTask;
import com.ralvono.util.DateHelper;
import com.ralvono.util.DebouncedClickListener;
import com.ralvono.util.NotificationAction;
import com.ralvono.util.Worker;
import com.ralvono.view.dialog.MessageDialog;
import com.ralvono.view.dialog.OkDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

/**
 * Show the Activity for the incoming call, with buttons to accept or reject.
 */
public class CallToActivity extends CusActionbarActivity implements SensorEventListener, Worker {
    /**
     * Looked up in onCreate in both layouts and wired to the shared clickListener; endButton is
     * made visible only when the answer button is pressed.
     */
    private View muteButton, speakerButton, endButton;
    /**
     * Covers the screen when the proximity sensor reads 0, and is shown with a black background
     * once any end path starts. Its clicks reach clickListener but match no branch.
     */
    View blackView;
    /**
     * Hidden when the answer button is pressed, at the same moment speakerLayout is shown, which
     * swaps the answer and reject controls for the in-call controls.
     */
    private View acceptLayout;
    private View rejectButton;

    /**
     * The proximity listener is registered only in the answer branch; the end button and the
     * status receiver's end branches unregister it. onSensorChanged uses it to drive blackView.
     */
    SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * Created while the activity is constructed on the main thread, so Runnables posted from the
     * Timer threads run on the UI thread, where views may be changed.
     */
    Handler handler = new Handler();
    private TimerTask timeoutTask;

    /**
     * callTimer exists only after a 200 broadcast with isTimer true. Its durationTask refreshes
     * the elapsed-time text every second, and end paths cancel it when it is non-null.
     */
    Timer callTimer;
    TimerTask durationTask;

    /**
     * Runs timeoutTask every second from onCreate onward. Answering, rejecting, permission denial
     * and endCall cancel it, and the task cancels it itself when the timeout fires.
     */
    Timer timeoutTimer;
    AudioManager audioManager;
    Vibrator vibrator;
    /**
     * ringPlayer is created only in normal ringer mode, so it can be null, and every use checks
     * it. endPlayer is always created in onCreate and plays the end tone during the 2-second wait
     * before teardown. onDestroy releases both and sets them to null.
     */
    MediaPlayer ringPlayer, endPlayer;
    /**
     * Read in onCreate from the intent extras, or from savedInstanceState when the intent carries
     * no extras. They key the message, conversation, status packets and listener callbacks, and
     * endCall compares callId with RtcClient.current.callId.
     */
    int userId, callId;
    private String name, avatar;
    ImageView avatarImage;
    TextView nameText, statusText;

    VStackCallListener callListener;
    /**
     * Speakerphone and microphone states captured in onCreate before this screen changes them;
     * restoreAudioState writes them back.
     */
    private boolean savedMicMuted;
    private boolean savedSpeakerphoneOn;
    /**
     * Row inserted in onCreate with state 1. Outcome paths may change its state to 0 before
     * recordCall passes it on, and doWork updates the same object, which carries the messageId
     * from the insert.
     */
    IMMessage callMessage;
    /**
     * Loaded or created for userId in onCreate; doWork raises its badge and changes its text when
     * a call is missed.
     */
    private Conversation conversation;
    /**
     * One instance serves every button and branches on the clicked view's id.
     */
    private MyOneClickListener clickListener = new MyOneClickListener();


    BroadcastReceiver connectedReceiver, disconnectedReceiver, changeStatusReceiver, headsetReceiver;
    HeadsetPlugReceiver headsetPlugReceiver;
    BroadcastReceiver screenOffReceiver;

    /**
     * Holds the voice-call speaker toggle; headsetReceiver applies it again when a headset is
     * unplugged.
     */
    boolean speakerOn = false;
    private ImageView switchCameraButton;

    /**
     * In video calls the speaker button toggles videoOn, and true means local video has been
     * disabled. muted follows the mic mute toggle.
     */
    private boolean videoOn = false, muted = false;

    private int mode = 1;

    /**
     * True only for mediaType 2. It picks the layout and guards each use of the renderers, the EGL
     * bases, topView and the Small views.
     */
    boolean videoCall = false;
    /**
     * bigRenderer gets the remote video track in onRemoteStream, while smallRenderer and both EGL
     * contexts are passed to RtcClient.start. onDestroy releases the renderers before their EGL
     * bases.
     */
    private SurfaceViewRenderer bigRenderer;
    private SurfaceViewRenderer smallRenderer;
    private EglBase.Context smallEglContext;
    private EglBase.Context bigEglContext;
    private EglBase smallEglBase, bigEglBase;
    private CallPhoneStateListener phoneListener;
    /**
     * Has no action of its own. It is kept in a field because abandonAudioFocus in
     * restoreAudioState must receive the same instance that requestAudioFocus was given.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };
    private View speakerLayout;
    View topView;
    /**
     * Hides the video controls 4 seconds after the call starts or after the latest tap on
     * bigRenderer; each tap cancels it and replaces it with a new one.
     */
    private CountDownTimer countDownTimer;
    View bottomView;
    TextView statusTextSmall;
    private View blackViewSmall;
    TextView nameTextSmall;
    ImageView avatarImageSmall;
    /**
     * Flips on each successful camera switch and picks the switch button's icon. It starts false
     * and never reads isFrontCamera.
     */
    private boolean backCamera = false;
    /**
     * Set when the hide animation starts, before the views turn GONE, and cleared when a tap on
     * bigRenderer brings the controls back.
     */
    boolean controlsHidden = false;

    /**
     * Sets up the call screen in a fixed order: window flags, ids from the extras, the timeout
     * timer, views, the contact fallback, audio state and ringing, the database rows, receivers,
     * and the phone-state listener. It ends with either a permission request or notifyRinging. The
     * timeout timer starts before the views are found, but the first tick that can act comes only
     * after 60 seconds.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra defaults to 1; only 2 selects the video layout and the video branches.
        int mediaType = this.getIntent().getIntExtra("mediaType", 1);

        videoCall = mediaType == 2;

        if (!videoCall) {
            setContentView(R.layout.azstack_activity_income_call);
        } else {
            setContentView(R.layout.azstack_activity_video_to);
        }
        // Lets the screen turn on and show above the lock screen, and keeps it lit while the call
        // rings and runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        getSupportActionBar().hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            // draw the system bar background and make the status bar black
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }
        AzStackUtils.wakeUpScreen(this);

        // AppState.inCall stays true for as long as this call screen is active. Every end
        // path sets it back to false.
        AppState.uiHandler = new Handler();
        AppState.inCall = true;

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Looked up here but only registered in the answer branch.
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Intent extras win. Saved state is read only when the intent has no extras at all, so a
        // partial extras bundle leaves missing ints at 0 and missing strings null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userId = extras.getInt("userId");
            callId = extras.getInt("callId");
            name = extras.getString("name");
            avatar = extras.getString("avatar");
        } else if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("userId");
            callId = savedInstanceState.getInt("callId");
            name = savedInstanceState.getString("name");
            avatar = savedInstanceState.getString("avatar");
        }

        callListener = VStackClient.getInstance().getCallListener();

        // start is captured once, and each one-second tick compares the clock against it. The task
        // therefore acts on the first tick after more than 60,000 ms, for example the tick at
        // about 61 s. Before that, and whenever there is no current call or its status has reached
        // 200, a tick does nothing.
        final long start = System.currentTimeMillis();
        timeoutTimer = new Timer();
        this.timeoutTask = new TimerTask() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - start > 60 * 1000) {
                    // Only an unanswered call times out, because the answer button sets status 200
                    // and cancels this timer. Cancelling here as well makes the timeout act only
                    // once.
                    if (RtcClient.current != null && RtcClient.current.status < 200) {
                        timeoutTimer.cancel();
                        // This code runs on the Timer thread, so the view changes go through
                        // handler onto the UI thread.
                        handler.post(new Runnable() {
                            public void run() {
                                statusText.setText(R.string.azstack_call_time_out);
                                if (videoCall) {
                                    statusTextSmall.setText(statusText.getText());
                                }
                                blackView.setVisibility(View.VISIBLE);
                                blackView.setBackgroundResource(R.color.azstack_ab_bg_black);
                            }
                        });
                        // The 2-second delay gives the end tone time to play before it is stopped,
                        // audio is restored, receivers are unregistered and endCall finishes the
                        // screen.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (endPlayer != null && endPlayer.isPlaying()) {
                                    endPlayer.stop();
                                }
                                restoreAudioState();
                                try {
                                    LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(connectedReceiver);
                                    LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(disconnectedReceiver);
                                    LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(changeStatusReceiver);
                                    LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(headsetReceiver);
                                    CallToActivity.this.unregisterReceiver(headsetPlugReceiver);
                                    CallToActivity.this.unregisterReceiver(screenOffReceiver);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }


                                VStackClient.getInstance().getChatBackListener();

                                if (callListener != null) {
                                    VStackClient.getInstance().getCallListener().onCallEnd(callId, String.valueOf(userId), RtcClient.current.status);
                                }

                                // A timeout reports zero duration with the last argument -1, the
                                // same value the reject button passes.
                                if (RtcClient.current != null) {
                                    Date d = new Date();
                                    ChatPacketSender.reportFreeCallHistory(RtcClient.current.targetId, AppState.currentUserId, RtcClient.current.callId, 0, d.getTime(), -1);
                                }

                                endCall();
                            }

                        }, 2000);

                        // Once the UI change is posted, the vibration and ringtone are stopped and
                        // the end tone is started directly from the Timer thread.
                        vibrator.cancel();
                        if (ringPlayer != null && ringPlayer.isPlaying()) {
                            ringPlayer.stop(); // stop ringing
                        }
                        if (endPlayer != null && !endPlayer.isPlaying()) {
                            endPlayer.start();
                        }

                        // With state 0 and a duration of 0, doWork adds one to the unread badge
                        // and switches the conversation to the missed-call text.
                        callMessage.setState(0);
                        recordCall(callMessage, 0);
                    }
                }
            }
        };
        // The first tick runs at once; later ticks follow every 1000 ms until the timer is
        // cancelled.
        timeoutTimer.schedule(timeoutTask, 0, 1 * 1000);// Starting now and intervaled by 1000

        avatarImage = (ImageView) findViewById(R.id.im_avatar);
        avatarImageSmall = (ImageView) findViewById(R.id.im_avatar_small);
        nameText = (TextView) findViewById(R.id.tv_name);
        nameTextSmall = (TextView) findViewById(R.id.tv_name_small);
        statusText = (TextView) findViewById(R.id.tv_status);
        statusTextSmall = (TextView) findViewById(R.id.tv_status_small);
        acceptLayout = findViewById(R.id.v_accept);
        speakerLayout = findViewById(R.id.v_speaker);
        bottomView = findViewById(R.id.v_bottom);

        rejectButton = findViewById(R.id.btn_reject);
        rejectButton.setOnClickListener(clickListener);
        switchCameraButton = (ImageView) findViewById(R.id.im_switch_camera);

        speakerButton = findViewById(R.id.btn_speaker);
        speakerButton.setOnClickListener(clickListener);

        muteButton = findViewById(R.id.btn_mute);
        muteButton.setOnClickListener(clickListener);

        endButton = findViewById(R.id.btn_end);
        endButton.setOnClickListener(clickListener);

        blackView = findViewById(R.id.v_black);
        blackView.setOnClickListener(clickListener);

        // Video-only setup. The small renderer starts mirrored, and onCameraSwitchDone later sets
        // its mirror from isFrontCamera.
        if (videoCall) {
            blackViewSmall = findViewById(R.id.v_black_small);
            bigRenderer = (SurfaceViewRenderer) findViewById(R.id.rd_big);
            bigRenderer.setMirror(false);
            smallRenderer = (SurfaceViewRenderer) findViewById(R.id.rd_small);
            smallRenderer.setMirror(true);

            // Each renderer gets its own EGL context, and both are passed to RtcClient.start.
            smallEglBase = EglBase.create();
            bigEglBase = EglBase.create();
            smallEglContext = smallEglBase.getEglBaseContext();
            bigEglContext = bigEglBase.getEglBaseContext();
            bigRenderer.init(bigEglContext, null);
            smallRenderer.init(smallEglContext, null);

            // Puts the small surface above the big one, so both renderers stay visible where they
            // overlap.
            smallRenderer.setZOrderMediaOverlay(true);

            topView = findViewById(R.id.v_top);
        }

        View acceptButton = findViewById(R.id.btn_answer);
        acceptButton.setOnClickListener(clickListener);

        // When the intent gave no name, the contact cache entry for userId supplies both name and
        // avatar. If the cache has no entry, both keep the values from the extras.
        if (name == null || name.length() == 0) {
            AzContact contact = ContactIdCache.getInstance().getContactById(userId);
            if (contact != null) {
                name = contact.getPinyin();
                avatar = contact.getDisplayName();
            }
        }
        if (name != null) {
            nameText.setText(name);
            if (videoCall) {
                nameTextSmall.setText(name);
            }
        }
        if (avatar != null) {
            // The large contact placeholder is shown while loading, for an empty URI and on
            // failure; loaded images are cached in memory and on disk.
            DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.azstack_avatar_contact_large).showImageForEmptyUri(R.drawable.azstack_avatar_contact_large).showImageOnFail(R.drawable.azstack_avatar_contact_large).cacheInMemory(true).cacheOnDisk(true).build();
            try {
                ImageLoader.getInstance().displayImage(avatar, avatarImage, options);
                if (videoCall) {
                    ImageLoader.getInstance().displayImage(avatar, avatarImageSmall, options);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        // Captured before anything is changed, so restoreAudioState undoes exactly the changes
        // this screen makes. The speaker then starts on for video and off for voice, and a wired
        // headset forces it off.
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicMuted = audioManager.isMicrophoneMute();
        // Focus is requested on STREAM_MUSIC, the same stream both players are set to use.
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        audioManager.setMicrophoneMute(false);
        audioManager.setSpeakerphoneOn(videoCall);

        if (audioManager.isWiredHeadsetOn()) {
            audioManager.setSpeakerphoneOn(false);
        }

        // Silent and vibrate modes get no ringtone, but the vibration below runs in every ringer
        // mode.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            ringPlayer = MediaPlayer.create(this, R.raw.azstack_incoming_call_ring3);
            ringPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            ringPlayer.setLooping(true);
            ringPlayer.start();
        }
        //vibrate
        long[] pattern = {0, 2000, 1000};
        // The pattern waits 0 ms, vibrates 2000 ms and pauses 1000 ms. Repeat index 0 loops it in
        // 3-second cycles until answering, rejecting, permission denial, the timeout or a
        // status-receiver end path calls vibrator.cancel().
        vibrator.vibrate(pattern, 0);

        // Prepared now, so each end path only has to start it.
        endPlayer = MediaPlayer.create(this, R.raw.azstack_call_ended);
        endPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date currentDate = new Date();
        // A 14-digit local timestamp string. It is used as the message draft and the conversation
        // draft, and it is formatted into the conversation remark.
        String draft = sdf.format(currentDate);

        // Inserted before the outcome is known, with state 1 and content "00:00". The id returned
        // by insertMessage is kept on the object that recordCall later hands on for updateMessage.
        callMessage = new IMMessage(userId, AppState.currentUserId, "00:00", draft, 16, 1);
        callMessage.setState(1);
        callMessage.mimeType = DateHelper.formatHourMinute(currentDate);
        callMessage.time = currentDate.getTime();

        int mid = AppState.messageDao.insertMessage(callMessage);
        callMessage.messageId = mid;

        // An existing conversation for userId is updated in place; otherwise a new row is
        // inserted.
        boolean existed = false;
        conversation = AppState.messageDao.getConversation(userId, 1);
        if (conversation != null) {// existed recorded
            existed = true;
        } else {
            conversation = new Conversation();
        }
        conversation.peerId  = userId;
        conversation.lastContent = getString(R.string.azstack_incoming_call);
        conversation.draft = draft;
        conversation.top = callMessage.sequence;
        conversation.status = 2;
        conversation.unread = 16;
        conversation.unreadCount = 1;
        conversation.count = 8;
        // The remark stays unset when AppState.appContext is null.
        if (AppState.appContext != null) {
            conversation.remark = AzStackUtils.formatConversationDate(draft, AppState.appContext);
        }

        conversation.icon = name;
        conversation.title = avatar;

        if (existed) {
            AppState.messageDao.updateConversation(conversation);
        } else {
            int tid = AppState.messageDao.insertConversation(conversation);
            conversation.type = tid;
        }

        // All registrations share one try, so an exception part-way through leaves the receivers
        // after it unregistered, and the catch only logs it.
        try {
            IntentFilter filter = new IntentFilter(NotificationAction.HEADSET.key);
            // In video calls the speaker is on exactly when no headset is plugged. In voice calls
            // plugging a headset forces the speaker off, and unplugging restores the user's
            // speakerOn choice. For example, if the speaker was toggled on and a headset is
            // plugged in and then out, the speaker comes back on.
            headsetReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean plugged = intent.getBooleanExtra("plugged", false);

                    if (audioManager != null) {
                        if (videoCall) {
                            audioManager.setSpeakerphoneOn(!plugged);
                        } else {
                            if (plugged) {
                                audioManager.setSpeakerphoneOn(false);
                            } else {
                                audioManager.setSpeakerphoneOn(speakerOn);
                            }
                        }
                    }
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(headsetReceiver, filter);

            filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            // The system headset-plug broadcast goes to HeadsetPlugReceiver. It is registered on
            // the activity context, so the end paths remove it with unregisterReceiver rather than
            // LocalBroadcastManager.
            headsetPlugReceiver = new HeadsetPlugReceiver();
            registerReceiver(headsetPlugReceiver, filter);

            //RECEIVERS
            filter = new IntentFilter(NotificationAction.DICONNECTED.key);
            disconnectedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(disconnectedReceiver, filter);

            filter = new IntentFilter(NotificationAction.CONNECTED.key);
            connectedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(connectedReceiver, filter);

            // Filters before acting: a broadcast is dropped when there is no current call, when it
            // carries a different callId, or when its status is lower than the current one, so the
            // status only moves forward or repeats. For example, with a current status of 200 a
            // 180 broadcast is ignored while 700 goes through. Any exception inside is caught and
            // logged.
            changeStatusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        int cid = intent.getIntExtra("callId", 0);
                        int status = intent.getIntExtra("status", 0);

                        if (VStackClient.getInstance().getCallStatusListener() != null) {
                            VStackClient.getInstance().getCallStatusListener();
                        }

                        if (RtcClient.current == null) {
                            return;
                        }
                        if (RtcClient.current.callId != cid) {
                            return;
                        }
                        if (status < RtcClient.current.status) {//status changed not going forward
                            return;
                        }

                        // previousStatus is captured before the overwrite because the 703 branch
                        // below needs the value the call had before this broadcast.
                        if (status == 700 || status == 603 || status == 703 || status == 701) {
                            int previousStatus = RtcClient.current.status;
                            RtcClient.current.status = status;

                            // The proximity listener is removed so the sensor can no longer toggle
                            // blackView on the end screen.
                            sensorManager.unregisterListener(CallToActivity.this);
                            statusText.setText(R.string.azstack_call_ended);
                            if (callListener != null) {
                                VStackClient.getInstance().getCallListener().onCallEnd(cid, String.valueOf(userId), RtcClient.current.status);
                            }
                            if (videoCall) {
                                statusTextSmall.setText(statusText.getText());
                                // If the video controls were auto-hidden, the top bar slides back
                                // in so the ended text can be seen.
                                if (topView.getVisibility() == View.GONE) {
                                    topView.setVisibility(View.VISIBLE);
                                    Animation topDownAnimation = AnimationUtils.loadAnimation(CallToActivity.this, R.anim.azstack_slide_open_from_top);
                                    topView.startAnimation(topDownAnimation);
                                }
                            }


                            // 703 replaces the ended text with the in-other text and sends a final
                            // status to the peer: 700 if the status before this broadcast was 200, 603 otherwise.
                            if (status == 703) {
                                statusText.setText(R.string.azstack_call_in_other);
                                if (videoCall) {
                                    statusTextSmall.setText(statusText.getText());
                                }
                                if (previousStatus == 200) {
                                    ChatPacketSender.sendWebrtcCallStatus(RtcClient.current.targetId, RtcClient.current.callId, 700);
                                } else {
                                    ChatPacketSender.sendWebrtcCallStatus(RtcClient.current.targetId, RtcClient.current.callId, 603);
                                }
                            }
                            // The black overlay appears now. After 2 seconds the runnable stops
                            // the end tone, restores audio, clears inCall, unregisters every
                            // receiver and calls endCall.
                            blackView.setVisibility(View.VISIBLE);
                            blackView.setBackgroundResource(R.color.azstack_ab_bg_black);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (endPlayer != null && endPlayer.isPlaying()) {
                                        endPlayer.stop();
                                    }
                                    restoreAudioState();
                                    AppState.inCall = false;
                                    try {
                                        LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(connectedReceiver);
                                        LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(disconnectedReceiver);
                                        LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(changeStatusReceiver);
                                        LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(headsetReceiver);
                                        CallToActivity.this.unregisterReceiver(headsetPlugReceiver);
                                        CallToActivity.this.unregisterReceiver(screenOffReceiver);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    VStackClient.getInstance().getChatBackListener();
                                    endCall();
                                }

                            }, 2000);

                            // Ringing and vibration stop at once, and the end tone plays during
                            // the 2-second wait.
                            vibrator.cancel();
                            if (ringPlayer != null && ringPlayer.isPlaying()) {
                                ringPlayer.stop(); // stop ringing
                            }
                            if (endPlayer != null && !endPlayer.isPlaying()) {
                                endPlayer.start();
                            }

                            // Stops the elapsed-time task so it cannot overwrite the ended text.
                            if (callTimer != null) {
                                callTimer.cancel();
                            }

                            try {
                                // A 701 status only marks the message read. recordCall is not
                                // called, so doWork does not run for it, and no call history is
                                // reported.
                                if (status == 701) {
                                    AppState.messageDao.markMessageRead(callMessage);
                                } else {
                                    long duration = 0;
                                    // This is the time elapsed in ms since lastActiveTime; for
                                    // example, lastActiveTime 10,000 and now 75,000 give 65,000.
                                    // It stays 0 when there is no current call or lastActiveTime
                                    // is not positive.
                                    if (RtcClient.current != null && RtcClient.current.lastActiveTime > 0) {
                                        duration = System.currentTimeMillis() - RtcClient.current.lastActiveTime;
                                    }
                                    // A zero duration means lastActiveTime was never set, so the call
                                    // was never answered. The message is saved as state 0, and
                                    // duration field 7 is the value doWork checks before it shows
                                    // the missed-call notification.
                                    if (duration == 0) {
                                        callMessage.setState(0);
                                        callMessage.duration = 7;
                                    } else {
                                        callMessage.setState(1);
                                    }
                                    recordCall(callMessage, duration);

                                    Date d = new Date();
                                    // Reported with the elapsed ms cast to int and a last argument
                                    // of 1, as the end button does.
                                    ChatPacketSender.reportFreeCallHistory(RtcClient.current.targetId, AppState.currentUserId, RtcClient.current.callId, (int) (duration), d.getTime(), 1);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (status == 704) {
                            sensorManager.unregisterListener(CallToActivity.this);
                            statusText.setText(R.string.azstack_call_ended);
                            if (callListener != null) {
                                VStackClient.getInstance().getCallListener().onCallEnd(cid, String.valueOf(userId), RtcClient.current.status);
                            }
                            if (videoCall) {
                                statusTextSmall.setText(statusText.getText());
                                if (topView.getVisibility() == View.GONE) {
                                    topView.setVisibility(View.VISIBLE);
                                    Animation topDownAnimation = AnimationUtils.loadAnimation(CallToActivity.this, R.anim.azstack_slide_open_from_top);
                                    topView.startAnimation(topDownAnimation);
                                }
                            }

                            if (RtcClient.current.status == 200) {
                                RtcClient.current.status = status;
                                ChatPacketSender.sendWebrtcCallStatus(RtcClient.current.targetId, RtcClient.current.callId, 700);
                            }

                            // tell the user the call time limit was reached
                            OkDialog dialog = new OkDialog(CallToActivity.this, CallToActivity.this.getString(R.string.azstack_time_limited));
                            // The dialog cannot be dismissed by touch or by back. Only its OK
                            // button restores audio and finishes the activity.
                            dialog.setOnOkListener(new MessageDialog.ClickCallback() {
                                @Override
                                public final void onClick() {
                                    restoreAudioState();
                                    CallToActivity.this.finish();
                                }
                            });
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setCancelable(false);
                            dialog.show();

                            blackView.setVisibility(View.VISIBLE);
                            blackView.setBackgroundResource(R.color.azstack_ab_bg_black);
                            // Unlike the other end paths, this runnable releases the call and
                            // timers itself instead of calling endCall, so finish() waits for the
                            // dialog's OK.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (endPlayer != null && endPlayer.isPlaying()) {
                                        endPlayer.stop();
                                    }
                                    restoreAudioState();
                                    AppState.inCall = false;
                                    try {
                                        LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(connectedReceiver);
                                        LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(disconnectedReceiver);
                                        LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(changeStatusReceiver);
                                        LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(headsetReceiver);
                                        CallToActivity.this.unregisterReceiver(headsetPlugReceiver);
                                        CallToActivity.this.unregisterReceiver(screenOffReceiver);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    // release the call but leave the dialog on screen
                                    if (RtcClient.current != null && RtcClient.current.callId == callId) {
                                        RtcClient.current = null;
                                    }
                                    if (PeerSession.getInstance().started) {
                                        RtcClient.stop();
                                    }
                                    if (callTimer != null) {
                                        callTimer.cancel();
                                    }
                                    if (timeoutTimer != null) {
                                        timeoutTimer.cancel();
                                    }
                                    AppState.inCall = false;
                                }
                            }, 2000);

                            vibrator.cancel();
                            if (ringPlayer != null && ringPlayer.isPlaying()) {
                                ringPlayer.stop(); // stop ringing
                            }
                            if (endPlayer != null && !endPlayer.isPlaying()) {
                                endPlayer.start();
                            }

                            if (callTimer != null) {
                                callTimer.cancel();
                            }

                            try {
                                long duration = 0;
                                if (RtcClient.current != null && RtcClient.current.lastActiveTime > 0) {
                                    duration = System.currentTimeMillis() - RtcClient.current.lastActiveTime;
                                }
                                // Same rule as the 700-group branch: zero elapsed time records
                                // state 0 with duration 7, and anything else records state 1.
                                if (duration == 0) {
                                    callMessage.setState(0);
                                    callMessage.duration = 7;
                                } else {
                                    callMessage.setState(1);
                                }
                                recordCall(callMessage, duration);

                                Date d = new Date();
                                ChatPacketSender.reportFreeCallHistory(RtcClient.current.targetId, AppState.currentUserId, RtcClient.current.callId, (int) (duration), d.getTime(), 1);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (status == 200) {
                            // Only a broadcast with isTimer true starts the timer, swaps the video
                            // labels and resets lastActiveTime. Without it, the status is only set
                            // to 200.
                            boolean timerStarted = intent.getBooleanExtra("isTimer", false);

                            RtcClient.current.status = 200;
                            if (timerStarted) {
                                // A 500 ms vibration marks the moment the timer starts.
                                vibrator.vibrate(500);

                                callTimer = new Timer();
                                callTimer = new Timer();
                                durationTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                if (RtcClient.current != null) {
                                                    statusText.setText(AzStackUtils.formatElapsedTime(System.currentTimeMillis(), RtcClient.current.lastActiveTime));
                                                    if (videoCall) {
                                                        statusTextSmall.setText(statusText.getText());
                                                    }
                                                }
                                            }
                                        });
                                    }
                                };
                                // The first tick runs at once, but it only posts to the main
                                // handler, and that post runs after this receiver returns. By then
                                // lastActiveTime has been reset on the next line, so the display starts
                                // from 00:00.
                                callTimer.schedule(durationTask, 0, 1 * 1000);// Starting now and intervaled by 1000
                                // lastActiveTime is overwritten here even though answering already set
                                // it. Durations recorded later count from this moment.
                                RtcClient.current.lastActiveTime = System.currentTimeMillis();
                                RtcClient.current.notified = true;

                                // From this point the video layout hides the large caller labels
                                // and shows the small ones, which carry the running time.
                                if (videoCall) {
                                    avatarImageSmall.setVisibility(View.VISIBLE);
                                    nameTextSmall.setVisibility(View.VISIBLE);
                                    statusTextSmall.setVisibility(View.VISIBLE);
                                    avatarImage.setVisibility(View.GONE);
                                    nameText.setVisibility(View.GONE);
                                    statusText.setVisibility(View.GONE);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            // Registered for the CHANGE_CALL_STATUS action key through LocalBroadcastManager, like
            // the other local receivers.
            LocalBroadcastManager.getInstance(this).registerReceiver(changeStatusReceiver, new IntentFilter(NotificationAction.CHANGE_CALL_STATUS.key));

            filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            // Turning the screen off silences the ringtone but leaves the vibration running; once
            // stopped, the ringtone does not start again.
            screenOffReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (ringPlayer != null && ringPlayer.isPlaying()) {
                        ringPlayer.stop(); // stop ringing
                    }
                }
            };
            CallToActivity.this.registerReceiver(screenOffReceiver, filter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Listens for phone call-state changes from now on; onDestroy removes it with LISTEN_NONE.
        phoneListener = new CallPhoneStateListener();
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);


        //Request permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionNeeded = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(CallToActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionNeeded.add(Manifest.permission.RECORD_AUDIO);
            }
            if (videoCall) {
                if (ContextCompat.checkSelfPermission(CallToActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    permissionNeeded.add(Manifest.permission.CAMERA);
                }
            }
            if (permissionNeeded.size() > 0) {

                String[] permissions = new String[permissionNeeded.size()];
                for (int i = 0; i < permissionNeeded.size(); i++) {
                    permissions[i] = permissionNeeded.get(i);
                }

                ActivityCompat.requestPermissions(this, permissions, 1);

                return;
            }
        }

        notifyRinging();
    }

    /**
     * Tells the caller this device is ringing. It first sends a local broadcast with retryCount
     * when RtcClient.current has a positive retryCount, then sends status 180 to userId for
     * callId, then calls onCallRinging. It runs once, either at the end of onCreate or after
     * permissions are granted.
     */
    private void notifyRinging() {
        if (RtcClient.current != null && RtcClient.current.retryCount > 0) {
            BroadcastSender.sendCallStatus(RtcClient.current.callId, RtcClient.current.retryCount);
        }

        ChatPacketSender.sendWebrtcCallStatus(userId,
                callId,
                180);

        if (callListener != null) {
            VStackClient.getInstance().getCallListener().onCallRinging(callId, String.valueOf(userId), RtcClient.current.status);
        }
    }

    /**
     * The back key is swallowed, so the screen is left only through the call's own end paths.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Last step of every ending except the 704 case. It clears RtcClient.current only if the call
     * still belongs to this callId, so a newer call is left alone. It then stops the peer session
     * if one started, cancels both timers, clears inCall, restores audio and finishes. It does not
     * unregister receivers; its callers do that first.
     */
    public final void endCall() {
        if (RtcClient.current != null && RtcClient.current.callId == callId) {
            RtcClient.current = null;
        }

        if (PeerSession.getInstance().started) {
            RtcClient.stop();
        }

        if (callTimer != null) {
            callTimer.cancel();
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }

        AppState.inCall = false;

        restoreAudioState();

        finish();
    }

    /**
     * allowed is true only when the results are non-empty and every entry is granted, and the loop
     * stops at the first denial. For example, [GRANTED, DENIED] gives false, and an empty array
     * from an interrupted request also gives false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean allowed = false;
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    allowed = true;
                } else {
                    allowed = false;
                    break;
                }
            }
        }

        switch (requestCode) {
            case 1:
                // Denial ends the call much like a rejection: status 603, a zero-duration record,
                // 603 sent to the peer, ringing and vibration stopped, and teardown with endCall
                // after 2 seconds. callMessage still has state 1 here, so doWork takes the read
                // branch rather than the missed one.
                if (!allowed) {
                    //Disable button view
                    statusText.setText(R.string.azstack_call_ended);
                    if (videoCall) {
                        statusTextSmall.setText(statusText.getText());
                    }
                    rejectButton.setEnabled(false);
                    blackView.setVisibility(View.VISIBLE);
                    blackView.setBackgroundResource(R.color.azstack_ab_bg_black);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 500);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            restoreAudioState();
                            AppState.inCall = false;
                            try {
                                LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(connectedReceiver);
                                LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(disconnectedReceiver);
                                LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(changeStatusReceiver);
                                LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(headsetReceiver);
                                CallToActivity.this.unregisterReceiver(headsetPlugReceiver);
                                CallToActivity.this.unregisterReceiver(screenOffReceiver);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            endCall();
                        }
                    }, 2000);

                    RtcClient.current.status = 603;
                    recordCall(callMessage, 0);
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                    }

                    ChatPacketSender.sendWebrtcCallStatus(RtcClient.current.targetId, RtcClient.current.callId, 603);

                    vibrator.cancel();
                    if (ringPlayer != null && ringPlayer.isPlaying()) {
                        ringPlayer.stop(); // stop ringing
                    }
                } else {
                    notifyRinging();
                }

                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // HOME and MENU key events are consumed here; every other key gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_MENU) {
            return true; // don't allow to exit, do nothing
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Puts back the speakerphone and mic values saved in onCreate and drops audio focus using the
     * same listener instance. It can run more than once per call, because the delayed end
     * runnables call it and then endCall calls it again, and each run writes the same saved
     * values.
     */
    final void restoreAudioState() {
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMicrophoneMute(savedMicMuted);
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The proximity sensor reports a distance, and exactly 0.0 is treated as near: the window goes
     * fullscreen and blackView covers it. Any other value brings back the status bar and hides the
     * overlay.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.values[0] == 0.0f) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            blackView.setVisibility(View.VISIBLE);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            blackView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the thread-pool executor, so several records can run in parallel. BackgroundTask
     * gets this activity as its Worker, and the long duration is boxed to the Long that doWork
     * unboxes from params[1].
     */
    final void recordCall(IMMessage message, long duration) {
        new BackgroundTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message, duration);
    }

    /**
     * Handles every button in onDebouncedClick by comparing the clicked view's id; an unmatched
     * id, such as blackView's, falls through to the last branch.
     */
    private class MyOneClickListener extends DebouncedClickListener {

        @Override
        public final void onDebouncedClick(View v) {
            if (v.getId() == R.id.btn_answer) {
                // Answering sets status 200 first, then registers proximity, fires the callback,
                // stops the vibration, swaps the controls, cancels the timeout and stamps
                // lastActiveTime. The rest runs only when no PeerSession has started yet;
                // otherwise no 200 is sent and the ringtone keeps playing.
                RtcClient.current.status = 200;
                sensorManager.registerListener(CallToActivity.this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

                if (callListener != null) {
                    VStackClient.getInstance().getCallListener().onCallAnswer(callId, String.valueOf(userId), RtcClient.current.status);
                }

                vibrator.cancel();
                speakerLayout.setVisibility(View.VISIBLE);
                acceptLayout.setVisibility(View.GONE);
                endButton.setVisibility(View.VISIBLE);
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }
                // Marks the answer time. The end paths subtract it to get the duration, unless a
                // later 200 broadcast with isTimer resets it.
                RtcClient.current.lastActiveTime = System.currentTimeMillis();

                if (!PeerSession.getInstance().started) {
                    // RtcClient.start and the remote-description setup run on a new thread, and
                    // anything that touches views is posted back with runOnUiThread.
                    new Thread(new Runnable() {
                        public void run() {
                            RtcClient.start(
                                    AppState.appContext,
                                    new SignalListener() {
                                        @Override
                                        public final void onIceCandidate(JSONObject obj) {
                                            if (RtcClient.current == null) {
                                                return;
                                            }
                                            // With useSignaling, the candidate's sdp value is
                                            // moved under a candidate key before sending; without
                                            // it, the object goes out unchanged as call data type
                                            // 2.
                                            if (RtcClient.current.useSignaling) {
                                                try {
                                                    obj.put("candidate", obj.getString("sdp"));
                                                    obj.remove("sdp");

                                                    ChatPacketSender.sendCalloutWebrtcInfoType2(obj);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            } else {
                                                ChatPacketSender.sendWebrtcCallData(RtcClient.current.targetId, RtcClient.current.callId, 2, obj);
                                            }
                                        }

                                        @Override
                                        public final void onSessionDescription(JSONObject obj) {
                                            if (RtcClient.current == null) {
                                                return;
                                            }
                                            if (RtcClient.current.useSignaling) {
                                                ChatPacketSender.sendCalloutWebrtcInfo(obj);
                                            } else {
                                                // When mode equals AppState.currentUserId
                                                // the description is sent as an invite. Otherwise it
                                                // is sent as call data type 1.
                                                if (RtcClient.current.mode == AppState.currentUserId) {
                                                    ChatPacketSender.sendWebrtcCallInvite(RtcClient.current.targetId, RtcClient.current.callId, obj, videoCall, 0);
                                                } else {
                                                    ChatPacketSender.sendWebrtcCallData(RtcClient.current.targetId, RtcClient.current.callId, 1, obj);
                                                }
                                            }
                                        }

                                        @Override
                                        public final void onRemoteStream(final MediaStream stream) {
                                            // Streams without a video track are ignored. The first
                                            // video track is drawn into bigRenderer on the UI
                                            // thread.
                                            if (stream.videoTracks.size() == 0) {
                                                return;
                                            }
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    VideoRenderer secondaryRenderer2 = new VideoRenderer(bigRenderer);
                                                    VideoTrack remoteVideoTrack = stream.videoTracks.get(0);
                                                    remoteVideoTrack.addRenderer(secondaryRenderer2);
                                                    remoteVideoTrack.setEnabled(true);
                                                }
                                            });
                                        }
                                    }, false, videoCall, smallRenderer, smallEglContext, bigEglContext);

                            // The remote description must be applied before any ICE candidate is
                            // added. Candidates that arrived before the session existed were
                            // queued in pendingMessages and are replayed here in arrival order.
                            // The list is cleared afterwards so none is added twice.
                            PeerSession.getInstance().applyRemoteDescription(RtcClient.current.extra);

                            for (JSONObject obj : RtcClient.current.pendingMessages) {
                                PeerSession.getInstance().addRemoteIceCandidate(obj);
                            }
                            RtcClient.current.pendingMessages.clear();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Video only: the switch-camera button is shown, the 4-second
                                    // auto-hide starts, and taps on bigRenderer can bring the
                                    // controls back.
                                    if (videoCall) {
                                        if (switchCameraButton != null) {
                                            switchCameraButton.setVisibility(View.VISIBLE);

                                            switchCameraButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // The button stays hidden until the switch reports
                                                    // done or fails, so a second switch cannot start while one is
                                                    // running.
                                                    switchCameraButton.setVisibility(View.GONE);
                                                    RtcClient.switchCamera2(new CameraVideoCapturer.CameraSwitchHandler() {
                                                        @Override
                                                        public void onCameraSwitchDone(final boolean isFrontCamera) {
                                                            // setMirror is called on the switch callback's
                                                            // thread; only the icon and the visibility change
                                                            // are posted to the UI thread.
                                                            smallRenderer.setMirror(isFrontCamera);

                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    backCamera = !backCamera;
                                                                    if (backCamera) {
                                                                        switchCameraButton.setImageResource(R.drawable.azstack_ic_back_camera);
                                                                    } else {
                                                                        switchCameraButton.setImageResource(R.drawable.azstack_ic_front_camera);
                                                                    }
                                                                    switchCameraButton.setVisibility(View.VISIBLE);
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onCameraSwitchError(String s) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    switchCameraButton.setVisibility(View.VISIBLE);
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            });

                                            // Any earlier countdown is cancelled so that only one
                                            // hide is pending. With a 4000 ms total and no work
                                            // per tick, onFinish fires once, 4 seconds after
                                            // start().
                                            if (countDownTimer != null) {
                                                countDownTimer.cancel();
                                            }

                                            countDownTimer = new CountDownTimer(4000, 1000) {
                                                @Override
                                                public void onTick(long l) {
                                                }

                                                @Override
                                                public void onFinish() {
                                                    // The top and bottom views slide out, and the top
                                                    // animation's listener sets both to GONE only when
                                                    // that animation ends.
                                                    Animation topDownAnimation = AnimationUtils.loadAnimation(CallToActivity.this, R.anim.azstack_slide_close_from_top);
                                                    topDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                                                        @Override
                                                        public void onAnimationStart(Animation animation) {
                                                        }

                                                        @Override
                                                        public void onAnimationEnd(Animation animation) {
                                                            topView.setVisibility(View.GONE);
                                                            bottomView.setVisibility(View.GONE);
                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(Animation animation) {
                                                        }
                                                    });
                                                    topView.startAnimation(topDownAnimation);
                                                    topView.startAnimation(topDownAnimation);

                                                    Animation bottomUpAnimation = AnimationUtils.loadAnimation(CallToActivity.this, R.anim.azstack_slide_close_from_bottom);
                                                    bottomView.startAnimation(bottomUpAnimation);

                                                    controlsHidden = true;
                                                }


                                            };
                                            countDownTimer.start();

                                            bigRenderer.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // A tap reveals hidden controls and restarts the
                                                    // 4-second countdown, so the controls hide 4 seconds
                                                    // after the latest tap. For example, taps at 0 s and
                                                    // 3 s hide them at 7 s.
                                                    if (controlsHidden) {
                                                        topView.setVisibility(View.VISIBLE);
                                                        bottomView.setVisibility(View.VISIBLE);
                                                        Animation topDownAnimation = AnimationUtils.loadAnimation(CallToActivity.this, R.anim.azstack_slide_open_from_top);
                                                        topView.startAnimation(topDownAnimation);
                                                        Animation bottomUpAnimation = AnimationUtils.loadAnimation(CallToActivity.this, R.anim.azstack_slide_open_from_bottom);
                                                        bottomView.startAnimation(bottomUpAnimation);
                                                        controlsHidden = false;
                                                    }
                                                    if (countDownTimer != null) {
                                                        countDownTimer.cancel();
                                                    }
                                                    countDownTimer = new CountDownTimer(4000, 1000) {
                                                        @Override
                                                        public void onTick(long l) {
                                                        }

                                                        @Override
                                                        public void onFinish() {
                                                            Animation topDownAnimation = AnimationUtils.loadAnimation(CallToActivity.this, R.anim.azstack_slide_close_from_top);
                                                            topDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                                                                @Override
                                                                public void onAnimationStart(Animation animation) {
                                                                }

                                                                @Override
                                                                public void onAnimationEnd(Animation animation) {
                                                                    topView.setVisibility(View.GONE);
                                                                    bottomView.setVisibility(View.GONE);
                                                                }

                                                                @Override
                                                                public void onAnimationRepeat(Animation animation) {
                                                                }
                                                            });
                                                            topView.startAnimation(topDownAnimation);
                                                            topView.startAnimation(topDownAnimation);

                                                            Animation bottomUpAnimation = AnimationUtils.loadAnimation(CallToActivity.this, R.anim.azstack_slide_close_from_bottom);
                                                            bottomView.startAnimation(bottomUpAnimation);

                                                            controlsHidden = true;
                                                        }


                                                    };
                                                    countDownTimer.start();
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    }).start();

                    // The 200 status is sent from the click handler right after the worker thread
                    // starts, without waiting for it.
                    ChatPacketSender.sendWebrtcCallStatus(RtcClient.current.targetId, RtcClient.current.callId, 200);

                    if (ringPlayer != null && ringPlayer.isPlaying()) {
                        ringPlayer.stop(); // stop ringing
                    }

                    // The status shows the starting text until a 200 broadcast with isTimer
                    // replaces it with the elapsed time.
                    statusText.setText(R.string.azstack_starting);
                    if (videoCall) {
                        statusTextSmall.setText(statusText.getText());
                    }
                }

            } else if (v.getId() == R.id.btn_reject) {
                // The status becomes 700 for the onCallEnd callback and then 603 below. Because
                // 700 is never 603, the 603 assignment and the zero-duration record run whenever a
                // current call exists. callMessage still has state 1, so doWork takes the read
                // branch.
                if (RtcClient.current != null) {
                    RtcClient.current.status = 700;
                }

                statusText.setText(R.string.azstack_call_ended);
                if (callListener != null) {
                    VStackClient.getInstance().getCallListener().onCallEnd(callId, String.valueOf(userId), RtcClient.current.status);
                }
                if (videoCall) {
                    statusTextSmall.setText(statusText.getText());
                }
                rejectButton.setEnabled(false);
                blackView.setVisibility(View.VISIBLE);
                blackView.setBackgroundResource(R.color.azstack_ab_bg_black);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 500);
                // Same 2-second teardown as the other end paths: audio restored, inCall cleared,
                // receivers unregistered, then endCall.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restoreAudioState();
                        AppState.inCall = false;
                        try {
                            LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(connectedReceiver);
                            LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(disconnectedReceiver);
                            LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(changeStatusReceiver);
                            LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(headsetReceiver);
                            CallToActivity.this.unregisterReceiver(headsetPlugReceiver);
                            CallToActivity.this.unregisterReceiver(screenOffReceiver);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        VStackClient.getInstance().getChatBackListener();
                        endCall();
                    }

                }, 2000);
                if (RtcClient.current != null && RtcClient.current.status != 603) {
                    RtcClient.current.status = 603;
                    recordCall(callMessage, 0);
                }
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }

                // 603 goes to the caller, and call history is reported with duration 0 and a last
                // argument of -1, matching the timeout path.
                ChatPacketSender.sendWebrtcCallStatus(RtcClient.current.targetId, RtcClient.current.callId, 603);

                Date d = new Date();
                ChatPacketSender.reportFreeCallHistory(RtcClient.current.targetId, AppState.currentUserId, RtcClient.current.callId, 0, d.getTime(), -1);

                vibrator.cancel();
                if (ringPlayer != null && ringPlayer.isPlaying()) {
                    ringPlayer.stop(); // stop ringing
                }
            } else if (v.getId() == R.id.btn_end) {
                // The UI changes happen here on the main thread and teardown follows after 2
                // seconds. The status packet, the peer stop and the record run on a separate
                // thread.
                sensorManager.unregisterListener(CallToActivity.this);
                statusText.setText(R.string.azstack_call_ended);
                if (videoCall) {
                    statusTextSmall.setText(statusText.getText());
                }
                endButton.setEnabled(false);
                blackView.setVisibility(View.VISIBLE);
                blackView.setBackgroundResource(R.color.azstack_ab_bg_black);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 500);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restoreAudioState();
                        AppState.inCall = false;
                        try {
                            LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(connectedReceiver);
                            LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(disconnectedReceiver);
                            LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(changeStatusReceiver);
                            LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(headsetReceiver);
                            CallToActivity.this.unregisterReceiver(headsetPlugReceiver);
                            CallToActivity.this.unregisterReceiver(screenOffReceiver);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        VStackClient.getInstance().getChatBackListener();
                        endCall();
                    }
                }, 2000);
                new Thread(new Runnable() {
                    public void run() {
                        if (RtcClient.current != null) {
                            // 700 is sent when the call had reached 200, and 603 otherwise; after
                            // that the status is set to 700 either way.
                            if (RtcClient.current.status == 200) {
                                ChatPacketSender.sendWebrtcCallStatus(RtcClient.current.targetId, RtcClient.current.callId, 700);
                            } else {
                                ChatPacketSender.sendWebrtcCallStatus(RtcClient.current.targetId, RtcClient.current.callId, 603);
                            }

                            if (RtcClient.current != null) {
                                RtcClient.current.status = 700;
                            }

                            if (PeerSession.getInstance().started) {
                                RtcClient.stop();
                            }

                            if (callListener != null) {
                                VStackClient.getInstance().getCallListener().onCallEnd(callId, String.valueOf(userId), RtcClient.current.status);
                            }

                            // Duration counts from lastActiveTime, which answering set and the
                            // 200-with-isTimer broadcast may reset.
                            long duration = System.currentTimeMillis() - RtcClient.current.lastActiveTime;
                            recordCall(callMessage, (int) (duration));

                            Date d = new Date();
                            // The last argument is 1 here, as in the status receiver's end
                            // branches.
                            ChatPacketSender.reportFreeCallHistory(RtcClient.current.targetId, AppState.currentUserId, RtcClient.current.callId, (int) (duration), d.getTime(), 1);
                        }

                        if (callTimer != null) {
                            callTimer.cancel();
                        }
                    }
                }).start();
            } else if (v.getId() == R.id.btn_speaker) {
                // In video calls this button toggles local video instead. The first press sets
                // videoOn, covers the small renderer with blackViewSmall and disables video, and
                // the second press reverses that. In voice calls it toggles the speakerphone and
                // stores the choice in speakerOn for the headset receiver.
                if (videoCall) {
                    videoOn = !videoOn;
                    if (videoOn) {
                        blackViewSmall.setVisibility(View.VISIBLE);
                        RtcClient.disableVideo();
                        speakerButton.setBackgroundResource(R.drawable.azstack_ic_video_off);
                    } else {
                        blackViewSmall.setVisibility(View.GONE);
                        RtcClient.enableVideo();
                        speakerButton.setBackgroundResource(R.drawable.azstack_ic_video_new);
                    }
                } else {
                    speakerOn = !speakerOn;
                    if (speakerOn) {
                        audioManager.setSpeakerphoneOn(true);
                        speakerButton.setBackgroundResource(R.drawable.azstack_ic_speaker_selected);
                    } else {
                        audioManager.setSpeakerphoneOn(false);
                        speakerButton.setBackgroundResource(R.drawable.azstack_ic_speaker);
                    }
                }

            } else if (v.getId() == R.id.btn_mute) {
                // The mute goes straight to AudioManager, and restoreAudioState puts back the
                // value saved in onCreate when the call ends. The icon set depends on which layout
                // is in use.
                muted = !muted;
                if (muted) {
                    audioManager.setMicrophoneMute(true);
                    if (videoCall) {
                        muteButton.setBackgroundResource(R.drawable.azstack_ic_mute_new);
                    } else {
                        muteButton.setBackgroundResource(R.drawable.azstack_mute_selected);
                    }
                } else {
                    audioManager.setMicrophoneMute(false);
                    if (videoCall) {
                        muteButton.setBackgroundResource(R.drawable.azstack_ic_mic);
                    } else {
                        muteButton.setBackgroundResource(R.drawable.azstack_mute);
                    }
                }
            } else {
                // Clicks on blackView arrive here and have no effect.
                v.getId();
            }
        }
    }

    /**
     * Releases the media objects: the renderers before the EGL bases they were initialised with,
     * then both players, which are set to null so later null checks skip them. Finally it stops
     * the phone-state listener.
     */
    @Override
    public void onDestroy() {
        if (bigRenderer != null) {
            bigRenderer.release();
        }
        if (smallRenderer != null) {
            smallRenderer.release();
        }
        if (bigEglBase != null) {
            bigEglBase.release();
        }
        if (smallEglBase != null) {
            smallEglBase.release();
        }
        if (ringPlayer != null) {
            ringPlayer.release();
            ringPlayer = null;
        }
        if (endPlayer != null) {
            endPlayer.release();
            endPlayer = null;
        }
        if (phoneListener != null) {
            TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }

    @Override
    public void start() {
    }

    /**
     * Receives the message and duration that recordCall handed to BackgroundTask. It reports the
     * duration, sets status 1000 on any current call, writes the formatted duration into the
     * message row, updates the conversation and unread count, broadcasts the message without an
     * alert, and shows the missed-call notification when duration is 7.
     */
    @Override
    public void doWork(Object... params) {
        IMMessage message = (IMMessage) params[0];
        // params[1] must be a Long; recordCall's long argument is boxed to exactly that type.
        long duration = (Long) params[1];

        if (callListener != null) {
            VStackClient.getInstance().getCallListener().onCallDuration(callId, String.valueOf(userId), duration);
        }

        if (RtcClient.current != null) {
            RtcClient.current.status = 1000;
        }

        // Replaces the "00:00" content written at insert with the formatted duration;
        // updateMessage gets the same object that carries the messageId from the insert.
        message.content = AzStackUtils.formatDuration(duration);
        AppState.messageDao.updateMessage(message);

        // State 0 adds one to the unread badge and switches the conversation to the missed-call
        // text. An answered call marks the peer's messages and the conversation read.
        if (message.state == 0) {// missed
            conversation.setUnreadBadge(conversation.getUnreadBadge() + 1);
            conversation.count = 7;
            conversation.lastContent = getString(R.string.azstack_miss_call);
            AppState.messageDao.updateConversation(conversation);
        } else {
            AppState.messageDao.markMessagesReadWithUser(userId);
            AppState.messageDao.markConversationRead(userId, 1);
        }

        // The listener receives the unread total read after the conversation update above.
        if (VStackClient.getInstance().getCountNotifyListener() != null) {
            VStackClient.getInstance().getCountNotifyListener().onUpdateCountNotify(AppState.messageDao.getUnreadCount());
        }

        BroadcastSender.sendIncomingMessageNoAlert(message);
        // The timeout path sets state 0 but does not touch duration, so for a timeout this check
        // depends on the value callMessage already carried.
        if (message.duration == 7) {
            NotificationHelper.showMissedCallNotification(this);
        }

    }

    @Override
    public void end(Object[] result) {

    }
}

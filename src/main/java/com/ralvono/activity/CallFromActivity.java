/*
 * Runs the screen for an outgoing voice or video call. onCreate reads the callee from the intent
 * extras, or from saved state when there are none, and sets up audio, the proximity sensor, the
 * renderers and the receivers. It then either starts the call through checkPendingCall or asks the
 * server for the user's info and waits for AppState.eventListener to resolve the contact.
 * startOutgoingCall records the call message and conversation, publishes a new CallState in the
 * shared RtcClient.current, arms a 60-second answer timeout and starts RtcClient with callbacks
 * that send signaling data. Progress arrives as local CHANGE_CALL_STATUS broadcasts whose status
 * codes drive the text, tones, timers and a two-second teardown that ends in finishCall.
 */
package com.ralvono.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.cache.ChatPacketSender;
import com.ralvono.cache.ContactCache;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.listener.ActionListener;
import com.ralvono.listener.CallPhoneStateListener;
import com.ralvono.listener.VStackCallListener;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.rtc.call.CallState;
import com.ralvono.rtc.call.PeerSession;
import com.ralvono.rtc.call.RtcClient;
import com.ralvono.rtc.call.SignalForwarder;
import com.ralvono.rtc.call.SignalListener;
import com.ralvono.service.BroadcastSender;
import com.ralvono.service.HeadsetPlugReceiver;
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

/**
 * Implements SensorEventListener so the proximity sensor can blank the screen, and Worker so a
 * BackgroundTask can be built on this activity. Several fields are package-private because
 * HideBarsTimer reads topBar and bottomBar and writes barsHidden directly.
 */
public class CallFromActivity extends CusActionbarActivity
        implements SensorEventListener, Worker {
    private View muteButton;

    /**
     * Toggled by the mute button. The initial false matches the setMicrophoneMute(false) call in
     * onCreate, so the first tap mutes.
     */
    private boolean micMuted = false;

    private View speakerButton;

    /**
     * Changed only in voice calls, because in video calls the same button toggles cameraOff
     * instead. When a headset is unplugged, the headset receiver goes back to this value.
     */
    boolean speakerOn = false;

    View endButton;

    AudioManager audioManager;

    /**
     * Captured in onCreate before the call changes it. restoreAudioState writes it back.
     */
    private boolean speakerphoneWasOn;

    /**
     * Captured in onCreate together with speakerphoneWasOn and restored by restoreAudioState.
     */
    private boolean micWasMuted;

    /**
     * Display name from the extras. It is used for the name views, the error texts for statuses -3
     * and -2, and the conversation icon.
     */
    String userName;

    private String avatarUrl;

    /**
     * Username of the callee. onContactResolved matches replies against it, and a cache hit in
     * onCreate replaces it with contact.remark.
     */
    String remoteUserId;

    /**
     * Numeric id of the callee. It stays 0 until a cached or resolved contact supplies it, and
     * checkPendingCall only starts a call when it is above 0.
     */
    int userId;

    private AzContact contact;

    /**
     * Full-screen cover shown by the proximity sensor and by every end path, where it also turns
     * black. In video calls a tap on it brings back the hidden bars.
     */
    View blackOverlay;

    /**
     * Set in startOutgoingCall from AppState.localMessageId. finishCall and the 704 teardown only
     * clear RtcClient.current when its callId equals this value.
     */
    int callId;

    /**
     * Read from the 'duration' extra with a default of 0. It is stored as the CallState timestamp
     * and sent with the invite.
     */
    private long callDuration;

    /**
     * Small view for the local camera. It is only set for video calls, yet it is passed to
     * RtcClient.start in both modes.
     */
    SurfaceViewRenderer localRenderer;

    /**
     * Large view. onRemoteStream attaches the first remote video track to it.
     */
    private SurfaceViewRenderer remoteRenderer;

    /**
     * Looked up only for video calls. HideBarsTimer and both tap handlers check it and bottomBar
     * for null before using them.
     */
    View topBar;

    View bottomBar;

    /**
     * Becomes true when a 200 status without the timer flag moves the local preview into the small
     * box. From then on, the camera toggle leaves the big overlay alone and a camera switch no
     * longer mirrors the big renderer.
     */
    boolean localVideoShown;

    /**
     * Covers the small preview while the camera is off.
     */
    private View smallBlackOverlay;

    /**
     * Looked up in both layouts and checked for null before use. It is only made visible for video
     * calls.
     */
    private ImageView switchCameraButton;

    RelativeLayout smallVideoLayout;

    /**
     * The big and small caller views come in pairs. The small ones are written only when videoCall
     * is true, and each status text set on statusView is then copied to smallStatusView.
     */
    ImageView avatarView;

    ImageView smallAvatarView;

    TextView nameView;

    TextView smallNameView;

    TextView statusView;

    TextView smallStatusView;

    /**
     * Read once in onCreate and used only as a null check. Each callback is made on a fresh
     * VStackClient.getInstance().getCallListener() call.
     */
    VStackCallListener callListener;

    /**
     * Looping ringback, created on the first 180 status. Once stopped and released it is set to
     * null, so a later 180 creates a new one.
     */
    MediaPlayer ringtonePlayer;

    /**
     * Created in onCreate and played once when a call fails or ends. Its completion listener
     * releases it and sets the field to null, so any later start is skipped by the null checks.
     */
    MediaPlayer busyTonePlayer;

    /**
     * Registered with LocalBroadcastManager for the app's HEADSET action.
     */
    BroadcastReceiver headsetReceiver;

    /**
     * Registered with the Context for the system headset broadcast, so it is removed with
     * unregisterReceiver rather than LocalBroadcastManager.
     */
    HeadsetPlugReceiver plugReceiver;

    private SensorManager sensorManager;

    private Sensor proximitySensor;

    /**
     * Gives a single 500 ms buzz when the call becomes live.
     */
    Vibrator vibrator;

    /**
     * Ticks every second from startOutgoingCall. It is cancelled by the timeout itself, the end
     * button and finishCall.
     */
    Timer timeoutTimer;

    private TimerTask timeoutTask;

    /**
     * Refreshes the elapsed time once per second after the live 200 status. The end paths cancel
     * it.
     */
    Timer durationTimer;

    TimerTask durationTask;

    /**
     * The connected and disconnected receivers have empty bodies; statusReceiver holds the call's
     * state handling. Each teardown unregisters all of them together with headsetReceiver and
     * plugReceiver.
     */
    BroadcastReceiver disconnectedReceiver;

    BroadcastReceiver connectedReceiver;

    BroadcastReceiver statusReceiver;

    /**
     * Created with the activity on the main thread, so posted and delayed runnables run on the UI
     * thread.
     */
    Handler handler = new Handler();

    /**
     * One instance serves the mute button, the second button, the end button and blackOverlay.
     */
    private MyOneClickListener clickListener = new MyOneClickListener();

    /**
     * Tells the four views apart by id. Each branch both changes state and updates the matching
     * icon or view.
     */
    private class MyOneClickListener extends DebouncedClickListener {
        @Override
        public final void onDebouncedClick(View v) {
            // Flips the mute state and picks the icon for the current layout. The video and voice
            // layouts use different drawables for the same state.
            if (v.getId() == R.id.btn_mute) {
                micMuted = !micMuted;
                if (micMuted) {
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
            } else if (v.getId() == R.id.btn_speaker) {
                // The second button has two roles: in video calls it turns the local camera off
                // and on, and in voice calls it toggles the speakerphone.
                if (videoCall) {
                    cameraOff = !cameraOff;
                    if (cameraOff) {
                        // Until localVideoShown is set, the big overlay follows the camera state
                        // as well. Afterwards only the small overlay does.
                        if (!localVideoShown) {
                            blackOverlay.setVisibility(View.VISIBLE);
                        }
                        smallBlackOverlay.setVisibility(View.VISIBLE);
                        RtcClient.disableVideo();
                        speakerButton.setBackgroundResource(R.drawable.azstack_ic_video_off);
                    } else {
                        if (!localVideoShown) {
                            blackOverlay.setVisibility(View.GONE);
                        }
                        smallBlackOverlay.setVisibility(View.GONE);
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
            } else if (v.getId() == R.id.btn_end) {
                // The call is marked 700 before anything else, so the onCallEnd callback below
                // sees that status.
                if (RtcClient.current != null) {
                    RtcClient.current.status = 700;
                }
                statusView.setText(R.string.azstack_call_ended);

                if (videoCall) {
                    smallStatusView.setText(statusView.getText());
                }
                if (callListener != null && RtcClient.current != null) {
                    VStackClient.getInstance().getCallListener().onCallEnd(RtcClient.current.callId,
                            remoteUserId, RtcClient.current.status);

                }
                // Disabling the button keeps a second tap from starting another end sequence
                // during the two-second wait.
                endButton.setEnabled(false);
                blackOverlay.setVisibility(View.VISIBLE);
                blackOverlay.setBackgroundResource(R.color.azstack_ab_bg_black);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 500);

                // Stops the ringback when the caller hangs up before the call is answered.
                if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                    ringtonePlayer.stop();
                    ringtonePlayer.release();
                    ringtonePlayer = null;
                }
                // Only with a live CallState: it tells the peer the call ended with 700, then
                // finalises the message and reports the history.
                if (RtcClient.current != null) {
                    ChatPacketSender.sendWebrtcCallStatus(RtcClient.current.targetId,
                            RtcClient.current.callId, 700);
                    // t is the talk time in ms, measured from lastActiveTime, which the live 200
                    // status sets. For a call never answered t stays 0. Example: answered at 10
                    // 000 and ended at 75 000 gives t = 65 000.
                    long t = 0;
                    if (RtcClient.current.lastActiveTime > 0) {
                        t = System.currentTimeMillis() - RtcClient.current.lastActiveTime;
                    }
                    // The call message, t and 3 are passed in the order doWork reads them.
                    new BackgroundTask(CallFromActivity.this).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, callMessage, t, 3);

                    if (RtcClient.current != null) {
                        Date d = new Date();
                        // The history report takes the duration as an int, so t is narrowed. The
                        // final 1 is what answered endings pass here, where the busy, reject and
                        // timeout paths pass -1.
                        ChatPacketSender.reportFreeCallHistory(AppState.currentUserId,
                                RtcClient.current.targetId, RtcClient.current.callId,
                                (int) t, d.getTime(), 1);
                    }
                }
                // Both timers stop now, so neither the timeout nor the clock writes to the screen
                // during the two-second wait.
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }
                if (durationTimer != null) {
                    durationTimer.cancel();
                }
                // The wait keeps the ended text visible. The runnable then restores audio, clears
                // AppState.inCall and the global event listener, unregisters the five receivers
                // and calls finishCall.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        restoreAudioState();
                        AppState.inCall = false;
                        // All five unregisters share one try. An exception from any of them skips
                        // the ones after it, but finishCall still runs.
                        try {
                            AppState.eventListener = null;
                            LocalBroadcastManager.getInstance(CallFromActivity.this)
                                    .unregisterReceiver(connectedReceiver);
                            LocalBroadcastManager.getInstance(CallFromActivity.this)
                                    .unregisterReceiver(disconnectedReceiver);
                            LocalBroadcastManager.getInstance(CallFromActivity.this)
                                    .unregisterReceiver(statusReceiver);
                            LocalBroadcastManager.getInstance(CallFromActivity.this)
                                    .unregisterReceiver(headsetReceiver);
                            unregisterReceiver(plugReceiver);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finishCall();
                    }
                }, 2000);

            } else if (v.getId() == R.id.v_black) {
                // Slides the bars back in if HideBarsTimer hid them, then restarts the four-second
                // countdown so they hide again after the next idle period.
                if (barsHidden) {
                    if (topBar != null && bottomBar != null) {
                        topBar.setVisibility(View.VISIBLE);
                        bottomBar.setVisibility(View.VISIBLE);
                        Animation translationAnimation = AnimationUtils.loadAnimation(
                                CallFromActivity.this, R.anim.azstack_slide_open_from_top);
                        topBar.startAnimation(translationAnimation);
                        translationAnimation = AnimationUtils.loadAnimation(
                                CallFromActivity.this, R.anim.azstack_slide_open_from_bottom);
                        bottomBar.startAnimation(translationAnimation);
                    }
                    barsHidden = false;
                }
                // Cancelling the old countdown first keeps a single timer alive, so an earlier one
                // cannot hide the bars right after this tap.
                if (hideBarsTimer != null)
                    hideBarsTimer.cancel();

                hideBarsTimer = new HideBarsTimer(CallFromActivity.this);
                hideBarsTimer.start();
            }
        }
    }

    /**
     * True when the 'mediaType' extra is 2 (the default 1 means voice), or when saved state says
     * so. It picks the layout, the speaker default, the second button's role and whether the small
     * views are used.
     */
    boolean videoCall = false;
    /**
     * Each renderer gets its own EGL base and context. onDestroy releases both bases.
     */
    private EglBase.Context localEglContext;
    private EglBase.Context remoteEglContext;
    /**
     * Current auto-hide countdown for the bars. It is replaced, after cancelling the old one, on
     * each tap and when the video controls are wired.
     */
    private CountDownTimer hideBarsTimer;
    private boolean cameraOff = false;
    /**
     * Flipped only after a camera switch succeeds and used to pick the button icon; it starts
     * false.
     */
    private boolean usingBackCamera = false;
    private EglBase localEglBase;
    private EglBase remoteEglBase;
    /**
     * Kept so onDestroy can stop it with LISTEN_NONE.
     */
    private CallPhoneStateListener phoneStateListener;
    /**
     * Focus changes are ignored. The object is needed because requestAudioFocus and
     * abandonAudioFocus must be given the same listener.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();

        // The layout is chosen from the intent alone, before the saved-state branch below can
        // change videoCall.
        videoCall = i.getIntExtra("mediaType", 1) == 2;
        if (!videoCall) {
            setContentView(R.layout.azstack_activity_free_call);
        } else {
            setContentView(R.layout.azstack_activity_video_from);
        }
        // Lets the call screen turn the display on and show over the lock screen, and keeps the
        // screen on for the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getSupportActionBar().hide();

        // On Lollipop and later the status bar is drawn opaque black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0xff000000);
        }

        // Marks a call as in progress for the rest of the app. Each teardown path sets it back to
        // false.
        AppState.inCall = true;
        AppState.uiHandler = new Handler();

        // Proximity readings go to onSensorChanged, which blanks the screen while something is
        // near.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        callListener = VStackClient.getInstance().getCallListener();
        // Intent extras take priority. Saved state is read only when the activity has no extras
        // bundle.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            remoteUserId = b.getString("azStackUserId");
            userName = b.getString("name");
            avatarUrl = b.getString("avatar");
            callDuration = b.getLong("duration", 0);
        } else if (savedInstanceState != null) {
            remoteUserId = savedInstanceState.getString("azStackUserId");
            userName = savedInstanceState.getString("name");
            avatarUrl = savedInstanceState.getString("avatar");
            videoCall = savedInstanceState.getBoolean("hasVideo");
            callDuration = savedInstanceState.getLong("duration", 0);
        }

        // Renderers and bars exist only in the video layout. The local renderer is drawn as a
        // media overlay above the remote surface.
        if (videoCall) {
            smallVideoLayout = (RelativeLayout) findViewById(R.id.v_small_video);
            smallBlackOverlay = findViewById(R.id.v_black_small);
            remoteRenderer = findViewById(R.id.rd_big);
            remoteRenderer.setMirror(true);
            localRenderer = findViewById(R.id.rd_small);
            localRenderer.setMirror(true);
            localEglBase = EglBase.create();
            remoteEglBase = EglBase.create();
            localEglContext = localEglBase.getEglBaseContext();
            remoteEglContext = remoteEglBase.getEglBaseContext();
            remoteRenderer.init(remoteEglContext, null);
            localRenderer.init(localEglContext, null);
            localRenderer.setZOrderMediaOverlay(true);

            topBar = findViewById(R.id.v_top);
            bottomBar = findViewById(R.id.v_bottom);
        }

        // This button and the small views are looked up in both layouts but only used in video
        // mode.
        switchCameraButton = findViewById(R.id.im_switch_camera);

        avatarView = findViewById(R.id.im_avatar);
        nameView = findViewById(R.id.tv_name);
        statusView = findViewById(R.id.tv_status);
        smallAvatarView = findViewById(R.id.im_avatar_small);
        smallNameView = findViewById(R.id.tv_name_small);
        smallStatusView = findViewById(R.id.tv_status_small);

        muteButton = findViewById(R.id.btn_mute);
        muteButton.setOnClickListener(clickListener);
        speakerButton = findViewById(R.id.btn_speaker);
        speakerButton.setOnClickListener(clickListener);

        endButton = findViewById(R.id.btn_end);
        endButton.setOnClickListener(clickListener);

        blackOverlay = findViewById(R.id.v_black);
        blackOverlay.setOnClickListener(clickListener);

        // Speaker and mute state are saved before the setters below change them, so
        // restoreAudioState can put the user's settings back.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        speakerphoneWasOn = audioManager.isSpeakerphoneOn();
        micWasMuted = audioManager.isMicrophoneMute();
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        // Calls start unmuted. Video calls default to the speaker, but a wired headset turns it
        // off again.
        audioManager.setMicrophoneMute(false);
        audioManager.setSpeakerphoneOn(videoCall);
        if (audioManager.isWiredHeadsetOn()) {
            audioManager.setSpeakerphoneOn(false);
        }

        // Prepared up front so it can start at once on an error, busy, reject, end, time limit or
        // timeout.
        busyTonePlayer = MediaPlayer.create(this, R.raw.azstack_call_busy);
        busyTonePlayer.setVolume(1, 1);
        busyTonePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Released after one play-through. Setting the field to null makes every later check skip
        // it.
        busyTonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                busyTonePlayer.release();
                busyTonePlayer = null;
            }
        });

        // Without a name or avatar URL in the extras, the views keep what the layout gives them.
        if (userName != null) {
            nameView.setText(userName);
            if (videoCall)
                smallNameView.setText(userName);
        }
        // The default large avatar shows while loading, for an empty URI and on failure. Loaded
        // images are cached in memory and on disk.
        if (avatarUrl != null) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.azstack_avatar_contact_large)
                    .showImageForEmptyUri(R.drawable.azstack_avatar_contact_large)
                    .showImageOnFail(R.drawable.azstack_avatar_contact_large).cacheInMemory(true)
                    .cacheOnDisk(true).build();

            try {
                ImageLoader.getInstance().displayImage(avatarUrl, avatarView, options);
                if (videoCall)
                    ImageLoader.getInstance().displayImage(avatarUrl, smallAvatarView, options);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // One try wraps all receiver setup. If any step throws, the registrations after it in this
        // block are skipped and the error is only printed.
        try {
            IntentFilter iHeadset = new IntentFilter(NotificationAction.HEADSET.key);
            headsetReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // 'plugged' selects the headset case. In video calls the speaker is off while
                    // plugged and on while unplugged; voice calls turn it off when plugged and go
                    // back to the user's speakerOn choice when unplugged.
                    boolean hasMicrophone = intent.getBooleanExtra("plugged", false);
                    if (audioManager != null) {
                        if (videoCall) {
                            audioManager.setSpeakerphoneOn(!hasMicrophone);
                        } else {
                            if (!hasMicrophone) {
                                audioManager.setSpeakerphoneOn(speakerOn);
                            } else {
                                audioManager.setSpeakerphoneOn(false);
                            }
                        }
                    }
                }
            };

            LocalBroadcastManager.getInstance(this).registerReceiver(headsetReceiver, iHeadset);
            // plugReceiver listens for the system headset broadcast, while headsetReceiver above
            // listens for the local HEADSET action.
            IntentFilter iHeadset2 = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            plugReceiver = new HeadsetPlugReceiver();
            registerReceiver(plugReceiver, iHeadset2);

            // Global listener for user-info replies. This is how a call waits for the
            // LIST_USERINFO_BY_USERNAME request sent at the end of onCreate, and each teardown
            // sets it back to null.
            AppState.eventListener = new ActionListener() {
                @Override
                public void onContactResolved(final int contactUserId, final String username) {
                    final int resultCode = 0;
                    // Posted to the handler so the dialog, permission and call-start work runs on
                    // the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Replies for other usernames are ignored, and so is any reply when
                            // either name is null.
                            if (remoteUserId != null && username != null
                                    && remoteUserId.equals(username)) {
                                dismissProgressDialog();
                                if (resultCode == 0) {
                                    // The id from the reply is looked up in ContactIdCache. If the
                                    // cache has no entry, no call starts, and the progress dialog
                                    // has already been dismissed.
                                    AzContact contact = ContactIdCache.Holder.getInstance()
                                            .getContactById(contactUserId);
                                    if (contact != null) {
                                        userId = contact.userId;
                                        // On API 23 and later this is the same check as in
                                        // onCreate: RECORD_AUDIO always, CAMERA only for video. If
                                        // anything is missing it asks with request code 1 and
                                        // returns, and onRequestPermissionsResult resumes through
                                        // checkPendingCall.
                                        if (Build.VERSION.SDK_INT >= 23) {
                                            List<String> permissionsNeeded = new ArrayList<>();
                                            if (ContextCompat.checkSelfPermission(CallFromActivity.this,
                                                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                                permissionsNeeded.add(Manifest.permission.RECORD_AUDIO);

                                            }

                                            if (videoCall) {
                                                if (ContextCompat.checkSelfPermission(CallFromActivity.this,
                                                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                                                    permissionsNeeded.add(Manifest.permission.CAMERA);
                                            }
                                            if (permissionsNeeded.size() > 0) {
                                                String[] permissions = new String[permissionsNeeded.size()];
                                                for (int i = 0; i < permissionsNeeded.size(); i++) {
                                                    permissions[i] = permissionsNeeded.get(i);
                                                }
                                                ActivityCompat.requestPermissions(CallFromActivity.this, permissions, 1);
                                                return;
                                            }
                                        }
                                        startOutgoingCall();
                                    }
                                } else {
                                    // The dialog shows the display name when it has visible
                                    // characters, otherwise the raw username. OK ends the call.
                                    String userInfo = remoteUserId;
                                    if (userName != null && userName.trim().length() > 0) {
                                        userInfo = userName;
                                    }
                                    final OkDialog dlg = new OkDialog(CallFromActivity.this);
                                    dlg.setContent(
                                            getString(R.string.azstack_app_userid_not_registered,
                                                    userInfo, userInfo));
                                    dlg.setOnOkListener(new MessageDialog.ClickCallback() {
                                        @Override
                                        public void onClick() {
                                            finishCall();
                                        }
                                    });
                                    dlg.setCancelable(false);
                                    dlg.show();
                                }
                            }

                        }
                    });
                }
            };

            // Registered now and unregistered in each teardown with the other receivers.
            IntentFilter iDisconnected = new IntentFilter(
                    NotificationAction.DICONNECTED.key);
            disconnectedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(disconnectedReceiver,
                    iDisconnected);

            IntentFilter iConnected = new IntentFilter(
                    NotificationAction.CONNECTED.key);
            connectedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(connectedReceiver, iConnected);

            // Handles the outgoing call's states, fed by local CHANGE_CALL_STATUS broadcasts
            // carrying 'callId' and 'status'. Both extras default to 0 when missing.
            statusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final int callId = intent.getIntExtra("callId", 0);
                    int status = intent.getIntExtra("status", 0);
                    if (VStackClient.getInstance().getCallStatusListener() != null) {
                        VStackClient.getInstance().getCallStatusListener();
                    }
                    // Broadcasts for another call, or those arriving after RtcClient.current was
                    // cleared, are ignored.
                    if (RtcClient.current == null || RtcClient.current.callId != callId) {
                        return;
                    }
                    // Statuses only move forward: any status lower than the stored one is dropped,
                    // except a negative error status that arrives before the call has ended.
                    // A late 180 after 200 therefore cannot restart the ringback, and nothing gets
                    // through once the end button or doWork has raised the status to 700 or 1000.
                    if (status < RtcClient.current.status
                            && (status >= 0 || RtcClient.current.status >= 700)) {
                        return;
                    }

                    // Kept because the 703 branch replies differently to the peer for a call that
                    // was live (200) than for one that was not.
                    final int previousStatus = RtcClient.current.status;
                    RtcClient.current.status = status;
                    // -3 and -2 get their own messages naming the callee. Any other negative
                    // status leaves the status text empty.
                    if (status < 0) {

                        String errorMsg = "";
                        if (status == -3) {
                            errorMsg = getString(R.string.azstack_call_block, userName);
                        } else if (status == -2) {
                            errorMsg = getString(R.string.azstack_call_friend_only, userName);
                        }

                        statusView.setText(errorMsg);
                        if (videoCall)
                            smallStatusView.setText(statusView.getText());

                        // This error path skips onCallEnd and the history report, starts the
                        // BackgroundTask with type -1, and restores audio at once rather than in
                        // the delayed runnable.
                        endButton.setEnabled(false);
                        blackOverlay.setVisibility(View.VISIBLE);
                        blackOverlay.setBackgroundResource(R.color.azstack_ab_bg_black);

                        // The same two-second teardown as the end button, without
                        // restoreAudioState, which already runs below.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AppState.inCall = false;
                                try {
                                    AppState.eventListener = null;
                                    LocalBroadcastManager.getInstance(CallFromActivity.this)
                                            .unregisterReceiver(connectedReceiver);
                                    LocalBroadcastManager.getInstance(CallFromActivity.this)
                                            .unregisterReceiver(disconnectedReceiver);
                                    LocalBroadcastManager.getInstance(CallFromActivity.this)
                                            .unregisterReceiver(statusReceiver);
                                    LocalBroadcastManager.getInstance(CallFromActivity.this)
                                            .unregisterReceiver(headsetReceiver);
                                    unregisterReceiver(plugReceiver);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                finishCall();
                            }
                        }, 2000);
                        if (busyTonePlayer != null && !busyTonePlayer.isPlaying()) {
                            busyTonePlayer.start();
                        }
                        new BackgroundTask(CallFromActivity.this).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, callMessage, (long) 0, -1);
                        restoreAudioState();
                    } else {
                        // 100 shows the calling text and plays no tone yet.
                        if (status == 100) {
                            RtcClient.current.status = 100;
                            statusView.setText(R.string.azstack_calling);
                            if (videoCall)
                                smallStatusView.setText(statusView.getText());
                        } else if (status == 180) {
                            RtcClient.current.status = 180;
                            statusView.setText(R.string.azstack_ringing);
                            if (callListener != null) {
                                VStackClient.getInstance().getCallListener()
                                        .onCallRinging(callId, remoteUserId, status);
                            }
                            if (videoCall)
                                smallStatusView.setText(statusView.getText());
                            if (ringtonePlayer == null) {
                                ringtonePlayer = MediaPlayer.create(CallFromActivity.this,
                                        R.raw.azstack_call_ringing);
                                ringtonePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                ringtonePlayer.setVolume(1, 1);
                                ringtonePlayer.setLooping(true);
                            }
                            if (!ringtonePlayer.isPlaying()) {
                                ringtonePlayer.start();
                            }
                        } else if (status == 200) {
                            // The 'isTimer' extra splits 200 in two. Without it the call is being
                            // set up: starting text, ringback stopped, video preview moved. With
                            // it the call is live and the clock starts.
                            boolean startTimer = intent.getBooleanExtra("isTimer", false);
                            RtcClient.current.status = 200;
                            if (callListener != null) {
                                VStackClient.getInstance().getCallListener()
                                        .onCallAnswer(callId, remoteUserId, status);
                            }
                            // The clock's first tick only posts to the handler. That runnable
                            // cannot run until this receiver returns on the main thread, so it
                            // already sees the lastActiveTime written after scheduling.
                            if (startTimer) {
                                vibrator.vibrate(500);

                                durationTimer = new Timer();
                                durationTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (RtcClient.current != null) {
                                                    statusView.setText(AzStackUtils
                                                            .formatElapsedTime(System.currentTimeMillis(),
                                                                    RtcClient.current.lastActiveTime));

                                                    if (videoCall)
                                                        smallStatusView.setText(statusView.getText());
                                                }
                                            }
                                        });
                                    }
                                };
                                // The first tick runs at once and then every 1000 ms. Each tick
                                // reformats the elapsed time from lastActiveTime.
                                durationTimer.schedule(durationTask, 0, 1000);

                                // Start of talk time. Every end path measures t from here; a call
                                // that never got here reports 0.
                                RtcClient.current.lastActiveTime = System.currentTimeMillis();
                                RtcClient.current.notified = true;
                            } else {
                                statusView.setText(R.string.azstack_starting);
                                if (videoCall)
                                    smallStatusView.setText(statusView.getText());

                                if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                                    ringtonePlayer.stop();
                                    ringtonePlayer.release();
                                    ringtonePlayer = null;
                                }
                                // Video only: swaps the big caller card for the small one and
                                // moves the local preview into an 80 by 120 dp box below the top
                                // bar, with 10 dp margins on all sides.
                                if (videoCall) {
                                    smallAvatarView.setVisibility(View.VISIBLE);
                                    smallNameView.setVisibility(View.VISIBLE);
                                    smallStatusView.setVisibility(View.VISIBLE);

                                    avatarView.setVisibility(View.GONE);
                                    nameView.setVisibility(View.GONE);
                                    statusView.setVisibility(View.GONE);

                                    // The local video is pointed at localRenderer. Setting
                                    // localVideoShown changes how the camera toggle and camera
                                    // switch treat the big view.
                                    RtcClient.setRenderer(localRenderer);
                                    localVideoShown = true;

                                    RelativeLayout.LayoutParams layoutParams =
                                            (RelativeLayout.LayoutParams) smallVideoLayout.getLayoutParams();
                                    layoutParams.width = AzStackUtils
                                            .dpToPx(AppState.appContext, 80);
                                    layoutParams.height = AzStackUtils
                                            .dpToPx(AppState.appContext, 120);
                                    layoutParams.addRule(RelativeLayout.BELOW, R.id.v_top);

                                    int marginRight = AzStackUtils
                                            .dpToPx(AppState.appContext, 10);

                                    layoutParams.setMargins(marginRight, marginRight, marginRight,
                                            marginRight);
                                    smallVideoLayout.setLayoutParams(layoutParams);
                                }
                            }
                        } else if (status == 600) {
                            RtcClient.current.status = 600;
                            statusView.setText(R.string.azstack_call_busy);
                            if (callListener != null) {
                                VStackClient.getInstance().getCallListener()
                                        .onCallEnd(RtcClient.current.callId, remoteUserId,
                                                RtcClient.current.status);
                            }
                            if (videoCall)
                                smallStatusView.setText(statusView.getText());
                            endButton.setEnabled(false);
                            blackOverlay.setVisibility(View.VISIBLE);
                            blackOverlay.setBackgroundResource(R.color.azstack_ab_bg_black);

                            new BackgroundTask(CallFromActivity.this).executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR, callMessage, (long) 0, 3);
                            if (RtcClient.current != null) {
                                Date d = new Date();
                                ChatPacketSender.reportFreeCallHistory(AppState.currentUserId,
                                        RtcClient.current.targetId, RtcClient.current.callId,
                                        (int) 0, d.getTime(), -1);
                            }
                            if (busyTonePlayer != null && !busyTonePlayer.isPlaying()) {
                                busyTonePlayer.start();
                            }
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    restoreAudioState();
                                    AppState.inCall = false;
                                    try {
                                        AppState.eventListener = null;
                                        LocalBroadcastManager.getInstance(CallFromActivity.this)
                                                .unregisterReceiver(connectedReceiver);
                                        LocalBroadcastManager.getInstance(CallFromActivity.this)
                                                .unregisterReceiver(disconnectedReceiver);
                                        LocalBroadcastManager.getInstance(CallFromActivity.this)
                                                .unregisterReceiver(statusReceiver);
                                        LocalBroadcastManager.getInstance(CallFromActivity.this)
                                                .unregisterReceiver(headsetReceiver);
                                        unregisterReceiver(plugReceiver);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    finishCall();
                                }
                            }, 2000);
                            if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                                ringtonePlayer.stop();
                                ringtonePlayer.release();
                                ringtonePlayer = null;
                            }
                        } else if (status == 603) {
                            RtcClient.current.status = 603;
                            statusView.setText(R.string.azstack_reject);
                            if (callListener != null) {
                                VStackClient.getInstance().getCallListener()
                                        .onCallEnd(RtcClient.current.callId, remoteUserId,
                                                RtcClient.current.status);
                            }
                            if (videoCall)
                                smallStatusView.setText(statusView.getText());
                            endButton.setEnabled(false);
                            blackOverlay.setVisibility(View.VISIBLE);
                            blackOverlay.setBackgroundResource(R.color.azstack_ab_bg_black);

                            new BackgroundTask(CallFromActivity.this).executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR, callMessage, (long) 0, 3);
                            if (RtcClient.current != null) {
                                Date d = new Date();
                                ChatPacketSender.reportFreeCallHistory(AppState.currentUserId,
                                        RtcClient.current.targetId, RtcClient.current.callId,
                                        (int) 0, d.getTime(), -1);
                            }
                            if (busyTonePlayer != null && !busyTonePlayer.isPlaying()) {
                                busyTonePlayer.start();
                            }
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    restoreAudioState();
                                    AppState.inCall = false;
                                    try {
                                        AppState.eventListener = null;
                                        LocalBroadcastManager.getInstance(CallFromActivity.this)
                                                .unregisterReceiver(connectedReceiver);
                                        LocalBroadcastManager.getInstance(CallFromActivity.this)
                                                .unregisterReceiver(disconnectedReceiver);
                                        LocalBroadcastManager.getInstance(CallFromActivity.this)
                                                .unregisterReceiver(statusReceiver);
                                        LocalBroadcastManager.getInstance(CallFromActivity.this)
                                                .unregisterReceiver(headsetReceiver);
                                        unregisterReceiver(plugReceiver);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    finishCall();
                                }
                            }, 2000);
                            if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                                ringtonePlayer.stop();
                                ringtonePlayer.release();
                                ringtonePlayer = null;
                            }

                        } else if (status == 700
                                || status == 703) {
                            RtcClient.current.status = 700;
                            statusView.setText(R.string.azstack_call_ended);
                            if (callListener != null) {
                                VStackClient.getInstance().getCallListener()
                                        .onCallEnd(RtcClient.current.callId, remoteUserId,
                                                RtcClient.current.status);
                            }
                            if (videoCall)
                                smallStatusView.setText(statusView.getText());
                            if (status == 703) {
                                statusView.setText(R.string.azstack_call_in_other);
                                if (videoCall)
                                    smallStatusView.setText(statusView.getText());
                                // The reply depends on the status before this broadcast: 700 if
                                // the call had been live at 200, otherwise 603.
                                if (previousStatus == 200) {
                                    ChatPacketSender.sendWebrtcCallStatus(RtcClient.current.targetId,
                                            RtcClient.current.callId, 700);
                                } else {
                                    ChatPacketSender.sendWebrtcCallStatus(RtcClient.current.targetId,
                                            RtcClient.current.callId, 603);
                                }
                            }
                            endButton.setEnabled(false);
                            blackOverlay.setVisibility(View.VISIBLE);
                            blackOverlay.setBackgroundResource(R.color.azstack_ab_bg_black);
                            if (busyTonePlayer != null && !busyTonePlayer.isPlaying()) {
                                busyTonePlayer.start();
                            }
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    restoreAudioState();
                                    AppState.inCall = false;
                                    try {
                                        AppState.eventListener = null;
                                        LocalBroadcastManager.getInstance(CallFromActivity.this)
                                                .unregisterReceiver(connectedReceiver);
                                        LocalBroadcastManager.getInstance(CallFromActivity.this)
                                                .unregisterReceiver(disconnectedReceiver);
                                        LocalBroadcastManager.getInstance(CallFromActivity.this)
                                                .unregisterReceiver(statusReceiver);
                                        LocalBroadcastManager.getInstance(CallFromActivity.this)
                                                .unregisterReceiver(headsetReceiver);
                                        unregisterReceiver(plugReceiver);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    finishCall();
                                }
                            }, 2000);
                            // Talk time is measured as in the end button and stays 0 for a call
                            // that never became live.
                            long t = 0;
                            if (RtcClient.current.lastActiveTime > 0) {
                                t = System.currentTimeMillis() - RtcClient.current.lastActiveTime;
                            }
                            new BackgroundTask(CallFromActivity.this).executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR, callMessage, t, 3);
                            if (RtcClient.current != null) {

                                Date d = new Date();
                                ChatPacketSender.reportFreeCallHistory(AppState.currentUserId,
                                        RtcClient.current.targetId, RtcClient.current.callId,
                                        (int) t, d.getTime(), 1);
                            }
                            if (durationTimer != null) {
                                durationTimer.cancel();
                            }
                            if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                                ringtonePlayer.stop();
                                ringtonePlayer.release();
                                ringtonePlayer = null;
                            }
                        } else if (status == 704) {
                            statusView.setText(R.string.azstack_call_ended);
                            if (videoCall)
                                smallStatusView.setText(statusView.getText());
                            if (RtcClient.current.status == 200) {
                                RtcClient.current.status = 700;
                                ChatPacketSender.sendWebrtcCallStatus(RtcClient.current.targetId,
                                        RtcClient.current.callId, 700);
                            }
                            if (callListener != null) {
                                VStackClient.getInstance().getCallListener()
                                        .onCallEnd(RtcClient.current.callId, remoteUserId,
                                                RtcClient.current.status);
                            }

                            // Back and outside touches cannot dismiss it. OK restores audio and
                            // finishes the activity.
                            OkDialog dlg = new OkDialog(CallFromActivity.this,
                                    getString(R.string.azstack_time_limited));
                            dlg.setOnOkListener(new MessageDialog.ClickCallback() {
                                @Override
                                public void onClick() {
                                    restoreAudioState();
                                    finish();
                                }
                            });
                            dlg.setCanceledOnTouchOutside(false);
                            dlg.setCancelable(false);
                            dlg.show();

                            endButton.setEnabled(false);
                            blackOverlay.setVisibility(View.VISIBLE);
                            blackOverlay.setBackgroundResource(R.color.azstack_ab_bg_black);
                            if (busyTonePlayer != null && !busyTonePlayer.isPlaying()) {
                                busyTonePlayer.start();
                            }
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    restoreAudioState();
                                    AppState.inCall = false;
                                    try {
                                        AppState.eventListener = null;
                                        LocalBroadcastManager.getInstance(CallFromActivity.this)
                                                .unregisterReceiver(connectedReceiver);
                                        LocalBroadcastManager.getInstance(CallFromActivity.this)
                                                .unregisterReceiver(disconnectedReceiver);
                                        LocalBroadcastManager.getInstance(CallFromActivity.this)
                                                .unregisterReceiver(statusReceiver);
                                        LocalBroadcastManager.getInstance(CallFromActivity.this)
                                                .unregisterReceiver(headsetReceiver);
                                        unregisterReceiver(plugReceiver);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // release the call but leave the screen open; the dialog closes it
                                    if (RtcClient.current != null
                                            && RtcClient.current.callId == CallFromActivity.this.callId) {
                                        RtcClient.current = null;
                                    }
                                    if (PeerSession.getInstance().started) {
                                        RtcClient.stop();
                                    }
                                    if (durationTimer != null) {
                                        durationTimer.cancel();
                                    }
                                    if (timeoutTimer != null) {
                                        timeoutTimer.cancel();
                                    }
                                    AppState.inCall = false;
                                }
                            }, 2000);
                            // Talk time is measured from lastActiveTime, as in the other end
                            // paths.
                            long t = 0;
                            if (RtcClient.current.lastActiveTime > 0) {
                                t = System.currentTimeMillis() - RtcClient.current.lastActiveTime;
                            }
                            new BackgroundTask(CallFromActivity.this).executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR, callMessage, t, 3);
                            if (RtcClient.current != null) {
                                Date d = new Date();
                                ChatPacketSender.reportFreeCallHistory(AppState.currentUserId,
                                        RtcClient.current.targetId, RtcClient.current.callId,
                                        (int) t, d.getTime(), 1);
                            }
                            if (durationTimer != null) {
                                durationTimer.cancel();
                            }
                            if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                                ringtonePlayer.stop();
                                ringtonePlayer.release();
                                ringtonePlayer = null;
                            }
                        }
                    }
                }
            };
            // statusReceiver is registered last, only after every other receiver and the event
            // listener were set up without an exception.
            LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter(
                    NotificationAction.CHANGE_CALL_STATUS.key));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Follows the phone's call state through CallPhoneStateListener. onDestroy turns it off
        // with LISTEN_NONE.
        phoneStateListener = new CallPhoneStateListener();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // userId is still 0 here, so the first lookup is by id 0 and then the username lookup is
        // tried. A hit fills userId and replaces remoteUserId with contact.remark.
        contact = ContactIdCache.Holder.getInstance().getContactById(userId);
        if (contact == null) {
            contact = ContactIdCache.Holder.getInstance().getContactByAppUserId(remoteUserId);
        }
        if (contact != null) {
            userId = contact.userId;
            remoteUserId = contact.remark;
        }
        // Known callee: on API 23 and later, missing permissions are requested and onCreate
        // returns early, leaving checkPendingCall to onRequestPermissionsResult.
        if (userId > 0 && remoteUserId != null) {
            if (Build.VERSION.SDK_INT >= 23) {
                List<String> permissionsNeeded = new ArrayList<>();

                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
                }

                if (videoCall) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                        permissionsNeeded.add(Manifest.permission.CAMERA);
                }
                if (permissionsNeeded.size() > 0) {
                    String[] permissions = new String[permissionsNeeded.size()];
                    for (int j = 0; j < permissionsNeeded.size(); j++) {
                        permissions[j] = permissionsNeeded.get(j);
                    }
                    ActivityCompat.requestPermissions(this, permissions, 1);
                    return;
                }
            }
        } else {
            // Unknown callee: a cancellable wait dialog is shown while the server is asked for the
            // user. The reply comes back through AppState.eventListener.
            showProgressDialog(getString(R.string.azstack_waiting_for_get_user_info));
            progressDialog.setCancelable(true);
            if (contact == null) {
                // cache a placeholder contact until the server sends the user info
                contact = new AzContact();
                // The placeholder is cached by username when there is one, otherwise by id. With
                // neither, it is not cached at all.
                if (remoteUserId != null) {
                    contact.remark = remoteUserId;
                    ContactCache.Holder.getInstance().addContact(contact);
                } else if (userId > 0) {
                    contact.userId = userId;
                    ContactIdCache.Holder.getInstance().cacheById(contact);
                }
            }
            // userName goes into setPinyin and avatarUrl into displayName. startOutgoingCall later
            // reads getPinyin back as the message's remoteUrl.
            contact.setPinyin(userName);
            contact.displayName = avatarUrl;
            if (remoteUserId != null) {
                // The request asks by username only, with purpose 1, the app id and a one-element
                // username list. Without a username nothing is sent.
                Packet re4 = new Packet(PacketType.LIST_USERINFO_BY_USERNAME);
                re4.put("purpose", 1);
                re4.put("appId", VStackClient.getAppId());
                JSONArray array = new JSONArray();
                array.put(remoteUserId);
                re4.put("usernameList", array);
                PacketSender.getInstance().send(re4);
            }
        }
        // Reached after both branches unless a permission request returned early. In the waiting
        // branch the call cannot start here, because userId or remoteUserId is still missing.
        checkPendingCall();
    }

    /**
     * Shared resume point for onCreate and the permission result. The second check passes the
     * current call's retryCount as the status value to BroadcastSender.sendCallStatus for its
     * callId.
     */
    private void checkPendingCall() {
        if (userId > 0 && remoteUserId != null) {
            startOutgoingCall();
        }
        if (RtcClient.current != null && RtcClient.current.retryCount > 0) {
            BroadcastSender.sendCallStatus(RtcClient.current.callId,
                    RtcClient.current.retryCount);
        }
    }

    /**
     * Releases the players, the phone-state listener, renderers, EGL bases and the sensor
     * listener, then asks PacketSender to reconnect.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the ringback only if it is still playing. The busy tone is released whenever it
        // still exists.
        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
            ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        if (busyTonePlayer != null) {
            busyTonePlayer.release();
            busyTonePlayer = null;
        }
        if (phoneStateListener != null) {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                    .listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (localRenderer != null) {
            localRenderer.release();
        }
        if (remoteRenderer != null) {
            remoteRenderer.release();
        }
        if (localEglBase != null) {
            localEglBase.release();
        }
        if (remoteEglBase != null) {
            remoteEglBase.release();
        }
        // Unregisters this listener from every sensor, which covers the proximity registration
        // made in onCreate.
        sensorManager.unregisterListener(this);
        PacketSender.getInstance().reconnect();
    }

    /**
     * Writes the three strings that onCreate reads back when there are no extras. The 'hasVideo'
     * and 'duration' keys it also reads then fall back to false and 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("azStackUserId", remoteUserId);
        outState.putString("name", userName);
        outState.putString("avatar", avatarUrl);
    }

    /**
     * The back key does nothing, so the end button or a status change is what leaves the screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Last step of most end paths. RtcClient.current is cleared only while it still belongs to
     * this call, so a newer call's state survives; the peer session is stopped only if it was
     * started.
     */
    public final void finishCall() {
        if (RtcClient.current != null && RtcClient.current.callId == callId) {
            RtcClient.current = null;
        }
        if (PeerSession.getInstance().started) {
            RtcClient.stop();
        }
        if (durationTimer != null) {
            durationTimer.cancel();
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        AppState.inCall = false;
        // Runs again even after a teardown already restored audio. It writes the same saved values
        // and abandons the same listener's focus again.
        restoreAudioState();

        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu and home key events are consumed. Everything else gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // ok is true only when at least one result came back and every one is granted. An empty
        // result array counts as denied and ends the call.
        boolean ok = false;
        if (grantResults.length > 0) {
            ok = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    ok = false;
                    break;
                }
            }
        }
        // Only request code 1 is used, both in onCreate and in onContactResolved. A grant resumes
        // through checkPendingCall.
        switch (requestCode) {
            case 1:
                if (!ok) {
                    finishCall();
                } else {
                    checkPendingCall();
                }
                break;
        }
    }

    /**
     * Puts back the speaker and mute state saved in onCreate and gives up the audio focus
     * requested there.
     */
    final void restoreAudioState() {
        audioManager.setSpeakerphoneOn(speakerphoneWasOn);

        audioManager.setMicrophoneMute(micWasMuted);

        audioManager.abandonAudioFocus(audioFocusListener);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // The first value is read as distance. Exactly 0 makes the window fullscreen and covers
        // the UI with blackOverlay; any other value undoes both.
        if (sensorEvent.values[0] == 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            blackOverlay.setVisibility(View.VISIBLE);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            blackOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Empty Worker hook; the work happens in doWork.
     */
    @Override
    public void start() {
    }

    /**
     * Finalises the call from the three values every BackgroundTask here is given: the message, a
     * duration in ms and a type. It relies on startOutgoingCall having set conversation.
     */
    @Override
    public void doWork(Object... params) {
        IMMessage message = (IMMessage) params[0];
        long t = (Long) params[1];
        int messageType = (Integer) params[2];

        if (callListener != null) {
            VStackClient.getInstance().getCallListener()
                    .onCallDuration(RtcClient.current.callId, remoteUserId, t);
        }
        // 1000 is above every status the receiver handles, so after this every non-negative
        // broadcast for this call is dropped.
        if (RtcClient.current != null) {
            RtcClient.current.status = 1000;
        }
        // The formatted duration replaces the initial 00:00 content, and the type number goes into
        // message.duration.
        String content = AzStackUtils.formatDuration(t);
        message.content = content;
        message.duration = messageType;
        AppState.messageDao.updateMessage(message);

        // The same type number goes into conversation.count. Messages and the conversation with
        // this userId are then marked read before the conversation is saved.
        conversation.count = messageType;
        AppState.messageDao.markMessagesReadWithUser(userId);
        AppState.messageDao.markConversationRead(userId, 1);
        AppState.messageDao.updateConversation(conversation);

        // Broadcasts the finished message so other screens can refresh it.
        BroadcastSender.sendMakeCallDone(message);
    }

    @Override
    public void end(Object[] resultParams) {
    }

    /**
     * Created in startOutgoingCall and handed to every BackgroundTask. On paths that run before a
     * call starts it is still null.
     */
    IMMessage callMessage;
    private Conversation conversation;

    /**
     * Arms the answer timeout, records the outgoing call message and conversation, publishes a new
     * CallState in RtcClient.current and, if no peer session runs, starts the RTC session with its
     * signaling callbacks.
     */
    final void startOutgoingCall() {
        final long startTime = System.currentTimeMillis();
        timeoutTimer = new Timer();
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                // Checked every second; after 60 000 ms a call still below status 200 times out.
                // Example: started at 0, ticks at 0 to 60 000 pass, and the one at 61 000 fires.
                // An answered call keeps ticking harmlessly until a teardown cancels it.
                if (System.currentTimeMillis() - startTime
                        > 60000L) {
                    // handle time out
                    if (RtcClient.current != null
                            && RtcClient.current.status < 200) {
                        // Cancelled from its own task so the timeout fires only once. The UI work
                        // is posted because this runs on the Timer thread.
                        timeoutTimer.cancel();
                        handler.post(new Runnable() {
                            public void run() {
                                endButton.setEnabled(false);
                                statusView.setText(R.string.azstack_call_time_out);
                                if (videoCall)
                                    smallStatusView.setText(statusView.getText());

                                blackOverlay.setVisibility(View.VISIBLE);
                                blackOverlay.setBackgroundResource(
                                        R.color.azstack_ab_bg_black);
                            }
                        });

                        // After two seconds: restores audio, unregisters the receivers, reports
                        // onCallEnd with the current status (below 200) and the history with zero
                        // duration and -1, then calls finishCall.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AppState.inCall = false;
                                restoreAudioState();
                                try {
                                    AppState.eventListener = null;
                                    LocalBroadcastManager.getInstance(CallFromActivity.this)
                                            .unregisterReceiver(connectedReceiver);
                                    LocalBroadcastManager.getInstance(CallFromActivity.this)
                                            .unregisterReceiver(disconnectedReceiver);
                                    LocalBroadcastManager.getInstance(CallFromActivity.this)
                                            .unregisterReceiver(statusReceiver);
                                    LocalBroadcastManager.getInstance(CallFromActivity.this)
                                            .unregisterReceiver(headsetReceiver);
                                    unregisterReceiver(plugReceiver);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (callListener != null) {
                                    VStackClient.getInstance().getCallListener()
                                            .onCallEnd(RtcClient.current.callId, remoteUserId,
                                                    RtcClient.current.status);
                                }

                                if (RtcClient.current != null) {
                                    Date d = new Date();
                                    ChatPacketSender.reportFreeCallHistory(
                                            AppState.currentUserId,
                                            RtcClient.current.targetId, RtcClient.current.callId,
                                            (int) 0, d.getTime(), -1);
                                }
                                finishCall();
                            }
                        }, 2000);
                        if (busyTonePlayer != null && !busyTonePlayer.isPlaying()) {
                            busyTonePlayer.start();
                        }
                        // Runs the BackgroundTask with zero duration and type 3, as the busy and
                        // reject paths do.
                        new BackgroundTask(CallFromActivity.this).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, callMessage, (long) 0, 3);
                    }
                }
            }
        };
        timeoutTimer.schedule(timeoutTask, 0, 1000);

        // The same time string becomes the message's time text, the conversation draft and the
        // source of its date remark.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        Date d = new Date();
        String time = f.format(d);

        int tempUserId = AppState.currentUserId;
        // Content starts as 00:00, and doWork replaces it with the formatted duration.
        callMessage = new IMMessage(tempUserId, userId,
                "00:00", time, 17, 1);
        if (contact != null) {
            callMessage.remoteUrl = contact.getPinyin();
        } else {
            callMessage.remoteUrl = userName;
        }
        // One counter feeds the message sequence, the conversation's top and the callId set below:
        // with localMessageId at 41, all three become 42.
        callMessage.sequence = ++AppState.localMessageId;
        callMessage.setState(1);
        callMessage.duration = 2;
        callMessage.mimeType = DateHelper.formatHourMinute(d);
        callMessage.time = d.getTime();

        // The row id returned by insertMessage is kept on the message as messageId.
        int rowId = AppState.messageDao.insertMessage(callMessage);
        callMessage.messageId = rowId;
        boolean exists = false;
        // An existing conversation with this peer is updated in place. Otherwise a new one is
        // inserted and the returned id is stored in conversation.type.
        conversation = AppState.messageDao
                .getConversation(userId, 1);
        if (conversation != null) {
            exists = true;
        } else {
            conversation = new Conversation();
        }
        conversation.peerId = userId;
        conversation.lastContent = getString(R.string.azstack_outgoing_call);
        conversation.draft = time;
        conversation.top = callMessage.sequence;
        conversation.status = 1;
        // The conversation's icon and title fields take userName and avatarUrl below.
        conversation.unread = 17;
        conversation.unreadCount = 1;
        if (AppState.appContext != null) {
            conversation.remark = AzStackUtils.formatConversationDate(time, AppState.appContext);
        }

        conversation.icon = userName;
        conversation.title = avatarUrl;

        if (exists) {
            AppState.messageDao.updateConversation(conversation);
        } else {
            int convoId = AppState.messageDao.insertConversation(conversation);
            conversation.type = convoId;
        }

        // finishCall and the 704 teardown compare RtcClient.current.callId against this field.
        callId = AppState.localMessageId;
        // Replaces any earlier call state. Status 0 lets statusReceiver accept any first
        // non-negative status, and lastActiveTime 0 keeps the measured talk time at 0 until the
        // call goes live.
        RtcClient.current = new CallState();
        // mode is the caller's own id, which makes onSessionDescription send the first description
        // as an invite.
        RtcClient.current.mode = AppState.currentUserId;
        RtcClient.current.kind = userId;
        RtcClient.current.targetId = userId;
        RtcClient.current.callId = callId;
        RtcClient.current.status = 0;
        RtcClient.current.lastActiveTime = 0;
        RtcClient.current.timestamp = callDuration;
        new SignalForwarder();

        // RtcClient.start runs only when no peer session has been started yet.
        if (!PeerSession.getInstance().started) {
            // After the listener come true, the video flag, the local renderer and both EGL
            // contexts. For a voice call the renderer and contexts are null.
            RtcClient.start(AppState.appContext,
                    new SignalListener() {
                        @Override
                        public void onSessionDescription(JSONObject sdp) {
                            if (RtcClient.current != null) {
                                // With useSignaling the description goes out through the callout
                                // channel. Otherwise, while mode still equals currentUserId,
                                // it goes as the invite carrying videoCall and callDuration; in
                                // any other case it goes as call data of type 1.
                                if (RtcClient.current.useSignaling) {
                                    ChatPacketSender.sendCalloutWebrtcInfo(sdp);
                                } else {
                                    if (RtcClient.current.mode == AppState.currentUserId) {
                                        ChatPacketSender.sendWebrtcCallInvite(
                                                RtcClient.current.targetId,
                                                RtcClient.current.callId, sdp, videoCall,
                                                callDuration);
                                    } else {
                                        ChatPacketSender.sendWebrtcCallData(RtcClient.current.targetId,
                                                RtcClient.current.callId, 1, sdp);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onIceCandidate(JSONObject candidate) {
                            if (RtcClient.current != null) {
                                if (RtcClient.current.useSignaling) {
                                    try {
                                        candidate.put("candidate", candidate.getString("sdp"));
                                        candidate.remove("sdp");
                                        ChatPacketSender.sendCalloutWebrtcInfoType2(candidate);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    ChatPacketSender.sendWebrtcCallData(RtcClient.current.targetId, RtcClient.current.callId,
                                            2, candidate);
                                }
                            }
                        }

                        @Override
                        public void onRemoteStream(final MediaStream stream) {
                            AzStackUtils.prepare();

                            if (stream.videoTracks.size() != 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        remoteRenderer.setMirror(false);
                                        VideoRenderer renderer = new VideoRenderer(remoteRenderer);
                                        VideoTrack videoTrack = stream.videoTracks.get(0);
                                        videoTrack.addRenderer(renderer);
                                        videoTrack.setEnabled(true);
                                    }
                                });
                            }
                        }
                    }, true, videoCall, localRenderer, localEglContext, remoteEglContext);

            // Wires the video-only controls once RtcClient.start has run: the camera switch, the
            // first auto-hide countdown and the tap on the remote view.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (videoCall) {
                        if (switchCameraButton != null) {
                            switchCameraButton.setVisibility(View.VISIBLE);

                            switchCameraButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The button is hidden while the switch runs so a second tap
                                    // cannot start another switch. It reappears in the done callback
                                    // (with the matching icon) or the error callback.
                                    switchCameraButton.setVisibility(View.GONE);
                                    // On success both renderers' mirroring follows the flag the
                                    // capturer reports. usingBackCamera and the icon flip on the
                                    // UI thread.
                                    RtcClient.switchCamera2(new CameraVideoCapturer.CameraSwitchHandler() {
                                        @Override
                                        public void onCameraSwitchDone(boolean b) {
                                            localRenderer.setMirror(b);
                                            // While the big view still shows the local camera, it
                                            // is mirrored the same way as the small one.
                                            if (!localVideoShown)
                                                remoteRenderer.setMirror(b);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    usingBackCamera = !usingBackCamera;

                                                    if (usingBackCamera) {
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
                                    }
                                    );
                                }
                            });

                            // Starts the first four-second countdown, so the bars slide out
                            // shortly after the call screen is set up.
                            if (hideBarsTimer != null) {
                                hideBarsTimer.cancel();
                            }

                            hideBarsTimer = new HideBarsTimer(CallFromActivity.this);
                            hideBarsTimer.start();

                            // A tap on the remote video does what a tap on blackOverlay does: it
                            // shows hidden bars and restarts the countdown.
                            remoteRenderer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (barsHidden) {
                                        if (topBar != null && bottomBar != null) {
                                            topBar.setVisibility(View.VISIBLE);
                                            bottomBar.setVisibility(View.VISIBLE);
                                            Animation translationAnimation =
                                                    AnimationUtils.loadAnimation(
                                                            CallFromActivity.this,
                                                            R.anim.azstack_slide_open_from_top);
                                            topBar.startAnimation(translationAnimation);

                                            translationAnimation =
                                                    AnimationUtils.loadAnimation(
                                                            CallFromActivity.this,
                                                            R.anim.azstack_slide_open_from_bottom);
                                            bottomBar.startAnimation(translationAnimation);
                                        }
                                        barsHidden = false;
                                    }
                                    if (hideBarsTimer != null) {
                                        hideBarsTimer.cancel();
                                    }

                                    hideBarsTimer = new HideBarsTimer(
                                            CallFromActivity.this);
                                    hideBarsTimer.start();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Set by HideBarsTimer when the bars slide out and cleared by the two tap handlers, which read
     * it to decide whether to slide the bars back in.
     */
    boolean barsHidden = false;
}

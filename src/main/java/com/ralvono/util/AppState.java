/*
 * Holds shared mutable values as public static fields that any class can read or write with no
 * locking. Values with initializers are set once when the class loads. Handles declared without
 * one, such as appContext, prefs, messageDao and contactDao, stay null until other code assigns
 * them. ServerList reads useSecurePort when it builds its server list.
 */
package com.ralvono.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Vibrator;

import com.ralvono.cache.ChatPacketSender;
import com.ralvono.database.dao.MessageDatabase;
import com.ralvono.database.dao.UserDatabase;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.ShareItem;
import com.ralvono.listener.ActionListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AppState {
	public static String currentUsername;
	/**
	 * The own user id, set at login.
	 */
	public static int currentUserId;
	public static int badgeCount = 0;
	public static int callState = 0;
	public static int callDuration = 0;
	public static int callRetries = 0;
	public static int sortMode = 1;
	public static boolean soundEnabled = true;
	public static int cursorPosition = 0;
	/**
	 * Created once when the class loads and never replaced here, so all callers share one HashMap,
	 * which has no locking of its own.
	 */
	public static Map<Integer, List<AzContact>> contactsByLetter = new HashMap<Integer, List<AzContact>>();
	public static boolean isSyncing = false;
	public static boolean inCall = false;
	public static boolean isTyping = false;
	public static int appStatus;
	public static ActionListener eventListener;
	public static ChatPacketSender sessionManager;
	public static String lastMessageId = "";
	public static boolean isMuted = false;
	public static int activeChatId = -1;
	public static boolean isNotifying = false;
	public static boolean isRefreshing = false;
	public static boolean conversationChanged = false;
	public static int pageIndex = 0;
	public static boolean stickersChanged = false;
	/**
	 * Read by ServerList whenever it fills its port list: true picks 8689 and false picks 8688.
	 * Changing it affects only lists built afterwards.
	 */
	public static boolean useSecurePort = true;
	public static int reconnectCount = 0;
	public static int openChatId = 0;
	public static int openChatType = 0;
	public static Map<String, Integer> idByName = new HashMap<String, Integer>();
	public static ShareItem shareItem;
	public static Context appContext;
	public static SharedPreferences prefs;
	public static boolean isDebug = false;
	public static String deviceToken = "";
	public static boolean isForeground = false;
	public static boolean chatScreenVisible = false;
	public static boolean isConnected = false;
	public static MessageDatabase messageDao;
	public static UserDatabase contactDao;
	public static SoundPool soundPoolEffects;
	public static SoundPool soundPoolAlerts;
	public static MediaPlayer mediaPlayer;
	public static int loadedCount;
	public static int halfScreenWidth = 0;
	public static int soundIdSend = 0;
	public static int soundIdAlert = 0;
	public static int halfScreenHeight;
	public static int readTimeout;
	public static int maxRetries;
	public static int retryDelay;
	public static int retryCount;
	public static int photoSize = 0;
	public static int rtspPort = 554;
	public static int httpPort = 80;
	public static Vibrator vibrator;
	public static int lastVibrateTime;
	public static int messageMaxWidth;
	public static Point screenSize;
	public static Handler uiHandler;
	// seconds elapsed since a fixed reference time, taken when the class is loaded
	public static int localMessageId = (int) (System.currentTimeMillis() / 1000L) - 1394583259;
	/**
	 * Computed separately from localMessageId, so the two start equal or one second apart if the
	 * clock ticks between the two initializers.
	 */
	public static int sessionStartOffsetCopy = (int) (System.currentTimeMillis() / 1000L) - 1394583259;
	public static int pendingCount;
	public static int unreadCount;
}

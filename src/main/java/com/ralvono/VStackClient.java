/*
 * Acts as the single entry point of a chat and calling client on Android: a static singleton built
 * by newInstance keeps the app identity and account strings in static fields, and keeps one
 * listener per event kind in instance fields that other code reads back through the getters to
 * deliver events. Connecting runs on a worker thread that picks a random server from ServerList
 * and hands the socket to SessionManager; authenticate and answerAuthenticationChallenge then move
 * the session from the first connection to the main one. Outgoing messages all pass through
 * sendMessage, which stores the message and its conversation locally and then picks a transport by
 * message kind. Lookups of unknown users go out as LIST_USERINFO_BY_USERNAME packets whose replies
 * return through getUserInfoComplete, keyed by a purpose number. Local history is read straight
 * from the message database with paged SQL, and push bundles become reports and notifications in
 * showNotification and onReceiveGcmMessage.
 */
package com.ralvono;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.ralvono.activity.CallFromActivity;
import com.ralvono.activity.ChatActivity;
import com.ralvono.activity.ChatGroupActivity;
import com.ralvono.activity.ChatRoomListActivity;
import com.ralvono.activity.ConversationActivity;
import com.ralvono.activity.GroupInfoActivity;
import com.ralvono.activity.GroupListActivity;
import com.ralvono.activity.PublicGroupListActivity;
import com.ralvono.activity.RecentActivity;
import com.ralvono.activity.SelectContactChatGroupActivity;
import com.ralvono.activity.SelectContactChatGroupFragmentActivity;
import com.ralvono.activity.SelectContactPageActivity;
import com.ralvono.cache.ChatPacketSender;
import com.ralvono.cache.FileUploadTask;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.cache.MessageCache;
import com.ralvono.cache.RoomInfoCache;
import com.ralvono.cache.TaskCache;
import com.ralvono.database.dao.MessageDatabase;
import com.ralvono.database.dao.UserDatabase;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.database.model.StackEntry;
import com.ralvono.database.model.SyncRecord;
import com.ralvono.exception.VStackException;
import com.ralvono.text.NameFormatter;
import com.ralvono.listener.CallStatusListener;
import com.ralvono.listener.CallVisitorListener;
import com.ralvono.listener.ChargingListener;
import com.ralvono.listener.ClickNotifyListener;
import com.ralvono.listener.ConversationLiveSupportListener;
import com.ralvono.listener.EndSupportListener;
import com.ralvono.listener.VStackAppStatusListener;
import com.ralvono.listener.VStackAuthenticateListener;
import com.ralvono.listener.VStackBlockListListener;
import com.ralvono.listener.VStackBlockTypeListener;
import com.ralvono.listener.VStackBlockUserListener;
import com.ralvono.listener.VStackCallListener;
import com.ralvono.listener.VStackChangePasswordListener;
import com.ralvono.listener.VStackChargingGetBalanceListener;
import com.ralvono.listener.VStackChatBackListener;
import com.ralvono.listener.VStackConnectListener;
import com.ralvono.listener.VStackConversationListener;
import com.ralvono.listener.VStackCountNotifyListener;
import com.ralvono.listener.VStackGroupListener;
import com.ralvono.listener.VStackKeyboardRecentListener;
import com.ralvono.listener.VStackMakeChatGroupListener;
import com.ralvono.listener.VStackMessageListener;
import com.ralvono.listener.VStackReportSentMessageListener;
import com.ralvono.listener.VStackSyncConversationListener;
import com.ralvono.listener.VStackSyncMessageListener;
import com.ralvono.listener.VStackTopUpListener;
import com.ralvono.listener.VStackUserListener;
import com.ralvono.listener.VStackUserPageListener;
import com.ralvono.net.connection.ClientHandler;
import com.ralvono.net.connection.MasterServerHandler;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.net.connection.SessionManager;
import com.ralvono.chat.sync.ConversationListSyncHandler;
import com.ralvono.chat.sync.MessageSyncHandler;
import com.ralvono.message.handler.IncomingTextHandler;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.push.PushNotifier;
import com.ralvono.service.BroadcastSender;
import com.ralvono.service.NotificationHelper;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ralvono.util.AppImageLoader;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.ContactGroup;
import com.ralvono.util.DateHelper;
import com.ralvono.util.PreferenceUtil;
import com.ralvono.util.ServerList;
import com.ralvono.util.UserInfoRequests;
import com.ralvono.util.UserInfoWaitQueue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VStackClient {

	///////////////////////
	// Static Properties //
	///////////////////////
	private static String appName = "MyApp" ;
	/**
	 * The one client built by initialize; getInstance returns null until newInstance has run once,
	 * and every later newInstance call returns this same object.
	 */
	private static VStackClient azStackClient;
	/**
	 * The app and account values are static, so they outlive the instance and are read through
	 * static getters; connect and setAzStackAccount overwrite the user ones, and
	 * connectIfDiconnect reloads them from preferences.
	 */
	private static String mPublicKey;
	private static String mAppId;
	private static String mUserCredentials;
	private static String fullName;
	private static String azStackUserId;
	private static String mAppToken;
	/**
	 * Set only by the first newInstance call that takes options, or later through setOptions;
	 * while it is null, getGCMSenderId falls back to preferences.
	 */
	private static VStackOptions mOptions;
	/*
	 * tinh trang connect server
	 */
	private boolean isConnected;
	/*
	 * tinh trang xac thuc
	 */
	private boolean isAuthenticated;
	/*
	 * Cac su kien connect server
	 */
	private VStackConnectListener connectListener;
	/*
	 * nghe su kien users khi thay doi
	 */
	private VStackUserListener userListener;
	/*
	 * Page user
	 */
	private VStackUserPageListener userPageListener;
	/*
	 * nghe su kien khi thay doi
	 */
	private VStackGroupListener groupListener;
	/*
	 * nhan su kien khi call
	 */
	private CallStatusListener azStackCallListener;
	/**
	 * Each listener field holds at most one listener: registering again replaces the previous one,
	 * and the matching getter hands it to the code that raises the event.
	 */
	private ClickNotifyListener azStackClickNotifyARPUListener;
	private ChargingListener azStackChargingMobiGoListener;
	private EndSupportListener azStackEndSupportListenner;
	private CallVisitorListener azStackCallVisitorListenner;
	private ConversationLiveSupportListener azStackConversationLiveSupportListener;
	/*
	 * Kiem tra so du
	 */
	private VStackChargingGetBalanceListener chargingGetBalanceListener;
	private VStackChatBackListener chatBackListener;
	/*
	 * Kiem tra trang thai app
	 */
	private VStackAppStatusListener appStatusListener;
	/*
	 * tinh trang dang nhap
	 */
	private VStackAuthenticateListener authenticateListener;
	/*
	 * nghe su kien thong tin cuoc goi
	 */
	private VStackCallListener vStackCallListener;
	/*
	 * cap nhap tat ca thuoc tinh khi co su thay doi
	 */
	private VStackConversationListener azStackConversationListener;
	private VStackMakeChatGroupListener azStackMakeChatGroupListener;
	private VStackMessageListener azStackMessageListener;
	private VStackSyncConversationListener azStackSyncConversationListener;
	private VStackSyncMessageListener azStackSyncMessageListener;
	private VStackReportSentMessageListener azStackReportSentMessageListener;
	private VStackCountNotifyListener azStackCountNotifyListener;
	private VStackChangePasswordListener azStackChangePasswordListener;
	
	/**
	 * Only stored and returned through isEnableNotifyGroupEven and its setter; nothing in this
	 * class acts on it.
	 */
	private boolean isEnableNotifyGroupEven = false;
	/**
	 * These four listeners are public fields and are also set by registerTopUpListener,
	 * setBlockUser, getBlockType and getListBock; getUserInfoComplete reads the block ones when a
	 * deferred user lookup comes back.
	 */
	public VStackTopUpListener azStackTopUpListener;
	public VStackBlockUserListener azStackBlockUserListener;
	public VStackBlockTypeListener azStackBlockTypeListener;
	public VStackBlockListListener azStackBlockListListener;
	/**
	 * The isBlock choice from the latest setBlockUser call, kept so that getUserInfoComplete can
	 * repeat the request with the same choice after the user's id has been fetched. A newer call
	 * overwrites it.
	 */
	private boolean pendingBlock;

	/**
	 * Public and set by registerRecentListener; this class itself never calls it.
	 */
	public VStackKeyboardRecentListener azStackKeyboardRecentListener;

	public static String getAppId() {
		return mAppId;
	}

	public static String getPublicKey() {
		return mPublicKey;
	}

	public static String getUserCredentials() {
		return mUserCredentials;
	}

	public static String getFullName() {
		return fullName;
	}

	public static void setFullName(String fullName) {
		VStackClient.fullName = fullName;
	}

	public static String getAzStackUserId() {
		return azStackUserId;
	}

	public static void setAzStackUserId(String azStackUserId) {
		VStackClient.azStackUserId = azStackUserId;
	}

	public VStackConnectListener getConnectListener() {
		return connectListener;
	}

	public void registerConnectionListenter(
			VStackConnectListener connectListener) {
		this.connectListener = connectListener;
	}


	
	public void registerGroupListener(VStackGroupListener groupListener) {
		this.groupListener = groupListener;
	}
	
	public void registerChatBackListener(VStackChatBackListener chatBackListener) {
		this.chatBackListener = chatBackListener;
	}
	
	/**
	 * @param chargingGetBalanceListener
	 */
	public void registerChargingGetBalanceListener(VStackChargingGetBalanceListener chargingGetBalanceListener) {
		this.chargingGetBalanceListener = chargingGetBalanceListener;
		// Registering also sends a balance request right away, so the new listener is answered
		// without a separate call.
		ChatPacketSender.requestChargingBalance();
	}
	
	/**
	 * @param azStackEndSupportListenner
	 */
	public void registerAzStackEndsupportListener(
			EndSupportListener azStackEndSupportListenner) {
		this.azStackEndSupportListenner = azStackEndSupportListenner;
	}

	public EndSupportListener getAzStackEndSupportListenner() {
		return azStackEndSupportListenner;
	}

	/**
	 * @param azStackCallListener
	 */
	public void registerCallStatusListener(
			CallStatusListener azStackCallListener) {
		this.azStackCallListener = azStackCallListener;
	}
	
	public CallStatusListener getCallStatusListener() {
		return azStackCallListener;
	}
	
	/**
	 * @param azStackCallVisitorListenner
	 */
	public void registerCallVisitorListener(
			CallVisitorListener azStackCallVisitorListenner) {
		this.azStackCallVisitorListenner = azStackCallVisitorListenner;
	}
	
	public CallVisitorListener getAzStackCallVisitorListenner() {
		return azStackCallVisitorListenner;
	}
	
	/**
	 * @param azStackClickNotifyARPUListener
	 */
	public void registerClickNotifyARPUListener(
			ClickNotifyListener azStackClickNotifyARPUListener) {
		this.azStackClickNotifyARPUListener = azStackClickNotifyARPUListener;
	}
	
	public ClickNotifyListener getAzStackClickNotifyARPUListener() {
		return azStackClickNotifyARPUListener;
	}
	
	/**
	 * @param azStackChargingMobiGoListener
	 */
	public void registerChargingListener(
			ChargingListener azStackChargingMobiGoListener) {
		this.azStackChargingMobiGoListener = azStackChargingMobiGoListener;
		// As in registerChargingGetBalanceListener, the balance request goes out as soon as the
		// listener is stored.
		ChatPacketSender.requestChargingBalance();
	}

	public ChargingListener getAzStackChargingMobiGoListener() {
		return azStackChargingMobiGoListener;
	}
	
	/**
	 * ban them so du so goi
	 * @param phoneNumber
	 * @param amount
	 */
	public void buyBalance(String phoneNumber,int amount){
		// Builds one CHARGING_TOPUP packet with the amount, the phone number and a fixed tmpId and
		// hands it to PacketSender; no result comes back through this method.
		Packet requestPacket = new Packet(PacketType.CHARGING_TOPUP);
		requestPacket.put("amount", amount);
		requestPacket.put("tmpId", 123);
		requestPacket.put("phoneNumber", phoneNumber);
		PacketSender.getInstance().send(requestPacket);
	}
	
	public ConversationLiveSupportListener getConversationLiveSupportListener() {
		return azStackConversationLiveSupportListener;
	}
	
	public VStackChargingGetBalanceListener getChargingGetBalanceListener(){
		return chargingGetBalanceListener;
	}

	/**
	 * @param azStackConversationLiveSupportListener
	 */
	public void registerConversationLiveSupportListener(
			ConversationLiveSupportListener azStackConversationLiveSupportListener) {
		this.azStackConversationLiveSupportListener = azStackConversationLiveSupportListener;
	}
	
	public VStackChatBackListener getChatBackListener(){
		return chatBackListener;
	}
	
	/**
	 * lang nghe su thay trang thai app
	 * @param appStatusListener
	 */
	public void registerAppStatusListener(VStackAppStatusListener appStatusListener){
		this.appStatusListener = appStatusListener;
	}

	public VStackAppStatusListener getAppStatusListener(){
		return appStatusListener;
	}
	
	/**
	 * lang nghe su thay doi khi list user
	 * @return
	 */
	public VStackUserListener getUserListener() {
		return userListener;
	}
	
	public VStackUserPageListener getUserPageListener() {
		return userPageListener;
	}
	

	/**
	 * lang nghe su thay doi khi list user
	 * @param userListener
	 */
	public void setUserListener(VStackUserListener userListener) {
		this.userListener = userListener;
	}
	
	/**
	 * lang nghe su thay doi khi group
	 * @return
	 */
	public VStackGroupListener getGroupListener() {
		return groupListener;
	}
	
	
	/**
	 * lang nghe su thay doi khi goi
	 * @param callListener
	 */
	public void setCallListener(VStackCallListener callListener) {
		this.vStackCallListener = callListener;
	}
	
	/** 
	 * lay thong tin cuoc goi
	 *             
	 * @return
	 */
	public VStackCallListener getCallListener() {
		return vStackCallListener;
	}

	/**
	 * kiem tra trang thai connect
	 *             
	 * @return
	 */
	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * cap nhap trang thai connect server
	 * @param isConnected
	 */
	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	/**
	 * kiem tra trang thai xac thuc
	 * @return
	 */
	public boolean isAuthenticated() {
		return isAuthenticated;
	}

	/**
	 * Cap nhap trang thai xac thuc
	 * @param isAuthenticated
	 */
	public void setAuthenticated(boolean isAuthenticated) {
		this.isAuthenticated = isAuthenticated;
	}
	
	public VStackOptions getOptions() {
		return mOptions;
	}
	
	public void setOptions(VStackOptions options) {
		mOptions = options;
	}

	public String getGCMSenderId(){
		// Uses the options' id only when it is non-empty; otherwise it returns the gcm_sender_id
		// string that the options overload of newInstance saved, or an empty string if none was
		// ever saved.
		if ( mOptions == null || mOptions.getGoogleCloudMessagingId()==null || mOptions.getGoogleCloudMessagingId().length()<=0 )
			return PreferenceUtil.getString("gcm_sender_id", "");
		return mOptions.getGoogleCloudMessagingId();
	}
	
	
	/**
	 * Runs once per process, from the first newInstance call. It fills the AppState globals that
	 * the rest of the class reads: the two databases, screen-based sizes, preferences, the sound
	 * pools, the vibrator and the stored own id.
	 */
	private static void initialize(Context appContext) {
		azStackClient = new VStackClient();
		AppState.appContext = appContext;
		// The library ImageLoader refuses to display images until init has been called, so doing
		// it here ties that set-up to client creation.
		initImageLoader(appContext);
		// Both database singletons are bound to the context passed in; every history query and
		// every sendMessage call go through these two fields.
		AppState.messageDao=MessageDatabase.getInstance(appContext);
		AppState.contactDao=UserDatabase.getInstance(appContext);
		AppState.screenSize = AzStackUtils.getScreenSize(appContext);
		// CODE_TYPE is a static setting on VStackOptions, and in this class it only chooses the
		// fraction used for the message width.
		if (VStackOptions.CODE_TYPE == 0) {
			// Each of these values is a fixed fraction of the screen width in pixels, and the
			// multiplication runs before the integer division. For a 1080-pixel-wide screen,
			// messageMaxWidth is 1080 * 6 / 9 = 720 when CODE_TYPE is 0 and 1080 * 8 / 10 = 864
			// otherwise. They change with the device and orientation at start-up, so do not treat
			// them as constants.
			AppState.messageMaxWidth = AppState.screenSize.x * 6 / 9;
		}else {
			AppState.messageMaxWidth = AppState.screenSize.x * 8 / 10;
		}
		
		// On a 1080-pixel-wide screen these give lastVibrateTime 216, halfScreenWidth 540, retryCount
		// 756 and photoSize 648. All of them are rounded down by integer division.
		AppState.lastVibrateTime = AppState.screenSize.x * 2 / 10;
		AppState.halfScreenWidth = AppState.screenSize.x * 5 / 10;
		AppState.retryCount = AppState.screenSize.x * 7 / 10;
		AppState.photoSize = AppState.screenSize.x * 6 / 10;
		AppState.prefs = appContext.getSharedPreferences(
				"com.azstack.preference", Context.MODE_PRIVATE);

		// readTimeout is given the pixel size of the sticker dimension resource, which Android
		// scales by screen density.
		AppState.readTimeout = appContext.getResources()
				.getDimensionPixelSize(R.dimen.azstack_message_sticker_size);
		// halfScreenHeight is half the screen height in pixels; for example, 1920 gives 960.
		AppState.halfScreenHeight = AppState.screenSize.y / 2;

		// One ChatPacketSender serves as AppState.sessionManager; sendMessage and the
		// group-creation step in getUserInfoComplete send through it.
		AppState.sessionManager = new ChatPacketSender();

		// Each SoundPool allows one stream at a time, so the received alert and the sent effect
		// sit in separate pools and can play together; load returns an id at once while the sample
		// loads in the background.
		AppState.soundPoolAlerts = new SoundPool(1, AudioManager.STREAM_MUSIC,
				0);
		AppState.soundIdAlert = AppState.soundPoolAlerts.load(appContext,
				R.raw.azstack_msg_received, 1);
		AppState.soundPoolEffects = new SoundPool(1, AudioManager.STREAM_MUSIC,
				0);
		AppState.soundIdSend = AppState.soundPoolEffects.load(appContext,
				R.raw.azstack_msg_sent, 1);
		AppState.vibrator = (Vibrator) appContext
				.getSystemService(Context.VIBRATOR_SERVICE);

		// currentUserId holds the stored own user id, or 0 when none is saved. It is read
		// from AppState.prefs, so it must come after prefs is assigned. The rest of this class
		// uses it as the local user's id: the sender of new messages, one side of the message
		// query, and the check that drops pushes sent by oneself.
		AppState.currentUserId = AppState.prefs.getInt("com.azstack.userid", 0);

	}

	/**
	 * Every call records appId and publicKey and saves the app id to preferences, but only the
	 * first call runs initialize; the context given on later calls is not used.
	 */
	public static VStackClient newInstance(Context appContext, String appId,
			String publicKey) {
		mAppId = appId;
		mPublicKey = publicKey;
		if (azStackClient == null)
			initialize(appContext);
		PreferenceUtil.putString("com.azstack.app_id", mAppId);//luu lai 
		return azStackClient;
	}

	
	/**
	 * Options are applied only on the first call, together with initialize; on later calls the
	 * options argument is not read, so setOptions is the way to change them. A null argument
	 * becomes a default VStackOptions, and its messaging id is saved as gcm_sender_id for
	 * getGCMSenderId.
	 */
	public static VStackClient newInstance(Context appContext, String appId,
			String publicKey, VStackOptions options) {
		mAppId = appId;
		mPublicKey = publicKey;
		if (azStackClient == null) {
			initialize(appContext);
			mOptions = options != null ? options : new VStackOptions();//khoi tao
			PreferenceUtil.putString("gcm_sender_id", mOptions.getGoogleCloudMessagingId());
		}
		PreferenceUtil.putString("com.azstack.app_id", mAppId);
		return azStackClient;
	}


	public static VStackClient getInstance() {
		return azStackClient;
	}

	///////////////////
	// Azstack API //
	///////////////////
	public void setAzStackAccount(String azStackUserId, String userCredentials,String fullName) {
		PreferenceUtil.putString("com.azstack.current.azstack.userid", azStackUserId);
		PreferenceUtil.putString("com.azstack.current.user.credentials", userCredentials);
		PreferenceUtil.putString("com.azstack.current.fullname", fullName);
		VStackClient.azStackUserId = azStackUserId;
		VStackClient.fullName = fullName;
		VStackClient.mUserCredentials = userCredentials;
	}
	/**
	 * kiem tra trang thai connect va authenticated
	 * neu da dinh nghia thong tin dang nhap
	 * @throws VStackException
	 */
	public void connectIfDiconnect()throws VStackException {
		// Always reloads the account from preferences first, so values set only in memory are
		// replaced by the stored ones. It connects only when a stored id and name exist and the
		// client is not both connected and authenticated; the credentials may be null. With no
		// stored account it only prints a VStackException.
		azStackUserId = PreferenceUtil.getString("com.azstack.current.azstack.userid", null);
		mUserCredentials = PreferenceUtil.getString("com.azstack.current.user.credentials", null);
		fullName = PreferenceUtil.getString("com.azstack.current.fullname", null);
		
		
		if(azStackUserId!=null && fullName!=null ){
			if (this.isConnected() && this.isAuthenticated()){
				
			}else {
				connect(azStackUserId,mUserCredentials,fullName );
			}
		}else {
			new VStackException("AzStackUserId parameter and fullname parameter not null."
					+ " You must call funtion setAzStackAccount before connect").printStackTrace();
		}
				
	}
	
	/**
	 * @param azStackUserId
	 * @param userCredentials
	 * @param fullName
	 */
	public void connect(String azStackUserId, String userCredentials,String fullName) {
		// Saves the account as setAzStackAccount does, then does the network work on a new thread,
		// so the call returns before any socket is open; the outcome arrives later through
		// handlers and listeners.
		PreferenceUtil.putString("com.azstack.current.azstack.userid", azStackUserId);
		PreferenceUtil.putString("com.azstack.current.user.credentials", userCredentials);
		PreferenceUtil.putString("com.azstack.current.fullname", fullName);
		VStackClient.azStackUserId = azStackUserId;
		VStackClient.fullName = fullName;
		VStackClient.mUserCredentials = userCredentials;
		if (azStackUserId != null && fullName != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// A session that is connected or authenticated, even only one of the two, is
					// torn down first, so the old sockets are closed before a new one is opened.
					if (isConnected() || isAuthenticated()) {
						doDisconnect();
					}
					
					// The server list is refreshed only when it is empty; otherwise the addresses
					// already held are reused.
					if(ServerList.addresses.isEmpty()) {
						ServerList.refreshAddresses();
					}
					
					try {
						// The sender thread is started once; if it was started before but its
						// running flag reads false, Thread.start throws
						// IllegalThreadStateException, which is caught and printed.
						if ( !PacketSender.getInstance().running ) {
							PacketSender.getInstance().start();
						}
					} catch (IllegalThreadStateException e) {
						e.printStackTrace();
					}
					
					
					// Picks a random index into the address list and keeps it in
					// SessionManager.serverIndex; with three addresses, nextInt(3) gives 0, 1 or
					// 2. The socket to that address is opened with a MasterServerHandler.
					SessionManager.serverIndex = (new Random()).nextInt(ServerList.addresses.size());
					InetSocketAddress address = ServerList.addresses.get(SessionManager.serverIndex);
					
					SessionManager.connectToAddress(address, new MasterServerHandler());
					
					
				}
			}).start();
		}else {
			new VStackException("AzStackUserId parameter and fullname parameter not null").printStackTrace();
		}

		
	}

	/**
	 * xac thuc thong tin dang nhap
	 */
	public void authenticate() {
		// Only sends when connected: it asks for a nonce on the initial connection, carrying the
		// static user id. A call made before the connection is up does nothing, and nothing here
		// retries it.
		if ( this.isConnected ) {
			Packet packet = new Packet(PacketType.GET_NONCE);
			packet.put("azStackUserId", this.getAzStackUserId());
			SessionManager.initialConnection.sendPacket(packet);
		}
	}

	/**
	 * ngat ket noi server
	 */
	public void disconnect() {
		// doDisconnect runs on its own thread so closing the sockets does not block the caller.
		new Thread(new Runnable() {
			@Override
			public void run() {
				doDisconnect();
			}
		}).start();
	}

	/**
	 * Closes both the initial and the main connection, tells the connect listener only when a main
	 * connection existed, then clears the connected and authenticated flags and the master
	 * address. With masterHost null, the address check in answerAuthenticationChallenge cannot
	 * match until the master is set again.
	 */
	private void doDisconnect() {
		if (SessionManager.connection != null) {
			ClientHandler clientHandler = (ClientHandler) SessionManager.connection.handler;
			if (clientHandler != null) {
				// reconnecting is cleared on the handler before the connection is dropped (the
				// initial connection may be the same socket).
				clientHandler.reconnecting = false;
			}
		}
		if (SessionManager.initialConnection!=null)
			SessionManager.initialConnection.closeAll();
		
		if (SessionManager.connection != null) {
			SessionManager.connection.closeAll();			
			if (getInstance().getConnectListener() != null)
				getInstance().getConnectListener().onConnectionDisconnected(
						getInstance());
		}
		

		getInstance().setConnected(false);
		getInstance().setAuthenticated(false);

		SessionManager.masterPort = 0;
		SessionManager.masterHost = null;
	}

	/**
	 * ham register gcm
	 * @param appKey
	 * @param gcmToken
	 */
	public static void registerPush(String appKey, String gcmToken) {
		Context context = AppState.appContext;
		// Hands the token and app key to PushNotifier.register without touching the connection or
		// the client state.
		PushNotifier.register(gcmToken, appKey);
	}
	
	/**
	 * dang xuat
	 */
	public static void logout() {
		// Runs on a new thread: unregisters the stored push token, which is an empty string when
		// none was saved, and then clears the session through AzStackUtils.logout.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Context context = AppState.appContext;
				String gcmToken = PreferenceUtil
						.getString("com.azstack.gcm.token", "");
				PushNotifier.unregister(gcmToken);
				AzStackUtils.logout();
			}
		}).start();
	}
	/**
	 * dang xuat
	 * @param unregiterPush
	 */
	public static void logout(final boolean unregiterPush) {
		// Like logout(), except that the push token is unregistered only when unregiterPush is
		// true; AzStackUtils.logout runs in both cases.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if ( unregiterPush ) {
					String gcmToken = PreferenceUtil
							.getString("com.azstack.gcm.token", "");
					Context context = AppState.appContext;
					PushNotifier.unregister(gcmToken);
				}
				AzStackUtils.logout();
			}
		}).start();
	}
	
	/**
	 * ham tra loi khi co request dang nhap
	 */
	public void answerAuthenticationChallenge() {
		// Accepts the initial connection as the session only when its remote address and port
		// equal the master host and port kept in SessionManager. Any other server is closed and a
		// connection to the master is opened instead. Exceptions are printed and swallowed,
		// leaving the session as it was.
		try {
			SocketAddress socketAddr =  SessionManager.initialConnection.socket.getRemoteSocketAddress();
			if(socketAddr != null && ((InetSocketAddress) socketAddr).getAddress().getHostAddress().equals(SessionManager.masterHost) 
					&& ((InetSocketAddress) socketAddr).getPort() == SessionManager.masterPort) {
				SessionManager.connection = SessionManager.initialConnection;
				// The handler is replaced before sendAuthentication, so the reply is handled by a
				// ClientHandler rather than the MasterServerHandler set in connect.
				SessionManager.connection.handler = new ClientHandler();
				SessionManager.sendAuthentication();
				
			}else {
				SessionManager.initialConnection.closeAll();
				SessionManager.connectToMaster();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void initImageLoader(Context context) {
		// Both loaders get the same settings: disk cache file names are MD5 hashes of the image
		// URI, and only one size of each image is kept in the memory cache.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .denyCacheImageMultipleSizesInMemory()
                          .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                         .build();
                        //Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
		ImageLoaderConfiguration config2 = new ImageLoaderConfiguration.Builder(context)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.build();
		//Initialize ImageLoader with configuration.
		AppImageLoader.getInstance().init(config2);
	}

	/**
	 * mo ra activity chat
	 * @param context
	 * @param userId
	 * @param fullName
	 * @param urlImage
	 */
	public void startChat(Context context,String userId,String fullName,String urlImage){
		// A null or empty name is replaced by the no-name string before it goes into the intent;
		// the id and avatar pass through unchanged.
		String username = (fullName == null || fullName.length()==0) ?
                AppState.appContext.getString(R.string.azstack_noname) : fullName;
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("appUserId", userId);
		intent.putExtra("fullname", username);
		intent.putExtra("avatar", urlImage);
		context.startActivity(intent);
	}
	
	/**
	 * mo ra activity chat
	 * @param context
	 * @param userId
	 * @param fullName
	 * @param urlImage
	 * @param activityClass
	 */
	public void startChat(Context context,String userId,String fullName,String urlImage, Class<?> activityClass){
		String username = (fullName == null || fullName.length()==0) ?
                AppState.appContext.getString(R.string.azstack_noname) : fullName;
		// Same extras as the other startChat, but the screen opened is the class the caller
		// passes, which receives appUserId, fullname and avatar.
		Intent intent = new Intent(context, activityClass);
		intent.putExtra("appUserId", userId);
		intent.putExtra("fullname", username);
		intent.putExtra("avatar", urlImage);
		context.startActivity(intent);
	}
	
	/**
	 * mo ra activity call
	 * @param context
	 * @param azStackUserId
	 * @param fullName
	 * @param avatar
	 * @param price
	 */
	public void startCall(Context context,String azStackUserId,String fullName,String avatar, long price){
		String username = (fullName == null || fullName.length()==0) ?
                AppState.appContext.getString(R.string.azstack_noname) : fullName;
		// Voice calls go to startCallRTC with mediaType 1, after the same empty-name fallback used
		// by startChat.
		this.startCallRTC(context, azStackUserId, username, avatar, 1, price);
	}
	
	
	/**
	 * mo ra activity video call
	 * @param context
	 * @param azStackUserId
	 * @param fullName
	 * @param avatar
	 * @param price
	 */
	public void startVideoCall(Context context,String azStackUserId,String fullName,String avatar, long price){
		String username = (fullName == null || fullName.length()==0) ?
                AppState.appContext.getString(R.string.azstack_noname) : fullName;
		// Video calls differ from startCall only by passing mediaType 2.
		this.startCallRTC(context, azStackUserId, username, avatar, 2, price);
	}
	
	/**
	 * mo ra activity call theo mediaType
	 * @param context
	 * @param azStackUserId
	 * @param fullName
	 * @param avatar
	 * @param mediaType
	 * @param price
	 */
	public void startCallRTC(Context context,String azStackUserId,String fullName,String avatar,int mediaType, long price){
		// AppState.inCall acts as a one-call guard: while it is true, every request returns
		// without opening a screen, and this class only ever sets it. The price argument travels
		// in the duration extra.
		if(AppState.inCall){
			return;
		}else {
			AppState.inCall = true;
		}
		Intent intent = new Intent(context, CallFromActivity.class);
		intent.putExtra("azStackUserId", azStackUserId);
		intent.putExtra("name", fullName);
		intent.putExtra("avatar", avatar);
		intent.putExtra("duration", price);
		intent.putExtra("mediaType", mediaType);
		context.startActivity(intent);
	}

	public void registerUserListener(VStackUserListener listener) {
		this.userListener = listener;
	}

	public void registerUserPageListener(VStackUserPageListener listener) {
		this.userPageListener = listener;
	}

	/**
	 * Handles a batch of user records returned for a lookup. Each record updates the matching
	 * cached contact, the cache and the contact database, and then the purpose value sent with the
	 * request picks the follow-up: replaying queued packets or messages, broadcasting, or
	 * repeating a block or block-type request. After the loop, large purposes and purpose 51
	 * finish work that waited on the whole batch.
	 */
	public void getUserInfoComplete(JSONArray res, int purpose) {		

		AzContact contact;
		JSONObject jsonObject;

		ArrayList<AzContact> contacts = new ArrayList<AzContact>();

		for (int i = 0; i < res.length(); i++) {
			jsonObject = null;
			try {
				jsonObject = res.getJSONObject(i);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			String azStackUserId, name, avatar;
			try {
				// An entry without vStackUserId makes getString throw, and the return in the catch
				// ends the whole call, so later entries and the step after the loop are skipped.
				azStackUserId = jsonObject.getString("vStackUserId");
				name = jsonObject.optString("name",
						AppState.appContext.getString(R.string.azstack_no_name));
				avatar = jsonObject.optString("avatar", "");
			} catch (JSONException e) {
				new VStackException(R.string.azstack_exception_azstackuserid_required)
						.printStackTrace();
				return;
			}

			// Only contacts already known by app user id are updated; a record for an unknown id
			// changes nothing and triggers no follow-up.
			contact = ContactIdCache.getInstance().contactsByAppUserId
					.get(azStackUserId);
			if (contact == null) {
				contact = ContactIdCache.getInstance().getContactByAppUserId(
						azStackUserId);
			}
			if (contact != null) {

				contact.remark = azStackUserId;
				contact.setPinyin(name);
				contact.phoneNumber = NameFormatter.normalize(name);
				contact.displayName = avatar;

				// The cached object was changed in place above; cacheById stores it again so
				// lookups by numeric id return the new values.
				ContactIdCache.getInstance().cacheById(contact);

				contacts.add(contact);

				// add to local database
				if (AppState.contactDao.getContact(contact.userId) == null) {
					AppState.contactDao.insertContact(contact);
				} else {
					AppState.contactDao.updateContact(contact);
				}

				// Purpose 3 replays every packet parked for this user, in queue order, through the
				// main connection's handler, then drops the queue, so those packets are processed
				// now that the contact is known.
				if (purpose == 3) {
					Queue<Packet> queue = UserInfoWaitQueue
							.getUserInfoWaitQueue(contact.userId);
					if (queue != null) {
						while (!queue.isEmpty()) {
							Packet item = queue.remove();
							SessionManager.connection.handler.dispatch(item,
									SessionManager.connection);
						}
						UserInfoWaitQueue.removeUserInfoWaitQueue(contact.userId);
					}

				} else if (purpose == 50) {
					// Purpose 50 passes this app user id to UserInfoWaitQueue.deliverMessages so
					// that messages held for it are handed on.
					UserInfoWaitQueue.deliverMessages(azStackUserId, 1);
				} else if (purpose == 2) {
					// Purposes 2 and 14 become broadcasts, the latter built from the contact's
					// sequence and timestamp; purpose 1 calls the optional AppState.eventListener
					// with both the numeric and the app user id.
					BroadcastSender.sendGetUserInfo(contact, purpose);
				} else if (purpose == 1) {
					if ( AppState.eventListener != null )
						AppState.eventListener.onContactResolved(contact.userId, azStackUserId);
					
				}else if (purpose == 5) {
					
					if(getInstance().azStackBlockUserListener != null) {
						// This answers a setBlockUser call that had to fetch the user first. The
						// block or unblock choice is the isBlock argument saved by that call. The
						// contact is cached by now, so setBlockUser takes its sending branch.
						if(getInstance().pendingBlock) {
							getInstance().setBlockUser(azStackUserId, true,getInstance().azStackBlockUserListener);
						}else {
							getInstance().setBlockUser(azStackUserId, false,getInstance().azStackBlockUserListener);
						}	
					}
				} else if ( purpose == 14 ) {
					BroadcastSender.sendPresence(contact.userId, contact.sequence, contact.timestamp);
				}
			}

			// This runs only when the contact was found with a user id, so getBlockType does not
			// send the same lookup again.
			if(purpose==6 && contact != null && contact.userId != 0){
				if(getInstance().azStackBlockTypeListener!=null){
					getInstance().getBlockType(azStackUserId,getInstance().azStackBlockTypeListener);
				}
			}
		}

		// Purposes from 100000000 up are keys of packet queues in UserInfoWaitQueue; the queue is
		// drained once per batch after every record above has been cached, so the replayed packets
		// find all contacts of the batch.
		if (purpose >= 100000000) {
			// Handle pending messages
			Queue<Packet> queue = UserInfoWaitQueue
					.getWaitingPackets(purpose);
			if (queue != null) {
				while (!queue.isEmpty()) {
					Packet item = queue.remove();
					SessionManager.connection.handler.dispatch(item,
							SessionManager.connection);
				}
				UserInfoWaitQueue.removeWaitingPackets(purpose);
			}
		} else if (purpose == 51) {
			// Handle direct chat group

			List<Integer> groupUsers;
			boolean send = false;
			AzContact user;

			// Iterates over a copy of ContactGroup.groups so groups can be removed from the shared
			// list inside the loop without a ConcurrentModificationException. A group is sent only
			// when each of its names resolves to a cached contact with a non-zero id and it has
			// more than two members; the others stay queued for a later reply. For example, names
			// a, b and c all resolved send a three-member group, while a group of just a and b
			// stays in the list.
			for (ContactGroup group : new ArrayList<ContactGroup>(ContactGroup.groups)) {
				try {
					groupUsers = new ArrayList<Integer>();
					send = true;
					for (String name : group.names) {
						user = ContactIdCache.getInstance().getContactByAppUserId(name);
						if (user != null && user.userId != 0) {
							groupUsers.add(new Integer(user.userId));
						} else {
							send = false;
							break;
						}
					}

					if (send && groupUsers.size() > 2) {
						AppState.sessionManager.sendCreateGroup(group.label, groupUsers);
						ContactGroup.groups.remove(group);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}	
	
	/**
	 * Builds fresh AzContact objects from a page of friends and broadcasts them with the purpose
	 * value; unlike getUserInfoComplete, nothing is cached or saved. An entry missing
	 * azStackUserId or name throws before it is added, so it is left out while the rest of the
	 * page still goes through.
	 */
	public void getListFriendPageComplete(JSONArray res, int purpose){
		AzContact contact;
		JSONObject jsonObject;
		
		ArrayList<AzContact> contacts = new ArrayList<AzContact>();
		for (int i = 0; i < res.length(); i++) {
			jsonObject = null;
			String userId = "";
			String avatar = "";
			String name = "";
			try {
				jsonObject = res.getJSONObject(i);
				userId = jsonObject.getString("azStackUserId");
				
				contact = new AzContact();
				contact.remark = userId;
				name = jsonObject.getString("name");
				contact.setPinyin(name);
				contact.phoneNumber = name;

				avatar = jsonObject.optString("avatar");
				contact.displayName = avatar;
				contacts.add(contact);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		// The broadcast carries only the entries that parsed; a page where all of them fail still
		// broadcasts an empty list.
		BroadcastSender.sendFriendListPage(contacts,purpose);
	}
	
	/**
	 * Same parsing as getListFriendPageComplete, broadcast as a search result together with the
	 * page number.
	 */
	public void searchListFriendPageComplete(JSONArray res,int page){
		AzContact contact;
		JSONObject jsonObject;
		
		ArrayList<AzContact> contacts = new ArrayList<AzContact>();
		for (int i = 0; i < res.length(); i++) {
			jsonObject = null;
			String userId = "";
			String avatar = "";
			String name = "";
			try {
				jsonObject = res.getJSONObject(i);
				userId = jsonObject.getString("azStackUserId");
				
				contact = new AzContact();
				contact.remark = userId;
				name = jsonObject.getString("name");
				contact.setPinyin(name);
				contact.phoneNumber = name;

				avatar = jsonObject.optString("avatar");
				contact.displayName = avatar;
				contacts.add(contact);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		BroadcastSender.sendSearchFriendListPage(contacts,page);
	}
	
	
	/**
	 * mo ra man hinh chon contact de chat
	 * @param context
	 */
	public void selectContactChat(Context context){
		Intent intent = new Intent(context, SelectContactChatGroupActivity.class);
		intent.putExtra("mode", 1);
		// Among the screen launchers in this class, only this one adds FLAG_ACTIVITY_NEW_TASK, so
		// it can be called with a non-activity context such as the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	/**
	 * mo ra man hinh tao nhom chat
	 * @param context
	 */
	public void createGroup(Context context){
		// Unlike selectContactChat it adds no NEW_TASK flag, so the context has to be one that can
		// start activities by itself, such as an Activity.
		Intent intent = new Intent(context, SelectContactChatGroupActivity.class);
		intent.putExtra("mode", 2);
		context.startActivity(intent);
	}
	
	/**
	 * tao nhom chat public
	 * @param context
	 * @param groupName
	 * @param listUserId
	 */
	public void createPublicGroup(Context context,String groupName,List<Integer> listUserId){
		// Sends the creation packet at once through ChatPacketSender without opening any screen.
		ChatPacketSender.sendCreateTypedGroup(groupName ,listUserId);
	}

	/**
	 * @param context
	 * @param userId
	 * @param activityClass
	 */
	public void startWithChatPublicFragment(Context context,int userId,Class<?> activityClass){
		Intent intent = new Intent(context, activityClass);
		intent.putExtra("userId", userId);
		intent.putExtra("mode", 4);
		context.startActivity(intent);
	}

	/**
	 * mo ra man hinh tao nhom
	 * @param context
	 */
	public void createGroupWithChatFragment(Context context){
		Intent intent = new Intent(context, SelectContactChatGroupFragmentActivity.class);
		intent.putExtra("mode", 2);
		context.startActivity(intent);
	}
	
	/**
	 * mo ra phong chat
	 * @param context
	 * @param userId
	 * @param activityClass
	 */
	
	public void startWithChatGroupFragment(Context context,int userId,Class<?> activityClass){
		Intent intent = new Intent(context, activityClass);
		intent.putExtra("userId", userId);
		context.startActivity(intent);
	}
	
	/**
	 * moi them thanh vien
	 * @param context
	 * @param userId
	 */
	public void inviteToGroup(Context context,int userId){
		Intent intent = new Intent(context, GroupInfoActivity.class);
		intent.putExtra("userId", userId);
		context.startActivity(intent);
	}
	
	
	/**
	 * tao nhom cho pageUser
	 * @param context
	 */
	public void createGroupWithPageUser(Context context){
		Intent intent = new Intent(context, SelectContactPageActivity.class);
		intent.putExtra("mode", 2);
		context.startActivity(intent);
	}
	
	/**
	 * tao chat cho pageUser
	 * @param context
	 */
	public void createChatWithPageUser(Context context){
		Intent intent = new Intent(context, SelectContactPageActivity.class);
		intent.putExtra("mode", 1);
		context.startActivity(intent);
	}
	
	/**
	 * tao chat cho broadcast
	 * @param context
	 */
	public void createBroadcastWithPageUser(Context context){
		Intent intent = new Intent(context, SelectContactPageActivity.class);
		intent.putExtra("mode", 3);
		intent.putExtra("action", 2);
		context.startActivity(intent);
	}
	
	/**
	 * Tao Chat cho 1 page
	 * @param context
	 */
	public void createPublicChatWithPageUser(Context context){
		Intent intent = new Intent(context, SelectContactPageActivity.class);
		intent.putExtra("mode", 4);
		intent.putExtra("action", 4);
		context.startActivity(intent);
	}
	
	/**
	 * Liet ke tat ca cac nhom
	 * @param context
	 */
	public void viewListGroup(Context context){
		Intent intent = new Intent(context, GroupListActivity.class);
		context.startActivity(intent);
	}
	/**
	 * xem lai lich su chat
	 * @param context
	 */
	public void viewChatHistory(Context context){
		Intent intent = new Intent(AppState.appContext, ConversationActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * xem lai lich su goi
	 * @param context
	 */
	public void viewCallHistory(Context context){
		Intent intent = new Intent(AppState.appContext, RecentActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * Hien thi danh sach phong chat 
	 * @param context
	 */
	public void viewListRoom(Context context){
		Intent intent = new Intent(AppState.appContext, ChatRoomListActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * Hien thi danh sach nhom public
	 * @param context
	 */
	public void viewListChannel(Context context){
		Intent intent = new Intent(AppState.appContext, PublicGroupListActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * @return true or false
	 */
	public boolean isGcmRegistered() {
		// Reads the same preference file as AppState.prefs directly through AppState.appContext,
		// so newInstance must have run first.
		SharedPreferences prefs = AppState.appContext.getSharedPreferences(
				"com.azstack.preference", Context.MODE_PRIVATE);
		return prefs.getBoolean("com.azstack.gcm.appserver.registered", false);
	}

	public void registerTopUpListener(VStackTopUpListener listener) {
		this.azStackTopUpListener = listener;
	}

	/**
	 * When the target's numeric id is not cached, it only sends a lookup with purpose 5;
	 * getUserInfoComplete calls this method again with the saved pendingBlock once the reply has
	 * been cached. With a known id it sends BLOCK_USER with type 3 or UNBLOCK_USER with type 0 for
	 * that id.
	 */
	public void setBlockUser(String azStackUserId, boolean isBlock,VStackBlockUserListener listener) {
		this.azStackBlockUserListener = listener;
		this.pendingBlock = isBlock;
		AzContact ap = ContactIdCache.getInstance().getContactByAppUserId(
				azStackUserId);
		if (ap == null || ap.userId == 0) {
			Packet packet = new Packet(PacketType.LIST_USERINFO_BY_USERNAME);
			packet.put("purpose", 5);
			packet.put("appId", getAppId());
			JSONArray arrNames = new JSONArray();
			arrNames.put(azStackUserId);
			packet.put("usernameList", arrNames);
			PacketSender.getInstance().send(packet);
		} else {
			Packet packet;
			if (isBlock) {
				packet = new Packet(PacketType.BLOCK_USER);
				packet.put("targetUser", ap.userId);
				packet.put("type", 3);

				PacketSender.getInstance().send(packet);
			} else {
				packet = new Packet(PacketType.UNBLOCK_USER);
				packet.put("targetUser", ap.userId);
				packet.put("type", 0);
				PacketSender.getInstance().send(packet);
			}
		}
	}

	/**
	 * With an unknown id it sends a purpose-6 lookup, and getUserInfoComplete calls back here once
	 * the id is cached. With a known id the listener first receives the block type stored in the
	 * contact database, synchronously, and only then is GET_RELATIONSHIP_WITH_USER sent to the
	 * server.
	 */
	public void getBlockType(String azStackUserId, VStackBlockTypeListener listener) {
		this.azStackBlockTypeListener = listener;
		AzContact ap = ContactIdCache.getInstance().getContactByAppUserId(
				azStackUserId);
		if (ap == null || ap.userId == 0) {
			Packet packet = new Packet(PacketType.LIST_USERINFO_BY_USERNAME);
			packet.put("purpose", 6);
			packet.put("appId", getAppId());
			JSONArray arrNames = new JSONArray();
			arrNames.put(azStackUserId);
			packet.put("usernameList", arrNames);
			PacketSender.getInstance().send(packet);
		} else {
			this.azStackBlockTypeListener.onBlockTypeReceiver(azStackUserId,
					AppState.contactDao.getBlockType(ap.userId));
			Packet packet = new Packet(PacketType.GET_RELATIONSHIP_WITH_USER);
			packet.put("targetUser", ap.userId);
			PacketSender.getInstance().send(packet);
		}
	}

	public void getListBock(VStackBlockListListener listener){
		this.azStackBlockListListener = listener;
		Packet packet = new Packet(PacketType.LIST_LOCKED_USER);
		// Always asks for page 1 of the blocked-user list.
		packet.put("page", 1);
		PacketSender.getInstance().send(packet);
	}

	public void registerRecentListener(VStackKeyboardRecentListener listener) {
		azStackKeyboardRecentListener = listener;
	}
	
	/**
	 * cap nhap thong tin user
	 * @param fullName
	 */
	public void updateMyInfo(String fullName) {
		// Sends only the new full name; the static fullName field and the stored preference are
		// not changed here.
		Packet requestPacket = new Packet(PacketType.UPDATE_USER_INFO );			
		requestPacket.put("fullname", fullName);			
		PacketSender.getInstance().send(requestPacket);	
	}
	
	/**
	 * cap nhap lai thong tin user
	 * @param jsonObject
	 */
	public void updateUserInfo(JSONObject jsonObject){
		// Only present values overwrite the cached contact: a non-empty name or avatar, a status
		// above 0 (a missing one reads as -1) and a lastVisitDate above 0. The contact must
		// already be cached by app user id; otherwise the first field access throws and the catch
		// ends the call with nothing saved. On success the cache, the database row and a
		// group-list broadcast for the user id follow, in that order.
		String azStackUserId, avatar, name;
		int status;
		long timestamp;
		try {
			azStackUserId = jsonObject.getString("azStackUserId");
			name = jsonObject.optString("name",AppState.appContext.getString(R.string.azstack_no_name));
			avatar = jsonObject.optString("avatar", "");
			status = jsonObject.optInt("status",-1);
			timestamp = jsonObject.optLong("lastVisitDate",-1);
			
			AzContact contact = ContactIdCache.getInstance().getContactByAppUserId(azStackUserId);
			
			if ( name!=null && name.length()>0 )
				contact.setPinyin(name);
			
			if ( avatar!=null && avatar.length()>0 ){
				contact.displayName = avatar;
			}
			
			if ( status > 0 )
				contact.sequence = status ;
			
			if ( name != null && name.length() > 0 )
				contact.setPinyin(name);
			if ( timestamp > 0 )
				contact.timestamp = timestamp ;
			
			ContactIdCache.getInstance().cacheById(contact);
			AppState.contactDao.updateContact(contact);
			if ( contact != null )
				BroadcastSender.notifyGroupListUpdated(contact.userId);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * create new group 
	 * @param label
	 * @param usernameList
	 */
	public void createGroup(String label, List<String> usernameList ){
		// Resolving the names and sending the creation request are left to
		// UserInfoRequests.requestByUsername.
		UserInfoRequests uir = new UserInfoRequests();
		uir.requestByUsername(label, usernameList);
	}
	
	public  void  onDoneCreateGroup(Context context ,int groupId,int type){
		// Types 1 and 2 both open the group chat screen for a positive groupId and do nothing for
		// 0 or less; any other type shows the creation-error toast.
		if (type == 1) {
			if (groupId > 0) {
				Intent intent = new Intent(context, ChatGroupActivity.class);
				intent.putExtra("userId", groupId);
				context.startActivity(intent);
			}
		} else if (type == 2) {
			if (groupId > 0) {
				Intent intent = new Intent(context, ChatGroupActivity.class);
				intent.putExtra("userId", groupId);
				context.startActivity(intent);
			}
		} else {
			AzStackUtils.showCenteredToast(context,
					context.getString(R.string.azstack_create_group_error));
		}
		
	}
	
	public void addUsersToGroup(int groupId, List<String> usernameList){
		// Delegates to UserInfoRequests, passing the group id as the purpose of the lookup.
		UserInfoRequests uir = new UserInfoRequests();
		uir.requestByPurpose(groupId, usernameList);
	}
	
	/**
	 * hien ra man hinh chi tiet nhom chat
	 * @param context
	 * @param groupId
	 */
	public void  onDoneAddUsersToGroup(Context context, int groupId){
		Intent intent = new Intent(context, ChatGroupActivity.class);
		intent.putExtra("userId", groupId);
		context.startActivity(intent);
	}
	
	/**
	 * @param context
	 * @param type
	 */
	public void onCreateOrAddUsersToGroupError(Context context, int type){
		// Types 1 and 2 show different error toasts; any other value shows nothing.
		if (type == 1) {
			AzStackUtils.showCenteredToast(context,
					context.getString(R.string.azstack_invite_no_userid_error));
		} else if (type == 2) {
			AzStackUtils.showCenteredToast(context,
					context.getString(R.string.azstack_create_userid_not_enough_error));
		}
	}
	
	/**
	 * hien thi notification
	 * @param context
	 * @param data
	 */
	public void showNotification(Context context,Bundle data){
		// Turns a push bundle into a delivery report and, unless muted or silent, a notification.
		// The report is sent before the mute and silent checks, so a muted or silent push is still
		// reported. A call invite only triggers a reconnect and shows nothing here; other pushes
		// end in NotificationHelper with the kind and pushMsgType chosen below.
		int pushType;
		int pushMsgType = 2;
		int pushFromId=0,groupId=0,pushMsgId=0, kind = 0;
		
		//Parse our ids
		pushMsgId = Integer.parseInt(data.getString("pushMsgId", "0"));
		// A push without pushFromId leaves it at 0. If no own id is stored, currentUserId is
		// also 0, so such a push matches and is dropped here before any report is sent.
		try { pushFromId = Integer.parseInt(data.getString("pushFromId")); if (pushFromId == AppState.currentUserId) return; } catch (NumberFormatException nfe) {}
		try { groupId = Integer.parseInt(data.getString("group")); } catch (NumberFormatException nfe) {}
		
		//Check if we need to report
		
		if (groupId > 0) {
			// Both ids must be positive for a report; a push missing either one skips the report
			// but can still show a notification.
			if (pushMsgId > 0 && pushFromId > 0) {
				Packet pkt = new Packet(PacketType.MESSAGE_CHAT_GROUP_REPORT);
				pkt.put("msgId", pushMsgId);
				pkt.put("group", groupId);
				pkt.put("msgSender", pushFromId);
				PacketSender.getInstance().send(pkt);
				System.out.print("sendReportMessageGroup: "+pkt.toString());
			}
			
			//Verificamos si se desactivo el sonido y/o vibracion y/o notificaciones
			if (AzStackUtils.getNotificationMute(groupId,3) == 1) {
				return;
			}
			
		} else {
			 // Direct messages are reported through IncomingTextHandler instead of a group report
			 // packet.
			 if (pushMsgId > 0 && pushFromId > 0)
				 IncomingTextHandler.reportMessage(pushMsgId, pushFromId);
			 
			//Verificamos si se desactivo el sonido y/o vibracion y/o notificaciones
			if (AzStackUtils.getNotificationMute(pushFromId,1) == 1) {
				return;
			}
		}
		
		//Parse para notificaciones.
		try { pushType = Integer.parseInt(data.getString("pushPacketType")); } catch (NumberFormatException nfe) { pushType = 0; }
		// A missing pushMessage becomes an empty string rather than null.
		String textPush = data.getString("pushMessage","");
		
		
		//Si tiene la bandera de silent = 1 , no mostrar notificacion.
		int isNotify = data.getInt("isSlient",0);
		// The flag is read with getInt from the key isSlient; a missing key reads as 0, so only an
		// int value of 1 silences the push.
		if (isNotify == 1) {
			return ;
		}
		
			// Call invites show nothing; they only make sure the client is connected, using the
			// account stored in preferences.
			if (pushType == PacketType.CALL_INVITE.code
					|| pushType == PacketType.WEBRTC_CALL_INVITE.code) {
				System.out.println("Push call");
				getInstance().connectIfDiconnect();
			}else {
				// Group pushes use kind 3 and map the bundle's int type to pushMsgType: 1 gives
				// 11, 2 gives 12, 3 gives 10, 4 gives 6, 8 or 9 give 15, and anything else,
				// including a missing key read as 0, gives 2. For example, type 4 yields kind 3
				// with pushMsgType 6, the same pushMsgType a direct location push gets.
				if (pushType == PacketType.HAVE_MESSAGE_CHAT_GROUP.code) {
					kind = 3;
					int typeGroup = data.getInt("type");
					if(typeGroup == 1){
						pushMsgType = 11;
					}else if(typeGroup == 2){
						pushMsgType = 12;
					}else if(typeGroup == 3){
						pushMsgType = 10;
					}else if(typeGroup == 4){
						pushMsgType = 6;
					}else if((typeGroup == 9)||(typeGroup == 8)){
						pushMsgType = 15;
					}else {
						pushMsgType = 2;
					}
					
				} else if (pushType == PacketType.HAVE_MESSAGE.code) {
					// Direct pushes use kind 1; only the sticker, file and location cases change
					// pushMsgType from its default of 2.
					kind = 1;

				}else if ( pushType == PacketType.MESSAGE_STICKER.code){
					pushMsgType = 10;
					kind = 1;
				} else if ( pushType == PacketType.MESSAGE_FILE_URL.code){
					int fileType;
					// fileType comes from the string extra pushMsgType: 1 gives 11, 2 gives 12, 8
					// or 9 give 15, and any other or unparsable value keeps 2.
					String msgType = data.getString("pushMsgType", "");
					try { fileType = Integer.parseInt(msgType); } catch (NumberFormatException nfe) { fileType = 0; }
					
					if ( fileType == 1 ){
						pushMsgType = 11; 
					} else if ( fileType == 2 ){
						pushMsgType = 12;
					} else if (  fileType == 8 || fileType == 9   ){
						pushMsgType = 15;						
					} 
					
					kind = 1;
				}else if ( pushType == PacketType.SEND_LOCATION.code ) {
					pushMsgType = 6;
					kind = 1;
				}else {
					kind = 1;
				}
				
				NotificationHelper.showNewMessageNotification(context,pushFromId,groupId,kind,
						pushMsgType,textPush,data.getString("pushFrom"),data.getString("groupName"));
			}
		
	}
	
	// Intent tro ve man hinh chinh
	private Intent homeIntent;
	/**
	 * homeIntent and this title are only stored by setHomeIntent and enableSingleNotification and
	 * returned by the getters; setHomeIntent leaves the title as it was.
	 */
	private String notificationTitle;

	/**
	 * @param out
	 *            Intent
	 */
	public void setHomeIntent(Intent out) {
		homeIntent = out;
	}
	
	/**
	 * @param out
	 *            Intent of selected activity used for notification click
	 *            handling
	 * @param title
	 *            Title of notification
	 */
	public void enableSingleNotification(Intent out, String title) {
		homeIntent = out;
		notificationTitle = title;
	}

	/**
	 * @param mode
	 */
	public void setNotificationDisplay(boolean mode) {
		// AzStackUtils.prepare runs on every call; only true writes is_notification_cancel as
		// false, while false writes nothing, so an earlier stored value stays.
		AzStackUtils.prepare();
		if(mode){
			PreferenceUtil.putBoolean("com.azstack.is_notification_cancel", false);
		}
	}
	
	/**
	 * xoa cac notification
	 */
	public void clearAllNotification(){
		NotificationManager mManager = (NotificationManager) AppState.appContext
				.getSystemService(AppState.appContext.NOTIFICATION_SERVICE);
		// Cancels just the two notification ids kept by NotificationHelper; notifications posted
		// under other ids, such as the per-sender ones from onReceiveGcmMessage, stay.
		mManager.cancel(NotificationHelper.messageNotifyId);
		mManager.cancel(NotificationHelper.missedCallNotifyId);
	}
	
	public Intent getHomeIntent() {
		return homeIntent;
	}
	
	
	
	public String getNotificationTitle() {
		return notificationTitle;
	}
	
	public void setAppName(String newName) {
		if (newName!=null && newName.length()!=0) {
			appName = newName ;
		}
	}
	
	public String getAppName() {
		return appName ;
	}
	
	/**
	 * list cac phong chat
	 */
	public List<VStackConversation> getListAzStackConversation(long messageIdLoadMore){
		// Returns up to 10 rows of conversations_v2, newest date_time first, whose
		// first_msg_unread_id is below the bound; 0 is replaced by 8999999999999999999 so the
		// first call has no effective bound. SELECT * means the cursor positions below follow the
		// table's column order, so a change there must be mirrored here.
		if ( messageIdLoadMore == 0 )
			messageIdLoadMore = 8999999999999999999L ;
		
		MessageDatabase messageDB = AppState.messageDao;
      
		List<VStackConversation> conversations = new ArrayList<VStackConversation>();
		VStackConversation conversation;
		
		String querySql = "SELECT * FROM conversations_v2 WHERE first_msg_unread_id < " + messageIdLoadMore+" ORDER BY date_time DESC LIMIT 10";
		// Reads through writableDb; an empty result gives an empty list, and the cursor is closed
		// whenever one was returned.
		Cursor cursor = messageDB.writableDb.rawQuery(querySql, null);
      
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					conversation = new VStackConversation();
					conversation.setId(cursor.getInt(0));
					conversation.setText(cursor.getString(4));
					conversation.setLastMessageType(cursor.getInt(6));
					conversation.setTotalUnreadMessage(cursor.getInt(10));
					conversation.setName(cursor.getString(11));
					conversation.setLastMessageState(cursor.getInt(13));
					conversation.setModified(cursor.getLong(14));
					conversations.add(conversation);
				} while (cursor.moveToNext());
				
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return conversations;
	}

	/**
	 * Finds the conversation's peer, then loads up to 50 messages sent in either direction between
	 * the own user and that peer, newest first, whose created value is below messageId. 0 means no
	 * bound, so to page back pass the created value of the oldest message already shown. An
	 * unknown conversation id yields an empty list.
	 */
	public List<VStackMessage> getListAzStackMessage(int conversationId, long messageId){
		if(messageId==0){
			messageId = 8999999999999999999L;
		}
		Conversation conversation = AppState.messageDao.getConversationById(conversationId) ;
		
		List<VStackMessage> messages;
		  
		if ( conversation != null ) {
			messages = new ArrayList<VStackMessage>();
			
			String sql = "SELECT * FROM messages WHERE" +
		               "((from_user_id = ? AND to_user_id = ?) OR(from_user_id = ? AND to_user_id = ?))" +
		               " AND created < ?" +
		               " ORDER BY"+" created"+" DESC"+
		               " LIMIT 50";
		   
			MessageDatabase confirmationDB = AppState.messageDao;
			// The five values fill the ? marks in order: own id and peer as sender and receiver,
			// then swapped, then the bound. With own id 7 and peer 12 this matches messages 7 to
			// 12 and 12 to 7.
			String[] params = {String.valueOf(AppState.currentUserId), String.valueOf(conversation.peerId), String.valueOf(conversation.peerId), String.valueOf(AppState.currentUserId), String.valueOf(messageId)}; 
			Cursor cursor = confirmationDB.writableDb.rawQuery(sql, params); 
			 
			if ( cursor != null ) {
				if (cursor.moveToFirst()) {
					do {
						VStackMessage message = new VStackMessage() ;
						// Columns are read by position from SELECT *, so every index here depends
						// on the column order of the messages table.
						message.setId(cursor.getInt(0));
						message.setConversationId(cursor.getInt(2));
						message.setText(cursor.getString(8));
						message.setState(cursor.getInt(9));
						message.setType(cursor.getInt(10));
						message.setRead(cursor.getInt(11));
						message.setCreated(cursor.getLong(36));
						message.setStickerCatId(cursor.getInt(18));
						message.setStickerName(cursor.getString(19));
						message.setFileUrl(cursor.getString(32));
						message.setFilePath(cursor.getString(12));
						
						message.setFileSize(cursor.getInt(28));
						message.setAudioDuration(cursor.getDouble(17));
						message.setLocationLat(cursor.getString(14));
						message.setLocationLng(cursor.getString(15));

						messages.add(message);
					} while (cursor.moveToNext());
					
				}
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}   
			}
		}else {
			messages = new ArrayList<VStackMessage>();
		}
		return messages;
	}
	
	/**
	 * lang nghe su thay doi khi thong tin message
	 * @param listener
	 */
	public void registerMessageListener(VStackMessageListener listener){
		this.azStackMessageListener = listener;
	}
	
	/**
	 * lay thong tin message
	 * @return
	 */
	public VStackMessageListener getVStackMessageListener(){
		return this.azStackMessageListener;
	}
	
	/**
	 * lang nghe su thay doi khi conversation
	 * @param listener
	 */
	public void syncConversationListener(VStackSyncConversationListener listener){
		// Registering also requests the modified conversations at once, so registration and sync
		// are a single step.
		this.azStackSyncConversationListener = listener ;
		ChatPacketSender.requestModifiedConversations();
	}
	/**
	 * lang nghe su thay doi khi conversation
	 * @return
	 */
	public VStackSyncConversationListener getAzStackSyncConversationListener() {
		return azStackSyncConversationListener;
	}
	
	
	/**
	 * message sync chat
	 * @param id
	 * @param listener
	 */
	public void syncMessageListener(int id,VStackSyncMessageListener listener){
		// The listener is stored even for an unknown conversation id, but a request is sent only
		// for a known one: it carries the conversation's updateTime as lastUpdate, its unreadCount
		// converted by toLegacyType as type, and its peerId as chatId.
		this.azStackSyncMessageListener = listener ;
		Conversation conversation = AppState.messageDao.getConversationById(id);
		if ( conversation != null ) {
			long lastUpdate = conversation.updateTime;
			int unread = conversation.unreadCount;
			int userId = conversation.peerId;
			if (!MessageSyncHandler.unreadSince.containsKey(userId)) {
				MessageSyncHandler.unreadSince.remove(userId);
			}
			Packet requestPacket = new Packet(PacketType.LIST_MODIFIED_MESSAGES );			
			requestPacket.put("lastUpdate", lastUpdate );			
			requestPacket.put("type", ConversationListSyncHandler.toLegacyType(unread) );
			requestPacket.put("chatId", userId);			
			PacketSender.getInstance().send(requestPacket);		
		}
		
	}
	/**
	 * message sync chat
	 * @param listener
	 */
	public void registerAzStackSyncMessageListener(VStackSyncMessageListener listener){
		this.azStackSyncMessageListener = listener ;
	}
	/**
	 * message sync chat
	 * @return
	 */
	public VStackSyncMessageListener getAzStackSyncMessageListener() {
		return azStackSyncMessageListener;
	}
	
	/**
	 * @param listener
	 */
	public void registerAzStackReportSentMessageListener(VStackReportSentMessageListener listener){
		this.azStackReportSentMessageListener = listener ;
	}
	/**
	 * @return
	 */
	public VStackReportSentMessageListener getAzStackReportSentMessageListener() {
		return azStackReportSentMessageListener;
	}
//------------------------ SEND MESSAGE BEGIN -------------------------------------------	
	/**
	 * lang nghe su thay doi khi mot conversation
	 * @param listener
	 */
	public void registerVStackConversationListener(VStackConversationListener listener){
		this.azStackConversationListener = listener ;
	}
	
	/**
	 * lang nghe su thay doi khi mot conversation
	 * @return
	 */
	public VStackConversationListener getVStackConversationListener(){
		return this.azStackConversationListener;
	}
	

	/**
	 * Shared path of every send method. Type 1 addresses a user by app user id and type 3 a group
	 * by id; photoType picks the message kind. An unknown recipient parks the message in
	 * UserInfoWaitQueue and stops. Otherwise it builds an IMMessage, upserts the conversation,
	 * stores the message, starts the transport chosen by photoType and finally tells the message
	 * and conversation listeners, in that order.
	 */
	private void sendMessage(String userId,int groupId,String text,long createDate,
			int type,int photoType,int stickerCatId, String stickerName,
			String fileLocalPath,String lat,String lng, double duration) {
		AzContact contact = ContactIdCache.getInstance().getContactByAppUserId(userId);
		com.ralvono.database.model.ContactGroup group = RoomInfoCache.Holder.getInstance().getRoom(groupId);
		int toId = 0;
		String label;
		String subtitle;

		if (type == 1) {
			// A parked entry records the current time, not createDate, and uses the app user id as
			// its title.
			if (contact == null) {
				// Queue in wait

				StackEntry entry = new StackEntry();
				entry.title = userId;
				entry.message = new VStackMessage();
				entry.message.setText(text);
				entry.message.setCreated(System.currentTimeMillis());
				entry.message.setType(photoType);
				entry.message.setFilePath(fileLocalPath);
				entry.message.setAudioDuration(duration);
				entry.message.setLocationLat(lat);
				entry.message.setLocationLng(lng);
				entry.message.setStickerCatId(stickerCatId);
				entry.message.setStickerName(stickerName);
				
				UserInfoWaitQueue.addMessage(entry);
				return;
			}
			toId = contact.userId;
			label = contact.getPinyin();
			subtitle = contact.getDisplayName();
		} else if (type == 3) {
			if (group == null) {
				// Queue in wait

				StackEntry entry = new StackEntry();
				// Group entries use the title group_ followed by the id and also carry the id in
				// kind; group 42 gives group_42.
				entry.title = "group_" + groupId;
				entry.kind = groupId;
				entry.message = new VStackMessage();
				entry.message.setText(text);
				entry.message.setCreated(System.currentTimeMillis());
				entry.message.setType(photoType);
				entry.message.setFilePath(fileLocalPath);
				entry.message.setAudioDuration(duration);
				entry.message.setLocationLat(lat);
				entry.message.setLocationLng(lng);
				entry.message.setStickerCatId(stickerCatId);
				entry.message.setStickerName(stickerName);
				
				UserInfoWaitQueue.addMessage(entry);
				return;
			}
			toId = group.groupId;
			label = group.name;
			subtitle = group.avatarPath;
		} else {
			// Any other type leaves toId at 0 with an empty label and subtitle; the public senders
			// only pass 1 or 3.
			subtitle = "";
			label = "";
		}
		Date dateUTC = new Date(createDate);
	
		// createDate becomes the compact date string stored with the message and in
		// conversation.draft, and the hour-minute string in mimeType.
		String text2 = DateHelper.formatCompact(dateUTC);
		IMMessage imMessage = new IMMessage(AppState.currentUserId, toId, text, text2, photoType, type);

		// localMessageId is incremented before use, so each message sent in this process gets a
		// new sequence; that sequence keys MessageCache and TaskCache for uploads and is written
		// to conversation.top.
		++AppState.localMessageId;
		imMessage.sequence = AppState.localMessageId;
		imMessage.setState(1);
		imMessage.duration = 1;
		imMessage.mimeType = DateHelper.formatHourMinute(dateUTC);

		// The sticker, file, location and duration arguments are carried in these IMMessage fields
		// as they stand, and extra keeps a second copy of the text.
		imMessage.errorCode = stickerCatId;
		imMessage.title = stickerName;
		imMessage.fileName = fileLocalPath;
		imMessage.thumbUrl = lng;
		imMessage.url = lat;
		imMessage.progress = duration;
		imMessage.extra = text;
		if(fileLocalPath!=null && fileLocalPath.length()>0){
			File file = new File(fileLocalPath);
			if(file.exists()){
				// orientation receives the file size in bytes, cast to int, when the file exists;
				// a 3 MiB file gives 3145728.
				imMessage.orientation = (int)file.length();
			}
		}
		

		// The conversation is looked up by recipient id and type, then updated, or inserted when
		// missing. For a new row the value returned by insertConversation is kept in
		// conversation.type and copied to imMessage.peerId, so the conversation has to be stored
		// before insertMessage runs. unreadCount receives the type, 1 or 3, which the
		// sendXToConversation methods read back to choose user or group.
		Conversation conversation = AppState.messageDao.getConversation(toId,type);
		boolean exists = true;
		if (conversation == null) {
			exists = false;
			conversation = new Conversation();
		}
		conversation.peerId = toId;
		conversation.lastContent = text;
		conversation.draft = text2;
		conversation.unread = photoType;
		conversation.unreadCount = type;
		conversation.top = imMessage.sequence;
		conversation.status = 1;
		conversation.remark = AzStackUtils.formatConversationDate(imMessage.localPath,AppState.appContext);
		conversation.icon = label;
		conversation.title = subtitle;
		conversation.count = imMessage.duration;
		if (exists) {
			AppState.messageDao.updateConversation(conversation);
		} else {
			conversation.type = AppState.messageDao.insertConversation(conversation);
		}
		imMessage.peerId = conversation.type;

		AppState.messageDao.insertMessage(imMessage);
		
		// Text kinds 1, 18, 2 and 19 are sent at once; a group send also passes the group name
		// from RoomInfoCache.
		if(photoType==1||photoType==18||photoType==2||photoType==19){
			// text
			if (type == 1) {
				AppState.sessionManager.forwardMessage(imMessage);
			}else if (type == 3) {
				AppState.sessionManager.sendGroupTextMessage(imMessage, group.name);
			}
		}else if(photoType==9||photoType==10){
			// sticker
			if (type == 1) {
				// The width and height sent with a sticker come from the file at
				// AppState.currentUsername, then the category id, then the sticker name; if that
				// file cannot be decoded, BitmapFactory sets both to -1.
				BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
				bitmapOptions.inJustDecodeBounds = true; // obtain the size of the image, without loading it in memory
				BitmapFactory.decodeFile(AppState.currentUsername + "/" + stickerCatId + "/" + stickerName, bitmapOptions);
				int outWidth = bitmapOptions.outWidth;
				int outHeight = bitmapOptions.outHeight;
				AppState.sessionManager.sendStickerMessage(imMessage,stickerCatId,stickerName,outWidth,outHeight);
			}else if (type == 3) {
				BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
				bitmapOptions.inJustDecodeBounds = true; // obtain the size of the image, without loading it in memory
				BitmapFactory.decodeFile(AppState.currentUsername + "/" + stickerCatId + "/" + stickerName, bitmapOptions);
				int outWidth = bitmapOptions.outWidth;
				int outHeight = bitmapOptions.outHeight;
				AppState.sessionManager.sendGroupStickerMessage(imMessage,stickerCatId,stickerName,group.name,outWidth,outHeight);
			}
		}else if(photoType==8||photoType==7||photoType==12||photoType==4||photoType==3
				||photoType==11||photoType==14||photoType==15||photoType==22){
			// file upload
			int fileSize = (int) new File(fileLocalPath).length();
			
			// Upload kinds carry a SyncRecord: count holds the byte size (File.length gives 0 for
			// a missing file), retryCount starts at 0, payload holds the local path and checksum
			// the last path segment, so /sdcard/Movies/clip.mp4 gives clip.mp4.
			SyncRecord record = new SyncRecord();
			record.count = fileSize;
			record.retryCount = 0;
			record.payload = fileLocalPath;
			
			String fileName = "";
			if(fileLocalPath!=null && fileLocalPath.length()>0){
				String[] tempArr = fileLocalPath.split("/");
				if(tempArr!=null && tempArr.length>0){
					fileName = tempArr[tempArr.length - 1];
				}
			}
			
			record.checksum = fileName;
		
			// The message is cached under its sequence before the upload task starts, so it is
			// already there while the task runs.
			MessageCache.Holder.getInstance().putMessage(imMessage.sequence, imMessage);
			
			// executeOnExecutor exists from API 11; with THREAD_POOL_EXECUTOR, uploads run
			// alongside other AsyncTasks instead of waiting behind them, and older versions fall
			// back to execute(). Either way the task is kept in TaskCache under the same sequence.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				FileUploadTask task = new FileUploadTask(imMessage.sequence,fileLocalPath,toId,record);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				TaskCache.Holder.getInstance().putTask(imMessage.sequence, task);
			} else {
				FileUploadTask task = new FileUploadTask(imMessage.sequence,fileLocalPath,toId,record);
				task.execute();
				TaskCache.Holder.getInstance().putTask(imMessage.sequence, task);
			}
		}else if(photoType==5||photoType==6){
			// location
			if (type == 1) {
				AppState.sessionManager.sendLocationMessage(imMessage);
			}else if (type == 3) {
				AppState.sessionManager.sendGroupLocationMessage(imMessage, group.name);
			}
		}

		// Listeners are called on the caller's thread after the transport has been started or
		// queued; a photoType outside the lists above is still stored and reported, but nothing is
		// sent for it.
		VStackClient azStackClient = VStackClient.getInstance();
		if (azStackClient.getVStackMessageListener() != null) {
			VStackMessage azStackMessage = AzStackUtils.toVStackMessage(imMessage);
			azStackClient.getVStackMessageListener().onAddMessage(azStackMessage);
		}
		
		if (azStackClient.getVStackConversationListener() != null) {
			VStackConversation azStackConversation = AzStackUtils.toVStackConversation(conversation);
			azStackClient.getVStackConversationListener().onUpdateConversation(azStackConversation);
		}
	}
	
  	
	/**
	 * send message chat
	 * @param userId
	 * @param text
	 */
  	public void sendTextToUser(String userId,String text){
  		// Every overload without createDate stamps the current time. The createDate overloads pass
  		// type 1 with photoType 1 for text, 9 for stickers, 7 for audio, 14 for files, 5 for
  		// locations and 22 for video.
  		sendTextToUser(userId, text, new Date().getTime());
  	}
  	
  	/**
  	 * @param userId
  	 * @param text
  	 * @param createDate
	 */
  	public void sendTextToUser(String userId,String text,long createDate){
  		sendMessage(userId, 0,text, createDate, 1, 1, 0, "", "", "", "", 0);
  	}
  	
  	/**
  	 * @param userId
  	 * @param stickerCatId
  	 * @param stickerName
  	 */
  	public void sendStickerToUser(String userId,int stickerCatId, String stickerName){
  		sendStickerToUser(userId, stickerCatId, stickerName, new Date().getTime());
  	}
  	
  	/**
  	 * @param userId
  	 * @param stickerCatId
  	 * @param stickerName
  	 * @param createDate
  	 */
  	public void sendStickerToUser(String userId,int stickerCatId, String stickerName , long createDate){
  		sendMessage(
  				userId,
  				0,
  				AppState.appContext.getString(R.string.azstack_sticker),
  				createDate, 
				1, 
				9, 
				stickerCatId, 
				stickerName, 
				"", "", "", 0);
  	}
  	
  	
  	/**
  	 * @param userId
  	 * @param duration
  	 * @param fileLocalPath
  	 */
  	public void sendAudioToUser(String userId,double duration,String fileLocalPath ){
  		sendAudioToUser(userId, duration, fileLocalPath,new Date().getTime());
  	}
  	
  	/**
  	 * @param userId
  	 * @param duration
  	 * @param fileLocalPath
  	 * @param createDate
  	 */
  	public void sendAudioToUser(String userId,double duration,String fileLocalPath ,long createDate){
  		sendMessage(
  				userId,
  				0,
  				AppState.appContext.getString(R.string.azstack_audio),
  				createDate, 
				1, 
				7, 
				0, 
				"", 
				fileLocalPath, 
				"", "", duration);
  	}
  	
  	/**
  	 * @param userId
  	 * @param title
  	 * @param fileLocalPath
  	 */
  	public void sendFileToUser(String userId,String title,String fileLocalPath ){
  		sendFileToUser(userId, title, fileLocalPath, new Date().getTime());
  	}
  	
  	/**
  	 * @param userId
  	 * @param title
  	 * @param fileLocalPath
  	 * @param createDate
  	 */
  	public void sendFileToUser(String userId,String title,String fileLocalPath ,long createDate){
  		// An empty title is replaced by the file-message string, which then becomes the message
  		// and conversation text.
  		if(title==null || title.length()==0){
  			title = AppState.appContext.getString(R.string.azstack_file_message);
  		}
  		sendMessage(
  				userId,
  				0,
  				title,
  				createDate, 
				1, 
				14, 
				0, 
				"", 
				fileLocalPath, 
				"", "", 0);
  	}
  	
  	/**
  	 * @param userId
  	 * @param title
  	 * @param lat
  	 * @param lng
  	 */
  	public void sendLocationToUser(String userId,String title,String lat,String lng ){
  		sendLocationToUser(userId, title, lat, lng, new Date().getTime());
  	}
  	
  	/**
  	 * @param userId
  	 * @param title
  	 * @param lat
  	 * @param lng
  	 * @param createDate
  	 */
  	public void sendLocationToUser(String userId,String title,String lat,String lng,long createDate){
  		// An empty title becomes the location string, and lat and lng travel as strings unchanged.
  		if(title==null || title.length()==0){
  			title = AppState.appContext.getString(R.string.azstack_location);
  		}
  		sendMessage(
  				userId,
  				0,
  				title,
  				createDate, 
				1, 
				5, 
				0, 
				"", 
				"", 
				lat, lng,0);
  	}
  	
  	/**
  	 * @param userId
  	 * @param title
  	 * @param fileLocalPath
  	 */
  	public void sendVideoToUser(String userId,String title,String fileLocalPath ){
  		sendVideoToUser(userId, title, fileLocalPath, new Date().getTime());
  	}
  	
  	/**
  	 * @param userId
  	 * @param title
  	 * @param fileLocalPath
  	 * @param createDate
  	 */
  	public void sendVideoToUser(String userId,String title,String fileLocalPath ,long createDate){
  		// Video uses the same file-message fallback title as sendFileToUser but photoType 22,
  		// which also takes the upload path.
  		if(title==null || title.length()==0){
  			title = AppState.appContext.getString(R.string.azstack_file_message);
  		}
  		sendMessage(
  				userId,
  				0,
  				title,
  				createDate, 
				1, 
				22, 
				0, 
				"", 
				fileLocalPath, 
				"", "", 0);
  	}
  	//Chat group-------------
  	/**
  	 * @param groupId
  	 * @param text
  	 */
  	public void sendTextToGroup(int groupId,String text){
  		sendTextToGroup(groupId, text, new Date().getTime());
  	}
  	
  	/**
  	 * @param groupId
  	 * @param text
  	 * @param createDate
  	 */
  	public void sendTextToGroup(int groupId,String text,long createDate){
  		// Group sends pass an empty user id and type 3, so sendMessage looks the group up in
  		// RoomInfoCache and does not use the user id.
  		sendMessage("", groupId,text, createDate, 3, 1, 0, "", "", "", "", 0);
  	}
  	
  	/**
  	 * @param groupId
  	 * @param stickerCatId
  	 * @param stickerName
  	 */
  	public void sendStickerToGroup(int groupId,int stickerCatId, String stickerName){
  		sendStickerToGroup(groupId, stickerCatId, stickerName, new Date().getTime());
  	}
  	
  	/**
  	 * @param groupId
  	 * @param stickerCatId
  	 * @param stickerName
  	 * @param createDate
  	 */
  	public void sendStickerToGroup(int groupId,int stickerCatId, String stickerName , long createDate){
  		sendMessage(
  				"",
  				groupId,
  				AppState.appContext.getString(R.string.azstack_sticker),
  				createDate, 
				3, 
				9, 
				stickerCatId, 
				stickerName, 
				"", "", "", 0);
  	}
  	
  	/**
  	 * @param groupId
  	 * @param duration
  	 * @param fileLocalPath
  	 */
  	public void sendAudioToGroup(int groupId,double duration,String fileLocalPath ){
  		sendAudioToGroup(groupId, duration, fileLocalPath,new Date().getTime());
  	}
  	
  	/**
  	 * @param groupId
  	 * @param duration
  	 * @param fileLocalPath
  	 * @param createDate
  	 */
  	public void sendAudioToGroup(int groupId,double duration,String fileLocalPath ,long createDate){
  		sendMessage(
  				"",
  				groupId,
  				AppState.appContext.getString(R.string.azstack_audio),
  				createDate, 
				3, 
				7, 
				0, 
				"", 
				fileLocalPath, 
				"", "", duration);
  	}
  	
  	/**
  	 * @param groupId
  	 * @param title
  	 * @param fileLocalPath
  	 */
  	public void sendFileToGroup(int groupId, String title, String fileLocalPath ){
  		sendFileToGroup(groupId, title, fileLocalPath, new Date().getTime());
  	}
  	
  	/**
  	 * @param groupId
  	 * @param title
  	 * @param fileLocalPath
  	 * @param createDate
  	 */
  	public void sendFileToGroup(int groupId, String title, String fileLocalPath , long createDate){
  		if(title==null || title.length()==0){
  			title = AppState.appContext.getString(R.string.azstack_file_message);
  		}
  		sendMessage(
  				"",
  				groupId,
  				title,
  				createDate, 
				3, 
				14, 
				0, 
				"", 
				fileLocalPath, 
				"", "", 0);
  	}
  	
  	/**
  	 * @param groupId
  	 * @param title
  	 * @param lat
  	 * @param lng
  	 */
  	public void sendLocationToGroup(int groupId, String title,String lat,String lng ){
  		sendLocationToGroup(groupId, title, lat, lng, new Date().getTime());
  	}
  	
  	/**
  	 * @param groupId
  	 * @param title
  	 * @param lat
  	 * @param lng
  	 * @param createDate
  	 */
  	public void sendLocationToGroup(int groupId, String title,String lat,String lng,long createDate){
  		if(title==null || title.length()==0){
  			title = AppState.appContext.getString(R.string.azstack_location);
  		}
  		sendMessage(
  				"",
  				groupId,
  				title,
  				createDate, 
				3, 
				5, 
				0, 
				"", 
				"", 
				lat, lng,0);
  	}
  	
  	/**
  	 * Routes by the stored conversation: unreadCount 1 sends to the user whose numeric id is
  	 * peerId, using that contact's remark as the app user id, and any other value sends to the
  	 * group id in position. A missing conversation or an uncached contact sends nothing. The
  	 * message is stamped with the current time.
  	 */
  	public void sendTextToConversation(int conversationId,String text){
  		Conversation conversation = AppState.messageDao.getConversationById(conversationId) ;
  		if(conversation!=null){
  			if(conversation.unreadCount==1){
  				AzContact contact = ContactIdCache.getInstance().getContactById(conversation.peerId);
  				if(contact!=null){
  					sendTextToUser(contact.remark,text);
  				}
  					
  			}else {
  				sendTextToGroup(conversation.position, text);
  			}
  		}
  	}
  	
  	
  	/**
  	 * Same routing as sendTextToConversation; the sticker overload called here stamps the current
  	 * time.
  	 */
  	public void sendStickerToConversation(int conversationId,int stickerCatId, String stickerName){
  		String text = AppState.appContext.getString(R.string.azstack_sticker);
  		Conversation conversation = AppState.messageDao.getConversationById(conversationId) ;
  		if(conversation!=null){
  			if(conversation.unreadCount==1){
  				AzContact contact = ContactIdCache.getInstance().getContactById(conversation.peerId);
  				if(contact!=null){
  					sendStickerToUser(contact.remark, stickerCatId, stickerName);
  				}
  					
  			}else {
  				sendStickerToGroup(conversation.position, stickerCatId, stickerName);
  			}
  		}
  	}
  	
  	/**
  	 * Same routing as sendTextToConversation, handing the duration and local path to the audio
  	 * senders.
  	 */
  	public void sendAudioToConversation(int conversationId, double duration,String fileLocalPath ){
  		String text = AppState.appContext.getString(R.string.azstack_audio);
  		Conversation conversation = AppState.messageDao.getConversationById(conversationId) ;
  		if(conversation!=null){
  			if(conversation.unreadCount==1){
  				AzContact contact = ContactIdCache.getInstance().getContactById(conversation.peerId);
  				if(contact!=null){
  					sendAudioToUser(contact.remark, duration, fileLocalPath);
  				}
  					
  			}else {
  				sendAudioToGroup(conversation.position, duration, fileLocalPath);
  			}
  		}
  	}
  	
  	/**
  	 * Same routing as sendTextToConversation; an empty title is replaced later by sendFileToUser
  	 * or sendFileToGroup.
  	 */
  	public void sendFileToConversation(int conversationId, String title, String fileLocalPath ){
  		String text = AppState.appContext.getString(R.string.azstack_audio);
  		Conversation conversation = AppState.messageDao.getConversationById(conversationId) ;
  		if(conversation!=null){
  			if(conversation.unreadCount==1){
  				AzContact contact = ContactIdCache.getInstance().getContactById(conversation.peerId);
  				if(contact!=null){
  					sendFileToUser(contact.remark, title, fileLocalPath);
  				}
  					
  			}else {
  				sendFileToGroup(conversation.position, title, fileLocalPath);
  			}
  		}
  	}
  	
  	/**
  	 * Same routing as sendTextToConversation, passing the title and coordinates unchanged.
  	 */
  	public void sendLocationToConversation(int conversationId, String title,String lat,String lng){
  		String text = AppState.appContext.getString(R.string.azstack_audio);
  		Conversation conversation = AppState.messageDao.getConversationById(conversationId) ;
  		if(conversation!=null){
  			if(conversation.unreadCount==1){
  				AzContact contact = ContactIdCache.getInstance().getContactById(conversation.peerId);
  				if(contact!=null){
  					sendLocationToUser(contact.remark, title, lat, lng);
  				}
  					
  			}else {
  				sendLocationToGroup(conversation.position, title, lat, lng);
  			}
  		}
  	}

//------------------------ SEND MESSAGE END -------------------------------------------	
	/**
  	 * @param listener
  	 */
  	public void setVStackMakeChatGroupListener(VStackMakeChatGroupListener listener){
  		this.azStackMakeChatGroupListener = listener;
  	}
  	
  	/**
  	 * @return
  	 */
  	public VStackMakeChatGroupListener getVStackMakeChatGroupListener(){
  		return this.azStackMakeChatGroupListener;
  	}
	
  	
  	/**
  	 * @param usernameList
  	 * @param label
  	 * @param listener
  	 */
	public void makeGroup(List<String> usernameList, String label, VStackMakeChatGroupListener listener) {
		// Queues a ContactGroup in the shared ContactGroup.groups list, then either asks the
		// server about all uncached names in one purpose-51 lookup or, when every name is cached,
		// runs the purpose-51 step of getUserInfoComplete directly. That step sends the group only
		// when it has more than two resolved members, so a two-name group stays queued unsent. The
		// listener replaces any earlier one.
		this.azStackMakeChatGroupListener = listener;
		JSONArray noneCachedNames = new JSONArray();
		for (String username : usernameList) {
			AzContact contact = ContactIdCache.getInstance().getContactByAppUserId(
					username);
			// A name counts as uncached when there is no contact for it or the contact's user id
			// is still 0.
			if (contact == null || contact.userId == 0) {
				noneCachedNames.put(username);
			}
		}

		ContactGroup group = new ContactGroup();
		group.names = usernameList;
		group.label = label;
		group.count = PacketType.MAKE_CHAT_GROUP.code;
		ContactGroup.groups.add(group);
		if (noneCachedNames.length() > 0) {
			Packet packet = new Packet(PacketType.LIST_USERINFO_BY_USERNAME);
			packet.put("purpose", 51);
			packet.put("appId", this.getAppId());
			packet.put("usernameList", noneCachedNames);
			
			PacketSender.getInstance().send(packet);		
		} else {
			// Every name is cached: no lookup to answer, so the group is made at once.
			getUserInfoComplete(new JSONArray(), 51);
		}
	}
	
	public void registerCountNotifyListener(VStackCountNotifyListener listener) {
		// The new listener gets the current unread count at once when the message database exists;
		// before newInstance has run it is only stored.
		this.azStackCountNotifyListener = listener;
		if ( AppState.messageDao != null )
			listener.onUpdateCountNotify(AppState.messageDao.getUnreadCount());
	}
	
	public VStackCountNotifyListener getCountNotifyListener() {
		return this.azStackCountNotifyListener;
	}
	
	/**
	 * @param type
	 */
	public void sendApplicationStateChange(int type) {
		Packet packet = new Packet(PacketType.APPLICATION_CHANGE_STATE);
		packet.put("state", type);
		PacketSender.getInstance().send(packet);
	}
	
	public int getCountNotify() {
		// Returns 0 before the message database exists instead of failing.
		if ( AppState.messageDao != null )
			return AppState.messageDao.getUnreadCount();
		else
			return 0 ;
	}
	public void changePassword() {
		// Sends a CHANGE_PASSWORD packet with no fields.
		Packet packet = new Packet(PacketType.CHANGE_PASSWORD);
		PacketSender.getInstance().send(packet);
	}
	
	public void registerChangePasswordListener(VStackChangePasswordListener listener) {
		this.azStackChangePasswordListener = listener;
	}
	
	public VStackChangePasswordListener getAzStackChangePasswordListener() {
		return this.azStackChangePasswordListener;
	}

	/**
	 * @return the isEnableNotifyGroupEven
	 */
	public boolean isEnableNotifyGroupEven() {
		return isEnableNotifyGroupEven;
	}
	
	/**
	 * notify even chat group
	 * @param isEnableNotifyGroupEven the isEnableNotifyGroupEven to set
	 */
	public void setEnableNotifyGroupEven(boolean isEnableNotifyGroupEven) {
		this.isEnableNotifyGroupEven = isEnableNotifyGroupEven;
	}

	//-----------------Third party ---------
	/**
	 * gui cac packet offline
	 */
	public void sendPacketOffline(){
		 // Sends every packet the message database returns, in that order; this method does not
		 // remove them from the database, so a second call sends them again.
		 List<Packet> packets =  AppState.messageDao.getPackets();
		
		 for (Packet packet : packets ) {
			 PacketSender.getInstance().send(packet);
		}
	}
	/**
	 * lay thong tin modify conversation
	 */
	public void getConversations(){
		ChatPacketSender.requestModifiedConversations();
	}
	/**
	 * lay thong tin conversation by page
	 */
	public void getConversationsPage(int page){
		ChatPacketSender.requestConversationsPage(page);
	}
	/**
	 * lay thong tin file
	 */
	public void getFiles(){
		Packet packet = new Packet(PacketType.LIST_MODIFIED_FILES);
		// Asks for files changed since the time stored under last_update_file in preferences.
		packet.put("lastUpdate", PreferenceUtil.getLong("com.azstack.last_update_file"));
		PacketSender.getInstance().send(packet);
	}
	/**
	 * @return
	 */
	public boolean isOnNotificationApp(){
		// A stored 0, which is also the default, means notifications are on; any other value means
		// off.
		int mute = PreferenceUtil.getInt("com.azstackmute.message.notification", 0);
		if(mute==0){
			return true;
		}else {
			return false;
		}
	}
	/**
	 * @param mute
	 */
	public void setOnNotificationApp(boolean mute){
		// Passing true stores 0, which isOnNotificationApp reads back as on; false stores 1.
		int temp = 0;
		if(mute){
			temp = 0;
		}else {
			temp = 1;
		}
		PreferenceUtil.putInt("com.azstackmute.message.notification", temp);
	}
	/**
	 * enable or disable secure policy
	 * @param secure
	 */
	public void setUseSsl(boolean secure){
		// Only records the choice in AppState.useSecurePort; a connection that is already open is
		// not touched.
		AppState.useSecurePort = secure;
	}
	
	/**
	 * lay file by page
	 * @param lastCreated
	 */
	public void getFilesByPage(long lastCreated){
		// lastCreated is the boundary sent to the server; getLastFileUpdateTime returns the stored
		// oldest_loaded_file value, which can be passed here.
		Packet packet = new Packet(PacketType.LIST_MODIFIED_MESSAGES_FILES);
		packet.put("lastCreated", lastCreated);
		PacketSender.getInstance().send(packet);
	}
	/**
	 * @return
	 */
	public long getLastFileUpdateTime(){
		return PreferenceUtil.getLong("com.azstack.oldest_loaded_file");
	}
	/**
	 * lay lich su goi
	 */
	public void getListHistoryCall(){
		Packet packet = new Packet(PacketType.LIST_HISTORY_CALL);
		PacketSender.getInstance().send(packet);
	}
	
	
	/**
	 * @param context
	 * @param data
	 */
	public  void onReceiveGcmMessage(Context context,Bundle data) {
		// Works apart from the client state: the own id and settings come from the given context's
		// preference file. Only pushes addressed to the stored own id, 0 when none is saved, are
		// handled; a plain message vibrates for 500 ms and posts a notification, while a call
		// invite only prints.
		int userId = Integer.parseInt(data.getString("pushToId"));
		SharedPreferences prefs = context.getSharedPreferences(
				"com.azstack.preference", Context.MODE_PRIVATE);
		int currentId = prefs.getInt("com.azstack.userid", 0);
		if ( userId == currentId ) {
			int userIdFrom = Integer.parseInt(data.getString("pushFromId"));
			String text = data.getString("pushMessage");
			text = text.trim();
			String sender = data.getString("pushFrom");			
			
			int packetType;
			try {
				String type = data.getString("pushPacketType");
				packetType   = Integer.parseInt(type);
			} catch (Exception e) {
				e.printStackTrace();			
				packetType = 0 ;
			}
			if ( packetType  == PacketType.HAVE_MESSAGE.code ) {
				Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(500);			
				
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				builder.setSmallIcon(R.drawable.azstack_notify_icon);
				builder.setContentTitle(sender);
				
				// Preview and sound both default to on when the preferences hold no value; with
				// preview off, the text is replaced by a generic new-message line.
				boolean isPreview = prefs.getBoolean("com.azstack.new_msg_preview", true);
				if ( isPreview )
					builder.setContentText(text);
				else
					builder.setContentText(context.getString(R.string.azstack_have_new_message));
				builder.setAutoCancel(true);
				boolean isSound = prefs.getBoolean("com.azstack.new_msg_sound", true);
				if ( isSound ) {
					builder.setSound( Uri.parse( "android.resource://" + context.getPackageName() + "/raw/azstack_msg_received") );
					
				}			
				// The LED blinks red, 300 ms on and 3000 ms off.
				builder.setLights(Color.RED, 300, 3000);
				
				Intent intent = new Intent(context, ChatActivity.class);
				intent.putExtra("userId", userIdFrom);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The sender's id is both the request code and the notification id, so each sender
				// has one notification that their next push replaces, and FLAG_UPDATE_CURRENT
				// refreshes the extras of the existing PendingIntent.
				PendingIntent activity = PendingIntent.getActivity(context, userIdFrom, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(activity);
				
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.notify(userIdFrom, builder.build());
			} else if (packetType  == PacketType.CALL_INVITE.code){
				System.out.println("Push call");
			}
		}
	}
}

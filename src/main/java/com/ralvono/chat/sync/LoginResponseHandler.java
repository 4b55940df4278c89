/*
 * Reacts to the server's login response according to resultCode. On code 1, the client is marked
 * connected and authenticated, and held-back packets move to the outgoing queue. The user id,
 * session and ICE server go to preferences, push registration starts if configured, and the user
 * is stored as a contact. Code -12 reconnects to another master server, while codes 1 and 2 notify
 * listeners and fetch conversations, offline packets and call history. Any other code reports a
 * connection error with a localized message.
 */
package com.ralvono.chat.sync;

import android.content.Context;
import android.content.Intent;

import com.ralvono.R;
import com.ralvono.RegistrationIntentService;
import com.ralvono.VStackClient;
import com.ralvono.VStackOptions;
import com.ralvono.util.AppState;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.net.connection.SessionManager;
import com.ralvono.net.packet.Packet;
import com.ralvono.exception.VStackException;
import com.ralvono.listener.VStackConnectListener;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.PreferenceUtil;
import com.ralvono.util.Urls;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public final class LoginResponseHandler extends PacketHandler {

	@Override
	public final void handle(Packet packet) {
		try {
			packet.parse();
			// Every branch below depends on resultCode; if reading it throws a JSONException, the
			// trace is printed and the response is otherwise ignored.
			int r = packet.getInt("resultCode").intValue();
			if (r == 1) {
				// Because directSend is set here, the check below passes whenever resultCode is 1.
				SessionManager.directSend = true;
				VStackClient.getInstance().setConnected(true);

				VStackClient.getInstance().setAuthenticated(true);
				PacketSender packetSender = PacketSender.getInstance();
				if (SessionManager.directSend) {
					// move the packets held back before login to the outgoing queue
					while (!packetSender.deferredQueue.isEmpty()) {
						try {
							// Packets are moved one at a time in queue order until deferredQueue
							// is empty; an interruption is printed and the loop carries on.
							Packet p = (Packet) packetSender.deferredQueue.take();
							packetSender.outgoingQueue.put(p);
						} catch (InterruptedException ie) {
							ie.printStackTrace();
						}
					}
				}
				// From here AppState.currentUserId holds the logged-in userId. It is
				// persisted and used as the contact id below.
				AppState.currentUserId = packet.getInt("userId");
				// sessionToken defaults to null and sessionId to 0, so the pair is saved below
				// only when the server sent a token together with a positive id.
				final String sessionToken = packet.optString("sessionToken", null);
				final int sessionId = packet.optInt("sessionId", 0).intValue();
				String iceServer;

                // An absent profile field gives an empty string, so the listener and broadcast
                // below still run.
                final String username = packet.optString("username", "");
                final String fullname = packet.optString("fullname", "");
                final String fullnameAscii = packet.optString("fullnameAscii", "");
                final String avatarSmall = packet.optString("avatarSmall", "");
                // The stored ICE server is overwritten only when the packet carries ice_server;
                // otherwise the previously saved value stays.
                iceServer = packet.optString("ice_server", null);
                if (null != iceServer) {
                    PreferenceUtil.putString("com.azstack.ice_server", iceServer);
                }
				// The user id is saved on every successful login, unlike the session pair, which
				// needs both values present.
				PreferenceUtil.putInt("com.azstack.userid", AppState.currentUserId);
				if (null != sessionToken && sessionId > 0) {
					PreferenceUtil.putString("com.azstack.session_token", sessionToken);
					PreferenceUtil.putInt("com.azstack.session_id", sessionId);
				}
				AppState.appContext.getSharedPreferences("com.azstack.preference",
						Context.MODE_PRIVATE);
				VStackOptions opts = VStackClient.getInstance().getOptions();
				// Registration starts only when client options exist and a cloud messaging id is
				// configured in them.
				if (opts != null && opts.getGoogleCloudMessagingId()!=null) {
					Intent intent = new Intent(AppState.appContext, RegistrationIntentService.class);
					AppState.appContext.startService(intent);
				}

				AzContact az = new AzContact();
				az.userId = AppState.currentUserId;
				az.remark = username;
				az.setPinyin(fullname);
				az.phoneNumber = fullnameAscii;
				az.displayName = avatarSmall;
				// The contact is cached by id before the database is consulted, so the cache holds
				// the packet's values even when a stored contact exists.
				ContactIdCache.getInstance().cacheById(az);

                AzContact con = AppState.contactDao.getContact(AppState.currentUserId);

                if (con == null) {
                    AppState.contactDao.insertContact(az);
                } else {
                    // For a user already in contactDao, the stored display name replaces the
                    // packet-derived one before the update, so the database keeps its existing
                    // display name.
                    az.displayName = con.getDisplayName();
                    AppState.contactDao.updateContact(az);
                }

                // With a user listener registered, the contact is also cached by app user id and
                // the listener is asked for info on a one-element list holding the username.
                if (VStackClient.getInstance().getUserListener() != null) {

                    List<String> userListId = new ArrayList<>();
                    userListId.add(username);
                    ContactIdCache.getInstance().cacheByAppUserId(az);
                    VStackClient.getInstance().getUserListener().getUserInfo(userListId, 10);
                }

            }
            // message stays empty for codes without a mapped string, so r = -11 produces the error
            // text "r=-11-message=".
            VStackConnectListener connectListener = VStackClient.getInstance().getConnectListener();
            String message = "";
            // For a redirect, host and port come from the packet and the port is raised by one for
            // secure connections, so 8000 becomes 8001. The initial connection is closed before
            // connecting to the new master.
            if (r == -12) {
		    // redirected to another server
		    SessionManager.masterHost = packet.optString("ip", "master1.chatserver.example");
		    SessionManager.masterPort = packet.optInt("port", 0);
		    if (AppState.useSecurePort) {
		    	SessionManager.masterPort++;
		    }
		    SessionManager.initialConnection.closeAll();
		    SessionManager.connectToMaster();
		} else if (r == 2) {
                packet.optInt("userId", 0).intValue();
				// Codes 2 and 1 run the same steps in the same order: connected callback,
				// authenticate broadcast, status set to updating chats, then requests for
				// conversation page 1, the offline packet send and the call history.
				if (connectListener != null) {
					connectListener.onConnectionConnected(VStackClient.getInstance());
				}
				BroadcastSender.sendAuthenticate(r);
                AppState.appStatus = Urls.statusUpdatingChats;

                if (VStackClient.getInstance().getAppStatusListener() != null) {
                    VStackClient.getInstance().getAppStatusListener().onAppStatus(Urls.statusUpdatingChats, "Updating list chat");
                }

                VStackClient.getInstance().getConversationsPage(1);

                VStackClient.getInstance().sendPacketOffline();

                VStackClient.getInstance().getListHistoryCall();

            } else if (r == 1) {
                packet.optInt("userId", 0).intValue();

                // For code 1 this runs after the setup block above, so listeners are notified only
                // once the user id, session and contact have been stored.
                if (connectListener != null)
                    connectListener.onConnectionConnected(VStackClient.getInstance());

                BroadcastSender.sendAuthenticate(r);

                AppState.appStatus = Urls.statusUpdatingChats;

                if (VStackClient.getInstance().getAppStatusListener() != null) {
                    VStackClient.getInstance().getAppStatusListener().onAppStatus(Urls.statusUpdatingChats, "Updating list chat");
                }

                VStackClient.getInstance().getConversationsPage(1);

                VStackClient.getInstance().sendPacketOffline();

                VStackClient.getInstance().getListHistoryCall();

            } else {

                // Each known negative code picks a localized string; -2 and -6 share the same
                // login failure text.
                switch (r) {

                    case -2:
                        message = AppState.appContext.getString(R.string.login_fail_error_info);
                        break;
                    case -19:
                        message = AppState.appContext.getString(R.string.azstack_authen_error_over_limit);
                        break;
                    case -10:
                        message = AppState.appContext.getString(R.string.azstack_authen_error_token);
                        break;
                    case -9:
                        message = AppState.appContext.getString(R.string.azstack_authen_error_login);
                        break;
                    case -8:
                        message = AppState.appContext.getString(R.string.azstack_authen_error_nonce);
                        break;
                    case -7:
                        message = AppState.appContext.getString(R.string.azstack_authen_error_appid);
                        break;
                    case -6:
                        message = AppState.appContext.getString(R.string.login_fail_error_info);
                        break;
                    case -5:
                        message = AppState.appContext.getString(R.string.login_fail_error_ip);
                        break;
                    case -4:
                        message = AppState.appContext.getString(R.string.login_fail_error_server_busy);
                        break;
                    case -3:
                        message = AppState.appContext.getString(R.string.login_fail_error_lock);
                        break;
                    case -1:
                        message = AppState.appContext.getString(R.string.azstack_authen_error_userid);
                        break;
                    default:
                        break;
                }
				// Without a connect listener, a failed login produces no callback at all.
				if (connectListener != null) {
					connectListener.onConnectionError(VStackClient.getInstance(), new VStackException("r=" + r + "-message=" + message));
				}
            }

		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}
}

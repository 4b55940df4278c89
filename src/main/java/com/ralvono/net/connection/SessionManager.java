/*
 * Holds static connection state and sets up both connections. connectToAddress opens the first
 * connection to a listed server with a MasterServerHandler, whose GET_NONCE handling fills
 * masterHost and masterPort. connectToMaster then opens the master connection with a
 * ClientHandler, whose onConnected calls sendAuthentication. PacketSender reads directSend to
 * decide whether connection can take packets, and ClientHandler clears it on disconnect.
 */
package com.ralvono.net.connection;

import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.facebook.device.yearclass.YearClass;
import com.ralvono.VStackClient;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.util.AppState;
import com.ralvono.util.PreferenceUtil;

import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public final class SessionManager {
    public static int initialConnectType = 1;
    public static SocketThread initialConnection;
    public static int masterConnectType = 2;
    public static int masterPort = 0;
    public static String masterHost;
    public static int serverIndex = 0;
	public static boolean directSend = false;
    public static SocketThread connection;
    public static void connectToAddress(InetSocketAddress address, MasterServerHandler handler) {
            // Each call replaces initialConnection with a new thread; the handler passed in is
            // shared, so its retry state persists.
            initialConnection = new SocketThread(handler, address, AppState.useSecurePort, "relay.example");
            initialConnection.setConnectionType(initialConnectType);
            try {
            	initialConnection.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    public static void connectToMaster() {
        // Does nothing until a GET_NONCE reply has set a positive master port.
        if (SessionManager.masterPort > 0) {
            ClientHandler clientHandler;
            
            // When reconnecting, reuse the existing handler so its state is kept.
            if (connection != null) {
                // Assumes the previous connection's handler is a ClientHandler; reusing it keeps
                // its backoff delay and reconnecting flag.
                clientHandler = (ClientHandler) connection.handler;
            } else {
                clientHandler = new ClientHandler();
            }
            
            connection = new SocketThread(clientHandler, masterHost, masterPort, AppState.useSecurePort, "relay.example");
            connection.setConnectionType(masterConnectType);
            try {
            	 connection.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

   public static void sendAuthentication() {
        
        JSONObject oauthJson = new JSONObject();
        try {
        	oauthJson.put("azStackUserID", VStackClient.getAzStackUserId());
            oauthJson.put("userCredentials", VStackClient.getUserCredentials());
            oauthJson.put("sdkVersion", "2.2.3");
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        String decryptData = oauthJson.toString();

       
        // Encrypt the credentials with the server's public key
       
        String encryptedData;          
      try{
 	String s = VStackClient.getPublicKey();
 	byte[] pubKey = Base64.decodeBase64(s.getBytes("UTF-8"));
      byte[] unencryptedData = decryptData.getBytes();
      
      X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pubKey);
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      PublicKey publicKey = keyFactory.generatePublic(pubKeySpec);
      
      // Encrypt with RSA
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      // PKCS#1 v1.5 limits the plaintext to the key size minus 11 bytes, e.g. 245 bytes for a
      // 2048-bit key, so the credential JSON must fit; any failure lands in the catch below.
      cipher.init(Cipher.ENCRYPT_MODE, publicKey);
      // The DEFAULT flag of android.util.Base64 inserts line breaks into the token.
      encryptedData = android.util.Base64.encodeToString(cipher.doFinal(unencryptedData), android.util.Base64.DEFAULT);
    
      
      } catch (Exception e) {
          e.printStackTrace();
          System.out.println("Public key incorrect! Please check public key!");
          // On any key decoding or cipher failure, no authentication packet is sent.
          return;
      }
      
       
       Packet p = new Packet(PacketType.AUTHENTICATION_2_STEP);
       p.put("fullname", (VStackClient.getFullName()));
       p.put("token", (encryptedData));
       p.put("appId", (VStackClient.getAppId()));
       p.put("platform", (Integer.valueOf(1)));
       p.put("platformVersion", (Build.VERSION.RELEASE));
       // Resume the stored session if there is one
       String sessionToken = PreferenceUtil.getString("com.azstack.session_token", null);
       int sessionId = PreferenceUtil.getInt("com.azstack.session_id", 0);
       // The stored session is resumed only when both a token and a positive id are present.
       if(sessionToken !=null && sessionId >0){
    	   p.put("sessionToken", (sessionToken));
    	   p.put("sessionId", (sessionId));
       }
 	  p.put("sdkVersion", ("2.2.3"));
       p.put("deviceName", (Build.MODEL));
       WindowManager wm = (WindowManager) AppState.appContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
       // Sent as width*height in pixels, e.g. "1080*1920".
       p.put("screenSize", (display.getWidth() + "*" + display.getHeight()));
    
        int density = AppState.appContext.getResources().getDisplayMetrics().densityDpi;
        int year = YearClass.get(AppState.appContext);
       // A device under 320 dpi or of a year class before 2013 is offered only pcmu. For example,
       // 480 dpi with year 2015 gets "opus;ilbc;pcmu", while 240 dpi gets "pcmu" whatever the
       // year.
       if(density < 320 || year < 2013){
       	p.put("audioCodecs", ("pcmu"));
       }else{
       	p.put("audioCodecs", ("opus;ilbc;pcmu"));
       }
       // Setting reconnecting before sending means a later drop of this connection makes
       // ClientHandler reconnect with backoff; any exception while sending is printed and
       // swallowed.
       try {
    	   ((ClientHandler)connection.handler).reconnecting = true;
    	   connection.sendPacket(p);
       } catch (Exception e) {
    	   e.printStackTrace();
       }
       
    }
}

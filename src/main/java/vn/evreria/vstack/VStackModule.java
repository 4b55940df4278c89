/*
 * Bridges React Native JavaScript to the VStack calling client. JavaScript calls initVStack first,
 * which creates the client singleton and registers its listeners; connect and startCall come after
 * that. Static fields hold state that the module methods and the listeners share. isConnected
 * gates startCall, and connectCallback keeps the JavaScript callback from connect until a
 * connection event answers it. User-info requests from the client are answered locally with
 * generated names.
 */
package vn.evreria.vstack;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.ralvono.VStackClient;
import com.ralvono.VStackOptions;
import com.ralvono.exception.VStackException;
import com.ralvono.listener.VStackConnectListener;
import com.ralvono.listener.VStackUserListener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VStackModule extends ReactContextBaseJavaModule {
    /**
     * Static, so every module instance sees it. Only the connected event sets it true, and
     * disconnect or error set it false.
     */
    public static boolean isConnected = false;
    /**
     * Holds the callback from the latest connect call. A second connect made before any result
     * replaces the first callback, so only the latest caller is answered.
     */
    private static Callback connectCallback = null;
    /**
     * Used when the matching system property is absent.
     */
    private static String VStackAppId = "YOUR_VSTACK_APP_ID";
    private static String VStackPublicKey = "YOUR_VSTACK_PUBLIC_KEY";

    public VStackModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches the module under this name through NativeModules.
        return "VStackModule";
    }

    @ReactMethod
    public void initVStack(Callback successCallback) {
        VStackOptions vStackOptions = new VStackOptions();
        // The client must exist before getInstance is used, here for the listeners and later in
        // connect and startCall.
        // -Dvstack.appId and -Dvstack.publicKey give the app's own values in place of the placeholders.
        VStackClient.newInstance(this.getReactApplicationContext(), System.getProperty("vstack.appId", VStackAppId),
                System.getProperty("vstack.publicKey", VStackPublicKey), vStackOptions);
        initVStackListener();
        // Runs right after local setup and does not wait for any server contact.
        successCallback.invoke("Init success");
    }

    private void initVStackListener() {
        VStackClient.getInstance().registerConnectionListenter(new VStackConnectListener() {

            @Override

            public void onConnectionConnected(VStackClient client) {

                VStackModule.isConnected = true;
                if (VStackModule.connectCallback != null) {
                    VStackModule.connectCallback.invoke("Connect success");
                    // Cleared after use because a React Native callback may be invoked only once.
                    VStackModule.connectCallback = null;
                }
            }

            @Override
            public void onConnectionDisconnected(VStackClient client) {
                // Leaves connectCallback untouched, so a pending connect keeps waiting for a
                // connected or error event.
                VStackModule.isConnected = false;

            }

            @Override
            public void onConnectionError(VStackClient client, VStackException e) {
                System.out.println("================ error: " + e.toString());
                VStackModule.isConnected = false;
                if (VStackModule.connectCallback != null) {
                    VStackModule.connectCallback.invoke("Connect fail");
                    VStackModule.connectCallback = null;
                }
            }

        });
        VStackClient.getInstance().registerUserListener(new VStackUserListener() {

            @Override
            public void getUserInfo(List<String> vStackUserIds, int purpose) {
                try {
                    JSONArray arrayContact = new JSONArray();
                    // Each requested user gets a generated display name
                    for (String vStackUserId : vStackUserIds) {
                        JSONObject ob = new JSONObject();
                        ob.put("vStackUserId", vStackUserId);
                        ob.put("name", "name_" + vStackUserId);
                        arrayContact.put(ob);
                    }
                    // The purpose is passed back unchanged. For example, ids ["42"] produce
                    // [{"vStackUserId":"42","name":"name_42"}].
                    VStackClient.getInstance().getUserInfoComplete(arrayContact, purpose);

                } catch (Exception e) {
                    // If building the JSON fails, getUserInfoComplete is never called for this
                    // request.
                    e.printStackTrace();
                }
            }

            @Override
            public void viewUserInfo(String vStackUserId) {

            }

            @Override
            public JSONArray getListFriend() {
                return new JSONArray();
            }

        });
    }

    @ReactMethod
    public void connect(String myVstackUserId, String userCredentials, String myName, Callback successCallback) {
        // The callback is stored before connecting, so a listener event that fires during or after
        // connect finds it.
        connectCallback = successCallback;
        VStackClient.getInstance().connect(myVstackUserId, userCredentials, myName);
    }

    @ReactMethod
    public void startCall(String friendId, String friendName, Callback successCallback) {
        getCurrentActivity();
        // If the client is not connected, no call starts and JavaScript receives "Disconnected
        // from server".
        if (isConnected == true) {
            VStackClient.getInstance().startCall(getCurrentActivity(), friendId, friendName, null, 0L);
            successCallback.invoke("Start call success");
        } else {
            successCallback.invoke("Disconnected from server");
        }
    }
}

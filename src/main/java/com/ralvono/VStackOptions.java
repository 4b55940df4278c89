/*
 * Carries the GCM sender id and an SDK id, and chooses which server the client talks to.
 * setAzStackServerType passes the type to ServerList, points Urls.baseUrl at the matching base
 * address, then has Urls rebuild its derived URLs from that base.
 */
package com.ralvono;

import com.ralvono.util.ServerList;
import com.ralvono.util.Urls;

public class VStackOptions {

    public static int TYPE_AZSTACK_SERVER_PRODUCTION = 0;
    public static int TYPE_AZSTACK_SERVER_TEST = 1;
    public static int TYPE_AZSTACK_SERVER_TEST_CALL_OUT = 2;
    public static int CODE_TYPE = 0;

    private static String BASE_URL_PRODUCTION = "https://api1.chatserver.example/";
    private static String BASE_URL_TEST = "https://test.chatserver.example/api1.chatsite.example/public_html/";
    private String gcmSenderId;
    private int sdkId = 0;

    public String getGoogleCloudMessagingId() {
        return gcmSenderId;
    }

    public void setGoogleCloudMessagingId(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }

    public int getSdkId() {
        return sdkId;
    }

    public void setSdkId(int id) {
        sdkId = id;
    }

    /**
     * Types 0 and 1 pick the production and test bases, and 999 and 29 pick two further fixed
     * bases. Any other value leaves Urls.baseUrl unchanged but still calls selectServer and
     * rebuildUrls.
     */
    public void setAzStackServerType(int TYPE)
    {
        ServerList.selectServer(TYPE);
        if (TYPE == TYPE_AZSTACK_SERVER_PRODUCTION) {
            Urls.baseUrl = BASE_URL_PRODUCTION;
        }else if (TYPE == TYPE_AZSTACK_SERVER_TEST) {
            Urls.baseUrl = BASE_URL_TEST;
        }else if (TYPE == 999) {
            Urls.baseUrl = "http://chat1.chatserver.example/sdk/public_html/";
        }
        else if (TYPE == 29) {
            Urls.baseUrl = "http://portal.carrier.example/portal.chatserver.example/sdk/public_html/";
        }
        Urls.rebuildUrls();
    }
}

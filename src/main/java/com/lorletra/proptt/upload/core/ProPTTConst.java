/*
 * Collects shared constants for the upload client: provisioning server URIs and ports, timeout
 * values, broadcast action names, locale tags and integer codes for user, slot and font types.
 * ProPTTClient reads the URIs and the SSL port to choose its connection settings.
 */
package com.lorletra.proptt.upload.core;

public class ProPTTConst {
    public static final int KEYCODE_SPEAKER = 281;

    /**
     * The port in each production URI must match DEFAULT_PROVISION_SERVER_PORT or
     * DEFAULT_PROVISION_SERVER_SSLPORT. ProPTTClient treats port 8080 as the SSL signal, so
     * changing a URI's port without the constant turns SSL off.
     */
    public static final String DEFAULT_PROVISION_SERVER_URI = "http://provision.example:8088";
    public static final String SSL_PROVISION_SERVER_URI = "https://provision.example:8080";
    public static final String DEFAULT_PROVISION_SERVER_URI_DEV = "http://dev-provision.example:8088";
    public static final String SSL_PROVISION_SERVER_URI_DEV = "https://dev-provision.example:8080";
    public static final int DEFAULT_PROVISION_SERVER_PORT = 8088;
    public static final int DEFAULT_PROVISION_SERVER_SSLPORT = 8080;

    public static final String UPLOAD_INTRO = "com.lorletra.proptt.upload.intro";
    /**
     * Written as a count times 1000, giving 60000 for login and 10000 for other requests.
     */
    public static final int MAX_LOGIN_TIMEOUT = 60 * 1000;
    public static final int MAX_REQUEST_TIMEOUT = 10 * 1000;

    public static final int BLUETOOTH_BUTTON_TYPE_BLUPARROTT = 4;


    /**
     * Unlike the other constants these two are not final, so any code can change them at run time.
     */
    public static int VOIP = 10;
    public static int MP3 = 20;

    /**
     * These action names are bare strings with no package prefix, unlike UPLOAD_INTRO.
     */
    public static final String PTTHistoryBroadcast = "PTTHistoryBroadcast";
    public static final String NextChannelBroadcast = "NextChannelBroadcast";
    public static final String PrevChannelBroadcast = "PrevChannelBroadcast";
    public static final String PTTBroadcastDown = "PTTBroadcastDown";
    public static final String PTTBroadcastUp = "PTTBroadcastUp";
    public static final String MoveToLastChannelBroadcast = "MoveToLastChannelBroadcast";
    public static final String MoveToLast11ChannelBroadcast = "MoveToLast11ChannelBroadcast";
    public static final String CreateChannel = "CreateChannel";
    public static final String DeleteChannel = "DeleteChannel";
    public static final String SOSBroadcast = "SOSBroadcast";
    public static final String AudioBroadcast = "AudioBroadcast";
    public static final String PictureBroadcast = "PictureBroadcast";
    public static final String Video1Broadcast = "Video1Broadcast";
    public static final String Video2Broadcast = "Video2Broadcast";
    public static final String VideoShareBroadcast = "VideoShareBroadcast";
    public static final String CurrentChannelBroadcast = "CurrentChannelBroadcast";
    public static final String PlayBroadcast = "PlayBroadcast";
    public static final String FunctionBroadcast = "FunctionBroadcast";

    public static final String ZH_HANS = "zh-Hans-CN";
    public static final String ZH_HANT = "zh-Hant-TW";
    public static final String PT_BR = "pt-BR";

    public static final int USER_TYPE_GUEST = 0;
    public static final int USER_TYPE_NORMAL = 1;
    public static final int USER_TYPE_PAID = 2;
    public static final int USER_TYPE_ASP = 3;
    public static final int USER_TYPE_PACKAGE = 4;

    /**
     * Slot codes start at -1 for none, so 0 means slot A and is not an empty value.
     */
    public static final int SLOT_TYPE_NONE = -1;
    public static final int SLOT_TYPE_A = 0;
    public static final int SLOT_TYPE_B = 1;
    public static final int SLOT_TYPE_C = 2;
    public static final int SLOT_TYPE_ONE_1 = 3;

    public static final int FONT_TYPE_BIG = 0;
    public static final int FONT_TYPE_NORMAL = 1;
    public static final int FONT_TYPE_SMALL = 2;
}

package com.tencent.codev_icreate;

/**
 * The creator's bridge into the game: the game's engine library, which the game loads before it
 * opens the creator, registers these natives. The game answers who is logged in (the user id and
 * the login type, "1" WeChat, "2" QQ) and hears what the creator did, each as a JSON string.
 */
public final class UeApi {
    private UeApi() {
    }

    public static native String getLoginUserID();

    public static native String getLoginUserType();

    /** A share button was clicked: the export data with the chosen platform. */
    public static native void onChannelButtonClicked(String data);

    public static native void onClosePageSuccess(String data);

    /** The H5 share info (jumpUrl, publishCoverUrl) for a QQ or WeChat share. */
    public static native void onGetShareInfo(String data);

    /** "Save local" finished: the export data with the video's and the cover's paths. */
    public static native void onResultVideoExported(String data);
}

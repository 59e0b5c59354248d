package com.tencent.grobot.pack;

/**
 * Asks the server for the latest package of a game's page and hands the answer to its listener.
 */
public abstract class IPackLoader {
    protected final String gameId;
    protected final String openId;
    protected final boolean isDebug;
    private PackListener listener;

    public IPackLoader(String gameId, String openId, boolean isDebug) {
        this.gameId = gameId;
        this.openId = openId;
        this.isDebug = isDebug;
    }

    public void setListener(PackListener listener) {
        this.listener = listener;
    }

    protected void callListener(int code, PackageInfo info, boolean isForced) {
        if (listener != null) {
            listener.onReceivePackInfo(this, code, info, isForced);
        }
    }

    public abstract void request();
}

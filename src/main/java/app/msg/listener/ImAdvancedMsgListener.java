/*
 * Supplies one shared listener for the IM SDK's advanced message callbacks, reached through
 * getInstance and built on first access.
 */
package app.msg.listener;

import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener;
import com.tencent.imsdk.v2.V2TIMMessage;

public class ImAdvancedMsgListener extends V2TIMAdvancedMsgListener {

    public static ImAdvancedMsgListener getInstance() {
        return ImAdvancedMsgListener.InstanceHolder.instance;
    }

    // Lazily initialized singleton holder
    private static class InstanceHolder {
        /**
         * The JVM initializes the holder class once, so concurrent getInstance calls get this same
         * instance without explicit locking.
         */
        static ImAdvancedMsgListener instance = new ImAdvancedMsgListener();
    }

    public void setEnabled(boolean enabled) {
    }

    public void setTag(String str) {
    }

    @Override
    public void onRecvNewMessage(V2TIMMessage v2TIMMessage) {
    }
}

// Stand-in for the relocated Shadow plugin framework: the plugin manager that the host enters
// with a request (fromId) and its data; the SDK's own managers implement it.
package com.tencent.estv.shadow.dynamic.host;

import android.content.Context;
import android.os.Bundle;

public interface PluginManager {
    void enter(Context context, long fromId, Bundle bundle, EnterCallback callback);
}

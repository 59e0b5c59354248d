// Stand-in for the relocated Shadow plugin framework's runtime loader: no plugin runtime is ever
// loaded into a process here, so there is none to recover.
package com.tencent.estv.shadow.dynamic.host;

import android.content.Context;

public class DynamicRuntime {
    public static boolean recoveryRuntime(Context context) {
        return false;
    }
}

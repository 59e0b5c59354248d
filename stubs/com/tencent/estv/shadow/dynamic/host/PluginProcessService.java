// Stand-in for the relocated Shadow plugin framework's plugin process service: in Shadow, the
// service in whose process a plugin's code is loaded and run. No plugin code is loaded here: each
// request that a plugin manager starts it with (load a part, start a plugin activity, call a
// plugin method) is written to Shadow's log.
package com.tencent.estv.shadow.dynamic.host;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tencent.estv.shadow.core.common.Logger;
import com.tencent.estv.shadow.core.common.LoggerFactory;

public class PluginProcessService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger logger = LoggerFactory.getLogger(PluginProcessService.class);
        if (logger != null && intent != null) {
            logger.info("no plugin code loaded for " + intent.getAction() + " " + intent.getExtras());
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

// Stand-in for the relocated Shadow plugin framework's plugin process service as the livesdk
// side's plugin manager names it for a plugin in its own process (":estPlugin"): it loads no
// plugin code and logs each request (see PluginProcessService).
package com.tencent.estv.host;

import com.tencent.estv.shadow.dynamic.host.PluginProcessService;

public class PluginProcessPPS extends PluginProcessService {
}

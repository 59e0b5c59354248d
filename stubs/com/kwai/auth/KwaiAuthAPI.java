// Stand-in for the Kuaishou open SDK's sign-in (com.kwai.auth): a request goes to the first
// installed app of its platforms ("kwai_app": com.smile.gifmaker, "nebula_app": com.kuaishou.nebula)
// as an authorize intent, whose answer comes from that app; with none installed the listener hears
// -1005 (not installed).
package com.kwai.auth;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class KwaiAuthAPI {
    public static final int ERROR_NOT_INSTALLED = -1005;
    private static KwaiAuthAPI instance;
    private final Context context;

    private KwaiAuthAPI(Context context) {
        this.context = context;
    }

    public static void init(Application application) {
        instance = new KwaiAuthAPI(application);
    }

    public static KwaiAuthAPI getInstance() {
        return instance;
    }

    public void sendRequest(Activity activity, KwaiAuthRequest request, ILoginListener listener) {
        for (String platform : request.platformArray) {
            String pkg = "kwai_app".equals(platform) ? "com.smile.gifmaker" : "nebula_app".equals(platform) ? "com.kuaishou.nebula" : null;
            if (pkg != null && isInstalled(pkg)) {
                activity.startActivity(new Intent("com.kwai.auth.AUTHORIZE").setPackage(pkg)
                        .putExtra("state", request.state).putExtra("scope", request.scope));
                return;
            }
        }
        listener.onFailed(request.state, ERROR_NOT_INSTALLED, "app not installed");
    }

    private boolean isInstalled(String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

// Stand-in for the Kuaishou open SDK. A request goes to the first installed app of its platforms
// ("kwai_app": com.smile.gifmaker, "nebula_app": com.kuaishou.nebula) as a share intent with the
// media URIs, and the listeners hear 1 (handed on); with none installed they hear -1005, and the
// app store's page is opened when the config asks for it.
package com.kwai.opensdk.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.kwai.opensdk.sdk.model.base.BaseReq;
import com.kwai.opensdk.sdk.model.base.BaseResp;
import com.kwai.opensdk.sdk.model.base.OpenSdkConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class KwaiOpenAPI implements IKwaiOpenAPI {
    public static final int ERROR_NOT_INSTALLED = -1005;
    public static final int SENT = 1;

    private final Context context;
    private final String sessionId = UUID.randomUUID().toString();
    private final List<IKwaiAPIEventListener> listeners = new CopyOnWriteArrayList<>();
    private OpenSdkConfig config = new OpenSdkConfig();

    public KwaiOpenAPI(Context context) {
        this.context = context;
    }

    @Override
    public void setOpenSdkConfig(OpenSdkConfig config) {
        this.config = config;
    }

    @Override
    public void addKwaiAPIEventListerer(IKwaiAPIEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public String getOpenAPISessionId() {
        return sessionId;
    }

    @Override
    public boolean sendReq(BaseReq req, Activity activity) {
        String target = null;
        for (String platform : req.platformArray) {
            String pkg = "kwai_app".equals(platform) ? "com.smile.gifmaker" : "nebula_app".equals(platform) ? "com.kuaishou.nebula" : null;
            if (pkg != null && isInstalled(pkg)) {
                target = pkg;
                break;
            }
        }
        if (target == null) {
            if (config.goToMarketAppNotInstall) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.smile.gifmaker")));
            }
            answer(new BaseResp(ERROR_NOT_INSTALLED, "app not installed", req.transaction));
            return false;
        }
        ArrayList<Uri> media = new ArrayList<>();
        for (String asset : req.mediaInfo.mMultiMediaAssets) {
            media.add(Uri.parse(asset));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setPackage(target)
                .setType(req.getMediaType())
                .putExtra(Intent.EXTRA_TEXT, req.mediaInfo.mTag)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, media)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (config.setNewTaskFlag) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (config.setClearTaskFlag) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        activity.startActivity(intent);
        // Listeners hear SENT as soon as the intent is started in this stub; the Kuaishou SDK
        // reports the Kuaishou app's own result once that app returns.
        answer(new BaseResp(SENT, "", req.transaction));
        return true;
    }

    private boolean isInstalled(String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void answer(BaseResp resp) {
        for (IKwaiAPIEventListener listener : listeners) {
            listener.onRespResult(resp);
        }
    }
}

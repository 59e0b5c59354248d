package com.tencent.grobot.biz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.tencent.grobot.Logger;
import com.tencent.grobot.api.CoreActivity;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.up.nb.core.resdownload.ResManager;

/**
 * Opens one session's page. start() takes the package known on this device (loadExistPack) and
 * asks for the latest (request); download() fetches a package and jump() shows the page in
 * CoreActivity. The business last started is current: CoreActivity hands it the page's events.
 */
public abstract class SessionBusiness<T extends Session> {
    private static volatile SessionBusiness<?> current;

    protected final T session;
    protected volatile boolean sessionCleaned = false;

    public SessionBusiness(@NonNull T session) {
        this.session = session;
    }

    public static SessionBusiness<?> current() {
        return current;
    }

    public void start() {
        current = this;
        loadExistPack();
        request();
    }

    public abstract String tag();

    public abstract void request();

    protected abstract void loadExistPack();

    public abstract void afterLoaded(boolean loadSucc, String fileName);

    public abstract boolean onBackPressed(@NonNull FragmentActivity activity);

    /**
     * Gets the session's package: true when a cached or preset copy is ready at once; otherwise
     * it is downloaded, and ResManager's listeners hear how that ended.
     */
    public boolean download() {
        ResManager res = ResManager.getInstance();
        if (res.usePreloadBundleIfPossible(session.url(), session.md5(), session.pathId())) {
            return true;
        }
        res.downloadJsBundle(session.url(), session.md5(), session.pathId(), true);
        return false;
    }

    /**
     * Shows the session's page in CoreActivity: a web page at once, a package's page once the
     * package is on this device (downloaded, cached or preset). False when it cannot be shown yet.
     */
    public boolean jump() {
        Context context = AppContexts.host();
        if (context == null) {
            return false;
        }
        if (session.openMode() == Logger.GalateaOpenMode.Default.ordinal()) {
            ResManager res = ResManager.getInstance();
            if (TextUtils.isEmpty(session.url())
                    || !(res.checkResExists(session.url(), session.md5(), session.pathId())
                    || res.usePreloadBundleIfPossible(session.url(), session.md5(), session.pathId()))) {
                return false;
            }
        }
        Sessions.put(Sessions.KEY_CURRENT, session);
        Intent intent = new Intent(context, CoreActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * Closes [session]'s page; true when it was the one on screen.
     */
    public static boolean closeSession(Session session, String module, String tag) {
        if (!Sessions.remove(Sessions.KEY_CURRENT, session)) {
            return false;
        }
        Context core = AppContexts.get(AppContexts.TYPE_CORE);
        if (core instanceof Activity) {
            ((Activity) core).finish();
        }
        return true;
    }

    /**
     * Drops [session]: its business opens no page any more.
     */
    public static void cleanSession(Session session) {
        Sessions.remove(Sessions.KEY_CURRENT, session);
        SessionBusiness<?> business = current;
        if (business != null && business.session == session) {
            business.sessionCleaned = true;
        }
    }
}

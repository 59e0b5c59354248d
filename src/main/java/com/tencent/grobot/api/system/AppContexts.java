package com.tencent.grobot.api.system;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Got the context from the app automatically. <br>
 * 从应用程序中自动获取 Android 上下文（Context）。
 */
@SuppressWarnings("unused")
public class AppContexts {

    /**
     * 宿主应用
     */
    public static final int TYPE_HOST = 0;

    /**
     * 业务应用
     */
    public static final int TYPE_APP = 1;

    /**
     * 业务核心应用
     */
    public static final int TYPE_CORE = 2;

    /**
     * Holder pattern: the singleton is built on first use of Holder, and JVM class initialisation
     * makes that thread-safe.
     */
    private static final class Holder {
        static final AppContexts INSTANCE = new AppContexts();
    }

    /**
     * 存放上下文的集合。
     */
    private final SparseArray<WeakReference<Context>> ctxs = new SparseArray<>();

    private AppContexts() {

    }

    /**
     * 清除所有关联的上下文。
     */
    public static void cleanup() {
        Holder.INSTANCE.ctxs.clear();
    }

    /**
     * 清除某个类型的 Android 上下文（Context）。
     *
     * @param type 类型
     * @see #TYPE_APP
     * @see #TYPE_CORE
     * @see #TYPE_HOST
     */
    public static void delete(int type) {
        Holder.INSTANCE.ctxs.remove(type);
    }

    /**
     * 获取 Android 上下文（Context）。
     *
     * @param type 类型
     * @return Android 上下文（Context）。
     * @see #TYPE_APP
     * @see #TYPE_CORE
     * @see #TYPE_HOST
     */
    @Nullable
    public static Context get(int type) {
        // Returns null both for a type never stored and for a context already collected.
        WeakReference<Context> ref = Holder.INSTANCE.ctxs.get(type);
        if (ref == null) {
            return null;
        }
        return ref.get();
    }

    /**
     * 获取游戏引擎（Unity 或 Unreal）的 Activity。
     *
     * @return 游戏引擎的 Activity，找不到时为 null。
     */
    @Nullable
    private static Context getGameEngineActivity() {
        // Unity is tried before Unreal.
        Context activity = getUnityPlayerActivity();
        if(activity != null) {
            return activity;
        }
        return getUEGameActivity();
    }
    
    @Nullable
    private static Context getUEGameActivity() {
        try {
            // Engine classes are looked up by reflection, so neither engine is needed at compile
            // time. A missing class or member is caught, logged and yields null.
            Class<?> UE_GameActivity = Class.forName("com.evrivel.unreal.GameActivity");
            Method GetMethod = UE_GameActivity.getMethod("Get");
            Object result = GetMethod.invoke(null);
            if (result instanceof Context) {
                return (Context)result;
            }
        } catch (Exception e) {
            Log.i("AppContexts", "find GameActivity for unreal fail");
        }
        
        return null;
    }

    @Nullable
    private static Context getUnityPlayerActivity() {
        try {
            Class<?> CUnityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Field currentActivity = CUnityPlayer.getField("currentActivity");
            // Static field read with a null receiver. A value that is not a Context throws
            // ClassCastException, which is caught.
            Context ctx = (Context) currentActivity.get(null);
            if (ctx != null) {
                return ctx;
            }
        } catch (Exception e) {
            Log.i("AppContexts", "find UnityPlayer fail");
        }
        return null;
    }

    /**
     * 获取宿主 Android 上下文（Context）。\n
     * 如果宿主上下文不存在，会尝试获取业务上下文。
     *
     * @return 宿主 Android 上下文（Context）。
     * @see #TYPE_APP
     * @see #TYPE_HOST
     */
    @Nullable
    public static Context host() {
        // Lookup order is TYPE_HOST, then TYPE_APP, then the game engine activity. TYPE_CORE is
        // never consulted.
        Context hostContext = get(TYPE_HOST);
        if (hostContext != null) {
            return hostContext;
        }
        Context appContext = get(TYPE_APP);
        if (appContext != null) {
            return appContext;
        }

        return getGameEngineActivity();

    }

    /**
     * 获取宿主 Android 上下文（Context）。\n
     * 如果宿主上下文不存在，会尝试上层游戏的上下文。
     *
     * @return 宿主 Android 上下文（Context）。
     * @see #TYPE_HOST
     */
    @Nullable
    public static Context hostActivity() {
        // Unlike host(), this skips TYPE_APP and goes straight to the engine activity.
        Context hostContext = get(TYPE_HOST);
        if (hostContext != null) {
            return hostContext;
        }

        return getGameEngineActivity();

    }

    /**
     * 添加上下文
     *
     * @param type    类型
     * @param context 要添加的上下文
     * @see #TYPE_APP
     * @see #TYPE_CORE
     * @see #TYPE_HOST
     */
    public static void put(int type, @NonNull Context context) {
        // Only a weak reference is stored, so the context can be collected and get then returns
        // null. A second put for the same type replaces the first.
        Holder.INSTANCE.ctxs.put(type, new WeakReference<>(context));
    }
}

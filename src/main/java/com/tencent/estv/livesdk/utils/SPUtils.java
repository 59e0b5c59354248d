/*
 * Wraps Android SharedPreferences for one private preference file, named by SPTAG, with typed save
 * and read helpers for int, boolean, String and long values. Reads run on the caller's thread and
 * return a default when the key is absent. Boolean, String and long saves always go to
 * ThreadPoolManager and are committed later. Int saves with isUIThread false, and
 * SPSaveStringInMain, commit before returning. Exceptions inside each save are caught and logged
 * through TLog, and SPGetAdultLimit reads a dated, per-openId counter through SPGetString.
 */
package com.tencent.estv.livesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.shadow.common.Constant;
import com.tencent.tga.tlog.TLog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 描述:SharePreference辅助类
 */

public class SPUtils {
    /**
     * Every method opens the file by this name, which with the current constants is
     * "ShadowPlugin_shadow-app_live_file"; changing it moves all reads and writes to another file.
     */
    public static String SPTAG = "ShadowPlugin_" + Constant.PART_KEY_PLUGIN_MAIN_APP + "_live_file";
    /**
     * Log tag, "livesdk_SPUtils" with the current prefix.
     */
    private static final String TAG = Constant.LOG_PREFIX + "SPUtils";
    /**
     * Key under which SPGetAdultLimit expects its "date;openId;count" string.
     */
    public static String ANTI_ADDICTION_POP_LIMIT = "anti_addiction_pop_limit";
    public static String POPUP_WIN_AT = "POPUP_WIN_AT";

    /**
     * 获取成年人防沉迷弹窗上限
     * 存储格式为 "日期;openId;次数"，仅当天且同一openId时有效
     */
    public static int SPGetAdultLimit(Context context) {
        int count = 0;

        // A non-numeric count or a null openId throws inside this try, and the method then returns
        // 0.
        try {
            String adultLimit = SPGetString(context, ANTI_ADDICTION_POP_LIMIT);
            TLog.i(TAG, "adultLimit：" + adultLimit);
            if (!TextUtils.isEmpty(adultLimit)) {
                // Formatted in the device's default time zone, so a stored date written with
                // another pattern never matches.
                String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));
                String[] split = adultLimit.split(";");
                // All three checks must pass, otherwise count stays 0; for example a value with
                // today's date, the current openId and "2" yields 2, while the same value from
                // yesterday yields 0.
                if (split.length == 3 && date.equals(split[0]) && InitData.getInstance().initParamBean.openId.equals(split[1])) {
                    String limit = split[2];
                    count = Integer.parseInt(limit);
                }
            }
        } catch (Exception e) {
            TLog.e(TAG, "SPGetAdultLimit error: " + e.getMessage());
        }
        return count;
    }

    /**
     * 存储int
     */
    public static void SPSaveInt(Context context, String key, int value) {
        // Defaults isUIThread to false, so the commit runs on the calling thread.
        SPSaveInt(context, key, value, false);
    }

    /**
     * 存储int，isUIThread为true时放到线程池中执行
     */
    public static void SPSaveInt(final Context context, final String key, final int value, boolean isUIThread) {
        // When true the write is queued and happens after this returns, so a read right after may
        // still see the old value; when false commit runs here and blocks until written.
        if (isUIThread) {
            ThreadPoolManager.getInstance().executeRunnable(new Runnable() {
                @Override
                public void run() {
                    SPSaveIntNoThread(context, key, value);
                }
            });
        } else {
            //不在主线程
            SPSaveIntNoThread(context, key, value);
        }
    }

    public static void SPSaveIntNoThread(Context context, String key, int value) {
        try {
            // The boolean result of commit is ignored, and an exception such as one from a null
            // context is only logged.
            SharedPreferences.Editor edit = context.getSharedPreferences(SPTAG, Context.MODE_PRIVATE).edit();
            edit.putInt(key,value);
            edit.commit();
        } catch (Exception e) {
            TLog.e(TAG,"SPSaveIntNoThread error: "+e.getMessage());
        }
    }

    /**
     * 读取int
     */
    public static int SPGetInt(Context context, String key) {
        return SPGetInt(context, key, 0);
    }

    /**
     * 读取int
     */
    public static int SPGetInt(Context context, String key, int defValue) {
        // No try/catch here: a key stored with another type makes getInt throw ClassCastException
        // to the caller, so each key needs one type for writing and reading.
        SharedPreferences settings = context.getSharedPreferences(SPTAG, Context.MODE_PRIVATE);
        return settings.getInt(key, defValue);
    }

    /**
     * 存储boolean
     */
    public static void SPSaveBool(final Context context, final String key, final boolean value) {
        // Always asynchronous, so an immediate SPGetBool may still return the previous value.
        ThreadPoolManager.getInstance().executeRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences.Editor edit = context.getSharedPreferences(SPTAG, Context.MODE_PRIVATE).edit();
                    edit.putBoolean(key,value);
                    edit.commit();
                } catch (Exception e) {
                    TLog.e(TAG,"SPSaveBool error: "+e.getMessage());
                }
            }
        });
    }

    /**
     * 读取boolean
     */
    public static boolean SPGetBool(Context context, String key) {
        return SPGetBool(context, key, false);
    }

    /**
     * 读取boolean
     */
    public static boolean SPGetBool(Context context, String key, boolean defValue) {
        SharedPreferences settings = context.getSharedPreferences(SPTAG, Context.MODE_PRIVATE);
        return settings.getBoolean(key, defValue);
    }

    /**
     * 存储String
     */
    public static void SPSaveString(final Context context, final String key, final String value) {
        // Queued like SPSaveBool; SPSaveStringInMain is the variant whose value is readable as
        // soon as the call returns.
        ThreadPoolManager.getInstance().executeRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences.Editor edit = context.getSharedPreferences(SPTAG, Context.MODE_PRIVATE).edit();
                    edit.putString(key,value);
                    edit.commit();
                } catch (Exception e) {
                    TLog.e(TAG,"SPSaveString error: "+e.getMessage());
                }
            }
        });
    }

    /**
     * 在主线程保存String
     */
    public static void SPSaveStringInMain(Context context, final String key, final String value) {
        // Commits on whichever thread calls it; nothing here checks that it is the main thread.
        try {
            SharedPreferences.Editor edit = context.getSharedPreferences(SPTAG, Context.MODE_PRIVATE).edit();
            edit.putString(key,value);
            edit.commit();
        } catch (Exception e) {
            TLog.e(TAG,"SPSaveStringInMain error: "+e.getMessage());
        }
    }

    /**
     * 读取String
     */
    public static String SPGetString(Context context, String key) {
        // The empty-string default is what SPGetAdultLimit treats as missing through
        // TextUtils.isEmpty.
        return SPGetString(context, key, "");
    }

    /**
     * 读取String
     */
    public static String SPGetString(Context context, String key, String defValue) {
        SharedPreferences settings = context.getSharedPreferences(SPTAG, Context.MODE_PRIVATE);
        return settings.getString(key, defValue);
    }
    /**
     * 存储long
     */
    public static void SPSaveLong(final Context context, final String key, final long value) {
        ThreadPoolManager.getInstance().executeRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences.Editor editor = context.getSharedPreferences(SPTAG, Context.MODE_PRIVATE).edit();
                    editor.putLong(key, value);
                    editor.commit();
                } catch (Exception e) {
                    TLog.e(TAG,"SPSaveLong error: "+e.getMessage());
                }
            }
        });
    }

    /**
     * 读取long
     */
    public static long SPGetLong(Context context, String key) {
        return SPGetLong(context, key, 0);
    }

    /**
     * 读取long
     */
    public static long SPGetLong(Context context, String key, long defValue) {
        SharedPreferences settings = context.getSharedPreferences(SPTAG, Context.MODE_PRIVATE);
        return settings.getLong(key, defValue);
    }

}

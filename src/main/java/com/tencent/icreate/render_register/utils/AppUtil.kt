/*
 * Decides whether the app can run arm64 native code by requiring two things: the current process
 * is 64-bit, and the device lists arm64-v8a among its 64-bit ABIs. is64BitProcess chooses how to
 * check by API level and falls back to a reflective library lookup on API 21–22. A separate
 * reflective probe reads a system brand string to detect HarmonyOS. The object keeps no state
 * beyond its log tag.
 */
package com.tencent.icreate.render_register.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Process
import android.text.TextUtils
import android.util.Log
import java.lang.reflect.InvocationTargetException
import java.util.Locale

object AppUtil {

    private const val TAG = "AppUtil"


    /**
     * 根据应用进程的运行时类型，判断是否是 64 位进程。
     */
    @SuppressLint("SoonBlockedPrivateApi")
    private fun isART64(context: Context): Boolean {
        try {
            // Reflectively calls the non-public ClassLoader.findLibrary to get the path the
            // runtime would load the "art" library from; a path under a lib64 directory is taken
            // to mean a 64-bit process.
            val method =
                ClassLoader::class.java.getDeclaredMethod("findLibrary", String::class.java)
            val artPath = method.invoke(context.classLoader, "art") as String?
            if (artPath != null) {
                return artPath.contains("lib64")
            }
        } catch (e: NoSuchMethodException) {
            Log.e(TAG,e.toString())
        } catch (e: IllegalAccessException) {
            Log.e(TAG, e.toString())
        } catch (e: InvocationTargetException) {
            Log.e(TAG, e.toString())
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, e.toString())
        }
        // Reached when the lookup returns null or when any of the caught reflection errors occurs,
        // so every failure is treated as 32-bit.
        return false
    }

    /**
     * 判断手机 CPU 是否支持 arm64-v8a 格式。
     */
    private fun isCpuHasArm64(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Below API 21 this block is skipped and the result is false; only the 64-bit ABI list
            // is scanned.
            val cpubits = Build.SUPPORTED_64_BIT_ABIS
            for (abi in cpubits) {
                Log.i(TAG, "cpubits : $abi")
                if (TextUtils.equals(abi, "arm64-v8a")) return true
            }
        }
        return false
    }

    /**
     * 判断应用进程是 32 位还是 64 位。
     * Android 6.0 及之上 Process.is64Bit。
     * Android 5.0-5.1 isART64。
     * 老版本 小于Android 5.0，都是32位。
     */
    fun is64BitProcess(context: Context): Boolean {
        // For example, API 23+ asks Process directly, API 21–22 uses isART64, and API 19 always
        // returns false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Process.is64Bit()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isART64(context)
        } else {
            false
        }
    }

    /**
     * 判断当前进程是否是 64位，且手机支持arm64-v8a格式
     */
    fun isEnableArm64(context: Context?): Boolean {
        if (context == null) return false
        // Both checks must pass, so a 64-bit process on an x86_64-only device returns false
        // because arm64-v8a is not listed.
        return is64BitProcess(context) && isCpuHasArm64()
    }

    /**
     * 判断是否是HarmonyOs系统
     */
    @Suppress("unused")
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun isHarmonyOS(): Boolean {
        try {
            val buildExClass = Class.forName("com.huawei.system.BuildEx")
            val osBrand = buildExClass.getDeclaredMethod("getOsBrand")
            osBrand.isAccessible = true
            val classLoader = buildExClass.classLoader
            // The brand is only read when the class came from a loader with no parent; otherwise
            // the method returns false.
            if (classLoader != null && classLoader.parent == null) {
                // Invoked with the class itself as receiver, as for a static method; the match is
                // case-insensitive because the text is lowercased with an English locale.
                val brand = osBrand.invoke(buildExClass)
                return brand != null && brand.toString()
                    .lowercase(Locale.ENGLISH).contains("harmony")
            }
        } catch (e: ClassNotFoundException) {
            Log.e(TAG, e.toString())
        } catch (e: NoSuchMethodException) {
            Log.e(TAG, e.toString())
        }
        return false
    }

}

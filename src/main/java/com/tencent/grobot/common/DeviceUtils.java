/*
 * Supplies build and device identifiers: a version string joining the version name and build stamp
 * with an underscore, the platform's brand, model and release values, a device info string from
 * Devices, and a caller-assigned guid held in a static field.
 */
package com.tencent.grobot.common;

import android.os.Build;
import android.text.TextUtils;

import com.tencent.grobot.system.Devices;

/**
 * 设备相关的帮助类
 */
public class DeviceUtils {

	// NB SDK 版本号
	public static final String BuildNo = "2025/11/17 11:06";

	public static String getVersion() {
		return verName+"_"+BuildNo;
	}
	public static String verName = "3.1.0";

    // 接入方分配的标识
    public static String guid = "";
	//获取手机厂商
    public static String getDeviceBrand() {
        return android.os.Build.BRAND;
    }

    //获取手机型号
    public static String getSystemModel() {
        return android.os.Build.MODEL;
    }

    //获取系统版本
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取机器信息
     */
    public static String getDeviceInfo() {
        return Devices.getDeviceInfo();
    }

    /**
     * 设置接入方分配的标识 
     */
    public static void setGUID(String guid) {
        // Null or empty input is ignored, so an earlier guid is kept.
        if (!TextUtils.isEmpty(guid)) {
        	DeviceUtils.guid = guid;
        }
    }

    /**
     * 获取接入方分配的标识
     */
    public static String getGUID() {
        return guid;
    }
}

/*
 * Three fixed string names shared across the fix code.
 */
package com.tencent.grobot.sdkfix.impl;

public class Const {

    public static final String SDK_FIX_SP_NAME = "sdk_fix";
    public static final String SDK_FIX_DEVICE_ID = "sdk_fix_device_id";
    public static final String SDK_FIX_HOT_FIX_KEY = "hotfix";
}

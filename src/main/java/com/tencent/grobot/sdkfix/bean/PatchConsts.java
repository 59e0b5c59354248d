/*
 * Constants for patch storage and fetching; the fetch URL is built from the host constant on port
 * 8765.
 */
package com.tencent.grobot.sdkfix.bean;

public class PatchConsts {

    public static final String MOCK_IP = "10.20.75.61";

    public static final String PATCH_DIR = "sdkfix";
    public static final String PATCH_FETCH_URL = "http://" + MOCK_IP + ":8765/config";
    public static final String PATCH_CONFIG_FILE = "patch_config.json";
}

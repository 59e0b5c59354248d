/*
 * Supplies the SDK's fixed version string through getVersion.
 */
package com.melvatia.sdk;

public class MnaVersion {

    private static final String VERSION = "1.0.0";

    public static String getVersion() {
        return VERSION;
    }
}

/*
 * Holds three public, non-final strings that start empty and can be reassigned.
 */
package com.tencent.estv.ves;

public class SettingConstants {

    public static String PLUGIN = "";
    public static String CFG = "";
    public static String SKIN = "";

}

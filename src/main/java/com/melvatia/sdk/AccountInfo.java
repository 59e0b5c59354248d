package com.melvatia.sdk;

/**
 * The signed-in player, as the game sets it.
 */
public class AccountInfo {

    public static volatile String openId = "";
}

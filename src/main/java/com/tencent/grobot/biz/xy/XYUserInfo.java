package com.tencent.grobot.biz.xy;

/**
 * The user of an XY session (XYBaseSession.userInfo()).
 */
public class XYUserInfo {
}

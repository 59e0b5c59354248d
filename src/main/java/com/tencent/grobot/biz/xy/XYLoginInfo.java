package com.tencent.grobot.biz.xy;

/**
 * The login of an XY session (XYBaseSession.loginInfo()).
 */
public class XYLoginInfo {
}

/*
 * Holds a shared configuration constant, the live SDK version string.
 */
package com.tencent.box;

public interface BoxCommonConstants {

    interface Config {
        String LIVE_SDK_VERSION = "10190203320";
    }
}

package com.tencent.estv.ves.host.utils;

import android.util.Log;

import com.tencent.estv.shadow.core.common.ILoggerFactory;
import com.tencent.estv.shadow.core.common.Logger;

/**
 * 名称: AndroidLogLoggerFactory
 * <p>
 * 描述: Shadow框架的日志输出到Android Log (each logger's name is its tag)
 */
public class AndroidLogLoggerFactory implements ILoggerFactory {

    @Override
    public Logger getLogger(final String name) {
        return new Logger() {
            @Override
            public void info(String msg) {
                Log.i(name, msg);
            }
        };
    }
}

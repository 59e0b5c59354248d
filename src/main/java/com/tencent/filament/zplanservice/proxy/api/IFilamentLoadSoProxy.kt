package com.tencent.filament.zplanservice.proxy.api

import com.tencent.filament.zplanservice.proxy.listener.ILoadSoListener
import java.lang.ref.WeakReference

/**
 * @Description: Filament外部依赖，依赖加载相关能力提供
 */
interface IFilamentLoadSoProxy {
    // 加载so库
    fun loadSo(listener: WeakReference<ILoadSoListener>?)
}

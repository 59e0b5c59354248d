/*
 * Declares lookups that resolve an installed runtime, plugin loader or plugin part by uuid,
 * returning an InstalledApk or failing with FailedException or NotFoundException.
 */
package com.tencent.estv.shadow.dynamic.manager;

import com.tencent.estv.shadow.core.common.InstalledApk;
import com.tencent.estv.shadow.dynamic.host.FailedException;
import com.tencent.estv.shadow.dynamic.host.NotFoundException;

public interface UuidManagerImpl {
    InstalledApk getRuntime(String uuid) throws FailedException, NotFoundException;

    InstalledApk getPluginLoader(String uuid) throws FailedException, NotFoundException;

    InstalledApk getPlugin(String uuid, String partKey) throws FailedException, NotFoundException;
}

/*
 * Subclasses PluginProcessService without adding members, inheriting all behavior.
 */
package com.tencent.estv.ves.services;

import com.tencent.estv.shadow.dynamic.host.PluginProcessService;

public class PluginService extends PluginProcessService {
}

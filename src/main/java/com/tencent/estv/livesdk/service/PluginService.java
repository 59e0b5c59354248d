package com.tencent.estv.livesdk.service;

/**
 * The same service for the same-process mode (LocalSwitchBean.isSameProcess): the manifest runs
 * it in the game's process, where PluginProcessService has a process of its own.
 */
public class PluginService extends PluginProcessService {
}

// Stand-in for the relocated Shadow plugin framework: an installed apk (the runtime, the loader
// or a plugin part), as a UuidManagerImpl hands it out; nothing here reads one.
package com.tencent.estv.shadow.core.common;

public class InstalledApk {
}

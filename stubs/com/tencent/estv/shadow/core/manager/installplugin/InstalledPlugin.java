// Stand-in for the relocated Shadow plugin framework: a plugin as a manager installed it, with its
// parts by part key (each part's apk and the folder for its native libraries).
package com.tencent.estv.shadow.core.manager.installplugin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class InstalledPlugin {

    public static class Part {
        public final File pluginFile;
        public final File libraryDir;

        public Part(File pluginFile, File libraryDir) {
            this.pluginFile = pluginFile;
            this.libraryDir = libraryDir;
        }
    }

    public final Map<String, Part> parts = new HashMap<>();

    /** The part installed under [partKey], or null. */
    public Part getPlugin(String partKey) {
        return parts.get(partKey);
    }
}

/*
 * Keeps one process-wide set of NB core settings, each written and read through a pair of
 * same-named or set/get methods; TLog, for one, reads the log interface from here on every line.
 * Only the Hippy package list is guarded: its methods are synchronized, and the getter returns a
 * copy, so callers never hold the stored list.
 */
package com.tencent.up.nb.core.utils;

import com.tencent.grobot_hippy.mtt.hippy.HippyAPIProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The NB core's settings, which NBCoreInit.initSDK gives: the debug module, the debug switch, where
 * preset bundles come from (package type 2: the folder defaultPackageSDDir; otherwise assets), the
 * host's Hippy packages and its log interface.
 */
public class GlobalUtil {
    private static final GlobalUtil INSTANCE = new GlobalUtil();

    private String defaultModuleID;
    private boolean debug;
    /**
     * Starts at 1, so preset bundles come from assets until a caller sets another type.
     */
    private int defaultPackageType = 1;
    /**
     * Empty until set, so it only matters once the package type selects the folder.
     */
    private String defaultPackageSDDir = "";
    private final List<HippyAPIProvider> hippyPackages = new ArrayList<>();
    private String defaultPathID;
    private LogInterface logInterface;

    public static GlobalUtil getInstance() {
        return INSTANCE;
    }

    public String defaultModuleID() {
        return defaultModuleID;
    }

    public void defaultModuleID(String moduleID) {
        this.defaultModuleID = moduleID;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public int defaultPackageType() {
        return defaultPackageType;
    }

    public void defaultPackageType(int packageType) {
        this.defaultPackageType = packageType;
    }

    public String defaultPackageSDDir() {
        return defaultPackageSDDir;
    }

    public void defaultPackageSDDir(String dir) {
        this.defaultPackageSDDir = dir;
    }

    public synchronized List<HippyAPIProvider> getHippyPackages() {
        return new ArrayList<>(hippyPackages);
    }

    public synchronized void setHippyPackages(List<HippyAPIProvider> packages) {
        // Replaces rather than appends, so a second call drops the first call's packages; the
        // elements are copied in, and later changes to the caller's list are not seen.
        hippyPackages.clear();
        hippyPackages.addAll(packages);
    }

    public LogInterface getLogInterface() {
        return logInterface;
    }

    /**
     * The path id and the interface are always set together in one call.
     */
    public void setLogInterface(String defaultPathID, LogInterface logInterface) {
        this.defaultPathID = defaultPathID;
        this.logInterface = logInterface;
    }
}

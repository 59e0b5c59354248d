// Stand-in for the Flutter embedding's FlutterLoader, as the app's engine build extends it: where
// the app bundle's assets are, and the paths of a downloaded asset package and VM snapshots that
// the next engine starts from. There is no Dart VM; the settings are kept for the engine to read.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    private static final String FLUTTER_ASSETS_DIR = "flutter_assets";
    private String customAssetsPath;
    private String vmSnapshotPath;
    private String isolateSnapshotPath;
    private boolean leakVM = true;

    public String findAppBundlePath() {
        return FLUTTER_ASSETS_DIR;
    }

    public String getLookupKeyForAsset(String asset) {
        return FLUTTER_ASSETS_DIR + "/" + asset;
    }

    /** Assets of a downloaded package that the engine uses instead of the app bundle's. */
    public void setCustomAssetsPath(String path) {
        customAssetsPath = path;
    }

    /** The downloaded assets in use, or null while the app bundle's are. */
    public String getCustomAssetsPath() {
        return customAssetsPath;
    }

    public void setVmSnapshotPath(String path) {
        vmSnapshotPath = path;
    }

    public String getVmSnapshotPath() {
        return vmSnapshotPath;
    }

    public void setIsolateSnapshotPath(String path) {
        isolateSnapshotPath = path;
    }

    public String getIsolateSnapshotPath() {
        return isolateSnapshotPath;
    }

    /** Whether the Dart VM outlives the last engine. */
    public void setLeakVM(boolean leak) {
        leakVM = leak;
    }

    public boolean isLeakVM() {
        return leakVM;
    }
}

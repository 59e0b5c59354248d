package com.alletia.flutter.engine

import androidx.annotation.Keep

/**
 * Switches that come with an asset package. The Int flags count as on only when they are 1.
 */
@Keep
class Ext {
    /** The package holds the VM and isolate snapshots. */
    var separateSo = 0

    /** The package holds flutter_assets. */
    var separateAssets = 0
    var dartVmLeakSwitch = 0
    var preDownloadSubPackage = 0
    var preDownloadMaxCount = 0
    var stopDownloadWhenGameStart = 0
    var stopDownloadWhenUserClose = 0
    var retryDownloadMaxCount = 0
}

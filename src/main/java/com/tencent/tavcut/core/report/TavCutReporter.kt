/*
 * Writes a tracing object's one-line summary to the info log under a fixed tag.
 */
package com.tencent.tavcut.core.report

import com.tencent.tavcut.core.render.log.TavLogger

object TavCutReporter {
    private const val TAG = "TavCutReporter"

    fun report(tracing: TavCutTracing) {
        TavLogger.i(TAG, tracing.print())
    }
}

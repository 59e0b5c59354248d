/*
 * Exposes fixed version and revision strings, each chosen between two literals by an emptiness
 * check.
 */
package com.alletia.cyriren.utils.net

import androidx.annotation.Keep

@Keep
object Const {
    public val VERSION: String = if ("1.1.0.80-codev".isEmpty()) "2.15.0.801" else "1.1.0.80-codev"
    public val REVISION: String = if ("14ea3d30".isEmpty()) "8bd1d573" else "14ea3d30"
}

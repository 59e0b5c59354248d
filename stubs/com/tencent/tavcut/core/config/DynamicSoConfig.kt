// Stand-in for the TavCut render SDK's library entry: one native library of the Light assets.
package com.tencent.tavcut.core.config

data class DynamicSoConfig(val dir: String, val soName: String)

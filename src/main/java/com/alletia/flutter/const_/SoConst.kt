/*
 * Holds a fixed read-only map from library-and-architecture keys to 32-character hex strings;
 * @Keep keeps the object through code shrinking.
 */
package com.alletia.flutter.const_

import androidx.annotation.Keep

@Keep
object SoConst {
    val MAP_MD5_SO: Map<String, String> = mapOf(
        "libapp.so_arm64" to "8b32a1591f2734364c823a616c24a44c",
        "libapp.so_armeabi" to "8c97d3e056043478d7dc70f7a08e70ec",
        "libflutter.so_arm64" to "041f0bac7d5889a931bd6cbff28e2794",
        "libflutter.so_armeabi" to "706277f2b3419690aeac70b6d9bf7d4c"
    )
}

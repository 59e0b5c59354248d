/*
 * Holds an error message and result code, defaulting to empty and zero.
 */
package com.alletia.cyriren.utils.net

import androidx.annotation.Keep

@Keep
class Err {
    var errmsg: String = ""
    var result: Int = 0

    override fun toString(): String {
        return "Err(errmsg='${errmsg}', result=${result})"
    }

}

package com.alletia.cyriren.utils.net

import androidx.annotation.Keep

/**
 * Base of every backend reply: the business error, when the server gives one, and the stat cookie
 * that the widgets pass on in their deep links.
 */
@Keep
open class Result {
    var error: Err? = null
    var statCookie: String? = null
}

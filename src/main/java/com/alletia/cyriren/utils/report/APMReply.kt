package com.alletia.cyriren.utils.report

import androidx.annotation.Keep
import com.alletia.cyriren.utils.net.Result

/** Reply of qapm/report/send; only its error part is read. */
@Keep
class APMReply : Result()

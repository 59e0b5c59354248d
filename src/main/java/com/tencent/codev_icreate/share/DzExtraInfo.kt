/*
 * Extra-info payload whose content field carries DzExtraInfoContent as nested JSON.
 */
package com.tencent.codev_icreate.share

data class DzExtraInfo(
    var appid: String,
    var content: String,
    var extInfo: String,
    var gopenid: String,
    var partition: String,
    var roleID: String,
    var text: String
)

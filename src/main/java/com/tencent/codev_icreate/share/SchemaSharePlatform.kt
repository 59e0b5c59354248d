/*
 * Base class for every platform object. It forwards the named fields to CodeVSharePlatform in that
 * class's parameter order.
 */
package com.tencent.codev_icreate.share

abstract class SchemaSharePlatform(
    override val nameId: String,
    override val nameResId: Int,
    override val channelCode: String,
    override val iconResId: Int
) : CodeVSharePlatform(nameId, channelCode, nameResId, iconResId)

/*
 * Shared constants for registering the light SDK: the log tag, the asset version and archive
 * suffix, the default 32- and 64-bit download URLs built from them, and a key naming each archive.
 */
package com.tencent.icreate.render_register

const val TAG = "ICreate-Register"

const val LIGHT_ASSET_VERSION = "42610"
const val LIGHT_ASSET_SUFFIX = ".zip"
private const val LIGHT_PREFIX = "https://light-assets.example/k6"

/**
 *缺省lightsdk资源下载zip 32位 url地址
 */
const val DEFAULT_32_URL = "${LIGHT_PREFIX}/${LIGHT_ASSET_VERSION}/light_assets_32${LIGHT_ASSET_SUFFIX}"

/**
 * 缺省lightsdk资源下载zip 64位 url地址
 */
const val DEFAULT_64_URL = "${LIGHT_PREFIX}/${LIGHT_ASSET_VERSION}/light_assets_64${LIGHT_ASSET_SUFFIX}"

const val KEY_LIGHT_BASE_32 = "light_assets_32"

const val KEY_LIGHT_BASE_64 = "light_assets_64"

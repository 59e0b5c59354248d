/*
 * Fetches a key-value config from the config/clientkv endpoint, saves it as JSON through MMKV, and
 * serves typed lookups from it. Unless forced, fetchConfig answers from memory or from the saved
 * copy; otherwise it posts the stored md5, saves a non-empty reply and stores it in both in-memory
 * fields. Every opt and get reader goes through getString, which reloads the saved copy into
 * latestReply whenever it holds no entries. isSwitchOn feeds one config value into the shared
 * BitSetSwitch bits. One instance is shared through a lazily initialised holder object.
 */
package com.alletia.cyriren.utils.config

import app.cyriren.util.MMKVUtil
import app.cyriren.util.UserManager
import com.google.gson.Gson
import com.alletia.common.log.Logger2
import com.alletia.cyriren.utils.config.PBConfigProtocol.ClientKVReply
import com.alletia.cyriren.utils.config.PBConfigProtocol.ClientKVReq
import com.alletia.cyriren.utils.iswitch.BitSetSwitch
import com.alletia.cyriren.utils.iswitch.SwitchBit
import com.alletia.cyriren.utils.net.CoreNet
import com.alletia.cyriren.utils.net.INetCallback
import com.alletia.cyriren.utils.report.TDMReportUtil
import java.util.HashMap

class PBConfigMgr private constructor() {
    /**
     * Set only by a successful network reply; checked first by non-forced fetches.
     */
    private var cachedReply: ClientKVReply? = null
    /**
     * Reply read by getString; filled from a network reply or from the saved JSON, so it can be
     * non-null while cachedReply is still null.
     */
    private var latestReply: ClientKVReply? = null

    // 主动拉取一次
    fun fetchConfig(req: ClientKVReq, b: ConfigCallback?, force: Boolean, useLocalData: Boolean) {
        // When not forced, the callback runs synchronously with code 0, and no request is sent, if
        // memory or (with useLocalData) the saved copy has entries; empty maps fall through to the
        // network.
        if (!force) {
            // 内存缓存数据
            cachedReply?.kv?.let { it ->
                if (it.isNotEmpty()) {
                    b?.onResult(0, it)
                    return
                }
            }
            if (useLocalData) {
                latestReply = latestReply ?: peekReply()
                latestReply?.kv?.let { it ->
                    if (it.isNotEmpty()) {
                        b?.onResult(0, it)
                        return
                    }
                }
            }
        }

        // Sends back the md5 saved with the last stored non-empty reply.
        val oldMd5 = MMKVUtil.getString("pb_config_md5", "")
        req.md5 = oldMd5
        CoreNet.getInstance()
            .post2("config/clientkv", req, object : INetCallback<ClientKVReply> {
                override fun onResult(code: Int, msg: String, r: ClientKVReply?) {
                    Logger2.d("", "get pb config:$code msg:$msg key:${cacheKey()} data=${r?.kv?.size}")
                    if (code == 0 && null != r && null != r.kv) {
                        // Reports an event only when the server md5 differs from the one sent yet
                        // the map is empty; runCatching keeps a reporting failure from stopping
                        // the reply handling.
                        if (oldMd5 != r.md5 && null != r.kv && r.kv!!.isEmpty()) {
                            // 接口返回空, 给日志
                            kotlin.runCatching {
                                TDMReportUtil.reportEvent3(
                                    "",
                                    HashMap<String, String>().apply {
                                        put("name", "pb_config_err_empty")
                                        put("openid", UserManager.getInstance().openId)
                                        put("desc", HashMap<String, String>().apply {
                                            put("req_md5", oldMd5 ?: "")
                                            put("resp_md5", r.md5)
                                            put("is_native", "1")
                                        }.toString())
                                    }
                                )
                            }.onFailure {
                                Logger2.e("", "reportEvent error e=$it")
                            }
                        }

                        if (null != r.kv && r.kv!!.isNotEmpty()) {
                            // save config to local
                            kotlin.runCatching {
                                // Gson serialises the whole reply, md5 included, so peekReply can
                                // restore it; the md5 key is written after the JSON.
                                val json = Gson().toJson(r)
                                val key = cacheKey()
                                MMKVUtil.putString(key, json)
                                MMKVUtil.putString("pb_config_md5", r.md5)
                            }.onFailure {
                                Logger2.e("", "get pb config encode e:$it")
                            }
                        } else {
                            // 返回kv为空, 使用本地缓存
                            peekReply()?.let {
                                r.kv = it.kv
                            }
                        }
                        // Both fields point at the same reply, so later getString calls and
                        // non-forced fetches use it without reading MMKV.
                        cachedReply = r
                        latestReply = r
                        b?.onResult(0, r.kv!!)
                        return
                    }
                    // On a non-zero code or a missing reply or map, neither field changes and the
                    // callback gets -1 with the saved map, or an empty map when none can be read.
                    Logger2.e("", "resp failed and use cache data")
                    peekReply()?.kv?.let {
                        b?.onResult(-1, it)
                    } ?: run {
                        b?.onResult(-1, mapOf<String, String>())
                    }

                }
            })
    }

    /**
     * Reads and parses the JSON saved under cacheKey, giving null when nothing is saved or parsing
     * throws; the return inside the inline runCatching returns from peekReply itself.
     */
    private fun peekReply(): ClientKVReply? {
        val json = MMKVUtil.getString(cacheKey(), "")
        if (!json.isNullOrEmpty()) {
            runCatching {
                return Gson().fromJson<ClientKVReply>(json, ClientKVReply::class.java)
            }.onFailure {
                Logger2.e("", "readCache fromJson e:$it")
            }
        }
        return null
    }

    /**
     * The key includes the CoreNet environment name, so each environment keeps its own saved
     * reply.
     */
    fun cacheKey(): String = "pb_config_key_${CoreNet.getInstance().envName}"

    /**
     * Only the exact strings "1" and "true" give true, so "TRUE" or "0" give false; a missing key
     * gives def.
     */
    fun optBool(key: String, def: Boolean): Boolean {
        return runCatching {
            getString(key)?.let {
                "1" == it || "true" == it
            } ?: def
        }.onFailure {
            Logger2.e("","optBool e:$it")
        }.getOrDefault(def)

    }

    /**
     * A missing key or text that toInt rejects, such as "1.5" or "abc", gives def; "12" gives 12.
     */
    fun optInt(key: String, def: Int): Int {
        return runCatching {
            getString(key)?.toInt() ?: def
        }.onFailure {
            Logger2.e("","optInt e:$it")
        }.getOrDefault(def)
    }

    /**
     * Same pattern as optInt using toLong; text outside the Long range also gives def.
     */
    fun optLong(key: String, def: Long): Long {
        return runCatching {
            getString(key)?.toLong() ?: def
        }.onFailure {
            Logger2.e("","optLong e:$it")
        }.getOrDefault(def)
    }

    fun optDouble(key: String, def: Double): Double {
        return runCatching {
            getString(key)?.toDouble() ?: def
        }.onFailure {
            Logger2.e("","optInt e:$it")
        }.getOrDefault(def)
    }

    fun optString(key: String, def: String): String {
        return runCatching {
            getString(key) ?: def
        }.onFailure {
            Logger2.e("","optString e:$it")
        }.getOrDefault(def)
    }

    /**
     * These get variants with a default only delegate to the matching opt variants.
     */
    fun getBoolean(key: String, def: Boolean): Boolean = optBool(key, def)

    fun getInt(key: String, def: Int): Int = optInt(key, def)

    fun getLong(key: String, def: Long): Long = optLong(key, def)

    fun getDouble(key: String, def: Double): Double = optDouble(key, def)

    fun getString(key: String, def: String): String = optString(key, def)

    /**
     * Rereads native_universal_cnf on each call; update skips an empty or unchanged string, so a
     * missing key leaves the last applied bits in place.
     */
    fun isSwitchOn(bit: SwitchBit): Boolean {
        val switches = optString("native_universal_cnf", "")
        BitSetSwitch.UniversalBitSwitch.update(switches)
        return BitSetSwitch.UniversalBitSwitch.isOn(bit)
    }

    /**
     * Reloads from MMKV on every call while latestReply has no entries, for example before any
     * fetch; a key absent from the map gives null.
     */
    fun getString(key: String): String? {
        // 内存数据为空时从本地缓存读取
        if (latestReply?.kv.isNullOrEmpty()) {
            latestReply = peekReply()
        }
        return latestReply?.kv?.get(key)
    }

    /**
     * The holder object is initialised on first access, creating the single instance that
     * instance, getInstance and get all return.
     */
    private object SingletonHolder {
        val instance = PBConfigMgr()
    }

    companion object {
        @JvmField
        val instance: PBConfigMgr = SingletonHolder.instance

        fun getInstance(): PBConfigMgr {
            return SingletonHolder.instance
        }

        fun get(): PBConfigMgr = SingletonHolder.instance
    }
}

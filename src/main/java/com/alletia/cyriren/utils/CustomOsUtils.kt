/*
 * Identifies the vendor Android skin and its version from the device brand, caching both in this
 * object's fields. Both public getters run detection only while osName is null or blank. A
 * detection that leaves osName set is reused by later calls, while one that fails or leaves it
 * blank is retried. Detection normalizes the brand and picks a name for each known brand. It reads
 * version strings from system properties through reflection, trying any property names configured
 * for that brand before the built-in ones. Unknown brands fall back to "Android" and
 * Build.VERSION.RELEASE.
 */
package com.alletia.cyriren.utils

import android.os.Build
import android.util.Log
import com.alletia.cyriren.utils.config.PBConfigMgr
import java.util.Locale

object CustomOsUtils {
    /**
     * Cached skin name, where empty means not yet detected; it can also become null when the Nubia
     * name property lookup returns null.
     */
    private var osName: String? = ""
    private var osVersion: String? = ""

    /**
     * Removes all spaces and uppercases with the root locale so matching does not depend on the
     * device locale, e.g. "Xiao Mi" becomes "XIAOMI"; blank input gives "", which falls to the
     * Android branch.
     */
    private fun normalizeBrand(brand: String): String {
        if (brand.isBlank()) {
            return ""
        }
        return brand.replace(" ".toRegex(), "").uppercase(Locale.ROOT)
    }

    fun getOsName(): String? {
        return ensureOsNameDetected(Build.BRAND)
    }

    private fun ensureOsNameDetected(brand: String): String? {
        if (osName.isNullOrBlank()) {
            detectOs(brand)
        }
        return osName
    }

    fun getOsVersion(): String? {
        return ensureOsVersionDetected(Build.BRAND)
    }

    /**
     * Checks osName rather than osVersion, so once a name was found a null or empty version is
     * returned from cache without retrying.
     */
    private fun ensureOsVersionDetected(brand: String): String? {
        if (osName.isNullOrBlank()) {
            detectOs(brand)
        }
        return osVersion
    }

    /**
     * Calls the hidden SystemProperties.get(String) through reflection; the class is passed as the
     * receiver of a static method, which reflection ignores. Any failure is logged and yields
     * null.
     */
    private fun getSystemProperty(propName: String): String? {
        try {
            val spClz = Class.forName("android.os.SystemProperties")
            val method = spClz.getDeclaredMethod("get", String::class.java)
            return method.invoke(spClz, propName) as String
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("CustomOSUtils", "getSystemPropertyValue", e)
        }
        return null
    }

    /**
     * Prepends the comma-separated names stored under "os_version_key_" plus the lowercased brand,
     * so configured names are tried before built-in ones, then returns the first non-blank value.
     * With no config entry the empty default splits into one empty name, which is looked up first.
     * The list passed in is modified.
     */
    private fun getFirstSystemProperty(propNames: ArrayList<String>): String? {
        propNames.addAll(
            0,
            PBConfigMgr.getInstance()
                .getString("os_version_key_" + Build.BRAND.lowercase(), "")
                .split(",")
        )
        for (str in propNames) {
            val propValue = getSystemProperty(str.trim())
            if (!propValue.isNullOrBlank()) {
                return propValue
            }
        }
        return null
    }

    /**
     * True only when the BuildEx class loads and its getOsBrand returns a non-empty string; any
     * reflection failure counts as false.
     */
    private fun isHarmonyOs(): Boolean {
        try {
            val buildExClass = Class.forName("com.huawei.system.BuildEx")
            val osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass) as String
            return osBrand.isNotEmpty()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    private fun detectOs(brand: String) {
        try {
            Log.d("CustomOSUtils", "xxxxx brand:$brand")
            when (normalizeBrand(brand)) {
                "HONOR" -> {
                    if (isHarmonyOs()) {
                        osName = "HarmonyOS"
                        // The version is looked up only if the built-in property has a value;
                        // otherwise it is set to "" without consulting configured names.
                        val systemProperty = getSystemProperty("hw_sc.build.platform.version")
                        osVersion =
                            if (!systemProperty.isNullOrBlank()) getFirstSystemProperty(
                                arrayListOf(
                                    "hw_sc.build.platform.version"
                                )
                            ) else ""
                        return
                    }
                    // A non-blank magic version property marks MagicUI; otherwise EMUI is assumed.
                    val systemPropertyForEMUI =
                        getSystemProperty("ro.build.version.magic")
                    if (!systemPropertyForEMUI.isNullOrBlank()) {
                        osName = "MagicUI"
                        osVersion = getFirstSystemProperty(arrayListOf("ro.build.version.magic"))
                        return
                    } else {
                        osName = "EMUI"
                        osVersion = getFirstSystemProperty(arrayListOf("ro.build.version.emui"))
                        return
                    }
                }

                "HUAWEI" -> if (isHarmonyOs()) {
                    osVersion = getFirstSystemProperty(arrayListOf("hw_sc.build.platform.version"))
                    osName = "HarmonyOS"
                    return
                } else {
                    osName = "EMUI"
                    osVersion = getFirstSystemProperty(arrayListOf("ro.build.version.emui"))
                    return
                }

                "OPPO", "REALME" -> {
                    osName = "ColorOS"
                    osVersion =
                        getFirstSystemProperty(
                            arrayListOf(
                                "ro.build.version.oplusrom.display",
                                "ro.build.version.opporom"
                            )
                        )
                    return
                }

                "XIAOMI", "POCO", "REDMI" -> {
                    osName = "MIUI"
                    osVersion = getFirstSystemProperty(arrayListOf("ro.miui.ui.version.name"))
                    return
                }

                "VIVO" -> {
                    osName = "Funtouch"
                    osVersion = getFirstSystemProperty(arrayListOf("ro.vivo.os.version"))
                    return
                }

                "MEIZU" -> {
                    osName = "Flyme"
                    osVersion = getFirstSystemProperty(arrayListOf("ro.build.display.id"))
                    return
                }

                "NUBIA" -> {
                    // The name comes straight from a property and may be null or blank, in which
                    // case later getter calls rerun detection.
                    osName = getSystemProperty("ro.build.nubia.rom.name")
                    osVersion = getFirstSystemProperty(arrayListOf("ro.build.nubia.rom.code"))
                    return
                }

                "INFINIX", "TECNO" -> {
                    val transsion = getSystemProperty("ro.tranos.type")
                    osName = transsion
                    // Falls back to HiOS when the type property is missing or blank.
                    if (transsion.isNullOrBlank()) {
                        osName = "HiOS"
                    }
                    osVersion = getFirstSystemProperty(arrayListOf("ro.tranos.version"))
                    return
                }

                "ONEPLUS" -> {
                    osName = "HydrogenOS"
                    osVersion = getFirstSystemProperty(arrayListOf("ro.rom.version"))
                    return
                }

                else -> {
                    // Uses the stock release string, so unknown or blank brands need no property
                    // lookup.
                    osName = "Android"
                    osVersion = Build.VERSION.RELEASE
                    return
                }
            }
        } catch (e: Exception) {
            // Failures are only logged, and osName keeps whatever it held, so a still-blank name
            // triggers another attempt on the next getter call.
            e.printStackTrace()
            Log.e("CustomOSUtils", "", e)
        }
    }
}

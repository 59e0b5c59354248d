/*
 * Keeps the persisted hotfix patch state in MMKV and manages patch files under the app data
 * directory. The unzipped patch location is stored under a key built from the current version
 * name, so a patch unzipped for one app version is not found after an upgrade. checkAndClean also
 * wipes the files and the stored md5 when the version changes. isPatchComplete checks the stored
 * directory for libapp.so and, when the package flag asks for it, flutter_assets. Both
 * file-removal methods return early while the loader reports a non-empty custom assets path.
 */
package com.alletia.flutter.hotfix.libapp

import android.content.Context
import com.alletia.common.log.AppLog
import com.alletia.cyriren.utils.FileUtils2
import com.alletia.cyriren.utils.MmkvUtil
import com.alletia.cyriren.utils.UserManager
import io.flutter.FlutterInjector
import io.flutter.util.PathUtils
import java.io.File

class HotfixAppSoUtilHolder {
    companion object HotfixAppSoUtil {
        private const val TAG = "HotfixAppSoUtil"

        /**
         * On a first run the stored value is the empty default, so any non-empty version name
         * counts as changed and triggers the reset in checkAndClean.
         */
        private fun isAppVersionChanged(): Boolean {
            val lastVersion = MmkvUtil.getString(
                "hotfixAppSoCurrentVersion",
                ""
            )
            val currentVersion = UserManager.getInstance().getVersionName()
            AppLog.i( TAG, "saveAppVersion: $lastVersion currentVersion $currentVersion")
            return lastVersion != currentVersion
        }

        fun checkAndClean(context: Context) {
            if (isAppVersionChanged()) {
                removeAllPatchFiles(context)
                // Clearing the stored md5 makes isZipMd5Changed return true for any non-empty
                // patch md5 afterwards.
                MmkvUtil.putString("hotfixAppSoZipMD5", "")
                val currentVersion = UserManager.getInstance().getVersionName()
                MmkvUtil.putString("hotfixAppSoCurrentVersion", currentVersion)
                MmkvUtil.putString(
                    "hotfix_app_so_version",
                    ""
                )
            }
        }

        fun isNewPatchTagSet(): Boolean {
            return MmkvUtil.getBoolean(
                "hotfixAppSoApplyNewPatchTag",
                false
            )
        }

        fun isRevokePatchTagSet(): Boolean {
            return MmkvUtil.getBoolean(
                "hotfixAppSoApplyRevokePatchTag",
                false
            )
        }

        // 获取解压后的路径
        fun getUnzippedPath(): String {
            return MmkvUtil.getString(getUnzippedVersionKey())
        }

        fun getUnzippedVersionKey(): String {
            // For a version name of 2.3.0 the key is 2.3.0_hotfix_app_so_version_unzipped.
            return UserManager.getInstance().getVersionName() + "_hotfix_app_so_version_unzipped"
        }

        fun getPatchDir(context: Context): String {
            val dataDir = PathUtils.getDataDirectory(context)
            return dataDir + File.separator + "hotfix_app_so"
        }

        /* 检查该补丁文件的md5是否和期望的md5一致*/
        fun isFileMd5Match(file: File, expectedMd5: String?): Boolean {
            val md5 = FileUtils2.md5OfFile(file)
            // A null expected md5 never matches.
            return expectedMd5 != null && expectedMd5 == md5
        }

        /**
         * 检查补丁包是否完整
         * 如果补丁包包含flutter_assets资源文件（hotfixAppSoIncludeFlutterAssets为1），
         * 则需要同时检查补丁包解压缩后的目录是否包含libapp.so和flutter_assets，否则只检查libapp.so
         * 如果满足条件，则返回true，否则返回false
         * */
        fun isPatchComplete(): Boolean {
            val unzippedAssetsPath = getUnzippedPath()
            if (unzippedAssetsPath.isEmpty()) {
                AppLog.d( TAG, "unzippedAssetsPath isEmpty")
                return false
            } else {
                val pkgContainFlutterAssets =
                    MmkvUtil.getInt(
                        "hotfixAppSoIncludeFlutterAssets",
                        0
                    ) == 1
                var foundAssets = false
                var foundSo = false
                // listFiles returns null when the path is missing or not a directory, and that
                // counts as incomplete. Only top-level entry names are checked, not whether
                // libapp.so is a file or flutter_assets is a directory.
                val flt8EnginePath = File(unzippedAssetsPath).listFiles() ?: return false
                for (enginePart in flt8EnginePath) {
                    if (enginePart.name == "flutter_assets") {
                        foundAssets = true
                    }
                    if (enginePart.name == "libapp.so") {
                        foundSo = true
                    }
                }
                AppLog.d(
                    TAG,
                    "pkgContainFlutterAssets:$pkgContainFlutterAssets foundAssets:$foundAssets foundSo:$foundSo"
                )

                // Example: flag 1 with only libapp.so present gives false, while flag 0 with the
                // same directory gives true.
                return if (pkgContainFlutterAssets) {
                    foundAssets && foundSo
                } else {
                    foundSo
                }
            }
        }

        /**
         * 比较之前的md5和最新获取到的md5
         * 如果不一样，则返回true
         * */
        fun isZipMd5Changed(patchMd5: String): Boolean {
            // The two values are compared as plain strings, so a case difference in the md5 text
            // also counts as a change.
            val localAppSoZipMd5 = MmkvUtil.getString("hotfixAppSoZipMD5")
            AppLog.i(TAG, "appSoZipMd5: $patchMd5 localAppSoZipMd5 $localAppSoZipMd5")
            return localAppSoZipMd5 != patchMd5
        }

        fun removeAllPatchFiles(context: Context) {
            // 如果引擎正在使用patch里的资源，这里就不删除
            if (FlutterInjector.instance().flutterLoader().getCustomAssetsPath() != "" && FlutterInjector.instance().flutterLoader()
                    .getCustomAssetsPath() != null) {
                AppLog.i( TAG, "ignore remove patch file , because engine is using now")
                return
            }

            val localPatchPath: String? = getPatchDir(context)
            AppLog.i(TAG, "removeAllPatchFile localPatchPath: $localPatchPath")

            if (localPatchPath == null) {
                return
            }
            val patchDir = File(localPatchPath)
            // Deletes the hotfix_app_so directory itself together with every patch inside it.
            FileUtils2.deleteRecursively(patchDir)
            AppLog.i(TAG, "removeAllPatchFile success")
        }

        fun removeExpiredPatchFiles(context: Context) {
            // 如果引擎正在使用patch里的资源，这里就不删除
            if (FlutterInjector.instance().flutterLoader().getCustomAssetsPath() != "" && FlutterInjector.instance().flutterLoader()
                    .getCustomAssetsPath() != null) {
                AppLog.i( TAG, "ignore remove patch file , because engine is using now")
                return
            }

            val localPatchPath: String? = getPatchDir(context)
            AppLog.i(TAG, "removeExpiredPatchFile localPatchPath: $localPatchPath")

            if (localPatchPath == null) {
                return
            }
            val filterPath = getUnzippedPath()

            // 删除所有文件，除了filterPath
            val patchDir = File(localPatchPath)
            if (patchDir.exists() && patchDir.isDirectory) {
                // Only a direct child whose absolute path string equals the stored unzipped path
                // survives. When that stored path is empty or points elsewhere, every child is
                // deleted.
                patchDir.listFiles()?.forEach { file ->
                    if (file.absolutePath != filterPath) {
                        FileUtils2.deleteRecursively(file)
                    }
                    else
                    {
                        AppLog.i(TAG, "Skipping deletion of filterPath: $filterPath")
                    }
                }
            }

            AppLog.i(TAG, "removeExpiredPatchFile success")
        }

        // 还原补丁相关的存储状态
        fun clearPatchState() {
            MmkvUtil.putString(
                "hotfixAppSoZipMD5",
                ""
            )
            MmkvUtil.putString(
                "hotfix_app_so_version",
                ""
            )
            // Only the key for the current version name is removed, and keys for other version
            // names stay.
            MmkvUtil.remove(getUnzippedVersionKey())
        }

        fun setNewPatchTag(value: Boolean) {
            MmkvUtil.putBoolean(
                "hotfixAppSoApplyNewPatchTag",
                value
            )
        }

        fun setRevokePatchTag(value: Boolean, md5: String?) {
            MmkvUtil.putBoolean(
                "hotfixAppSoApplyRevokePatchTag",
                value
            )
            MmkvUtil.putString(
                "hotfixAppSoApplyRevokePatchMD5",
                md5 ?: ""
            )
        }
    }
}

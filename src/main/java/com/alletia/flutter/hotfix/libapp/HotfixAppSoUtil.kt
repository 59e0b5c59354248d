/*
 * Keeps the hotfix's on-disk and MMKV state: the patch directory under the Flutter data directory,
 * the unzip directory for the current app version, the last downloaded zip md5, and the new and
 * revoke tags that HotfixAppSoMgr reads after a restart. The unzip path is stored under a key
 * built from the app version, so after an upgrade the old path is not found, and
 * updateVersionIfChanged also wipes the files and the md5. isPatchComplete checks that the
 * recorded directory holds libapp.so, plus flutter_assets when the stored flag asks for it. Both
 * delete functions do nothing while the Flutter loader has a custom assets path set.
 */
package com.alletia.flutter.hotfix.libapp

import android.content.Context
import app.cyriren.util.FileUtil
import app.cyriren.util.MMKVUtil
import app.cyriren.util.UserManager
import com.alletia.common.log.Logger2
import io.flutter.FlutterInjector
import io.flutter.util.PathUtils
import java.io.File

class HotfixAppSoUtil {

    companion object {
        //获取热更新补丁包解压目录
        fun getUnzippedPath(): String {
            return MMKVUtil.getString(getUnzippedVersionKey())
        }

        //判断App版本变了没
        private fun isVersionChanged(): Boolean {
            val lastAppVersion = MMKVUtil.getString("hotfixAppSoCurrentVersion", "") //上次更新存储的APP版本
            val curAppVersion = UserManager.getInstance().appVersion
            Logger2.debug(
                "HotfixAppSoUtil",
                "saveAppVersion: $lastAppVersion currentVersion $curAppVersion"
            )
            return lastAppVersion != curAppVersion
        }

        //适配APP版本变更，进行版本相关存储的变更
        fun updateVersionIfChanged(context: Context) {
            // After a version change the patch built for the old libapp.so is deleted (subject to
            // the custom-assets guard in removeAllPatchFiles). The md5 and patch version are also
            // emptied, so isZipMd5Changed reports any cloud md5 as new.
            if (isVersionChanged()) {
                removeAllPatchFiles(context)
                MMKVUtil.putString(
                    "hotfixAppSoZipMD5",
                    ""
                ) //上次下载到的云热更新补丁包的md5
                val curAppVersion = UserManager.getInstance().appVersion
                MMKVUtil.putString(
                    "hotfixAppSoCurrentVersion", curAppVersion
                ) //app与之前版本不一致，更新存储的app版本
                MMKVUtil.putString("hotfix_app_so_version", "")
            }
        }

        //判断补丁包的md5是否变化
        fun isZipMd5Changed(appSoZipMd5: String): Boolean {
            val localAppSoZipMd5 = MMKVUtil.getString("hotfixAppSoZipMD5")
            Logger2.debug(
                "HotfixAppSoUtil",
                ("appSoZipMd5: " + appSoZipMd5 + " localAppSoZipMd5 " + localAppSoZipMd5)
            )
            return localAppSoZipMd5 != appSoZipMd5
        }

        //生成key，解压后的目录用APP版本号区分开
        fun getUnzippedVersionKey(): String {
            val mAppVersion: String = UserManager.getInstance().appVersion
            return "${mAppVersion}_hotfix_app_so_version_unzipped"
        }

        //获取补丁包实际存放目录 app_flutter/hotfix_app_so
        fun getPatchDirPath(context: Context): String? {
            val appFlutterPath: String = PathUtils.getDataDirectory(context)
            return "${appFlutterPath}${File.separator}hotfix_app_so"
        }

        //补丁包Md5值匹配
        fun checkFileMd5(file: File, md5: String?): Boolean {
            val fileMD5: String? = FileUtil.md5(file)
            return md5 != null && (md5 == fileMD5)
        }

        //判断补丁包解压后的文件是否完整
        fun isPatchComplete(): Boolean {
            val unzippedAssetsPath = getUnzippedPath()
            if (unzippedAssetsPath.isEmpty()) {
                Logger2.info("HotfixAppSoUtil", "unzippedAssetsPath isEmpty")
                return false
            }
            val pkgContainFlutterAssets = if (MMKVUtil.getInt(
                    "hotfixAppSoIncludeFlutterAssets", 0
                ) == 1
            ) true else false
            val localUnzippedFile = File(unzippedAssetsPath)
            // A missing or unreadable directory makes listFiles return null, which counts as
            // incomplete. Only direct children are checked, and only by name, so an empty
            // flutter_assets folder still passes.
            val localUnzipFileChildren = localUnzippedFile.listFiles() ?: return false
            var foundFlutterAssets = false
            var foundAppSo = false
            for (file in localUnzipFileChildren) {
                if (file.name == "flutter_assets") {
                    foundFlutterAssets = true
                }
                if (file.name == "libapp.so") {
                    foundAppSo = true
                }
            }
            Logger2.info(
                "HotfixAppSoUtil",
                "pkgContainFlutterAssets:$pkgContainFlutterAssets foundAssets:$foundFlutterAssets foundSo:$foundAppSo"
            )
            // Example: with the flag at 1 and only libapp.so present this returns false; with the
            // flag at 0 and the same contents it returns true.
            return if (pkgContainFlutterAssets) foundFlutterAssets && foundAppSo else foundAppSo
        }

        fun removeAllPatchFiles(context: Context) {
            // Skips deletion whenever flutterLoader().getCustomAssetsPath() is non-null and non-empty.
            if (FlutterInjector.instance().flutterLoader().getCustomAssetsPath() != "" && FlutterInjector.instance()
                    .flutterLoader().getCustomAssetsPath() != null
            ) {
                Logger2.debug("HotfixAppSoUtil", "ignore remove patch file , because engine is using now")
                return
            }
            val localPatchDirPath = getPatchDirPath(context)
            Logger2.debug("HotfixAppSoUtil", "removeAllPatchFile localPatchPath: $localPatchDirPath")
            if (localPatchDirPath == null) return

            val localPatchDirFile = File(localPatchDirPath)
            FileUtil.deleteRecursively(localPatchDirFile)
            Logger2.debug("HotfixAppSoUtil", "removeAllPatchFile success")
        }

        fun removeExpiredPatchFiles(context: Context) {
            if (FlutterInjector.instance().flutterLoader().getCustomAssetsPath() != "" && FlutterInjector.instance()
                    .flutterLoader().getCustomAssetsPath() != null
            ) {
                Logger2.debug("HotfixAppSoUtil", "ignore remove patch file , because engine is using now")
                return
            }
            val localPatchDirPath = getPatchDirPath(context)
            Logger2.debug("HotfixAppSoUtil", "removeExpiredPatchFile localPatchPath: $localPatchDirPath")
            if (localPatchDirPath == null) return

            // Children whose absolute path equals the stored unzip path are kept, and every other
            // entry directly under the patch directory is deleted. This works only when the stored
            // path has the same form that File.absolutePath produces.
            val filterPath = getUnzippedPath()
            val localPatchDirFile = File(localPatchDirPath)
            if (localPatchDirFile.exists() && localPatchDirFile.isDirectory) {
                val files = localPatchDirFile.listFiles()
                if (files != null) {
                    for (file in files) {
                        if (file.absolutePath == filterPath) {
                            Logger2.debug(
                                "HotfixAppSoUtil",
                                "Skipping deletion of filterPath: $filterPath"
                            )
                        } else {
                            FileUtil.deleteRecursively(file)
                        }
                    }
                }
            }
            Logger2.debug("HotfixAppSoUtil", "removeExpiredPatchFile success")
        }

        /**
         * Removes only the current version's unzip key, so isPatchComplete turns false at once;
         * the tags and the stored app version stay as they are.
         */
        fun clearPatchState() {
            MMKVUtil.putString("hotfixAppSoZipMD5", "") //上次下载到的云热更新补丁包的md5
            MMKVUtil.putString("hotfix_app_so_version", "")
            MMKVUtil.remove(getUnzippedVersionKey())
        }

        fun hasNewPatchTag(): Boolean {
            return MMKVUtil.getBoolean("hotfixAppSoApplyNewPatchTag", false)
        }

        fun setNewPatchTag(hasTag: Boolean) {
            MMKVUtil.putBoolean("hotfixAppSoApplyNewPatchTag", hasTag)
        }

        fun hasRevokePatchTag(): Boolean {
            return MMKVUtil.getBoolean("hotfixAppSoApplyRevokePatchTag", false)
        }

        /**
         * A null md5 is written as an empty string, so null is never stored under the revoke md5
         * key.
         */
        fun setRevokePatchTag(hasTag: Boolean, md5: String?) {
            MMKVUtil.putBoolean("hotfixAppSoApplyRevokePatchTag", hasTag)
            MMKVUtil.putString("hotfixAppSoApplyRevokePatchMD5", md5 ?: "")
        }
    }
}

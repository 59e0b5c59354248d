package com.alletia.flutter.util

import android.os.Build
import java.io.File

/**
 * Puts a folder first among the native library folders of an app's class loader (its DexPathList),
 * so System.loadLibrary finds the .so files there before the installed ones.
 */
object SoInjector {
    /** Returns false when the class loader is not a dex class loader or the lookup fails. */
    fun injectSoDir(classLoader: ClassLoader, dir: File): Boolean {
        return try {
            val pathList = field(classLoader.javaClass, "pathList").get(classLoader)
            @Suppress("UNCHECKED_CAST")
            val dirs = field(pathList.javaClass, "nativeLibraryDirectories").get(pathList) as MutableList<File>
            dirs.remove(dir)
            dirs.add(0, dir)
            @Suppress("UNCHECKED_CAST")
            val systemDirs = field(pathList.javaClass, "systemNativeLibraryDirectories").get(pathList) as List<File>
            val all = ArrayList<File>(dirs).apply { addAll(systemDirs) }
            val elements = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pathList.javaClass.getDeclaredMethod("makePathElements", List::class.java)
                    .apply { isAccessible = true }.invoke(null, all)
            } else {
                pathList.javaClass.getDeclaredMethod("makePathElements", List::class.java, File::class.java, List::class.java)
                    .apply { isAccessible = true }.invoke(null, all, null, ArrayList<java.io.IOException>())
            }
            field(pathList.javaClass, "nativeLibraryPathElements").set(pathList, elements)
            true
        } catch (e: ReflectiveOperationException) {
            false
        } catch (e: ClassCastException) {
            false
        }
    }

    private fun field(type: Class<*>, name: String): java.lang.reflect.Field {
        var current: Class<*>? = type
        while (current != null) {
            try {
                return current.getDeclaredField(name).apply { isAccessible = true }
            } catch (e: NoSuchFieldException) {
                current = current.superclass
            }
        }
        throw NoSuchFieldException(name)
    }
}

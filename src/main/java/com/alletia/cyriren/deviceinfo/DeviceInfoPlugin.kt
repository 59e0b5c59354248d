/*
 * Answers two calls on the "deviceinfo" Flutter method channel with maps of device hardware,
 * memory and storage figures, and rejects any other name with notImplemented. Each of the two
 * calls goes through runAsync: the collector runs on one background thread, its outcome completes
 * a SettableFuture, and a callback posts success or error back to Flutter on the main thread. Base
 * info combines ActivityManager memory totals, StatFs storage sizes, CPU frequencies from sysfs
 * (partly via a cat subprocess) and the Hardware line of /proc/cpuinfo. Real-time info adds
 * available memory and this process's PSS. onAttachedToEngine must run first, since it sets the
 * context and activityManager that both collectors read.
 */
package com.alletia.cyriren.deviceinfo

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.StatFs
import android.text.TextUtils
import android.util.Log

import androidx.annotation.NonNull
import androidx.annotation.RequiresApi

import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.SettableFuture
import com.google.common.util.concurrent.ThreadFactoryBuilder

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DeviceInfoPlugin : FlutterPlugin, MethodCallHandler {

    private lateinit var channel: MethodChannel
    private lateinit var applicationContext: Context

    /**
     * Stays null until onAttachedToEngine; while it is null both collectors skip all work and
     * return an empty map.
     */
    private var activityManager: ActivityManager? = null
    private val tag: String = "DeviceInfoPlugin"
    /**
     * Divisor turning byte counts into whole megabytes; integer division drops the remainder.
     */
    private val bytesPerMb = 1024 * 1024
    private val bytesPerKb = 1024

    /**
     * Flutter expects Result methods to be called on the platform (main) thread, so replies are
     * routed through this executor.
     */
    private val mainExecutor: Executor = MainThreadExecutor()

    /**
     * A single thread, so requests queue and run one at a time in arrival order; a slow subprocess
     * delays every later request.
     */
    private val backgroundExecutor: Executor =
        Executors.newSingleThreadExecutor(
            ThreadFactoryBuilder().setNameFormat("device-info-background-%d")
                .setPriority(Thread.NORM_PRIORITY)
                .build()
        )

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "deviceinfo")
        applicationContext = flutterPluginBinding.applicationContext
        channel.setMethodCallHandler(this)
        activityManager = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        // shutdown lets tasks already queued finish and post their replies, but the executor
        // accepts no new tasks.
        channel.setMethodCallHandler(null)
        (backgroundExecutor as ExecutorService).shutdown()
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getDeviceBaseInfo") {
            // The lambda is converted to a Callable, so collectBaseInfo only runs later on the
            // background thread.
            runAsync({ this.collectBaseInfo(this) }, result)
        } else if (call.method == "getDeviceRealTimeInfo") {
            runAsync({ this.collectRealTimeInfo(this) }, result)
        } else {
            result.notImplemented()
        }
    }

    // Runs the task on the background thread and delivers its outcome on the main thread
    private fun <T> runAsync(callable: Callable<T>, result: Result) {
        val future: SettableFuture<T> = SettableFuture.create()
        // Registering before the task is queued means the callback is attached even if the task
        // finishes at once; Guava also fires callbacks added to an already completed future.
        Futures.addCallback(future, FutureResultCallback(result), mainExecutor)
        backgroundExecutor.execute { -> this@DeviceInfoPlugin.runTask(future, callable) }
    }

    private fun <T> runTask(future: SettableFuture<T>, task: Callable<T>) {
        // Catching Throwable guarantees the future always completes, so Flutter always receives
        // either success or an error instead of waiting forever.
        try {
            future.set(task.call())
        } catch (t: Throwable) {
            future.setException(t)
        }
    }

    /**
     * Returns the first line of cpu0's scaling_cur_freq, trimmed of whitespace and control
     * characters, or "N/A" when the file is missing or unreadable; getBaseInfo turns "N/A" into 0.
     */
    private fun readCurrentCpuFreq(): String {
        try {
            val FCPU = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"
            val fr = FileReader(FCPU)
            val text = BufferedReader(fr)
            // use closes the BufferedReader, which also closes the wrapped FileReader.
            val line = text.use { it.readLine() }
            return line!!.trim { it <= ' ' }

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return "N/A"
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private fun getBaseInfo(): HashMap<String, Any?> {
        var map = HashMap<String, Any?>()
        if (activityManager != null) {
            try {
                val begin = System.currentTimeMillis()
                val manager: ActivityManager = activityManager!!
                val memInfo = ActivityManager.MemoryInfo()
                manager.getMemoryInfo(memInfo)
                val cpuNum = Runtime.getRuntime().availableProcessors()
                // A non-numeric reading such as "N/A" is sent as 0, and the rest of the map is
                // still filled.
                var maxFreq = readMaxCpuFreq(cpuNum).toIntOrNull() ?: 0
                var minFreq = readMinCpuFreq(cpuNum).toIntOrNull() ?: 0
                var curFreq = readCurrentCpuFreq().toIntOrNull() ?: 0
                // totalMem is in bytes; for example 4,000,000,000 / 1,048,576 gives 3814.
                map["sysMem"] = (memInfo.totalMem / bytesPerMb).toInt()
                map["internSize"] = totalInternalSize().toInt()
                // Receives -1 when external storage is not mounted.
                map["sdSize"] = totalExternalSize(null).toInt()
                map["model"] = Build.MODEL
                map["brand"] = Build.BRAND

                map["maxFreq"] = maxFreq
                map["minFreq"] = minFreq
                map["curFreq"] = curFreq
                map["cpuNum"] = cpuNum

                // An empty string means no Hardware line was found, so the build's hardware name
                // is used instead.
                val hardString = readHardware()
                if (hardString.isNotEmpty()) {
                    map["hardware"] = hardString
                } else {
                    map["hardware"] = Build.HARDWARE
                }
                val end = System.currentTimeMillis()
                val time = end - begin
                Log.i(
                    tag,
                    " max:${maxFreq} min:${minFreq} cpuNum:${map["cpuNum"]} ${map["hardware"]} takes: $time ms"
                )
            } catch (t: Throwable) {
                Log.e(tag, "", t)
            }
        }

        return map
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private fun getRealTimeInfo(): HashMap<String, Any?> {
        var map = HashMap<String, Any?>()
        if (activityManager != null) {
            try {
                val begin = System.currentTimeMillis()
                val manager: ActivityManager = activityManager!!
                // Per-app heap limit in megabytes, reported under appTotalMem.
                val memoryClass = manager.memoryClass
                val memInfo = ActivityManager.MemoryInfo()
                manager.getMemoryInfo(memInfo)
                val sysTotalMem = (memInfo.totalMem / bytesPerMb)
                val sysAvailMem = (memInfo.availMem / bytesPerMb)

                val Pids: IntArray = intArrayOf(Process.myPid())
                val sysProcMemInfo: Array<Debug.MemoryInfo> = manager.getProcessMemoryInfo(Pids)

                // totalPss is in kilobytes, so dividing by 1024 yields megabytes: 153,600 KB
                // becomes 150.
                val appMem: Int = if (1 == sysProcMemInfo.size)
                    sysProcMemInfo[0].totalPss / bytesPerKb
                else
                    0

                map["appTotalMem"] = memoryClass
                // Left as a Long, unlike the other memory values, which are converted to Int.
                map["threshold"] = (memInfo.threshold / bytesPerMb)
                map["sysMem"] = sysTotalMem.toInt()
                map["availInternSize"] = availableInternalSize().toInt()
                map["availSDSize"] = availableExternalSize(null).toInt()
                map["appMem"] = appMem
                map["sysAvailMem"] = sysAvailMem.toInt()
                // Sent as a String, while every other number in this map is sent as a number.
                map["sdk_int"] = Build.VERSION.SDK_INT.toString()

                val end = System.currentTimeMillis()
                val time = end - begin
                Log.i(
                    tag,
                    "sysAvailMem:${sysAvailMem} sysTotalMem: ${sysTotalMem} totalPss:${sysProcMemInfo[0].totalPss / bytesPerKb} " +
                            "nativePss: ${sysProcMemInfo[0].nativePss / bytesPerKb} threshold: ${memInfo.threshold / bytesPerMb} memory:${memoryClass} takes: ${time} ms",
                )
            } catch (e: Exception) {
                Log.e(tag, "", e)
            }
        }

        return map
    }

    /**
     * Returns the last space-separated word of the first "Hardware : value" line in /proc/cpuinfo,
     * or an empty string if there is none or reading fails; "Hardware : Vendor Board X1" yields
     * "X1".
     */
    private fun readHardware(): String {
        try {
            BufferedReader(FileReader("/proc/cpuinfo")).use { reader ->
            var line: String? = reader.readLine()
            while (line != null) {
                val params = line.split(":")
                // Lines with more than one colon split into more than two parts and are skipped.
                if (params.size == 2 && params[0].trim().equals("Hardware", ignoreCase = true)) {
                    val tmps = params[1].trim().split(" ")
                    return if (tmps.isNotEmpty() && tmps.lastIndex >= 0) tmps[tmps.lastIndex] else params[1].trim()
                }
                line = reader.readLine()
            }
            }
        } catch (t: Throwable) {
            Log.e(tag, "getHardwareInfo failed:", t)
        }
        return ""
    }

    /** What [cmd] prints; its process is waited for and ended, also when reading fails. */
    private fun readOutput(cmd: ProcessBuilder): String {
        // Reads standard output in 48-byte chunks, appending each decoded chunk and trimming NUL
        // characters from both ends of the growing string.
        var result = ""
        val process = cmd.start()
        try {
            process.inputStream.use { ins ->
                val buf = ByteArray(24 * 2)
                while (ins.read(buf) != -1) {
                    result = (result + String(buf, Charsets.UTF_8)).trim('\u0000')
                }
            }
            // Waiting only after the output is drained keeps the child from blocking on a full
            // pipe.
            process.waitFor()
        } finally {
            process.errorStream.close()
            process.destroy()
        }
        return result
    }

    /**
     * cat prints the max frequency of cpu0 and of the highest-numbered CPU, one per line; the
     * larger all-digit line wins, so output "1804800\n2841600" returns "2841600". With one CPU
     * both paths are the same file.
     */
    private fun readMaxCpuFreq(cpuCounts: Int): String {
        var result = ""
        try {
            val cmd = ProcessBuilder(
                "/system/bin/cat",
                "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq",
                "/sys/devices/system/cpu/cpu${cpuCounts - 1}/cpufreq/cpuinfo_max_freq"
            )
            result = readOutput(cmd)
        } catch (e: Exception) {
            e.printStackTrace()
            // "N/A" has no digit lines, so maxFreq stays 0 and "N/A" is returned unchanged.
            result = "N/A"
        }
        // Strips NULs and surrounding whitespace so the last line has no trailing newline before
        // splitting.
        result = result.trim('\u0000').trim { it <= ' ' }
        var maxFreq = 0
        try {
            // Empty output splits into one empty piece that passes isDigitsOnly; parseInt then
            // throws, the catch below swallows it, and an empty string is returned.
            result.split("\n").forEach {
                if (TextUtils.isDigitsOnly(it) && Integer.parseInt(it) > maxFreq) {
                    maxFreq = Integer.parseInt(it)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // When no value parsed, the trimmed raw text is returned as is.
        if (maxFreq > 0) {
            result = maxFreq.toString()
        }
        return result
    }

    private fun readMinCpuFreq(cpuCounts: Int): String {
        var result = ""
        try {
            val cmd = ProcessBuilder(
                "/system/bin/cat",
                "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq",
                "/sys/devices/system/cpu/cpu${cpuCounts - 1}/cpufreq/cpuinfo_min_freq"
            )
            result = readOutput(cmd)
        } catch (e: Exception) {
            e.printStackTrace()
            result = "N/A"
        }
        result = result.trim('\u0000').trim { it <= ' ' }
        var minFreq = 0
        try {
            result.split("\n").forEach {
                // A minFreq of 0 means unset, so the first digit line is taken and then replaced
                // by any smaller one; "300000\n710400" returns "300000".
                if (TextUtils.isDigitsOnly(it) && (Integer.parseInt(it) < minFreq || minFreq == 0)) {
                    minFreq = Integer.parseInt(it)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (minFreq > 0) {
            result = minFreq.toString()
        }
        return result
    }

    /**
     * Thin wrappers so onMethodCall can pass the collectors as Callables.
     */
    private fun collectBaseInfo(plugin: DeviceInfoPlugin): HashMap<String, Any?> {
        return plugin.getBaseInfo()
    }

    private fun collectRealTimeInfo(plugin: DeviceInfoPlugin): HashMap<String, Any?> {
        return plugin.getRealTimeInfo()
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun availableInternalSize(): Long {
        val file = Environment.getDataDirectory()
        val path = file.path
        val stat = StatFs(path)
        stat.blockSizeLong
        stat.availableBlocksLong
        // return size in MB
        return stat.availableBytes / bytesPerMb
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun availableExternalSize(path: String?): Long {
        // check if externalStorage mounted
        val externalStorageState = Environment.getExternalStorageState()

        return if (Environment.MEDIA_MOUNTED == externalStorageState) {
            // determine path
            val stat = StatFs(path ?: Environment.getExternalStorageDirectory().path)
            // return size in MB
            stat.availableBytes / bytesPerMb
        } else {
            -1
        }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun totalInternalSize(): Long {
        val file = Environment.getDataDirectory()
        val path = file.path
        val stat = StatFs(path)
        // return size in MB
        return stat.totalBytes / bytesPerMb
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun totalExternalSize(path: String?): Long {
        // check if externalStorage mounted
        val externalStorageState = Environment.getExternalStorageState()

        if (Environment.MEDIA_MOUNTED == externalStorageState) {
            // determine path
            val stat = StatFs(path ?: Environment.getExternalStorageDirectory().path)
            // return size in MB
            return stat.totalBytes / bytesPerMb
        } else {
            return -1
        }
    }

    /**
     * Executor that queues each runnable on the main looper, so it runs later on the main thread
     * rather than inside execute.
     */
    private class MainThreadExecutor : Executor {
        private val handler = Handler(Looper.getMainLooper())

        override fun execute(command: Runnable) {
            handler.post(command)
        }
    }

    /**
     * Bridges the future's outcome to a single Flutter Result.
     */
    private class FutureResultCallback<T>(private val result: Result) : FutureCallback<T> {

        override fun onFailure(t: Throwable) {
            // The error code is the exception's class name, and its message may be null; no
            // details object is sent.
            result.error(t::class.java.name, t.message, null)
        }

        /**
         * The parameter shadows the field, so this.result is needed to reach the Flutter Result.
         */
        override fun onSuccess(result: T) {
            this.result.success(result)
        }
    }
}

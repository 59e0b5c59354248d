/*
 * Holds process-wide setup for the render kit: the app context, a render strategy and a directory
 * strategy. Every directory path is read through the directory strategy on each access. init must
 * run first, because context reads a lateinit field that throws before it is assigned. init also
 * prepares the directory strategy before it checks for the template file.
 */
package com.tencent.icreate.render

import android.content.Context

import com.tencent.icreate.render.config.AbstractDirStrategy
import com.tencent.icreate.render.config.DefaultDirStrategy
import com.tencent.icreate.render.config.DefaultRenderStrategy
import com.tencent.icreate.render.config.IRenderStrategy
import com.tencent.videocut.utils.FileUtils
import com.tencent.videocut.utils.thread.ThreadUtils

import java.io.File

object ICreateKit {
    private const val TEMPLATE_FILE = "template.json"
    /**
     * Reading this before init throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    val context: Context
        get() = appContext

    /**
     * These getters are evaluated on every access, so a strategy replaced in init changes all
     * three paths.
     */
    val exportDir: String
        get() = iDirStrategy.exportDir()
    val coverDir: String
        get() = iDirStrategy.coverDir()
    val templateResDir: String
        get() = iDirStrategy.templateDir()

    /**
     * The defaults stay in use until init replaces them.
     */
    private var iRenderStrategy: IRenderStrategy = DefaultRenderStrategy()
    private var iDirStrategy: AbstractDirStrategy = DefaultDirStrategy()

    fun init(
        context: Context,
        renderStrategy: IRenderStrategy = DefaultRenderStrategy(),
        dirStrategy: AbstractDirStrategy = DefaultDirStrategy()
    ) {
        appContext = context
        iRenderStrategy = renderStrategy
        iDirStrategy = dirStrategy
        // Must come before checkTemplateJson, which builds its path from templateResDir on this
        // strategy.
        iDirStrategy.init(context)

        checkTemplateJson()
    }

    // Copies the bundled template asset into the template directory if it is missing
    internal fun checkTemplateJson() {
        val templateJsonFile = File(templateResDir + File.separator + TEMPLATE_FILE)
        if (templateJsonFile.exists()) {
            return
        }
        // Only the existence check is synchronous; the copy runs on a background thread, so the
        // file may still be absent when init returns.
        ThreadUtils.runInBackground({
            FileUtils.copyAssetFile(context, TEMPLATE_FILE, templateJsonFile.absolutePath)
        })
    }

    fun renderStrategy(): IRenderStrategy {
        return iRenderStrategy
    }

    fun dirStrategy(): AbstractDirStrategy {
        return iDirStrategy
    }

    fun <T> dirStrategyAs(): T {
        // This is an unchecked cast, so a wrong T surfaces where the caller uses the value, not
        // here.
        return iDirStrategy as T
    }
}

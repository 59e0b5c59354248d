/*
 * Builds effect assemblies from a type string and keeps a record, per type, of every result it
 * produces, so that background music and sound assemblies can be found later. createEffectAssembly
 * picks the class and hands the result to saveAssembly, which files it under the lowercased type.
 * The find methods read copies of those lists until clearAssemblyMap empties the record.
 */
package com.tencent.icreate.render

import com.tencent.icreate.render.assembly.BackgroundAssembly
import com.tencent.icreate.render.assembly.BgmAssembly
import com.tencent.icreate.render.assembly.EffectAssembly
import com.tencent.icreate.render.assembly.LutAssembly
import com.tencent.icreate.render.assembly.PagEffectAssembly
import com.tencent.icreate.render.assembly.PlayEffectAssembly
import com.tencent.icreate.render.assembly.SoundAssembly
import com.tencent.icreate.render.assembly.StickerAssembly
import com.tencent.icreate.render.assembly.TransitionAssembly
import com.tencent.icreate.render.model.EffectData
import com.tencent.icreate.render.model.RenderConfig
import com.tencent.tavcut.core.session.ICutSession

import java.util.HashMap

class AssemblyFactory {
    /**
     * Keyed by lowercased type. A null type is its own key, and the null results for unmapped
     * types are stored as well, so a list may hold null entries.
     */
    private val assemblyMap = HashMap<String?, MutableList<EffectAssembly?>>()

    fun createEffectAssembly(
        type: String?,
        iCutSession: ICutSession,
        effectData: EffectData,
        renderConfig: RenderConfig?
    ): EffectAssembly? {
        // Lowercasing makes the match case-insensitive: "BGM" and "bgm" both build a BgmAssembly
        // and share one list.
        val effectType = type?.lowercase()
        // Only the bgm branch receives renderConfig, and "shortvideo" or any unlisted type yields
        // null.
        val assembly = when (effectType) {
            "play" -> { PlayEffectAssembly(iCutSession, effectData) }

            "pageffect" -> { PagEffectAssembly(iCutSession, effectData) }

            "lut" -> { LutAssembly(iCutSession, effectData) }

            "bgm" -> { BgmAssembly(iCutSession, effectData, renderConfig) }

            "background" -> { BackgroundAssembly(iCutSession, effectData) }

            "shortvideo" -> null

            "transition" -> { TransitionAssembly(iCutSession, effectData) }

            "sound" -> { SoundAssembly(iCutSession, effectData) }

            "sticker" -> { StickerAssembly(iCutSession, effectData) }

            else -> null

        }
        // Runs before the return, so even a null result is recorded under its type.
        saveAssembly(assembly, effectType)
        return assembly
    }

    fun clearAssemblyMap() {
        assemblyMap.clear()
    }

    private fun saveAssembly(assembly: EffectAssembly?, type: String?) {
        var list = assemblyMap[type]
        if (list.isNullOrEmpty()) {
            list = mutableListOf(assembly)
        } else {
            list.add(assembly)
        }
        assemblyMap[type] = list
    }

    private fun findAssembly(type: String) : List<EffectAssembly?>? {
        // The copy keeps callers from changing the stored list; the result is null when nothing of
        // that type was ever created.
        return assemblyMap[type]?.toList()
    }

    fun findSingleBgmAssembly(): BgmAssembly? {
        // Returns the earliest bgm assembly created since the last clear, or null if there is
        // none.
        return findAssembly("bgm")?.firstOrNull() as BgmAssembly?
    }
    fun findAllBgmAssembly(): List<BgmAssembly>? {
        // The cast cannot fail because the bgm branch always constructs a non-null BgmAssembly, so
        // this list holds only those; the same holds for sound below.
        return findAssembly("bgm")?.map {
            it as BgmAssembly
        }
    }

    fun findAllSoundAssembly(): List<SoundAssembly>? {
        return findAssembly("sound")?.map {
            it as SoundAssembly
        }
    }

}

// Stand-in for the Light engine's asset kit (org.light.lightAssetKit), the renderer behind the
// render SDK: an entity is a named list of components kept in memory, and an asset is a tree of
// them; nothing is drawn. An exported asset reads as JSON (each entity's id, name and components).
package org.light.lightAssetKit

import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import org.light.lightAssetKit.components.Component

class Entity(val name: String = "", components: List<Component> = emptyList()) {
    val id: Int = nextId.incrementAndGet()
    val components: MutableList<Component> = components.toMutableList()

    fun getComponent(type: Class<out Component>): Component? = components.firstOrNull { type.isInstance(it) }

    private companion object {
        val nextId = AtomicInteger()
    }
}

class LightAsset(val entities: List<Entity>)

enum class LightAssetDataType { EntityTree }

class LightAssetDataContext private constructor(private val asset: LightAsset) {
    fun exportLightAsset(): LightAsset = LightAsset(asset.entities.toList())

    companion object {
        /** A context over the asset's data of the given type; none for a missing asset. */
        fun make(asset: LightAsset?, type: LightAssetDataType): LightAssetDataContext? =
            asset?.let { LightAssetDataContext(it) }
    }
}

object LightAssetUtils {
    fun getAssetJsonString(asset: LightAsset): String = JSONArray(asset.entities.map { entity ->
        JSONObject().put("id", entity.id).put("name", entity.name)
            .put("components", JSONArray(entity.components.map { it.javaClass.simpleName }))
    }).toString()
}

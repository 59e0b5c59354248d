/*
 * Keeps a registry of entities under string keys, with a separate map for each editing session,
 * told apart by the session's hash code. Every method first resolves the session's map through
 * getEntities, which creates an empty map on first use. Lookups by id scan the map's values, while
 * lookups by key read the map directly.
 */
package com.tencent.icreate.render.edit

import com.tencent.tavcut.core.session.ICutSession
import org.light.lightAssetKit.Entity

object EntityRecorder {

    // 按会话记录 key 与 entity 的对应关系
    private val entitiesWithSession: MutableMap<String, MutableMap<String, Entity>> = mutableMapOf()

    private fun getEntities(session: ICutSession): MutableMap<String, Entity> {
        // Sessions with equal hash codes share one map.
        val sessionId = session.hashCode().toString()
        if (!entitiesWithSession.containsKey(sessionId)) {
            entitiesWithSession[sessionId] = mutableMapOf()
        }
        return entitiesWithSession[sessionId] ?: mutableMapOf()
    }

    internal fun addEntity(session: ICutSession, key: String, entity: Entity) {
        getEntities(session)[key] = entity
    }

    fun clear(session: ICutSession) {
        getEntities(session).clear()
    }

    fun findEntity(session: ICutSession, id: Int): Entity? {
        return getEntities(session).values.find { it.id == id }
    }

    /**
     * Resolves the entity by id first, then returns the first key mapped to it; an entity stored
     * under several keys yields only one of them.
     */
    fun findKeyById(session: ICutSession, id: Int): String? {
        val findEntity = findEntity(session, id)

        if (findEntity != null) {
            return getEntities(session)
                .filter {
                    getEntities(session)[it.key] == findEntity
                }.keys
                .firstOrNull()
        }

        return null
    }

    fun findEntity(session: ICutSession, key: String): Entity? {
        return getEntities(session)[key]
    }

    fun remove(session: ICutSession, id: Int) {
        val findEntity = findEntity(session, id)

        if (findEntity != null) {
            // Drops every key whose value equals the found entity, not just one.
            getEntities(session).entries.removeAll { it.value == findEntity }
        }
    }

    fun updateKey(
        session: ICutSession,
        newStickerId: String,
        targetEntity: Entity
    ) {
        // Removing first leaves the entity under newStickerId only, with no old key remaining.
        remove(session, targetEntity.id)
        getEntities(session)[newStickerId] = targetEntity
    }

}

/*
 * Replaces the session background with the asset resolved from the effect id, passing the ordinal
 * of BackgroundFillMode.FillModeNone and a fixed colour string; createEntity returns only a blank
 * Entity.
 */
package com.tencent.icreate.render.assembly

import com.tencent.tavcut.core.session.ICutSession
import com.tencent.icreate.render.model.EffectData
import org.light.lightAssetKit.Entity
import org.light.lightAssetKit.enums.BackgroundFillMode

class BackgroundAssembly(iCutSession: ICutSession, effectData: EffectData) :
    EffectAssembly(iCutSession, effectData) {

    override fun handleEntity() {
        val sourcePath = getSourcePath(effectData.id)
        iCutSession.updateBackground(BackgroundFillMode.FillModeNone.ordinal, "#00000000", sourcePath)
    }

    override fun createEntity(): Entity {
        return Entity()
    }

}

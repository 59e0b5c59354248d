/*
 * Turns a LUT effect into a session entity in one of two ways, chosen by effectData.fadeIn. When
 * fadeIn is true, the custom path writes a custom graph JSON, moves the source file into a folder
 * named after the effect, registers shader and script input sources, adds the entity to the
 * session itself and then writes a JS script tied to the entity. Otherwise a plain LUT filter
 * entity is built, and handleEntity adds it. initValue fills renderId, zipName and jsName, so it
 * must run before createCustomLutEntity.
 */
package com.tencent.icreate.render.assembly

import com.tencent.icreate.render.custom.CustomGraphCreator
import com.tencent.icreate.render.custom.CustomJsCreator
import com.tencent.icreate.render.ext.msToUs
import com.tencent.icreate.render.model.EffectData
import com.tencent.tavcut.core.TavCut
import com.tencent.tavcut.core.session.ICutSession
import com.tencent.videocut.utils.FileUtils
import com.tencent.videocut.utils.MD5Utils
import java.io.File
import org.light.lightAssetKit.Entity

class LutAssembly(iCutSession: ICutSession, effectData: EffectData) : EffectAssembly(iCutSession, effectData) {
    companion object {
        const val ZIP_FILE_SUFFIX = ".zip"
        const val JS_FILE_SUFFIX = ".js"
        const val ENTITY_IDENTIFIER = "LUT"
    }

    /**
     * These stay empty until initValue runs, and createCustomLutEntity reads them.
     */
    private var renderId = ""
    private var zipName = ""
    private var jsName = ""

    private fun initValue(sourcePath: String){
        val srcFileDir = getSourcePath(effectData.name)
        // Prefixing the MD5 of the id with LUT gives a render id that depends only on
        // effectData.id.
        renderId = ENTITY_IDENTIFIER + MD5Utils.stringToMD5(effectData.id)
        zipName = effectData.name + ZIP_FILE_SUFFIX
        jsName = effectData.name + JS_FILE_SUFFIX

        //生成自定义json文件
        val srcZipPath = getSourcePath(effectData.id)
        CustomGraphCreator().createCustomJsonFile(
            srcFileDir,
            renderId,
            effectData.id,
            srcZipPath,
            zipName
        )

        //移动lut文件
        val fileDir = File(srcFileDir)
        // The folder named after the effect is created if absent, then the file is moved into it
        // under the effect id.
        if (!fileDir.exists()) {
            fileDir.mkdirs()
        }
        FileUtils.moveFile(sourcePath, srcFileDir + "${File.separator}" + effectData.id)
    }

    private fun createCustomLutEntity() :Entity
    {
        val srcZipPath = getSourcePath(zipName)
        val inputSourceData = TavCut.inputSourceCreator.createShaderData(
            path = srcZipPath
        )
        val jsSrcPath = getSourcePath(jsName)
        val inputSourceJsData = TavCut.inputSourceCreator.createJsData(
            path = jsSrcPath
        )

        // Both components refer to their input sources by key, which is why those same input data
        // objects are registered with the session below.
        val customGraph = TavCut.componentCreator.createCustomGraph(inputSourceData.key)
        val script = TavCut.componentCreator.createScript(inputSourceJsData.key)

        val timeOffset = TavCut.componentCreator.createTimeOffset(
            offset = msToUs(effectData.start),
            duration = effectRealDurationUs
        )

        val entityIdentifier = TavCut.componentCreator.createEntityIdentifier(effectData.id.toString())

        val entity = TavCut.entityCreator.createEntity(
            entityIdentifier.name,
            arrayListOf(
                customGraph,
                script,
                timeOffset,
                entityIdentifier
            )
        )

        // The entity is added here, so handleEntity does not add it again on this path.
        iCutSession.addInputSource(inputSourceJsData)
        iCutSession.addInputSource(inputSourceData)
        iCutSession.addEffect(entity)

        // js 处理
        val currentPath = getSourcePath(effectData.name)
        // The script is written last because it is given entity.id along with renderId and jsName.
        val creator = CustomJsCreator(effectData)
        creator.createCustomJsScript(currentPath, renderId, jsName, entity.id)

        return entity
    }

    private fun createSimpleLutEntity(sourcePath: String): Entity{
        //创建数据
        val inputSourceData = TavCut.inputSourceCreator.createLutFilterData(
            sourcePath
        )
        //创建组件
        val lutFilter = TavCut.componentCreator.createLutFilter(inputSourceData.key, effectData.intensity)
        val timeOffset = TavCut.componentCreator.createTimeOffset(
            offset = msToUs(effectData.start),
            duration = effectRealDurationUs
        )
        // Every simple LUT entity gets the same identifier, LUT, while the custom path uses the
        // effect id.
        val entityIdentifier = TavCut.componentCreator.createEntityIdentifier(ENTITY_IDENTIFIER)
        val entity = TavCut.entityCreator.createEntity(
            entityIdentifier.name,
            listOf(
                lutFilter,
                timeOffset,
                entityIdentifier
            )
        )
        // Only the input source is registered here, and handleEntity adds the entity.
        iCutSession.addInputSource(inputSourceData)
        return entity
    }

    override fun createEntity(): Entity {
        val sourcePath = getSourcePath(effectData.id)
        // fadeIn is nullable, so both null and false take the simple path.
        if (effectData.fadeIn == true) {
            initValue(sourcePath)
            return createCustomLutEntity()
        }
        return createSimpleLutEntity(sourcePath)
    }

    override fun handleEntity() {
        val entity = createEntity()
        // The custom path has already added its entity to the session.
        if (effectData.fadeIn != true) {
            iCutSession.addEffect(entity)
        }
    }
}

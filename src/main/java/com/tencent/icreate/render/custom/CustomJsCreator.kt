/*
 * Builds a JavaScript file for one custom effect entity by loading a template from the app assets
 * and filling its three placeholders with code snippets. The snippets are made from the entity id,
 * the render id and the fade values in effectData. createCustomJsScript does the substitution,
 * then blocks the calling thread until writeContentFile has saved the result on the IO dispatcher.
 * The script is written next to parentPath, not inside it.
 */
package com.tencent.icreate.render.custom

import android.text.TextUtils
import com.tencent.icreate.render.ICreateKit
import com.tencent.icreate.render.model.EffectData
import com.tencent.videocut.utils.FileUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class CustomJsCreator(val effectData: EffectData) {

    companion object {
        private const val JS_TEMPLATE_PATH = "lut/CustomLutTemplate.js"
        private const val KEY_INIT_CODE = "[INIT_CODE]"
        private const val KEY_UNIFORM_CODE = "[UNIFORM_CODE]"
        private const val KEY_UPDATE_CODE = "[UPDATE_CODE]"
    }

    /**
     * Stores the entity's "CustomGraph" component on template under a name suffixed with the
     * entity id, so snippets for different entities do not overwrite each other's fields.
     */
    private fun getInitCode(entityId: Int): String {
        return """
            template.CustomGraph$entityId = light.getComponent(entityManager.getEntity($entityId), "CustomGraph");
            template.CustomGraph$entityId.enabled = true;
        """
    }

    /**
     * Starts strength at 1.0 for the given render id; the update snippet later overwrites it every
     * frame.
     */
    private fun getUniform(renderId: String, entityId: Int): String {
        return """
        template.uniformJson$entityId = {
            "uniformMap": {
                "$renderId" : {
                    "strength" : 1.0
                }
            }
        };
        """.trimIndent()
    }

    /**
     * progress is (currentTime - startTime) / fadeInDuration, clamped to [startValue, endValue]
     * and forced to 0 once past endTime; e.g. startOffset 2000000 gives startTime 2000, so
     * currentTime 2500 with fadeInDuration 1000 yields 0.5, kept as is for a range of 0 to 1.
     */
    private fun getUpdateCode(renderId: String, entityId: Int): String {
        return """
           template.CustomGraph$entityId.enabled = true;
           const DEF_DURATION = ${effectData.fadeInDuration}
           let progress = 0;
           let timeOffset = light.getComponent(entityManager.getEntity($entityId), "TimeOffset");
           if(timeOffset) {
               let startTime = timeOffset.startOffset / 1000.0; // us to ms
               let endTime = startTime + (timeOffset.duration / 1000.0); // us to ms
               progress = (currentTime - startTime) / DEF_DURATION;
               if(progress < ${effectData.startValue}) {
                   progress = ${effectData.startValue};
               } else if(progress >  ${effectData.endValue}) {
                   progress =  ${effectData.endValue}
               }
               if(currentTime > endTime) {
                   progress = 0.0;
               }
           }
           template.uniformJson$entityId.uniformMap.$renderId.strength = progress;
           template.CustomGraph$entityId.uniformJson = JSON.stringify(template.uniformJson$entityId);
        """.trimIndent()
    }

    fun createCustomJsScript(parentPath: String, renderId: String, jsName: String, entityId: Int) {
        // An empty parent path writes nothing and returns silently.
        if (TextUtils.isEmpty(parentPath)) {
            return
        }

        // Fills the js template with the init, uniform and update code of this effect
        val jsTemplateString = FileUtils.loadAssetsString(ICreateKit.context, JS_TEMPLATE_PATH)
        val newContent = jsTemplateString.replace(KEY_UPDATE_CODE, getUpdateCode(renderId, entityId))
            .replace(KEY_INIT_CODE, getInitCode(entityId))
            .replace(KEY_UNIFORM_CODE, getUniform(renderId, entityId))
        // Blocking here means the file is already written when this method returns.
        runBlocking {
            writeContentFile(
                jsAbsolutePath = File(parentPath).parentFile!!.absolutePath + File.separator + jsName,
                data = newContent
            )
        }
    }

    private suspend fun writeContentFile(jsAbsolutePath: String, data: String) {
        if (jsAbsolutePath.isEmpty()) {
            return
        }
        // Writes the js content into the given file on the IO dispatcher
        withContext(Dispatchers.IO) {
            // trimIndent strips the indentation shared by all lines of the filled template.
            FileUtils.saveFile(jsAbsolutePath, data.trimIndent())
        }
    }
}

/*
 * Suspend step that has ZPlanAvatarResourceHelper fetch the texture packer with urlTemplate; the
 * block body drops any result, so callers only wait for it to finish.
 */
package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.zplan.zplantracing.ZPlanSpan

internal suspend fun fetchTexturePacker(
    fetchSplitShaderSpan: ZPlanSpan?,
    urlTemplate: FilamentUrlTemplate
) {
    ZPlanAvatarResourceHelper.fetchTexturePacker(
        fetchSplitShaderSpan?.context,
        urlTemplate
    )
}

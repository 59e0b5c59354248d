package com.tencent.filament.zplan.avatar.model

/** The renderer's pinch-face model, which the avatar loader fills. */
typealias ZPlanPinchFaceModel = com.tencent.filament.zplan.data.ZPlanPinchFaceModel

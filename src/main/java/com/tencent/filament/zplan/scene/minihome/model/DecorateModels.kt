package com.tencent.filament.zplan.scene.minihome.model

/** A mini-home decoration. */
class DecorateInfo

/** Where a mini-home decoration shows on screen. */
class DecorateScreenPosition

package com.tencent.filament.zplan.scene.square

/** An event of the square map scene, known by its [name] ("SquareMapScene.EVENT_..."). */
open class SquareMapEvent(val name: String)

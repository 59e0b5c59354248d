package com.tencent.filament.zplan.data

/**
 * Speech-driven animation data: [oneFrameBytes] bytes per frame at [fps].
 */
class AIBinary(val aiData: ByteArray, val fps: Int, val oneFrameBytes: Int)

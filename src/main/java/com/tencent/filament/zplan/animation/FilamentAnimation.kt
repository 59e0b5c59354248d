package com.tencent.filament.zplan.animation

/**
 * An animation that the viewer loaded from a glTF file; [duration] in seconds.
 */
data class FilamentAnimation(val path: String?, val duration: Double)

class FilamentAnimationTrack : ArrayList<FilamentAnimation>()

class FilamentAnimationTrackGroup : ArrayList<FilamentAnimationTrack>()

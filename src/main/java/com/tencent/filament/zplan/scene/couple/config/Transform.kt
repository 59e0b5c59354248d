package com.tencent.filament.zplan.scene.couple.config

/** An object's place in a scene. */
class Transform

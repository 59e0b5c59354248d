/*
 * Defines zero as the shared id for a missing or destroyed render object.
 */
package com.tencent.filament.zplan.engine

const val InvalidRenderObjectID = 0L

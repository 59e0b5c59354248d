package com.tencent.filament.zplan.app.impl.event

/** An event that a native app hands to the actions registered for its class. */
interface IZPlanBusinessEvent

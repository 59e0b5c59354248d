package com.tencent.filament.zplan.business.api

/** A business scene that a native app runs (IFilamentNativeApp.startWithEntry). */
interface IBusinessScene

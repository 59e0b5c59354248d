package com.tencent.filament.zplan.app.impl

/** The native app's render thread, as the square map's objects see it. */
class FilamentThreadHandler

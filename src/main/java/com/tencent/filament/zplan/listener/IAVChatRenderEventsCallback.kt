package com.tencent.filament.zplan.listener

/** The two-avatar chat renderer's events (IZplanAVChatRender). */
interface IAVChatRenderEventsCallback

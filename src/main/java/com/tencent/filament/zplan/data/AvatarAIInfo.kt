package com.tencent.filament.zplan.data

/**
 * The AI data applied to an avatar in a two-avatar chat (IZplanAVChatRender).
 */
class AvatarAIInfo

package com.tencent.filament.zplan.avatar.model

/**
 * The avatar config's slot ids. The helpers read ranges of them, so the order of the numbers
 * matters: HAT..HAIR and OUTLINE..EYESOCKET are head slots, OUTLINE..BEARD are makeup slots, and
 * OUTLINE, EYEBROW, EYE, NOSE and LIPS carry the pinch-face points.
 */
@Suppress("EnumEntryName")
enum class AvatarSlot(val value: Long) {
    cfgpb_AvatarSlot_EN_SLOT_HAT(101),
    cfgpb_AvatarSlot_EN_SLOT_HEADDRESS(102),
    cfgpb_AvatarSlot_EN_SLOT_FACE(103),
    cfgpb_AvatarSlot_EN_SLOT_HAIR(104),
    cfgpb_AvatarSlot_EN_SLOT_SUIT(105),
    cfgpb_AvatarSlot_EN_SLOT_BOTTOM(106),
    cfgpb_AvatarSlot_EN_SLOT_LOWERBODY(107),
    cfgpb_AvatarSlot_EN_SLOT_SHOES(108),
    cfgpb_AvatarSlot_EN_SLOT_MASK(109),
    cfgpb_AvatarSlot_EN_SLOT_EARRINGS(111),
    cfgpb_AvatarSlot_EN_SLOT_EYELASH(112),
    cfgpb_AvatarSlot_EN_SLOT_BODY(113),
    cfgpb_AvatarSlot_EN_SLOT_OUTLINE(201),
    cfgpb_AvatarSlot_EN_SLOT_EYEBROW(202),
    cfgpb_AvatarSlot_EN_SLOT_EYE(203),
    cfgpb_AvatarSlot_EN_SLOT_NOSE(204),
    cfgpb_AvatarSlot_EN_SLOT_LIPS(205),
    cfgpb_AvatarSlot_EN_SLOT_EYESOCKET(206),
    cfgpb_AvatarSlot_EN_SLOT_LIPSTICK(207),
    cfgpb_AvatarSlot_EN_SLOT_AEGYOSAL(208),
    cfgpb_AvatarSlot_EN_SLOT_BEARD(209),
}

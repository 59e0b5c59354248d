package com.tencent.filament.zplanservice.feature.model

import com.tencent.filament.zplan.avatar.Gender

/**
 * Where the avatar resources are downloaded from (IFilamentQQMCProxy.getUrlTemplate): each url
 * holds a placeholder ({res_id}, {filename}, {file_name}, {res_name}, {action_id},
 * {action_path}, {texture_path}) that the loader fills. [materialSplitUrl]'s folder holds the
 * split shaders and nothing else.
 */
data class FilamentUrlTemplate(
    val gender: Gender = Gender.FEMALE,
    val dressupUrl: String = "",
    val makeupUrl: String = "",
    val makeupUrlV2: String = "",
    val defaultTorsoUrl: String = "",
    val defaultTorsoUrlV2: String = "",
    val materialSplitUrl: String = "",
    val lightResUrl: String = "",
    val lutResUrl: String = "",
    val kawaiiConfig: String = "",
    val pinchFaceConfigUrl: String = "",
    val fEyelashResUrl: String = "",
    val mEyelashResUrl: String = "",
    val bodyTypeUrl: String = "",
    val lightAIBodyDriveRefPoseUrl: String = "",
    val fFaceAnimResUrl: String = "",
    val fBodyAnimResUrl: String = "",
    val mFaceAnimResUrl: String = "",
    val mBodyAnimResUrl: String = "",
    val animPathUrl: String = "",
    val backgroundPlane: String = "",
    val backgroundPlaneTextures: String = "",
)

/** The mini-home scene's resource urls. */
class FilamentMiniHomeSceneUrlTemplate

/** The two-avatar scene's resource urls. */
class FilamentCoupleSceneUrlTemplate

package com.tencent.filament.zplan.scene.square

/** What a map object shows: an avatar or an image. */
enum class ObjectType { AVATAR, IMAGE }

/** A map object's load state. */
enum class ObjectState { LOADING, LOADED, FAILED }

enum class ObjectTapType { TAP, LONG_PRESS }

/** An avatar on the map, its extra actors and animations. */
class SquareAvatarData {
    class ExtraActorData

    class AvatarAnim
}

/** How long a map object took to load. */
class SquareLoadObjectStatistics

/** The part of the map the viewport shows. */
class ViewportInfo

class SquareMapSceneHelper

// Stand-in for the GYAI tracking library's sticker-track result, which the render SDK's
// sticker-tracking callback names; there is no tracker here.
package com.gyailib.library;

public class GYTrackStickerInfo {
}

/*
 * Groups the filament layer's constants in nested objects: app status values, a log tag, body
 * types, report keys, scene entry script paths, HTTP status codes, three error code families and
 * event name strings. Nothing here holds state. Each value is a const val, so callers inline it
 * and a changed value needs every user rebuilt.
 */
package com.tencent.filament.zplan

object FilamentConstant {
    /**
     * App status values 0 to 3, one for each named stage: creating, create success, create fail
     * and destroy.
     */
    const val FIALMENT_APP_STATUS_CREATING = 0
    const val FIALMENT_APP_STATUS_CREATE_SUCCESS = 1
    const val FIALMENT_APP_STATUS_CREATE_FAIL = 2
    const val FIALMENT_APP_STATUS_DESTROY = 3

    const val TAG = "[zplan-filament]"
    const val URL_TEMPLATE_DEFAULT_VERSION = "v1.5.64"

    /**
     * Plain name strings: DEFAULT names one body type, and the other two name a boy and a girl
     * stretch config.
     */
    object BodyType {
        const val DEFAULT = "BodyType40"
        const val BOY_STRETCH_CONFIG = "BoyStretchConfig"
        const val GIRL_STRETCH_CONFIG = "GirlStretchConfig"
    }

    /**
     * 1、上报事件类型码
     */
    object ReportEventCode {
        /**
         * The report keys mix snake_case and camelCase, so each one must be copied exactly and not
         * derived from a pattern.
         */
        const val FACE_VERIFICATION = "zplan_face_verification"
        const val NativeAppStartUp = "nativeAppStartUp"
        const val RESOURCE_VERIFICATION = "filament_resource_verify"
    }

    /**
     * 1、通知Native的APP事件
     */
    object FilamentNativeAppEvent {
        /**
         * Holds the same string as FILAMENT_NATIVE_EVENT_TOUCH_EVENT below, so the two constants
         * are interchangeable by value.
         */
        const val ON_TOUCH_EVENT = "onTouchEvent"
    }

    /**
     * All ten entries are relative paths of the form bundle/scenes/NAME/main.js, and only the
     * folder name differs. For example, CARTOON is bundle/scenes/cartoon/main.js.
     */
    object ENTRY {
        const val GLTF_VIEWER = "bundle/scenes/gltf_viewer/main.js"
        const val MULTI_AVATAR = "bundle/scenes/multi_avatar/main.js"              //1、多人换装场景
        const val MINI_HOME = "bundle/scenes/mini_home/main.js"                   //1、迷你家园场景
        const val MINI_HOME_CONNECT = "bundle/scenes/mini_home_connect/main.js"   //1、迷你家园连接场景
        const val CARTOON = "bundle/scenes/cartoon/main.js"                       //1、单人手办化场景
        const val MULTI_CARTOON = "bundle/scenes/multi_cartoon/main.js"           //1、多人手办化场景
        const val SQUARE_AVATAR = "bundle/scenes/square_avatar/main.js"           //1、广场换装场景
        const val SQUARE_MAP = "bundle/scenes/square_map/main.js"                 //1、广场地图场景
        const val TOFU_AVATAR = "bundle/scenes/tofu_avatar/main.js"               //1、豆腐块场景
        const val SQUARE_RECORD = "bundle/scenes/square_record/main.js"           //1、录制场景
    }

    /**
     * Only 200 and 304 are named here. The 304 case pairs with ERROR_UNZIP_PATH_NOT_EXIST_WHEN_304
     * and ERROR_VERIFY_FAIL_WHEN_304 below, where a resource folder is expected to exist already.
     */
    object HTTP_STATUS_CODE {
        const val OK = 200
        const val NOT_MODIFIED = 304
    }

    /**
     * SUCCESS is 0, and the other codes run from 201000 to 201025 but are listed out of numeric
     * order (201002 comes before 201001). Scan the whole list before picking a new value; the
     * highest, 201025, happens to sit last.
     */
    object ErrorCode {
        // 成功
        const val SUCCESS = 0

        // 未知错误
        const val ERROR_UNKNOWN = 201000

        // 下载返回来的文件夹无文件
        const val ERROR_FILE_NOT_FOUND_IN_DIR = 201002

        // 解压失败
        const val ERROR_UNZIP_FAILED = 201001

        // 重命名失败
        const val ERROR_UNZIP_RENAME_FAILED = 201007

        // 解压目标路径为空
        const val ERROR_UNZIP_NULL_TARGET_PATH = 201006

        // 获取avatar的资源失败
        const val ERROR_FETCH_AVATAR_RESOURCE_FAILED = 201003

        // 获取动画资源失败
        const val ERROR_FETCH_ANIMATION_RESOURCE_FAILED = 201004

        // 当前下载的资源在黑名单内
        const val ERROR_BLACKLIST_RESOURCE = 201005

        // 下载失败
        const val ERROR_DOWNLOAD_FAILED = 201008

        // userdata非法
        const val ERROR_INVALID_USERDATA = 201009

        // 传过来的url是null
        const val ERROR_NULL_URL = 201010

        // App已被销毁
        const val ERROR_APP_DESTROYED = 201011

        // 加载so失败
        const val ERROR_LOAD_SO_FAIL = 201012

        // hash校验失败
        const val ERROR_UNZIP_NOT_PASS_MD5_VERIFY = 201013

        // 服务器返回304，但是该资源文件夹不存在
        const val ERROR_UNZIP_PATH_NOT_EXIST_WHEN_304 = 201014

        // 获取avatarInfo失败
        const val ERROR_FETCH_AVATAR_INFO_FAIL = 201015

        // 创建ETAG文件失败
        const val ERROR_CREATE_ETAG_FILE_FAIL = 201016

        // 创建track group失败
        const val ERROR_CREATE_TRACK_GROUP_FAIL = 201017

        // 校验失败
        const val ERROR_VERIFY_FAIL = 201018

        // 返回304，但是校验失败
        const val ERROR_VERIFY_FAIL_WHEN_304 = 201019

        // 录制到出流的buffer过大
        const val ERROR_RECORD_SIZE_EXCEED = 201020

        // 加载boot资源失败
        const val ERROR_FETCH_BOOT_RESOURCE_FAILED = 201021

        // 文件为空
        const val ERROR_EMPTY_FILE = 201022

        // gltf文件解析失败
        const val ERROR_GLTF_PARSE_FAIL = 201023

        // 启动失败
        const val ERROR_BOOT_FAIL = 201024

        // viewer地址为空
        const val ERROR_EMPTY_VIEWER = 201025
        /**
         * BaseScene uses a separate 4010xx range, so its two codes never collide with the 2010xx
         * values above.
         */
        object BaseScene {
            const val DEFAULT = 401000
            const val LOAD_SO_FAIL = 401001
        }
    }

    /**
     * Fetch failures use their own range, 301000 to 301007. Several of them mirror ErrorCode cases
     * (download, unzip, md5 verify, rename, null unzip dir), so the same fault has a different
     * number in each family.
     */
    object FilamentFetchResourceErrorCode {
        // 下载资源未知错误
        const val FETCH_RESOURCE_ERROR_UNKNOWN = 301000

        // 下载资源下载失败
        const val FETCH_RESOURCE_ERROR_DOWNLOAD_FAIL = 301001

        // 下载资源解压失败
        const val FETCH_RESOURCE_ERROR_UNZIP_FAIL = 301002

        // 下载资源md5校验失败
        const val FETCH_RESOURCE_ERROR_VERIFY_MD5_FAIL = 301003

        // 下载资源重命名失败
        const val FETCH_RESOURCE_ERROR_RENAME_FAIL = 301004

        // 资源解压文件路径为空
        const val FETCH_RESOURCE_ERROR_NULL_UNZIP_DIR = 301005

        // 下载资源face校验失败
        const val FETCH_RESOURCE_ERROR_VERIFY_FACE_FAIL = 301006

        // 下载资源校验失败
        const val FETCH_RESOURCE_ERROR_VERIFY_FAIL = 301007
    }

    /**
     * The first-frame value here is the same string as
     * FILAMENT_NATIVE_EVENT_FIRST_FRAME_IMAGE_READY below.
     */
    object MiniHomeEvent {
        const val MINI_HOME_EVENT_ROOM_LOADED = "roomLoaded" // 1、房间加载完成
        const val MINI_HOME_EVENT_AVATAR_LOADED = "avatarLoaded" // 1、虚拟人物加载完成
        const val MINI_HOME_EVENT_TIME_STAT_READY = "timeStatReady" // 1、时间打点信息生成完成
        const val MINI_HOME_EVENT_PIXEL_CALLBACK = "onPixelCallback" // 1、像素数据回调事件
        const val MINI_HONE_EVENT_FIRST_FRAME_IMAGE_READY = "onFirstFrameImageReady" // 1、首帧加载完成事件
        const val MINI_HOME_EVENT_ERROR_CALLBACK = "onErrorCallback" // 1、异常通知
    }

    /**
     * These native event names sit directly on FilamentConstant, outside any nested object. Most
     * are camelCase strings starting with "on". preCompileShader and SetBackgroundPlane break that
     * pattern, so names must be copied exactly.
     */
    const val FILAMENT_NATIVE_EVENT_DRAW_FRAME: String = "onDrawFrame"
    const val FILAMENT_NATIVE_EVENT_LOAD_SO_FINISH: String = "onSoLoadFinish"
    const val FILAMENT_NATIVE_EVENT_AVATAR_INFO_READY: String = "onAvatarInfoReady"
    const val FILAMENT_NATIVE_EVENT_ALL_RESOURCE_READY: String = "onAllResourceReady"
    const val FILAMENT_NATIVE_EVENT_RENDER_FAIL: String = "onFilamentRenderFail"
    const val FILAMENT_NATIVE_EVENT_AVATAR_RESOURCE_READY: String = "onAvatarResourceReady"
    const val FILAMENT_NATIVE_EVENT_ANIMATION_RESOURCE_READY: String = "onAnimationResourceReady"
    const val FILAMENT_NATIVE_EVENT_INDIRECT_LIGHT_RESOURCE_READY: String = "onIndirectLightResourceReady"
    const val FILAMENT_NATIVE_EVENT_PRECOMPILE_SHADER: String = "preCompileShader"
    const val FILAMENT_NATIVE_EVENT_TOUCH_EVENT: String = "onTouchEvent"
    const val FILAMENT_NATIVE_EVENT_ON_GET_NODE_POINT: String = "onGetNodePoint"
    const val FILAMENT_NATIVE_EVENT_COSTUME_CHANGE: String = "onCostumeChange"
    /**
     * Maps to onFirstFrameRenderEnd, a different string from onFirstFrameImageReady two lines
     * below.
     */
    const val FILAMENT_NATIVE_EVENT_FIRST_RENDER: String = "onFirstFrameRenderEnd"
    const val FILAMENT_NATIVE_EVENT_THEME_CHANGED: String = "onThemeChanged"
    const val FILAMENT_NATIVE_EVENT_FIRST_FRAME_IMAGE_READY: String = "onFirstFrameImageReady"
    const val FILAMENT_NATIVE_EVENT_BOOT_RESOURCE_READY: String = "onBootResourceReady"
    const val FILAMENT_NATIVE_EVENT_SET_BACKGROUND_PLANE: String = "SetBackgroundPlane"
    const val FILAMENT_NATIVE_EVENT_DOWNLOAD_SHADERS_FINISHED: String = "onDownloadShadersFinished"
}

/*
 * Groups compile-time string constants in one object with no state or methods. Because each is a
 * const val, its value is copied into every caller at compile time, so editing a string changes
 * what all callers use, but only after they are rebuilt.
 */
package com.tencent.filament.zplanservice.feature

/**
 * zplanfeature常量定义
 */
object FilamentFeatureConstant {
    const val QQMC_ENABLE_USE_NEW_MATERIAL = "zplan_lite_use_zplan_material"
    const val QQMC_TEXTUREVIEW_CONFIG = "zplan_filament_textureview_config"

    /**
     * These suffixed names hold strings distinct from the unsuffixed key above, so the two entries
     * are read separately.
     */
    const val QQMC_TEXTUREVIEW_CONFIG_V2305 = "zplan_filament_textureview_config_v2305"
    const val QQMC_COUPLE_TEXTUREVIEW_CONFIG_V2305 = "zplan_filament_couple_textureview_config_v2305"
    const val QQMC_ENABLE_COMPRESSED_TEXTURES_HEAD = "enable_filament_compressed_textures_of_head"
    const val QQMC_ENABLE_COMPRESSED_TEXTURES_MAKEUP = "enable_filament_compressed_textures_of_makeup"
    const val QQMC_ENABLE_ZPLAN_CPP_DOWNLOAD = "enable_zplan_cpp_download"
    const val QQMC_ENABLE_LOCAL_SHADER_BINARY = "enable_filament_local_shader_binary"
    const val QQMC_USE_ASSET_LOAD = "zplan_filamemt_asset_merge"

    const val QQMC_ENABLE_SPLIT_FUNCTION = "enable_split_function"

    const val QQMC_FILE_NOT_FOUND_DOWNLOAD_AGAIN = "zplan_lite_download_again_when_file_not_found"
    const val QQMC_ENABLE_ZPLAN_MINIXW_THREAD_CONTEXT = "enable_zplan_minixw_thread_context"
    const val QQMC_304_AS_DOWNLOAD = "is_download_from_net"

    const val QQMC_RECORD_SIZE_CONFIG = "zplan_filament_record_size_config"

    /**
     * The value is a purely numeric string, yet still stored and compared as text, not as a
     * number.
     */
    const val QQMC_ZPLAN_FACE_VERIFY_CONFIG = "101244"

    const val QQMC_ZPLAN_FILAMENT_DISABLE_SPAN = "zplan_filament_disable_span"

    const val QQMC_ZPLAN_FILAMENT_ENABLE_PARTICLE_SYSTEM = "zplan_filament_enable_particle_system"

    const val QQMC_CLEAN_CACHE_WHEN_RENDER_FIAL = "100710"

    const val QQMC_ENABLE_STRONG_REFERENCE_WHEN_DESTROY = "enable_strong_reference_when_destroy"


    const val QQMC_ZPLAN_FILAMENT_ENABLE_BLOOM = "zplan_filament_enable_bloom"

    /**
     * Unlike its neighbours, this holds the short value "2" itself rather than a descriptive key
     * string.
     */
    const val URL_TEMPLATE_DEFAULT_VERSION = "2"

    const val QQMC_URL_TEMPLATE = "zplan_lite_resources_url_template"

    const val QQMC_ENABLE_AVATAR_RESOURCE_CACHE = "zplan_enable_avatar_resource_cache"

    const val QQMC_FILAMENT_RESOURCE_CHECK_CONFIG = "filament_resource_check_config"

    const val QQMC_FILAMENT_EFFECT_SLOT_ITEMS = "zplan_filament_effect_slot_items"

    /**
     * The last two constants use a TOGGLE prefix instead of QQMC.
     */
    const val TOGGLE_RESOURCE_BLACK_LIST = "zplan_filament_res_black_list"

    const val TOGGLE_FILAMENT_THREAD_PRIORITY = "zplan_filament_native_app_thread_priority"
}

package com.tencent.filament.zplanservice.proxy.api

/**
 * @Description: Filament外部依赖，获取toggle开关相关能力提供
 */
interface IFilamentToggleProxy {
    /**
     * 获取对应开关的值
     *
     * @param toggleName 必填。对应开关的toggle名称
     * @return 对应开关的布尔值
     */
    fun boolValue(toggleName: String): Boolean

    /**
     * 获取对应开关的值
     *
     * @param toggleName 必填。对应开关的toggle名称
     * @param defaultValue 必填。默认值
     * @return 对应开关的整数值
     */
    fun intValue(toggleName: String, defaultValue: Int): Int

    /**
     * 获取对应开关的值
     *
     * @param toggleName 必填。对应开关的toggle名称
     * @return 对应开关的json字符串
     */
    fun jsonValue(toggleName: String): String

    /**
     * 获取对应开关的值
     *
     * @param toggleName 必填。对应开关的toggle名称
     * @return 对应开关的字符串值
     */
    fun stringValue(toggleName: String): String
}

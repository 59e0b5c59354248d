/*
 * Forwards login queries and event callbacks to UeApi, or, after env(true), returns fixed values
 * and drops callbacks; one shared flag decides for every call.
 */
package com.tencent.codev_icreate

object UeApiWrapper {
    /**
     * Starts false, so calls reach UeApi until env(true) is called.
     */
    private var useTest = false

    fun env(test: Boolean) {
        useTest = test
    }

    fun getLoginUserID(): String {
        return if (useTest) "test" else UeApi.getLoginUserID()
    }

    fun getLoginUserType(): String {
        return if (useTest) "2" else UeApi.getLoginUserType()
    }

    /**
     * In test mode the four callbacks do nothing.
     */
    fun onChannelButtonClicked(data: String?) {
        if (!useTest) UeApi.onChannelButtonClicked(data)
    }

    fun onClosePageSuccess(data: String) {
        if (!useTest) UeApi.onClosePageSuccess(data)
    }

    fun onGetShareInfo(data: String?) {
        if (!useTest) UeApi.onGetShareInfo(data)
    }

    fun onResultVideoExported(data: String?) {
        if (!useTest) UeApi.onResultVideoExported(data)
    }
}

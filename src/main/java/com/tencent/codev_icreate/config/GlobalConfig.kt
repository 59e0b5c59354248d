/*
 * Holds process-wide SDK flags and the Douyin share permission list, which SetupSDK's config
 * parsing writes and other code reads.
 */
package com.tencent.codev_icreate.config

object GlobalConfig {

    var isEnableSDK: Boolean = true
        set(value) {
            field = value
        }

    var isOnlyBaseTemplate: Boolean = false
        set(value) {
            field = value
        }


    val isSkipRender: Boolean get() {
        return isOnlyBaseTemplate
    }
    private val sharePermissions = mutableListOf<String>()

    val douYinSharePermissions: List<String> get() {
        return sharePermissions
    }

    /**
     * Clears the list before copying, so a null list leaves no permissions instead of keeping
     * earlier ones.
     */
    fun setDouYinSharePermissions(list: List<String>?) {
        this.sharePermissions.clear()
        if (list != null) {
            this.sharePermissions.addAll(list)
        }
    }

}

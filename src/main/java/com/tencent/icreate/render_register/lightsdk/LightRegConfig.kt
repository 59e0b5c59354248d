/*
 * Immutable settings for fetching and registering the Light SDK, which can only be created through
 * Builder. The builder starts with default 32-bit and 64-bit zip URLs, a visible
 * DefaultDownloadingDialog and an empty licence, and each setter returns the builder so calls can
 * be chained.
 */
package com.tencent.icreate.render_register.lightsdk

import android.content.Context
import com.tencent.icreate.render_register.entity.Licence
import com.tencent.icreate.render_register.entity.LightURLConfig
import com.tencent.icreate.render_register.view.DefaultDownloadingDialog
import com.tencent.icreate.render_register.view.IDownloadingPanel

class LightRegConfig private constructor(
    val lightURLConfig: LightURLConfig,
    val isShowDialog: Boolean,
    val loadingDialog: IDownloadingPanel,
    val licence: Licence
) {
    class Builder(val context: Context) {
        private var lightURLConfig: LightURLConfig = LightURLConfig(
            "https://cdn.example/k6/42610/light_assets_32.zip",
            "https://cdn.example/k6/42610/light_assets_64.zip"
        )
        private var isShowLoadingPanel = true
        /**
         * Created eagerly from the builder's context, even when setLoadingPanel or setShowPanel
         * later replaces it.
         */
        private var loadingPanel: IDownloadingPanel = DefaultDownloadingDialog(context)
        /**
         * An empty default means build throws until setLicence supplies a licence with a non-empty
         * lightLicenceFile.
         */
        private var licence = Licence("", "", "")

        fun setLicence(config: Licence): Builder {
            licence = config
            return this
        }

        fun setLightURLConfig(config: LightURLConfig): Builder {
            this.lightURLConfig = config
            return this
        }

        fun setLoadingPanel(dialog: IDownloadingPanel): Builder {
            loadingPanel = dialog
            return this
        }

        fun setShowPanel(isShowLoadingPanel: Boolean): Builder {
            this.isShowLoadingPanel = isShowLoadingPanel
            return this
        }

        /**
         * Sets visibility and panel together; the one-argument overload keeps whichever panel is
         * current.
         */
        fun setShowPanel(isShowLoadingPanel: Boolean, panel: IDownloadingPanel): Builder {
            this.isShowLoadingPanel = isShowLoadingPanel
            loadingPanel = panel
            return this
        }

        /**
         * Only lightLicenceFile is checked, so the other licence fields may stay empty.
         */
        fun build(): LightRegConfig {
            if (licence.lightLicenceFile.isEmpty()) {
                throw IllegalStateException("Licence config is required")
            }
            return LightRegConfig(
                lightURLConfig,
                isShowLoadingPanel,
                loadingPanel,
                licence
            )
        }
    }
}

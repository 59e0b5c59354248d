/*
 * Shows a full-window dialog that previews a game video under a chosen render template, then saves
 * or shares the result. Showing the dialog starts a loading chain: the editing environment is
 * prepared, then the local game video, then the templates. Template fetches are retried and fall
 * back to a bundled asset; then a player is built and the selected template is rendered into it.
 * Template taps rebuild the TemplateRender bound to that shared player, and save and share both go
 * through startExport, which caches one video and cover per RenderData. With
 * GlobalConfig.isSkipRender set, rendering is bypassed: the raw file plays and export only adds it
 * to the album.
 */
package com.tencent.codev_icreate

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.media.MediaScannerConnection
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tencent.codev_icreate.config.GlobalConfig
import com.tencent.codev_icreate.download.GameVideoHelper
import com.tencent.codev_icreate.download.RenderDownloadHelper
import com.tencent.codev_icreate.network.ShareInfoRequest
import com.tencent.codev_icreate.network.TemplateRequest
import com.tencent.codev_icreate.report.ReportHelper
import com.tencent.codev_icreate.share.CodeVSharePlatform
import com.tencent.codev_icreate.share.CodeVShareHelper
import com.tencent.codev_icreate.share.ShareAdapter
import com.tencent.codev_icreate.tavcut.TavCutInitHelper
import com.tencent.codev_icreate.template.ViewWindowSetting
import com.tencent.codev_icreate.utils.AppUtils
import com.tencent.codev_icreate.utils.ExceptionUtils
import com.tencent.codev_icreate.utils.ExporterHelper
import com.tencent.codev_icreate.utils.Logger
import com.tencent.codev_icreate.utils.PermissionUtils
import com.tencent.codev_icreate.view.LoadingToastControl
import com.tencent.codev_icreate.view.PlayControlView
import com.tencent.codev_icreate.view.PlayerWrapper
import com.tencent.codev_icreate.view.TemplateAdapter
import com.tencent.codev_icreate.view.dialog.AicLoadingDialog
import com.tencent.icreate.download.DownloadEntity
import com.tencent.icreate.download.IMultiDownloadListener
import com.tencent.icreate.render.TemplateRender
import com.tencent.icreate.render.model.RenderData
import com.tencent.tavcut.core.render.player.IPlayer
import com.tencent.videocut.utils.DensityUtils
import com.tencent.videocut.utils.FileUtils
import com.tencent.videocut.utils.GsonUtils
import com.tencent.videocut.utils.TimeUtils
import com.tencent.videocut.utils.VideoUtils
import com.tencent.videocut.utils.thread.ThreadUtils

/**
 * Needs an Activity because resources, permission requests, install checks and exit handling all
 * go through it; show starts a loading chain that reads inputGameData, which only setGameData
 * assigns.
 */
class CodeVCreatorDialog(private val activity: Activity) :
    Dialog(activity, R.style.AicTemplateDialogStyle) {

    companion object {
        const val TAG = "CodeVCreatorDialog"
        /**
         * Compared with <= in retryTemplateRequest, so a failing fetch is retried six times
         * (retryTime 0 through 5) before the bundled template is used.
         */
        const val MAX_RETRY_TIME = 5

        /**
         * In dp; converted with DensityUtils.dp2px and applied as the share row's end margin when
         * the template list is hidden.
         */
        const val EMPTY_TEMPLATE_MARGIN_END = 86f
    }

    /**
     * 视频播放 & 控制面板
     */
    private var playControlView: PlayControlView? = null

    /**
     * Shared record for the whole session: filePath is replaced by the checked local path, and on
     * base-template export by the album path; instdata, share info and exported paths are also
     * written into it.
     */
    private var inputGameData: ExportResultData? = null
    /**
     * Parsed from the "gameInfo" event entry by setGameData and only passed on to report calls.
     */
    private var gameInfo: GameInfo? = null
    /**
     * Created in initRender and bound to every TemplateRender that prepareRender builds.
     */
    private var player: IPlayer? = null
    /**
     * Cleared and refilled on each setGameData, so repeated calls don't pile up entries.
     */
    private var killList: MutableList<KillInfo> = mutableListOf()
    /**
     * Replaced on each template change and released in dismiss; startExport returns early while it
     * is null.
     */
    private var templateRender: TemplateRender? = null

    private var ivBack: ImageView? = null
    private var tvTitle: TextView? = null
    private var tvTemplateTip: TextView? = null
    private var ivResetTitle: ImageView? = null
    private var rvTemplate: RecyclerView? = null
    private var rvShare: RecyclerView? = null
    private var clSaveLocal: ConstraintLayout? = null
    private var ivPause: ImageView? = null
    private var tvCurrentTime: TextView? = null
    private var tvTime: TextView? = null
    private var groupViewMask: Group? = null
    private var clControl: ConstraintLayout? = null
    private var templateAdapter: TemplateAdapter? = null
    private var shareAdapter: ShareAdapter? = null
    /**
     * The template shown now; it keys exportMap and selects the share title, and stays null in
     * skip-render mode.
     */
    private var currentRenderData: RenderData? = null
    private var llTemplateContainer: LinearLayout? = null
    private var llShareContainer: LinearLayout? = null

    private var toastControl: LoadingToastControl? = null

    private var loadingDialog: AicLoadingDialog? = null

    /**
     * Counts template fetch retries for the dialog's whole life; it is only ever incremented.
     */
    private var retryTime: Int = 0

    /**
     * Cache of exported (videoPath, coverPath) per template, looked up through RenderData's equals
     * and hashCode; in skip-render mode the key is null.
     */
    private val exportMap = mutableMapOf<RenderData?, Pair<String, String>>()

    /**
     * One listener serves both the template player and the skip-render player, driving the loading
     * overlay, the play icon and the time labels.
     */
    private val playerListener = object : IPlayer.PlayerListener {

        // Duration seen on the previous position callback, used to detect a drop back to zero.
        var lastPlayerDurationUs: Long = 0
        override fun onPlayerSourceReady(player: IPlayer) {
            // Uses the same updateResProgress(true) call as the video-ready and download-failure
            // paths, then starts playback.
            toastControl?.updateResProgress(true)
            playControlView?.changePlayStatus(true)
        }

        override fun onStatusChanged(status: IPlayer.PlayerStatus?, player: IPlayer) {
            // PLAYING and REPLAY show the pause icon; every other status, null included, shows the
            // play icon.
            if (status == IPlayer.PlayerStatus.PLAYING || status == IPlayer.PlayerStatus.REPLAY) {
                ivPause?.setImageResource(R.drawable.aic_video_pause)
            } else {
                ivPause?.setImageResource(R.drawable.aic_video_play)
            }
        }

        override fun onPositionChanged(position: Long, duration: Long) {
            // Formatting runs on the calling thread; only the view updates are posted to the main
            // thread.
            val curTime = TimeUtils.formatDuration(position, 0)
            val totalTime = TimeUtils.formatDuration(duration, 0)
            ThreadUtils.runInMainThread {
                tvCurrentTime?.text = curTime
                tvTime?.text = "/$totalTime"
            }
            fixRenderFailed(duration)
        }

        // Re-render when the duration drops back to zero after having been non-zero
        fun fixRenderFailed(duration: Long) {
            // Example: durations 5000000 then 0 trigger one reRender; another 0 does not, because
            // the stored value is already 0, and a 0 on the very first callback never triggers.
            if (duration == 0L && lastPlayerDurationUs != 0L) {
                templateRender?.reRender()
            }
            // Stored on every call so only the non-zero to zero transition counts.
            lastPlayerDurationUs = duration
        }
    }

    private fun init() {
        // The window is made full-size before content is set; initView must run before
        // initListener and initShare, which attach to the views it finds.
        ViewWindowSetting.setDialogFullWindow(window)
        val view = LayoutInflater.from(context).inflate(R.layout.aic_fragment_highlight, null)
        setContentView(view)
        initView(view)
        initListener(view)
        initShare()
    }

    private fun initListener(view: View?) {
        setOnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back is handled only on ACTION_UP; the key-down returns false, so dismiss runs
                // once per press.
                if (event.action == KeyEvent.ACTION_UP) {
                    Logger.d("keyCode is $keyCode")
                    dismiss()
                    return@setOnKeyListener true
                }
            }
            false
        }
        ivBack?.setOnClickListener {
            dismiss()
        }

        ivPause?.setOnClickListener {
            // Requests the opposite of the view's current playing state.
            playControlView?.changePlayStatus(!(playControlView?.isPlaying() ?: false))
        }

        ivResetTitle?.setOnClickListener {
            resetShareTitle()
        }

        // 模板 recycle
        templateAdapter = TemplateAdapter()
        rvTemplate?.adapter = templateAdapter
        // Two-column grid.
        rvTemplate?.layoutManager = GridLayoutManager(context, 2)

        templateAdapter?.setListener(object : TemplateAdapter.OnClickListener {
            override fun itemClick(renderData: RenderData, position: Int) {
                // Tapping the selected template again is ignored, so it isn't rendered twice;
                // nowSelectIndex lives on TemplateAdapter itself, and the whole list is redrawn to
                // move the highlight.
                if (TemplateAdapter.nowSelectIndex == position) {
                    return
                }
                TemplateAdapter.nowSelectIndex = position
                templateAdapter?.notifyDataSetChanged()
                startRender(renderData)
                ReportHelper.report("template_click", mapOf("itemId" to renderData.id.toString()))
            }
        })

        clSaveLocal?.setOnClickListener {
            ReportHelper.report("highlight_save_click", mutableMapOf())
            // Runs only after a fresh export or a cache hit; share info on inputGameData is reset
            // before the record, now holding the exported paths, is serialized to UeApi.
            startExport { videoPath, coverPath ->
                inputGameData?.resetShareInfo()
                val resultData = GsonUtils.obj2Json(inputGameData)
                Logger.d("result video export json $resultData")
                UeApi.onResultVideoExported(resultData)
                // setToastDetail with true and then false is the same pair used for the other
                // one-shot messages here.
                toastControl?.setToastDetail(
                    true, "已同步至个人资料-无畏时刻，并保存到本地相册"
                )
                toastControl?.setToastDetail(false, "")

                ReportHelper.reportInfo(
                    "highlight_savesuccess_pv",
                    inputGameData,
                    gameInfo,
                    videoPath,
                    "",
                    killList
                )
            }
        }


        playControlView?.setOnPreviewOnClickListener(object :
            PlayControlView.OnPlayContentClickListener {
            override fun onClick() {
                // Mask and controls toggle together: both become INVISIBLE if the mask was
                // visible, otherwise both VISIBLE; INVISIBLE keeps their layout space.
                val shouldDisplay = groupViewMask?.visibility == View.VISIBLE
                groupViewMask?.visibility = if (shouldDisplay) View.INVISIBLE else View.VISIBLE
                clControl?.visibility = if (shouldDisplay) View.INVISIBLE else View.VISIBLE
            }
        })
    }

    private fun initRender(renderData: List<RenderData>) {
        // Called with the unsorted list; the template list is hidden when it has at most one entry
        // and isOnlyBaseTemplate is set.
        updateTemplateListUI(renderData)
        // partition keeps relative order, so the "-1" template comes first; example: ids [7, -1,
        // 3] become [-1, 7, 3].
        val (baseTemplate, normalTemplate) = renderData.partition { it.id == "-1" }
        val resultList = baseTemplate + normalTemplate
        templateAdapter?.setAdapterData(resultList)
        // A new player is built on every call; initRender runs from the fetch success path or the
        // fallback.
        val player = PlayerWrapper.createPlayer(playControlView?.getPlayerContainer())
        player.addPlayerListener(playerListener)
        playControlView?.bindPlayer(player)
        this.player = player
        playControlView?.let {
            it.visibility = View.VISIBLE
            // A freshly created player that isn't playing yet is asked to start.
            it.changePlayStatus(!(this.player?.isPlaying ?: false))
        }
        // With no templates the player exists but nothing is rendered.
        if (resultList.isEmpty()) {
            return
        }
        var defaultSelectIndex = 0
        // Picks the last template whose id matches the game's templateId, or index 0 (the "-1"
        // template if present) when none match.
        resultList.forEachIndexed { i, template ->
            if (template.id == inputGameData?.templateId) {
                defaultSelectIndex = i
            }
        }
        TemplateAdapter.nowSelectIndex = defaultSelectIndex
        startRender(resultList[defaultSelectIndex])
    }


    private fun initShare() {
        shareAdapter = ShareAdapter()
        rvShare?.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        rvShare?.adapter = shareAdapter
        shareAdapter?.setOnListener(object : ShareAdapter.OnClickListener {
            override fun clickShare(platform: CodeVSharePlatform) {
                // Share info is written before the install check, so it changes even when the app
                // is missing and nothing is exported.
                inputGameData?.updateShareInfo(ShareInfoRequest.cachedShareInfo, platform)

                shareAppCheck(platform) {
                    // Authorization and the upload tip run only once a video path exists, from the
                    // cache or a fresh export.
                    startExport { videoPath, _ ->
                        ReportHelper.reportInfo(
                            "highlight_publish_click",
                            inputGameData,
                            gameInfo,
                            videoPath,
                            platform.nameId,
                            killList
                        )
                        CodeVShareHelper.checkAuthorize(activity, platform, inputGameData)
                        isNeedUploadTip(platform)
                    }
                }
            }
        })
    }

    private fun initTemplate() {
        // Skip-render mode never fetches templates: the list may be hidden, the share title is
        // requested with a null template id and the raw file plays.
        if (GlobalConfig.isSkipRender) {
            updateTemplateListUI(emptyList())
            resetShareTitle()
            playVideoWithoutRender(inputGameData?.filePath)
            return
        }
        // instdata is assigned only after initRender has already started the first render and
        // share-title request.
        TemplateRequest.fetchTemplate(inputGameData, { templateList, instdata ->
            initRender(templateList)
            inputGameData?.instdata = instdata
        }, onTemplateError = { msg ->
            ThreadUtils.runInMainThread {
                retryTemplateRequest(msg) {
                    onTemplateError(msg)
                }
            }
        })
    }

    // Falls back to the bundled template, fitted to the game video, when the request keeps failing
    private fun onTemplateError(msg: String) {
        Logger.e("request template error, msg:$msg")
        // The asset holds a single RenderData; if it fails to parse, initRender gets an empty
        // list, so a player is created but nothing renders.
        val json = FileUtils.loadAssetsString(activity, "templateList.json")
        val data = GsonUtils.json2Obj(json, RenderData::class.java)
        if (data == null) {
            initRender(emptyList())
        } else {
            // Every clip and effect is stretched to the game video's length, converted from µs to
            // ms; e.g. 12,000,000 µs sets each duration to 12000.
            val durationMs = TimeUtils.usToMs(VideoUtils.getDurationUs(inputGameData?.filePath))
            data.clips?.forEach { clip ->
                clip.duration = durationMs.toInt()
                // Here every clip gets the game file as its source, unlike resetClipPath, which
                // only changes type 1 clips.
                clip.srcId = inputGameData?.filePath.toString()
            }
            data.effects?.forEach { effect ->
                effect.duration = durationMs.toInt()
            }
            initRender(listOf(data))
        }
    }


    private fun initView(view: View?) {
        playControlView = view?.findViewById(R.id.view_play_container)
        ivBack = view?.findViewById(R.id.iv_back)
        tvTitle = view?.findViewById(R.id.tv_title)
        tvTemplateTip = view?.findViewById(R.id.tv_template)
        ivResetTitle = view?.findViewById(R.id.iv_reset_title)
        rvTemplate = view?.findViewById(R.id.rv_template)
        rvShare = view?.findViewById(R.id.rv_share)
        clSaveLocal = view?.findViewById(R.id.cl_save_local)
        ivPause = view?.findViewById(R.id.iv_pause)
        tvCurrentTime = view?.findViewById(R.id.tv_current_time)
        tvTime = view?.findViewById(R.id.tv_time)
        groupViewMask = view?.findViewById(R.id.group_view_mask)
        clControl = view?.findViewById(R.id.cl_control)
        llTemplateContainer = view?.findViewById(R.id.ll_template_list)
        llShareContainer = view?.findViewById(R.id.ll_share)
        // toastControl is anchored to the play view, so playControlView must be looked up first.
        toastControl = LoadingToastControl(context, playControlView)
        loadingDialog = toastControl?.createLoadingDialog()
    }

    fun setGameData(resultData: ExportResultData?) {
        inputGameData = resultData
        // The untyped event entries are turned into typed objects by a JSON round trip; if the
        // list parse returns null, killList stays empty.
        gameInfo = GsonUtils.json2Obj(
            GsonUtils.obj2Json(resultData?.events?.get("gameInfo")),
            GameInfo::class.java
        )
        killList.clear()
        val list = GsonUtils.json2ObjList(
                GsonUtils.obj2Json(resultData?.events?.get("killList")),
                KillInfo::class.java
            )
        list?.let { killList.addAll(it) }
    }

    override fun show() {
        // A second show while visible is ignored, so the loading chain never starts twice.
        if (isShowing) {
            return
        }
        super.show()
        // Dialog.show has already run onCreate and init by now, so the views the loading chain
        // updates exist.
        showTavCut()
    }

    /**
     * 初始化tavCut的环境
     */
    private fun showTavCut() {
        // The steps run in order: the editing environment initializes, checkGameVideo resolves a
        // local path and reports progress, then initTemplate runs; failure in either of the first
        // two dismisses the dialog and passes the error to exceptionExit.
        TavCutInitHelper.initTavCut(activity, success@{
            toastControl?.updateResProgress(false, 0f, "加载中...")

            GameVideoHelper.checkGameVideo(
                inputGameData?.filePath,
                onSuccess = {
                    Logger.d("local path $it")
                    inputGameData?.filePath = it
                    toastControl?.updateResProgress(true)
                    initTemplate()
                },
                onProgress = {
                    toastControl?.updateResProgress(false, it, "加载中...")
                },
                onFail = {
                    toastControl?.updateResProgress(true)
                    dismiss()
                    ExceptionUtils.exceptionExit(activity, it)
                })
        }, onFail = {
                dismiss()
                ExceptionUtils.exceptionExit(activity, it)
            })
    }

    private fun onExportErrorMsg(msg: String?): String {
        // A null message gives ""; a message containing "-103" becomes the permission error
        // string, and any other is returned unchanged; e.g. "code -103" yields the permission
        // text.
        var errorMsg = msg ?: return ""
        if (msg.contains("-103")) {
            errorMsg = activity.resources.getString(R.string.codev_export_permission_error)
        }
        return errorMsg
    }

    private fun prepareRender() {
        // Pauses the shared player, then releases any previous TemplateRender before a new one is
        // bound to the player.
        player?.pause()
        if (templateRender == null) {
            templateRender = TemplateRender()
        } else {
            templateRender?.release()
            templateRender = null
            templateRender = TemplateRender()
        }
        player?.let {
            templateRender?.bindPlayer(it)
        }
    }

    /**
     * Clip paths are rewritten before the render data is used. Then the previous render is
     * released and the share title is requested for the template now shown.
     */
    private fun startRender(renderData: RenderData?) {
        Logger.d("start render: ${renderData?.id}")
        resetClipPath(renderData)
        prepareRender()
        // Set before resetShareTitle so the title request carries the new template's id.
        currentRenderData = renderData
        resetShareTitle()
        val effects = renderData?.effects
        toastControl?.updateResProgress(false, 0f)
        // The effects' resources are downloaded first; only onFinish starts the render, on a
        // background thread.
        RenderDownloadHelper.handleTemplateData(effects, object : IMultiDownloadListener {
            override fun onFailure(
                modelData: DownloadEntity,
                errMsg: String?,
                tr: Throwable?
            ) {
                // A failed download only clears the progress overlay; nothing is rendered for this
                // template.
                ThreadUtils.runInMainThread {
                    toastControl?.updateResProgress(true)
                }
            }

            override fun onFinish(modelId: Int) {
                ThreadUtils.runInBackground { templateRender?.render(renderData) }
            }

            override fun onProgress(progress: Float) {
                ThreadUtils.runInMainThread {
                    toastControl?.updateResProgress(false, progress)
                }
            }

            override fun onCancel() {
            }
        })
    }

    private fun resetClipPath(data: RenderData?) {
        data?.clips?.forEach {
            // Only type 1 clips get the game file path; other clips keep their template sources,
            // and a null path leaves every clip unchanged.
            if (it.type == 1) {
                inputGameData?.filePath?.let { path ->
                    it.srcId = path
                }
            }
        }
    }


    private fun resetShareTitle() {
        // The error callback only logs, leaving the old title and platforms in place; success sets
        // the title and rebuilds the platform list from channels_new.
        ShareInfoRequest.requestShareInfo(currentRenderData?.id, inputGameData, {
            Logger.e("share info request error, e:$it")
        }) {
            tvTitle?.text = it?.title
            shareAdapter?.setAdapterData(CodeVSharePlatform.createPlatformList(it?.channels_new))
        }
    }


    private fun isNeedUploadTip(
        type: CodeVSharePlatform
    ) {
        // Only these four platforms show the upload tip after sharing.
        if (type == CodeVSharePlatform.WechatFriends || type == CodeVSharePlatform.QQFiends
            || type == CodeVSharePlatform.XHS || type == CodeVSharePlatform.Douyin
            ) {
            toastControl?.setToastDetail(
                true,
                activity.getString(R.string.codev_share_qq_weixin_tip)
            )
        }
    }

    private fun startExport(onSuccess: (String, String) -> Unit) {
        // Checks run in order: skip-render copy, cache hit, free-space check, base template "-1"
        // copied to the album without rendering, then a real export once render and data are both
        // present.
        if (GlobalConfig.isSkipRender) {
            Logger.d("exported by no render.")
            exportOnBaseTemplate(onSuccess)
            return
        }
        if (exportMap.containsKey(currentRenderData)) {
            val (videoPath, coverPath) = exportMap[currentRenderData] ?: Pair("", "")
            updateGameData(videoPath, coverPath)
            onSuccess(videoPath, coverPath)
            return
        }
        // 500,000,000 bytes must be free; cached and skip-render exports bypass this check.
        val enough = FileUtils.isExternalStorageSpaceEnough(500_000_000L)
        if (!enough) {
            Logger.e("size not enough size")
            toastControl?.setToastDetail(true, "设备内存不足，保存失败")
            toastControl?.setToastDetail(false)
            return
        }
        if (currentRenderData?.id == "-1") {
            exportOnBaseTemplate(onSuccess)
            return
        }
        val render = templateRender ?: return
        val renderData = currentRenderData ?: return
        // Export starts right away without waiting for the permission result.
        PermissionUtils.tryRequestPermission(activity)
        toastControl?.setToastDetail(true, "视频导出中...0%")
        // The start message is cleared after 2000 ms even though progress messages keep arriving.
        ThreadUtils.postDelayed({ toastControl?.setToastDetail(false) }, 2000L)

        // The callbacks are error, success with video and cover paths, then progress.
        ExporterHelper.export(render, renderData, {
            toastControl?.setToastDetail(false)
            Logger.e("export video error $it")
            toastControl?.setToastDetail(true, onExportErrorMsg(it))
            toastControl?.setToastDetail(false)
            ReportHelper.report("highlight_savefail_pv", mapOf("fail_reason" to it.toString()))
        }, { videoPath, coverPath ->
            toastControl?.setToastDetail(false)
            // Registers the new video with the media scanner so it appears in the gallery.
            MediaScannerConnection.scanFile(
                context, arrayOf(videoPath), null, null
            )

            // Cached under the template current when export finishes.
            exportMap[currentRenderData] = Pair(videoPath, coverPath)

            updateGameData(videoPath, coverPath)
            onSuccess(videoPath, coverPath)

        }, {
            // Progress is a fraction; 0.456 shows as 45%.
            toastControl?.setToastDetail(true, "视频导出中..." + (it * 100).toInt() + "%")
        }
        )
    }

    override fun dismiss() {
        // Runs for the back key, the back button and failures alike; each call destroys the play
        // view, releases the render, notifies UeApi and reports with source defaulting to 1.
        super.dismiss()
        playControlView?.onDestroy()
        templateRender?.release()
        templateRender = null
        UeApi.onClosePageSuccess("{}")
        toastControl?.removeToastDetail()
        ReportHelper.report(
            "highlight_editor_expose", mapOf("source" to (inputGameData?.source ?: 1).toString())
        )
    }

    private fun retryTemplateRequest(msg: String, onError: () -> Unit) {
        // Once the dialog is dismissed, the retry chain stops and no fallback is applied.
        if (!isShowing) {
            Logger.d("the dialog is not showing cancel retry request.")
            return
        }
        // Each retry calls initTemplate again at once, with no delay.
        if (retryTime <= MAX_RETRY_TIME) {
            retryTime++
            Logger.d("[$retryTime]th time request template due to:$msg.")
            initTemplate()
        } else {
            onError()
        }
    }

    fun hintDefaultLoading() {
        toastControl?.setToastDetail(false)
    }

    fun showDefaultLoading(tips: String) {
        toastControl?.setToastDetail(true, tips)
    }

    private fun updateGameData(videoPath: String, coverPath: String) {
        inputGameData?.updateGameData(videoPath, coverPath, currentRenderData)
    }

    private fun updateTemplateListUI(list:List<RenderData>) {
        // The list is hidden only when both conditions hold; otherwise visibility and margins keep
        // their layout defaults.
        if (list.size <= 1 && GlobalConfig.isOnlyBaseTemplate) {
            llTemplateContainer?.visibility = View.GONE
            llShareContainer?.run {
                val layoutParams = layoutParams as ConstraintLayout.LayoutParams?
                layoutParams?.apply {
                    marginEnd = DensityUtils.dp2px(EMPTY_TEMPLATE_MARGIN_END)
                    // Reassigning layoutParams makes the view apply the new margin.
                    this@run.layoutParams = layoutParams
                }
            }
        }
    }

    private fun playVideoWithoutRender(filePath: String?) {
        // A null path does nothing.
        filePath ?: return
        Logger.d("start play video:$filePath without effect.")
        playControlView?.playWithoutRender(filePath, playerListener)
    }

    private fun exportOnBaseTemplate(onSuccess: (String, String) -> Unit) {
        // Copies the raw file into the album, points filePath at the copy and uses coverurl, or
        // "", as the cover; with a null filePath onSuccess never runs.
        inputGameData?.filePath?.let {
            val finalPath = VideoUtils.addVideoToAlbum(activity, it)
            inputGameData?.filePath = finalPath
            val cover = inputGameData?.coverurl ?: ""
            exportMap[currentRenderData] = Pair(finalPath, cover)
            updateGameData(finalPath, cover)
            onSuccess(finalPath, cover)
        }
    }

    private fun shareAppCheck(platform: CodeVSharePlatform, action: () -> Unit) {
        // The check uses platform.nameId; when the app is missing, a message naming the platform
        // is shown and action never runs.
        if (!AppUtils.checkInstall(activity, platform.nameId)) {
            toastControl?.setToastDetail(true, "请先安装${activity.resources.getString(platform.nameResId)}")
            toastControl?.setToastDetail(false)
            return
        }
        action.invoke()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Logger.d("change focus is $hasFocus")
        // Losing focus pauses; regaining it resumes playback, or in skip-render mode calls
        // playWithoutRender again with the same file.
        if (!hasFocus) {
            playControlView?.changePlayStatus(false)
        } else {
            if (GlobalConfig.isSkipRender) {
                playVideoWithoutRender(inputGameData?.filePath)
            } else {
                playControlView?.changePlayStatus(true)
            }
            // Local focus is handed back to the activity's window each time focus returns.
            activity.window?.setLocalFocus(true, true)
            Logger.d("case set local focus")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Dialog.show triggers this on the first show, so the views exist before showTavCut runs.
        super.onCreate(savedInstanceState)
        init()
    }
}

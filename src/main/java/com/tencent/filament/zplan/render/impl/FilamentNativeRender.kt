/*
 * Drives an avatar renderer on its own viewer HandlerThread, with frames paced by a VSyncScheduler
 * at the given fps. Callers submit work such as loading animations, lights, makeup and avatar
 * reloads through doOnViewerThread. That method posts the work to the viewer thread, or parks it
 * in a wait list until the FilamentViewer exists. Each frame drains that list, applies the current
 * animation, renders, and may report reload completion or hand back a recorded frame. The UI
 * thread owns the view, while the viewer thread owns filamentViewer and renderSurface, and atomic
 * flags carry state between them. The lifecycle runs in order: init builds the thread, scheduler
 * and viewer, onResume starts vsync, onPause stops it, and onDestroy tears down both sides.
 */
package com.tencent.filament.zplan.render.impl

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import com.tencent.filament.zplan.IAnimationListener
import com.tencent.filament.zplan.IFilamentNativeRender
import com.tencent.filament.zplan.IRecordFrame
import com.tencent.filament.zplan.ReloadAvatarListener
import com.tencent.filament.zplan.animation.FilamentAnimation
import com.tencent.filament.zplan.data.ZPlanPinchFaceModel
import com.tencent.filament.zplan.engine.FilamentViewer
import com.tencent.filament.zplan.listener.IFilamentRenderListener
import com.tencent.filament.zplan.statistic.Step
import com.tencent.filament.zplan.util.vsync.IVSyncListener
import com.tencent.filament.zplan.util.vsync.VSyncScheduler
import com.tencent.filament.zplan.view.FilamentTextureView
import com.tencent.filament.zplan.view.controller.FilamentTouchController
import com.tencent.filament.zplan.view.event.TouchEvent
import com.tencent.filament.zplanservice.util.log.FLog
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Filament raw render.
 */
class FilamentNativeRender(val filamatPath: String, val fps: Int = 15) : IFilamentNativeRender,
  FilamentTouchController.ITouchReceiver {

  companion object {
    /**
     * RELOAD_AVATAR is both a log key and the task name that doTask watches to start the
     * reload-completion countdown.
     */
    const val TAG = "FilamentNativeRender"
    private const val TAG_LIFECYCLE = "FilamentNativeRender_LifeCycle"
    private const val RELOAD_AVATAR = "reloadAvatar"

    private const val VIEWER_THREAD_NAME = "filament_viewer_thread"
  }

  /**
   * Written on the UI thread in getView and onDestroy, and read on the viewer thread inside
   * initViewer, so it is volatile.
   */
  @Volatile
  private var filamentView: FilamentTextureView? = null
  /**
   * Set only by the task that initViewer posts, and cleared by onDestroy; while it is null,
   * doOnViewerThread queues work instead of posting it.
   */
  internal var filamentViewer: FilamentViewer? = null
  /**
   * Assigned only after the swap chain is created, so onDrawFrame never renders before
   * createSwapChain has run for this surface.
   */
  internal var renderSurface: Surface? = null
  internal var filamentTouchController: FilamentTouchController? = null

  private var viewerHandlerThread: HandlerThread? = null
  private var viewerHandler: Handler? = null
  /**
   * Held around every read of viewerHandler and around thread creation and shutdown, so a post
   * never sees a half-built handler pair.
   */
  private var viewerHandlerLock = ReentrantLock()
  private var uiHandler: Handler = Handler(Looper.getMainLooper())

  private var vSyncScheduler: VSyncScheduler? = null
  private var vSyncListener: IVSyncListener? = null

  internal var filamentRenderListener: IFilamentRenderListener? = null

  private var animationListener: IAnimationListener? = null

  /**
   * Stamped with System.nanoTime when the reload task finishes, then compared with vsync frame
   * times to count elapsed frames.
   */
  private var reloadAvatarRenderTime = 0L
  /**
   * reloadAvatar overwrites this with the caller's value, and doTask may then raise it to the
   * reload's own cost in frames.
   */
  private var reloadAvatarDelayFrame: Int = 3
  internal var reloadAvatarListener: ReloadAvatarListener? = null

  /**
   * Holds tasks submitted before the viewer exists; every access synchronizes on the list itself,
   * and evaluateViewerWaitList drains it.
   */
  private val viewerWaitList = mutableListOf<Runnable>()

  /**
   * Once onDestroy's task sets this, doOnViewerThread silently drops new work; onResume clears it
   * again.
   */
  private var destroy = AtomicBoolean(false)
  internal var needRecordFrame = AtomicBoolean(false)
  internal var useRecordCallback = AtomicBoolean(false)
  private var hasReloadAvatar = AtomicBoolean(false)

  /**
   * Animation arrays are keyed by animationId; isFemale, set by the latest loadAnimation call,
   * picks which map onDrawFrame reads.
   */
  private var maleAnimationMap: HashMap<Int, Array<FilamentAnimation>> = HashMap()
  private var femaleAnimation: HashMap<Int, Array<FilamentAnimation>> = HashMap()
  private var isFemale = false

  /**
   * Insertion-ordered timings per task name; a repeated name overwrites its earlier entry, and the
   * whole map goes to the reload listener.
   */
  internal val startupSteps = linkedMapOf<String, Step>()

  /**
   * Records every slot that received a texture, so cleanAvatar can reset each one.
   */
  private val makeupSet = mutableSetOf<String>()

  init {
    // The thread must exist first, because initViewer and the scheduler's post lambda both post to
    // viewerHandler.
    initViewerThread()
    initVsyncScheduler()
    initViewer()
  }

  private fun addToWaitList(runnable: Runnable) {
    synchronized(viewerWaitList) {
      viewerWaitList.add(runnable)
    }
  }

  private fun doOnUiThread(runnable: Runnable) {
    // Runs inline when already on the main looper, so UI work keeps its order relative to the
    // caller.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      runnable.run()
    } else {
      uiHandler.post {
        runnable.run()
      }
    }
  }

  /**
   * Runs the task on the viewer thread, or queues it until the viewer has been created.
   */
  fun doOnViewerThread(from: String, runnable: () -> Unit) {
    // After destroy, tasks are neither posted nor queued; they are lost rather than run against a
    // released viewer.
    if (destroy.get()) {
      return
    }
    if (filamentViewer != null) {
      viewerHandlerLock.withLock {
        viewerHandler?.post {
          // Draining the wait list before this task keeps work submitted earlier, while the viewer
          // was missing, ahead of this newer task.
          evaluateViewerWaitList()
          doTask(from, runnable)
        }
      }
    } else {
      // Queued tasks run on the next frame or the next posted task, whichever comes first after
      // the viewer exists.
      addToWaitList {
        doTask(
          from, runnable
        )
      }
    }
  }

  private fun doTask(from: String, runnable: () -> Unit) {
    val step = Step()
    step.startTime = Step.currentTimeMillis
    // The task runs synchronously on the current thread, so the step measures its real cost.
    runnable.invoke()
    step.endTime = Step.currentTimeMillis
    FLog.i(
      TAG, "doTask: $from ${step}, threadId: ${Thread.currentThread().id}"
    )
    startupSteps[from] = step
    if (RELOAD_AVATAR == from) {
      hasReloadAvatar.set(true)
      reloadAvatarRenderTime = System.nanoTime()
      // The delay is the cost divided by the frame length. For example, at fps 15 a frame is 66.7
      // ms, so a 250 ms reload gives 3.75, rounded to 4, and max(4, 3) keeps 4 frames.
      val delay = (step.timeCost / (1000.0 / fps)).roundToInt()
      reloadAvatarDelayFrame = max(delay, reloadAvatarDelayFrame)
      FLog.i(
        TAG, "doTask: $from, reloadAvatarRenderTime: $reloadAvatarRenderTime, delay: " +
            "$delay, reloadAvatarDelayFrame: $reloadAvatarDelayFrame"
      )
    }
  }

  private fun finishViewerThread() {
    viewerHandlerLock.withLock {
      viewerHandlerThread?.run {
        FLog.i(TAG, "finishViewerThread  threadId: ${this.threadId}")
        // quitSafely lets messages already due finish, then stops the looper; onResume can rebuild
        // the thread because this field becomes null.
        quitSafely()
        FLog.i(TAG, "finishViewerThread quitSafely end.")
        viewerHandlerThread = null
      }
    }
  }

  private fun initViewer() {
    viewerHandlerLock.withLock {
      // Recreates the thread if no handler exists, so the post below has somewhere to go.
      if (viewerHandler == null) {
        initViewerThread()
      }
      // The viewer is built asynchronously, so filamentViewer stays null until this runs, and
      // callers meanwhile go through the wait list.
      viewerHandler?.post {
        if (filamentViewer == null) {
          FLog.i(TAG, "initViewer")
          filamentViewer = FilamentViewer(filamatPath)
          filamentViewer?.loadSpotLight()
          filamentViewer?.loadSun()
          val view = this@FilamentNativeRender.filamentView
          // The touch controller is made here only if getView already ran; otherwise getView's
          // initTouch task creates it.
          if (view != null && filamentTouchController == null) {
            filamentTouchController = FilamentTouchController(
              view.context, this@FilamentNativeRender
            )
          }
        }
      }
    }
  }

  private fun initViewerThread() {
    viewerHandlerLock.withLock {
      if (viewerHandlerThread == null) {
        FLog.i(TAG, "initViewerThread")
        viewerHandlerThread = HandlerThread(VIEWER_THREAD_NAME)
        viewerHandlerThread?.start()
        FLog.i(TAG, "initViewerThread  threadId: ${viewerHandlerThread?.threadId}")
        // HandlerThread.getLooper blocks until the started thread has prepared its looper, so the
        // handler is never built on a null looper.
        viewerHandler = Handler(viewerHandlerThread!!.looper)
      }
    }
  }

  private fun initVsyncScheduler() {
    if (vSyncListener == null || vSyncScheduler == null) {
      FLog.i(TAG, "initVsyncScheduler")
      // The listener sends every vsync tick to onDrawFrame.
      vSyncListener = object : IVSyncListener {
        override fun onVSync(vSyncId: Long, frameTime: Long) {
          onDrawFrame(frameTime)
        }
      }
      // The scheduler's post lambda routes its runnables to the viewer handler, so onDrawFrame
      // runs on the viewer thread. Nothing shown ever clears these fields, so later calls skip
      // creation.
      vSyncScheduler = VSyncScheduler(vSyncListener!!, fps.toFloat(), { runnable ->
        runnable?.let {
          viewerHandlerLock.withLock {
            viewerHandler?.post(it)
          }
        }
      })
    }
  }

  private fun onDrawFrame(frameTime: Long) {
    // This drain runs before the surface check, so queued setup such as onSurfaceCreate can run
    // and enable rendering on this same frame.
    evaluateViewerWaitList()
    if (filamentViewer != null && renderSurface != null && renderSurface!!.isValid) {
      var loadAnimationResult = false
      animationListener?.let {
        // frameTime is converted to milliseconds for the listener. A null result skips animation,
        // but the frame is still rendered.
        val data = it.playAnimation(TimeUnit.NANOSECONDS.toMillis(frameTime)) ?: return@let
        val animationId = data.first
        val time = data.second
        val needApplyAnimation = data.third

        val animationArray = if (isFemale) {
          femaleAnimation[animationId]
        } else {
          maleAnimationMap[animationId]
        }

        // With the apply flag set, the time is passed unchanged and counts as an applied
        // animation. Without it, the time is multiplied by the clip's duration and does not count.
        animationArray?.forEach { animation ->
          if (needApplyAnimation) {
            animation.path?.let { path ->
              filamentViewer?.playAnimation(path, time)
              loadAnimationResult = true
            }
          } else {
            animation.path?.let { path ->
              filamentViewer?.playAnimation(path, animation.duration * time)
            }
          }
        }
      }

      val currentUseRecord = useRecordCallback.get()
      // A frame counts as animated only after a reload has finished and an animation was applied
      // in this frame.
      val avatarAnimated = loadAnimationResult && hasReloadAvatar.get()
      val needRecord = needRecordFrame.get() && avatarAnimated
      val renderSuccess = filamentViewer?.render(needRecord) ?: false
      if (needRecord) {
        FLog.i(TAG, "needRecord, renderSuccess: $renderSuccess")
      }
      // needRecordFrame is cleared only once a requested recording renders successfully; the
      // pixels themselves arrive through recordFrame's callback.
      if (renderSuccess && needRecord) {
        FLog.i(TAG, "has record")
        needRecordFrame.set(false)
      } else if (!currentUseRecord && avatarAnimated && reloadAvatarListener != null) {
        // Report success only after the configured number of frames has passed since the reload.
        val diffTime = TimeUnit.MILLISECONDS.toNanos((1000 / fps).toLong() * reloadAvatarDelayFrame)
        FLog.i(
          TAG,
          "reloadAvatarListener $frameTime, $reloadAvatarRenderTime, diffTime: $diffTime"
        )
        if (frameTime - reloadAvatarRenderTime > diffTime) {
          val delayFrame = Step()
          delayFrame.startTime = TimeUnit.NANOSECONDS.toMillis(reloadAvatarRenderTime)
          delayFrame.endTime = TimeUnit.NANOSECONDS.toMillis(frameTime)
          startupSteps["delayFrame"] = delayFrame
          FLog.i(
            TAG,
            "reloadAvatarListener?.success(), delayFrame:$delayFrame"
          )
          reloadAvatarListener?.success(startupSteps)
          // Nulling the listener makes success fire once per reload, whichever path, this one or
          // recordFrame's, reaches it first.
          reloadAvatarListener = null
        }
      }
    }
  }

  override fun getView(context: Context, needMultiStencilBuffers: Boolean?): View {
    FLog.i(TAG_LIFECYCLE, "getView: $context")
    // The view is created once, but the render listener below is replaced on every call.
    if (filamentView == null) {
      filamentView = FilamentTextureView(
        FilamentTextureView.FilamentTextureParam(
          context,
          needMultiStencilBuffers
        )
      )
    }
    filamentView?.filamentRenderListener = object : IFilamentRenderListener {

      override fun onSurfaceCreate(surface: Surface, width: Int, height: Int) {
        super.onSurfaceCreate(surface, width, height)

        doOnViewerThread("onSurfaceCreate") {
          // Swap chain, viewport and renderSurface are set together on the viewer thread, while
          // the outer listener is told immediately, possibly before this task runs.
          filamentViewer?.createSwapChain(surface)
          filamentViewer?.updateViewport(width, height)
          renderSurface = surface
        }

        filamentRenderListener?.onSurfaceCreate(surface, width, height)
      }

      override fun onSurfaceChanged(surface: Surface, width: Int, height: Int) {
        super.onSurfaceChanged(surface, width, height)
        doOnViewerThread("onSurfaceChanged") {
          filamentViewer?.updateViewport(width, height)
        }
        filamentRenderListener?.onSurfaceChanged(surface, width, height)
      }

      override fun onSurfaceDestroyed(surface: Surface) {
        super.onSurfaceDestroyed(surface)
        // renderSurface is left as is here; onDrawFrame's isValid check is what stops rendering to
        // a dead surface.
        filamentRenderListener?.onSurfaceDestroyed(surface)
      }
    }
    // Replaces any existing touch controller with one built on this context, then attaches the
    // shared lazy touch listener.
    doOnViewerThread("initTouch") {
      if (filamentViewer != null) {
        filamentTouchController = FilamentTouchController(context, this)
      }
      filamentView?.setOnTouchListener(onTouchListener)
    }

    // Non-null here because it was created above whenever it was missing.
    return filamentView!!
  }

  override fun setFilamentRenderListener(filamentRenderListener: IFilamentRenderListener?) {
    FLog.i(TAG, "setFilamentRenderListener: $filamentRenderListener")
    this.filamentRenderListener = filamentRenderListener
  }

  override fun loadAnimation(animationGltfPath: String, animationId: Int, female: Boolean) {
    doOnViewerThread("loadAnimation") {
      // A null load result leaves the maps untouched. Loading under an existing id appends, so
      // loading the same path twice plays it twice.
      filamentViewer?.loadAnimation(animationGltfPath)?.let {
        val animationMap = if (female) {
          femaleAnimation
        } else {
          maleAnimationMap
        }
        val animationArray = animationMap[animationId]
        val newAnimationArray = if (animationArray != null) {
          animationArray + it
        } else {
          it
        }
        animationMap[animationId] = newAnimationArray
      }
      // Set even when loading failed, so the most recent call decides which map gets played.
      isFemale = female
    }
  }

  override fun loadLight(iblPath: String) {
    doOnViewerThread("loadLight") {
      filamentViewer?.loadLight(iblPath)
    }
  }

  override fun loadLut(lutPath: String) {
    doOnViewerThread("loadLut") {
      filamentViewer?.loadLut(lutPath)
    }
  }

  override fun loadPhysic(physicPath: String) {
    doOnViewerThread("loadPhysic") {
      filamentViewer?.loadPhysic(physicPath)
    }
  }

  override fun updateAvatar(resourcePathMap: HashMap<String, String>) {
    doOnViewerThread("updateAvatar") {
      filamentViewer?.updateAvatar(resourcePathMap)
    }
  }

  override fun applyPinchFace() {
    doOnViewerThread("applyPinchFace") {
      filamentViewer?.applyPinchFace()
    }
  }

  override fun loadPinchFaceConfig(
    pinchFaceConfigPath: String,
    pinchFaceModels: Array<ZPlanPinchFaceModel>?,
    itemIdArray: Array<String>?,
    female: Boolean
  ) {
    doOnViewerThread("loadPinchFaceConfig") {
      filamentViewer?.loadPinchFaceConfig(
        pinchFaceConfigPath, pinchFaceModels, itemIdArray, female
      )
    }
  }

  override fun cleanAvatar() {
    doOnViewerThread("cleanAvatar") {
      filamentViewer?.cleanAvatar()
      // Each slot given a texture is reset with null paths, then forgotten.
      makeupSet.forEach {
        filamentViewer?.updateMakeupSlotTexture(it, null, null)
      }
      makeupSet.clear()
    }
  }

  override fun doReceiveTouchEvent(event: TouchEvent) {
    // Posts straight to the handler, bypassing the wait list and the destroy flag; the event is
    // ignored while the viewer is null.
    viewerHandlerLock.withLock {
      viewerHandler?.post {
        filamentViewer?.receiveTouchEvent(event)
      }
    }
  }

  override fun setAnimationListener(animationListener: IAnimationListener) {
    this.animationListener = animationListener
  }

  override fun updateMakeupSlotColor(slotName: String, r: Int, g: Int, b: Int, a: Int) {
    doOnViewerThread("updateMakeupSlotColor") {
      filamentViewer?.updateMakeupSlotColor(
        slotName, r, g, b, a
      )
    }
  }

  override fun updateMakeupSlotTexture(slotName: String, textureAbsPath: String, jsonAbsPath: String) {
    doOnViewerThread("updateMakeupSlotTexture") {
      makeupSet.add(slotName)
      filamentViewer?.updateMakeupSlotTexture(
        slotName, textureAbsPath, jsonAbsPath
      )
    }
  }

  override fun updateMakeupSlotTextureWithOffset(
    slotName: String, textureAbsPath: String, tdOffsetUVScale: FloatArray
  ) {
    doOnViewerThread("updateMakeupSlotTextureWithOffset") {
      makeupSet.add(slotName)
      filamentViewer?.updateMakeupSlotTextureWithOffset(
        slotName, textureAbsPath, tdOffsetUVScale
      )
    }
  }

  override fun onResume() {
    FLog.i(TAG_LIFECYCLE, "onResume")
    // Clearing destroy first lets the init calls and later tasks run again; each init call
    // rebuilds only what is missing.
    destroy.set(false)
    initViewerThread()
    initVsyncScheduler()
    initViewer()
    // Vsync start is posted to the main thread, as are the stop calls in onPause and onDestroy.
    uiHandler.post {
      FLog.i(TAG_LIFECYCLE, "onResume startScheduleVSync")
      vSyncScheduler?.startScheduleVSync()
    }
  }

  override fun onFinish() {
    FLog.i(TAG_LIFECYCLE, "onFinish")
    doOnUiThread {
      finishViewerThread()
    }
  }

  override fun onPause() {
    FLog.i(TAG_LIFECYCLE, "onPause")
    uiHandler.post {
      FLog.i(TAG_LIFECYCLE, "onPause stopScheduleVSync")
      vSyncScheduler?.stopScheduleVSync()
    }
  }

  override fun onDestroy() {
    FLog.i(TAG_LIFECYCLE, "onDestroy")
    doOnViewerThread("onDestroy") {
      // destroy is set inside a viewer task, so tasks posted earlier still run first and later
      // ones are dropped.
      destroy.set(true)
      hasReloadAvatar.set(false)
      filamentViewer?.destroy()
      filamentViewer = null
      renderSurface = null
      filamentTouchController = null
    }
    doOnUiThread {
      FLog.i(TAG_LIFECYCLE, "onDestroy stopScheduleVSync")
      vSyncScheduler?.stopScheduleVSync()
      // The UI half detaches the view from its parent and releases its surface; getView builds a
      // fresh view afterward.
      val parent = filamentView?.parent
      if (parent != null) {
        (parent as ViewGroup).apply {
          removeView(filamentView)
        }
        FLog.i(TAG_LIFECYCLE, "onDestroy removeView")
      }
      filamentView?.destroySurface()
      filamentView = null
    }
  }

  override fun reloadAvatar(reloadAvatarListener: ReloadAvatarListener, delayFrame: Int) {
    doOnViewerThread(RELOAD_AVATAR) {
      FLog.i(TAG, "reloadAvatar start")
      // Clearing the flag stops frames from counting as animated until doTask marks this reload as
      // finished.
      hasReloadAvatar.set(false)
      this.reloadAvatarListener = reloadAvatarListener
      reloadAvatarDelayFrame = delayFrame
      filamentViewer?.reloadAvatar()
      FLog.i(TAG, "reloadAvatar end")
    }
  }

  override fun recordFrame(recordFrame: IRecordFrame) {
    doOnViewerThread("recordFrame") {
      // useRecordCallback suppresses onDrawFrame's frame-count success path, so the record
      // callback reports completion instead.
      needRecordFrame.set(true)
      useRecordCallback.set(true)
      val recordStep = Step()
      recordStep.startTime = Step.currentTimeMillis
      filamentViewer?.recordFrame(object : IRecordFrame {
        override fun onRecordFrame(data: ByteArray, width: Int, height: Int) {
          // The callback times the recording, reports startupSteps to any pending reload listener,
          // then forwards the pixels and re-enables the frame-count path.
          recordStep.endTime = Step.currentTimeMillis
          FLog.i(
            TAG,
            "onRecordFrame pixels: ${data?.size}, $width, $height, $recordStep"
          )
          startupSteps["recordFrame"] = recordStep
          reloadAvatarListener?.success(startupSteps)
          reloadAvatarListener = null
          recordFrame.onRecordFrame(data, width, height)
          useRecordCallback.set(false)
        }
      })
    }
  }

  private val onTouchListener: View.OnTouchListener by lazy {
    object : View.OnTouchListener {
      override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        event?.also {
          val pointerCount = it.pointerCount
          filamentTouchController?.onTouchEvent(it)
          // Single-pointer events go to the gesture detector and multi-pointer events to the scale
          // detector; every event is consumed.
          if (pointerCount == 1) {
            filamentTouchController?.gestureDetector?.onTouchEvent(it)
          } else {
            filamentTouchController?.scaleGestureDetector?.onTouchEvent(it)
          }
        }
        return true
      }
    }
  }

  fun evaluateViewerWaitList() {
    // Nothing is drained while the viewer is missing, so queued tasks wait rather than run against
    // a null viewer.
    if (filamentViewer == null) {
      FLog.e(TAG, "evaluateViewerWaitList, return")
      return
    }
    val waitList = mutableListOf<Runnable>()
    // Tasks are copied out under the lock and run outside it. Tasks queued while these run wait
    // for the next drain.
    synchronized(viewerWaitList) {
      waitList.addAll(viewerWaitList)
      viewerWaitList.clear()
    }
    if (waitList.isEmpty()) {
      return
    }
    FLog.i(TAG, "evaluateViewerWaitList, total:${waitList.size}")
    waitList.forEach { it.run() }
  }
}

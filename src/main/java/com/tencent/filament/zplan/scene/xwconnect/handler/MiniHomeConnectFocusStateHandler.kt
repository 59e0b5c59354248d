/*
 * Bridges scene focus-state requests between the native app's event bus and MessageChannel.
 * onCreate registers one action for EnterFocusStateEvent and ExitFocusStateEvent. When the action
 * runs, it stamps sceneId into the request, serializes it and sends it through callN2C under a
 * focusState name. Focus notifications go the other way: onFocusState and onExitFocusState wrap
 * the protobuf and dispatch it on the app. onDestroy unregisters the action, and every app call is
 * skipped once the weak reference is cleared.
 */
package com.tencent.filament.zplan.scene.xwconnect.handler

import com.tencent.filament.zplan.app.impl.FilamentNativeAppV2305
import com.tencent.filament.zplan.app.impl.event.IZPlanBusinessAction
import com.tencent.filament.zplan.app.impl.event.IZPlanBusinessEvent
import com.tencent.filament.zplan.app.impl.event.ZPlanEventUtil
import com.tencent.filament.zplanservice.channel.MessageChannel
import com.tencent.filament.zplanservice.pbjava.MessageChannelErrorCode
import com.tencent.filament.zplanservice.pbjava.sceneevent.SceneFocusState
import com.tencent.filament.zplanservice.util.log.FLog
import java.lang.ref.WeakReference

class MiniHomeConnectFocusStateHandler(
    val nativeApp: WeakReference<FilamentNativeAppV2305>,
    val sceneId: Long
) : IMiniHomeConnectBaseHandler {

    companion object {
        /**
         * Resolves to "ConnectHandler_MiniHomeConnectFocusStateHandler".
         */
        const val TAG: String = "${IMiniHomeConnectBaseHandler.TAG}_MiniHomeConnectFocusStateHandler"
    }

    /**
     * The first two wrappers are requests consumed by action; the last two are dispatched outward
     * by this handler.
     */
    open class EnterFocusStateEvent(val req: SceneFocusState.EnterFocusStateRequest) : IZPlanBusinessEvent
    open class ExitFocusStateEvent(val req: SceneFocusState.ExitFocusStateRequest) : IZPlanBusinessEvent
    open class OnFocusStateEvent(val req: SceneFocusState.OnFocusStateEvent) : IZPlanBusinessEvent
    open class OnExitFocusStateEvent(val req: SceneFocusState.OnExitFocusStateEvent) : IZPlanBusinessEvent

    /**
     * Each constant yields "focusState." plus its own name, e.g. "focusState.EnterFocusState".
     */
    enum class N2CEvent {
        EnterFocusState {
            override fun getEventName(): String {
                return "focusState.${name}"
            }
        },
        ExitFocusState {
            override fun getEventName(): String {
                return "focusState.${name}"
            }
        };

        abstract fun getEventName(): String
    }

    /**
     * Logs every response before forwarding it to the caller's callback.
     */
    private fun callN2C(eventName: String, bytes: ByteArray, callbackC2N: (MessageChannelErrorCode.MessageResponse) -> Unit) {
        MessageChannel.callN2C(eventName, bytes) { response: MessageChannelErrorCode.MessageResponse ->
            FLog.i(TAG, "postMessage event:$eventName result: $response")
            callbackC2N(response)
        }
    }

    private fun enterFocusState(request: SceneFocusState.EnterFocusStateRequest) {
        FLog.i(TAG, "enterFocusState, ${request.room_host_uin.get()}")
        val eventName = N2CEvent.EnterFocusState.getEventName()
        // Overwrites any scene_address already in the request with this handler's sceneId,
        // mutating the request object passed in.
        request.scene_address.set(sceneId)
        // The response is only logged inside callN2C.
        callN2C(eventName, request.toByteArray()) { result ->

        }
    }

    private fun exitFocusState(request: SceneFocusState.ExitFocusStateRequest) {
        FLog.i(TAG, "exitFocusState, ${request.get()}")
        val eventName = N2CEvent.ExitFocusState.getEventName()
        request.scene_address.set(sceneId)
        callN2C(eventName, request.toByteArray()) { result ->

        }
    }

    fun onFocusState(req: SceneFocusState.OnFocusStateEvent) {
        FLog.i(TAG, "OnFocusState, ${req.room_host_uin.get()}")
        // If the native app has been garbage collected, the event is dropped without error.
        nativeApp.get()?.dispatchEvent(OnFocusStateEvent(req))
    }

    fun onExitFocusState(req: SceneFocusState.OnExitFocusStateEvent) {
        FLog.i(TAG, "onExitFocusState")
        nativeApp.get()?.dispatchEvent(OnExitFocusStateEvent(req))
    }

    /**
     * One instance serves both registrations, so onDestroy can unregister the same reference;
     * other event types are ignored.
     */
    private val action: IZPlanBusinessAction = object : IZPlanBusinessAction {
        override fun call(event: IZPlanBusinessEvent) {
            if (event is EnterFocusStateEvent) {
                enterFocusState(event.req)
            } else if (event is ExitFocusStateEvent) {
                exitFocusState(event.req)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Each line re-reads the weak reference, so one registration can succeed while the other
        // is skipped.
        nativeApp.get()?.register(ZPlanEventUtil.get(EnterFocusStateEvent::class), action)
        nativeApp.get()?.register(ZPlanEventUtil.get(ExitFocusStateEvent::class), action)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Must pass the same action instance that onCreate registered.
        nativeApp.get()?.unregister(ZPlanEventUtil.get(EnterFocusStateEvent::class), action)
        nativeApp.get()?.unregister(ZPlanEventUtil.get(ExitFocusStateEvent::class), action)
    }
}

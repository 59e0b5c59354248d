/*
 * Maps the lifecycle events of one owner to route state strings, tagged with route, for the
 * current RouteStateListener. Both lateinit fields must be set before the first event arrives.
 */
package com.alletia.flutter_qapm

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleStateObserver : LifecycleEventObserver {
    lateinit var lifecycleOwner: LifecycleOwner
    lateinit var route: String

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // With no listener registered, the event is ignored before any mapping.
        val listener = RouteListenerHolder.getListener() ?: return
        val state = when (event) {
            Lifecycle.Event.ON_START -> "onStart"
            Lifecycle.Event.ON_RESUME -> {
                // Fragments whose userVisibleHint is false send no resume or pause report.
                if (source is Fragment && !source.userVisibleHint) return
                "onResume"
            }
            Lifecycle.Event.ON_PAUSE -> {
                if (source is Fragment && !source.userVisibleHint) return
                "onPause"
            }
            Lifecycle.Event.ON_STOP -> "onStop"
            Lifecycle.Event.ON_DESTROY -> {
                // Removes itself from lifecycleOwner, not from source, so lifecycleOwner must be
                // the owner being observed.
                lifecycleOwner.lifecycle.removeObserver(this)
                "onDestroy"
            }
            else -> "onUnknown"
        }
        listener.onRouteStateChanged(state, route)
    }
}

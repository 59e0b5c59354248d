/*
 * Receives a state name such as "onResume" together with the route it belongs to.
 */
package com.alletia.flutter_qapm

interface RouteStateListener {
    fun onRouteStateChanged(state: String, route: String)
}

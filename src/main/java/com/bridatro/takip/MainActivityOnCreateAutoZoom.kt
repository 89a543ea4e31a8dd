/*
 * Function object that forwards each auto-zoom toggle to activity.handleAutoZoomChanged.
 */
package com.bridatro.takip

class MainActivityOnCreateAutoZoom(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = activity.handleAutoZoomChanged(enabled)
}

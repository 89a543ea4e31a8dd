/*
 * Function object that forwards each chosen zoom value to activity.handleManualZoomChange.
 */
package com.bridatro.takip

class MainActivityOnCreateManualZoom(private val activity: MainActivity) : (Int) -> Unit {
    override fun invoke(zoom: Int) = activity.handleManualZoomChange(zoom)
}

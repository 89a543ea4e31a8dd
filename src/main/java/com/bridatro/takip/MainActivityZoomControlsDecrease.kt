/*
 * Click handler that steps zoom down one option. All of its values are fixed when it is
 * constructed.
 */
package com.bridatro.takip

class MainActivityZoomControlsDecrease(
    private val canDecrease: Boolean,
    private val onZoomChange: (Int) -> Unit,
    private val zoomOptions: List<Int>,
    private val currentIndex: Int
) : () -> Unit {
    override fun invoke() {
        // The caller must pass canDecrease as true only when currentIndex is at least 1, or the
        // lookup throws.
        if (canDecrease) onZoomChange(zoomOptions[currentIndex - 1])
    }
}

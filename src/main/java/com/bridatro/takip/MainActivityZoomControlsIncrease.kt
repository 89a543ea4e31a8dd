/*
 * Click handler that steps zoom up one option. All of its values are fixed when it is constructed.
 */
package com.bridatro.takip

class MainActivityZoomControlsIncrease(
    private val canIncrease: Boolean,
    private val onZoomChange: (Int) -> Unit,
    private val zoomOptions: List<Int>,
    private val currentIndex: Int
) : () -> Unit {
    override fun invoke() {
        // The caller must pass canIncrease as true only when currentIndex + 1 is below
        // zoomOptions.size.
        if (canIncrease) onZoomChange(zoomOptions[currentIndex + 1])
    }
}

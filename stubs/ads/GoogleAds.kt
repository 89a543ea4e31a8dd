// Stand-in for Google's ads SDK (com.google.android.gms.ads), which no registry here serves: a
// banner view of the ad size that shows a plain grey placeholder. loadAd makes no network call.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.View

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context) : View(context) {
    /**
     * This can be set repeatedly here, while the SDK's AdView throws on a second set.
     */
    var adUnitId: String = ""
    private var adSize = AdSize.BANNER

    init {
        setBackgroundColor(Color.DKGRAY)
    }

    fun setAdSize(size: AdSize) {
        adSize = size
        requestLayout()
    }

    fun loadAd(request: AdRequest) = invalidate()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension(
            resolveSize((adSize.width * density).toInt(), widthMeasureSpec),
            resolveSize((adSize.height * density).toInt(), heightMeasureSpec),
        )
    }
}

// Stand-in for Android-SpinKit's SpinKitView, which no reachable registry serves: a plain
// indeterminate ProgressBar.
package com.github.ybq.android.spinkit

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * A plain indeterminate ProgressBar; unlike Android-SpinKit, it ignores SpinKit style and color
 * attributes and draws no sprite.
 */
class SpinKitView(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs)

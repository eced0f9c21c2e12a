/*
 * Rebuilds a rounded-rectangle path from the current size and radius on every draw and clips the
 * canvas to it before the image draws; a radius of 0 leaves square corners.
 */
package kusu.chat.escape.sdk.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import android.widget.ImageView

/**
 * An ImageView that clips what it draws to corners rounded by radius, in pixels.
 */
class RoundedImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    var radius = 0
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        path.reset()
        path.addRoundRect(0F, 0F, width.toFloat(), height.toFloat(), radius.toFloat(), radius.toFloat(), Path.Direction.CW)
        canvas.clipPath(path)
        super.onDraw(canvas)
    }
}

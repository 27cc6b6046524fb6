/*
 * Pools readers of touch events. obtain wraps a MotionEvent, the queries read its action and
 * position, and obtainTransformDifference copies the current x into a pooled TransformDiff. Each
 * object goes back to its own pool through recycle.
 */
package ly.img.android.pesdk.utils

import android.graphics.RectF
import android.view.MotionEvent
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.RecyclerPool

/** A pooled reading of a touch [MotionEvent]. */
class TransformedMotionEvent private constructor() : Recyclable {
    override var alsoRecyclable: Recyclable? = null
    /**
     * This is set only by obtain; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var event: MotionEvent

    /** A gesture starts. */
    fun isCheckpoint() = event.actionMasked == MotionEvent.ACTION_DOWN

    /** The gesture ends. */
    fun isRelease() = event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL

    fun isPositionHitting(rect: RectF) = rect.contains(event.x, event.y)

    /**
     * Copies x now, so the diff keeps that value after the event is reused.
     */
    fun obtainTransformDifference() = TransformDiff.POOL.obtain().also { it.currentX = event.x }

    override fun recycle() = POOL.recycle(this)

    /** Where the finger is now. */
    class TransformDiff private constructor() : Recyclable {
        override var alsoRecyclable: Recyclable? = null
        var currentX = 0f

        override fun recycle() = POOL.recycle(this)

        companion object {
            internal val POOL = RecyclerPool(::TransformDiff)
        }
    }

    companion object {
        private val POOL = RecyclerPool(::TransformedMotionEvent)

        fun obtain(event: MotionEvent) = POOL.obtain().also { it.event = event }
    }
}

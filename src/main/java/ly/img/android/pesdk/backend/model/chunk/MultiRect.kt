package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF

/** A pooled [RectF]. */
class MultiRect private constructor() : RectF(), Recyclable {
    override var alsoRecyclable: Recyclable? = null
    val width get() = width()
    val height get() = height()

    /** Grows the rect by [horizontal] left and right and by [vertical] above and below. */
    fun addMargin(horizontal: Float, vertical: Float) = inset(-horizontal, -vertical)

    /** Grows the rect about its centre to at least [size] wide and high. */
    fun setMinSize(size: Float) = inset(Math.min(0f, (width - size) / 2), Math.min(0f, (height - size) / 2))

    override fun recycle() = POOL.recycle(this)

    companion object {
        private val POOL = RecyclerPool(::MultiRect)

        fun obtain(left: Float, top: Float, right: Float, bottom: Float) = POOL.obtain().apply { set(left, top, right, bottom) }
    }
}

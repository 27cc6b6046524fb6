package ly.img.android.pesdk.utils

object MathUtils {
    /** [value] limited to [min]..[max]; where the two cross, [min] wins. */
    fun clamp(value: Long, min: Long, max: Long) = Math.max(min, Math.min(max, value))

    fun clamp(value: Float, min: Float, max: Float) = Math.max(min, Math.min(max, value))
}

package ly.img.android.pesdk.kotlin_extension

/** This value, but at least [min]. */
fun Long.butMin(min: Long) = if (this < min) min else this

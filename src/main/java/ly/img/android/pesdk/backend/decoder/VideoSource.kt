package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

/** A video file, read through Android's [MediaMetadataRetriever]. */
class VideoSource(private val path: String) {
    val durationInMicroseconds by lazy {
        retrieve { it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L } * 1000
    }

    /** The frame at [timeInMicroseconds], scaled so that its shorter side is [size], or null. */
    fun getThumbnail(timeInMicroseconds: Long, size: Int): Bitmap? = retrieve {
        it.getFrameAtTime(timeInMicroseconds, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    }?.let {
        val scale = size.toFloat() / Math.min(it.width, it.height)
        Bitmap.createScaledBitmap(it, Math.round(it.width * scale), Math.round(it.height * scale), true)
    }

    private fun <T> retrieve(read: (MediaMetadataRetriever) -> T) = MediaMetadataRetriever().use {
        it.setDataSource(path)
        read(it)
    }
}

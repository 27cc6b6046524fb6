/*
 * A plain stand-in for the editor's video renderer, which is not rebuilt here: it decodes nothing and
 * only moves VideoState's presentation time as playback would.
 */
package ly.img.android.pesdk.stubs

import android.os.Handler
import android.os.Looper
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

class VideoPlayerStandIn(stateHandler: StateHandler) : Runnable {
    private val videoState = stateHandler[VideoState::class]
    private val trimSettings = stateHandler[TrimSettings::class]
    private val handler = Handler(Looper.getMainLooper())

    /** Shows the first frame of the trimmed range, then plays on the main looper. */
    fun start() {
        videoState.presentationTimeInNanoseconds = trimSettings.startTimeInNanoseconds
        handler.post(this)
    }

    /** One frame: applies a pending seek, or advances while playing, up to the trim end, then stops. */
    override fun run() {
        val seek = videoState.seekTimeInNanoseconds
        if (seek >= 0) {
            videoState.seekTimeInNanoseconds = -1
            videoState.presentationTimeInNanoseconds = seek
        } else if (videoState.isPlaying && !videoState.isSeeking) {
            val end = trimSettings.endTimeInNanoseconds.takeIf { it >= 0 } ?: (videoState.durationInMicroseconds * 1000)
            val time = Math.min(videoState.presentationTimeInNanoseconds + FRAME_IN_MILLISECONDS * 1_000_000, end)
            videoState.presentationTimeInNanoseconds = time
            if (time >= end) videoState.stopVideo()
        }
        handler.postDelayed(this, FRAME_IN_MILLISECONDS)
    }

    companion object {
        const val FRAME_IN_MILLISECONDS = 40L
    }
}

package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/** The playback of the loaded video, between the UI and the player. */
class VideoState(private val stateHandler: StateHandler) {
    var isPlaying = false
        private set

    /** A seek drag is in progress. */
    var isSeeking = false
        private set

    /** The time of the frame shown, set by the player. */
    var presentationTimeInNanoseconds = 0L
        set(value) {
            field = value
            stateHandler.dispatchEvent("VideoState.PRESENTATION_TIME")
        }

    /** The time the player is asked to show next; negative when no seek is pending. */
    var seekTimeInNanoseconds = -1L

    /** The loaded video's own duration. */
    val durationInMicroseconds get() = stateHandler[LoadState::class].videoSource?.durationInMicroseconds ?: 0L

    fun startVideo() {
        isPlaying = true
        stateHandler.dispatchEvent("VideoState.VIDEO_START")
    }

    fun stopVideo() {
        isPlaying = false
        stateHandler.dispatchEvent("VideoState.VIDEO_STOP")
    }

    fun startSeek() {
        isSeeking = true
    }

    fun stopSeek() {
        isSeeking = false
    }
}

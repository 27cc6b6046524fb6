/*
 * Holds the video source that VideoState reads its duration from.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/** What the editor has loaded. */
class LoadState(@Suppress("UNUSED_PARAMETER") stateHandler: StateHandler) {
    /**
     * Null until set; VideoState then reports a duration of 0.
     */
    var videoSource: VideoSource? = null
}

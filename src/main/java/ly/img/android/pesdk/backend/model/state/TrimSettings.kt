package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/** The trimmed range of the video. */
class TrimSettings(private val stateHandler: StateHandler) : Settings<TrimSettings>() {
    var startTimeInNanoseconds = 0L
        set(value) {
            field = value
            stateHandler.dispatchEvent("TrimSettings.START_TIME")
        }

    /** Negative: no end is set, the video's end is used. */
    var endTimeInNanoseconds = -1L
        set(value) {
            field = value
            stateHandler.dispatchEvent("TrimSettings.END_TIME")
        }
}

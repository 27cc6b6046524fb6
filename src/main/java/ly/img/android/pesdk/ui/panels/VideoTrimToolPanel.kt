/*
 * Runs the video trim tool panel: it finds a play/pause toggle and two time labels in its layout,
 * starts or stops playback through the shared VideoState, and shows elapsed and trimmed times from
 * VideoState and TrimSettings. updatePlayState and updateTimeViews do nothing until onAttached has
 * found the views, because the view fields stay null until then. The show and exit animations fade
 * and slide the whole panel over 300 ms.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.support.annotation.Keep
import android.support.annotation.MainThread
import android.view.View
import android.widget.TextView
import android.widget.ToggleButton

import kotlin.math.floor

import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.video_trim.R
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews

open class VideoTrimToolPanel @Keep constructor(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {

    /**
     * Returns TrimSettings as the only settings class in the array.
     */
    override fun getHistorySettings() = arrayOf<Class<out Settings<*>>>(TrimSettings::class.java)

    private val trimSettings = stateHandler.getSettingsModel(TrimSettings::class.java)
    private val videoState = stateHandler.getStateModel(VideoState::class.java)

    override fun getLayoutResource() = LAYOUT

    final override fun feature() = Feature.TRIM

    private var currentTimeTextView: TextView? = null
    private var durationTextView: TextView? = null
    private var playPauseToggle: ToggleButton? = null

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)

        durationTextView = panelView.findViewById(R.id.duration)
        currentTimeTextView = panelView.findViewById(R.id.currentTime)
        playPauseToggle = panelView.findViewById(R.id.playPauseToggle)
        // Each click reads isPlaying at that moment, so the same button both stops and starts the
        // video.
        playPauseToggle?.setOnClickListener {
            if (videoState.isPlaying) videoState.stopVideo() else videoState.startVideo()
        }
    }

    @MainThread
    protected fun updatePlayState() {
        // The toggle is checked while the video is not playing.
        playPauseToggle?.isChecked = !videoState.isPlaying
    }

    @MainThread
    protected fun updateTimeViews() {
        // Elapsed time is measured from the trim start, not from the start of the video.
        val currentTime = (videoState.presentationTimeInNanoseconds - trimSettings.startTimeInNanoseconds).butMin(0)
        // A negative end time falls back to the full video length, turned from microseconds into
        // nanoseconds by multiplying by 1000.
        val endTime =
                if (trimSettings.endTimeInNanoseconds < 0) videoState.durationInMicroseconds * 1000
                else trimSettings.endTimeInNanoseconds
        val duration = (endTime - trimSettings.startTimeInNanoseconds).butMin(0)

        currentTimeTextView?.also {
            // Nanoseconds are cut down to whole seconds first; for example, 125.7e9 ns gives 125
            // s, then floor(125 / 60) = 2 minutes and 125 - 120 = 5 seconds.
            val totalSeconds = (currentTime / 1_000_000_000.0).toLong()
            val minutes = floor(totalSeconds / 60.0f).toLong()
            val seconds = (totalSeconds - minutes * 60.0f).toLong()

            it.text = it.resources.getString(
                    R.string.vesdk_trim_current_time, minutes, seconds)
        }
        durationTextView?.also {
            val totalSeconds = (duration / 1_000_000_000.0).toLong()
            val minutes = floor(totalSeconds / 60.0f).toLong()
            val seconds = (totalSeconds - minutes * 60.0f).toLong()

            it.text = it.resources.getString(
                    R.string.vesdk_trim_duration, minutes, seconds)
        }
    }

    override fun onDetached() {
    }

    /**
     * The slide starts one panel height below the resting place; the height is read when the
     * animator is built, so a panel that has not been laid out yet only fades.
     */
    override fun createShowAnimator(panelView: View): Animator {
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(panelView, "translationY", panelView.height.toFloat(), 0f)
        )
        animatorSet.addListener(SetHardwareAnimatedViews(panelView))

        animatorSet.duration = 300
        return animatorSet
    }

    /**
     * Reverses the show animation: it fades out and slides down by the panel's height.
     */
    override fun createExitAnimator(panelView: View): Animator {
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(
            ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
            ObjectAnimator.ofFloat(panelView, "translationY", 0f, panelView.height.toFloat())
        )
        animatorSet.addListener(SetHardwareAnimatedViews(panelView))

        animatorSet.duration = 300
        return animatorSet
    }

    companion object {
        const val TOOL_ID = "imgly_tool_trim"

        /**
         * Returned by getLayoutResource.
         */
        private val LAYOUT = R.layout.imgly_panel_tool_video_trim
    }
}

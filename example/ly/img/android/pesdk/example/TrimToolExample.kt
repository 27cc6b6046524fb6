/*
 * Drives the trim panel end to end under Robolectric and prints what a user would see, asserting
 * nothing. It registers an 8 s clip with nine frames on the shadow retriever, puts its VideoSource
 * into the StateHandler's LoadState, starts VideoPlayerStandIn and attaches the panel into the
 * activity's content view. It then toggles play twice, drags both handles, polls until the
 * thumbnails load and detaches the panel. The main looper is paused, so each step that posts work
 * or animates is followed by idle.
 */
package ly.img.android.pesdk.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ToggleButton
import java.time.Duration
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.stubs.VideoPlayerStandIn
import ly.img.android.pesdk.ui.panels.VideoTrimToolPanel
import ly.img.android.pesdk.ui.video_trim.R
import ly.img.android.pesdk.ui.widgets.TrimSlider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/** The host's part: an app opens the trim tool on an 8 s video, plays, trims and closes it. */
@RunWith(RobolectricTestRunner::class)
class TrimToolExample {
    @Test
    fun run() {
        // The device's decoder (Robolectric's) is told the video's duration and a frame for each second.
        val path = "/sdcard/Movies/beach.mp4"
        // Duration metadata is milliseconds as text; VideoSource multiplies it by 1000, giving
        // 8_000_000 µs.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "8000")
        // The range 0..8 is inclusive: nine frames at 0 to 8 s, keyed in microseconds, with the
        // red channel 30 × second staying within 0..240.
        for (second in 0..8) {
            val frame = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30 * second, 120, 200)) }
            ShadowMediaMetadataRetriever.addFrame(path, second * 1_000_000L, frame)
        }

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val stateHandler = StateHandler(activity)
        // This must come before attach, because VideoState reads the duration through this source
        // and reports 0 while it is null.
        stateHandler[LoadState::class].videoSource = VideoSource(path)
        VideoPlayerStandIn(stateHandler).start()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val panel = VideoTrimToolPanel(stateHandler)
        panel.attach(content)
        idle(400)

        // The panel's view is the only child of content, and the slider below is that view's first
        // child.
        val panelView = content.getChildAt(0) as ViewGroup
        val toggle = panelView.findViewById<ToggleButton>(R.id.playPauseToggle)!!
        val show = { what: String ->
            println("$what: ${panelView.findViewById<TextView>(R.id.currentTime)!!.text} of " +
                    "${panelView.findViewById<TextView>(R.id.duration)!!.text}, button '${toggle.text}'")
        }
        show("opened")
        toggle.performClick()
        idle(2500)
        show("played 2.5 s")
        toggle.performClick()
        show("paused")

        val slider = panelView.getChildAt(0) as TrimSlider
        val trimSettings = stateHandler[TrimSettings::class]
        // With the slider 320 px wide and its handles 24 px, as VideoTrimToolTest uses it, the 272
        // px track gives 34 px per second: 12 grabs the start handle, and 58 = 24 + 34 × 1 is 1 s.
        drag(slider, 12f, 58f)
        show("start handle dragged to 1 s")
        // 308 is the end handle's centre; 228 = 24 + 34 × 6 is 6 s.
        drag(slider, 308f, 228f)
        show("end handle dragged to 6 s")
        println("trim range: ${trimSettings.startTimeInNanoseconds / 1_000_000} ms to ${trimSettings.endTimeInNanoseconds / 1_000_000} ms")

        val frames = (0 until slider.childCount).map { slider.getChildAt(it) as TrimSlider.FrameImage }
        // Thumbnails need real time as well as looper turns: up to 101 passes of a 20 ms sleep and
        // an idle, after which the count is printed whether or not all have loaded.
        for (wait in 0..100) {
            if (frames.all { it.bitmap != null }) break
            Thread.sleep(20)
            idle(0)
        }
        println("thumbnails: ${frames.count { it.bitmap != null }} of ${frames.size} loaded, at " +
                frames.joinToString { "${it.timeInMicroseconds / 1000} ms" })

        panel.detach()
        // The view is removed only when the exit animation ends, so the looper must advance first.
        idle(400)
        println("closed: the panel is ${if (content.childCount == 0) "gone" else "still shown"}")
    }

    private fun idle(milliseconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds))

    private fun drag(slider: TrimSlider, fromX: Float, toX: Float) {
        val time = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to fromX, MotionEvent.ACTION_MOVE to toX, MotionEvent.ACTION_UP to toX)) {
            slider.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 32f, 0))
        }
        idle(100)
    }
}

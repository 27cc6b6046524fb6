/*
 * Checks VideoTrimToolPanel and its TrimSlider against a 136 s clip registered on the shadow
 * retriever. Each test gets a fresh StateHandler and a panel attached into an activity's content
 * view, with the main looper idled past the show animation. The getters re-read the models and
 * views on each use. Times are compared in nanoseconds, the unit of TrimSettings and VideoState.
 */
package ly.img.android.pesdk.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ToggleButton
import java.time.Duration
import kotlin.concurrent.thread
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.panels.VideoTrimToolPanel
import ly.img.android.pesdk.ui.video_trim.R
import ly.img.android.pesdk.ui.widgets.TrimSlider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * The panel opened on a 136 s video, with a frame at 0 s only. The slider is 320 px wide with 24 px
 * handles, so x = 24 + 2 px per second; its 9 frames stand 17 s apart.
 */
@RunWith(RobolectricTestRunner::class)
class VideoTrimToolTest {
    private val second = 1_000_000_000L
    private lateinit var stateHandler: StateHandler
    private lateinit var content: ViewGroup
    private lateinit var panel: VideoTrimToolPanel
    private val videoState get() = stateHandler[VideoState::class]
    private val trimSettings get() = stateHandler[TrimSettings::class]
    private val slider get() = (content.getChildAt(0) as ViewGroup).getChildAt(0) as TrimSlider
    private val toggle get() = content.findViewById<ToggleButton>(R.id.playPauseToggle)!!

    @Before
    fun open() {
        val path = "/sdcard/clip.mp4"
        // "136000" ms is 2:16; VideoSource turns it into 136_000_000 µs.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "136000")
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        stateHandler = StateHandler(activity)
        stateHandler[LoadState::class].videoSource = VideoSource(path)
        // Dispatching before attach records the event, so registering the panel replays
        // updateTimeViews.
        videoState.presentationTimeInNanoseconds = 0
        content = activity.findViewById(android.R.id.content)!!
        panel = VideoTrimToolPanel(stateHandler)
        panel.attach(content)
        idle()
    }

    private fun idle(milliseconds: Long = 400) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds))

    private fun text(id: Int) = content.findViewById<TextView>(id)!!.text.toString() + " / " +
            content.findViewById<TextView>(R.id.duration)!!.text

    /**
     * Down time and event time are 0; y = 32 is mid-height of the 64 px slider.
     */
    private fun touch(action: Int, x: Float) = slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 32f, 0))

    private fun drag(fromX: Float, toX: Float) {
        touch(MotionEvent.ACTION_DOWN, fromX)
        touch(MotionEvent.ACTION_MOVE, toX)
        touch(MotionEvent.ACTION_UP, toX)
    }

    @Test
    fun openingShowsTheLabelsAndTheStoppedToggle() {
        assertEquals(1f, content.getChildAt(0).alpha)
        assertEquals("0:00 / 2:16", text(R.id.currentTime))
        // Checked means stopped: the toggle's state is the inverse of isPlaying.
        assertTrue(toggle.isChecked)
    }

    @Test
    fun theToggleStartsAndStopsTheVideoAndFollowsThePlayer() {
        toggle.performClick()
        assertTrue(videoState.isPlaying)
        assertFalse(toggle.isChecked)
        toggle.performClick()
        assertFalse(videoState.isPlaying)
        assertTrue(toggle.isChecked)
        // The video is started from the state, not the button; a dispatch from the main thread
        // runs updatePlayState inline, so no idle is needed.
        videoState.startVideo()
        assertFalse(toggle.isChecked)
    }

    @Test
    fun theLabelsFollowPlaybackAndTrimming() {
        // 75.5 s shows as 1:15, because the fraction of a second is dropped.
        videoState.presentationTimeInNanoseconds = 75 * second + second / 2
        assertEquals("1:15 / 2:16", text(R.id.currentTime))
        trimSettings.startTimeInNanoseconds = 10 * second
        // Both labels count from the trim start: 75 − 10 = 65 s is 1:05, and 136 − 10 = 126 s is
        // 2:06.
        assertEquals("1:05 / 2:06", text(R.id.currentTime))
        trimSettings.endTimeInNanoseconds = 40 * second
        // The duration becomes end − start = 30 s, while the current time stays at 1:05.
        assertEquals("1:05 / 0:30", text(R.id.currentTime))
    }

    @Test
    fun closingRemovesThePanelAfterItsAnimationAndUnregistersIt() {
        panel.detach()
        assertEquals(1, content.childCount)
        // The label is held now, because content can no longer find it after removal.
        val currentTime = content.findViewById<TextView>(R.id.currentTime)!!
        idle()
        assertEquals(0, content.childCount)
        videoState.presentationTimeInNanoseconds = 5 * second
        // Once unregistered, the panel no longer hears PRESENTATION_TIME, so the label keeps 0:00.
        assertEquals("0:00", currentTime.text)
    }

    @Test
    fun framesShowTheirThumbnailOrTheLatestOneFaded() {
        val frames = (0 until slider.childCount).map { slider.getChildAt(it) as TrimSlider.FrameImage }
        // 136 s in 17 s steps gives frames at 0, 17, …, 136 s.
        assertEquals(9, frames.size)
        for (wait in 0..200) {
            if (frames[0].bitmap != null) break
            Thread.sleep(10)
            idle(0)
        }
        val thumbnail = frames[0].bitmap!!
        // VideoSource scales the shorter side to 64, so 160 × 90 becomes 114 × 64.
        assertEquals(64, thumbnail.height)
        assertEquals(1f, frames[0].alpha)
        // 34 s from the loaded frame, 17 s steps: alpha 17 / (34 + 17)
        assertEquals(34_000_000L, frames[2].timeInMicroseconds)
        assertSame(thumbnail, (frames[2].drawable as BitmapDrawable).bitmap)
        assertEquals(1 / 3f, frames[2].alpha, 0.001f)
        // one step more after a resize: 10 frames, the last at the end
        slider.layout(0, 0, 364, 64)
        assertEquals(136_000_000L, (slider.getChildAt(9) as TrimSlider.FrameImage).timeInMicroseconds)
    }

    @Test
    fun draggingTheHandlesSetsTheTrimRangeClampedAndSeeks() {
        // x = 12 falls in the start handle, the first 24 px.
        touch(MotionEvent.ACTION_DOWN, 12f)
        assertTrue(videoState.isSeeking)
        // 44 = 24 + 2 × 10, so 10 s; the seek follows the handle.
        touch(MotionEvent.ACTION_MOVE, 44f)
        assertEquals(10 * second, trimSettings.startTimeInNanoseconds)
        assertEquals(10 * second, videoState.seekTimeInNanoseconds)
        touch(MotionEvent.ACTION_UP, 44f)
        assertFalse(videoState.isSeeking)
        // the end stays at least one second after the start, the start one second before the end
        drag(308f, 30f)
        assertEquals(11 * second, trimSettings.endTimeInNanoseconds)
        // The seek takes the finger's 3 s, not the clamped end.
        assertEquals(3 * second, videoState.seekTimeInNanoseconds)
        // 30 lands on the start handle at 10 s; dragged to 300, it is clamped to 11 − 1 = 10 s.
        drag(30f, 300f)
        assertEquals(10 * second, trimSettings.startTimeInNanoseconds)
        // a touch beside every handle is not taken
        assertFalse(touch(MotionEvent.ACTION_DOWN, 200f))
        assertFalse(videoState.isSeeking)
    }

    @Test
    fun overlappingHandlesAreHitStartFirstThenEndThenThePlayTimeThumb() {
        trimSettings.endTimeInNanoseconds = 11 * second
        trimSettings.startTimeInNanoseconds = 10 * second
        videoState.presentationTimeInNanoseconds = 10 * second
        // With start at 10 s, end at 11 s and the play time at 10 s, x = 50 is within reach of all
        // three; the start handle takes it, and 30 → 3 s.
        drag(50f, 30f)
        assertEquals(3 * second, trimSettings.startTimeInNanoseconds)
        assertEquals(11 * second, trimSettings.endTimeInNanoseconds)
        // The start now sits at 3 s, so 60 reaches the end handle: 100 = 24 + 2 × 38.
        drag(60f, 100f)
        assertEquals(38 * second, trimSettings.endTimeInNanoseconds)
        // Neither handle is near 50 now; the play-time thumb at 10 s takes it, and 64 = 24 + 2 ×
        // 20 seeks to 20 s without changing the trim.
        drag(50f, 64f)
        assertEquals(3 * second, trimSettings.startTimeInNanoseconds)
        assertEquals(38 * second, trimSettings.endTimeInNanoseconds)
        assertEquals(20 * second, videoState.seekTimeInNanoseconds)
    }

    @Test
    fun theSliderRedrawsOnThePresentationTimeOnTheMainThreadAndAtRegistration() {
        shadowOf(slider).clearWasInvalidated()
        // Dispatched off the main thread, the call is posted, so nothing is invalidated until the
        // looper runs.
        thread { videoState.presentationTimeInNanoseconds = 5 * second }.join()
        assertFalse(shadowOf(slider).wasInvalidated())
        idle(0)
        assertTrue(shadowOf(slider).wasInvalidated())

        // Built directly in the StateHandler and never attached, so only the explicit register
        // below hooks it up.
        val later = TrimSlider(stateHandler)
        assertFalse(shadowOf(later).wasInvalidated())
        stateHandler.registerListener(later)
        // Registration replays the recorded PRESENTATION_TIME at once, because the test runs on
        // the main thread.
        assertTrue(shadowOf(later).wasInvalidated())
    }
}

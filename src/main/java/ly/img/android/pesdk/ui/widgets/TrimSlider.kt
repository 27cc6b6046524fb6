/*
 * Draws a video trim bar: a row of thumbnail frames with a highlighted selection window, a drag
 * handle on each side of it and a thin playhead. The start and end times are read from and written
 * to TrimSettings, and the playhead comes from VideoState, so the view holds little state of its
 * own beyond which handle is being dragged. A touch down picks a handle and starts a seek, moves
 * turn the x position into a time and clamp it, and release stops the seek. Each frame loads its
 * thumbnail on a sequenced background thread. Until its own thumbnail arrives, a frame shows the
 * latest loaded one, faded by its distance in time.
 */
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.support.annotation.ColorRes
import android.support.annotation.MainThread
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUILinearContainer
import ly.img.android.pesdk.ui.video_trim.R
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent

@Suppress("MemberVisibilityCanBePrivate")
class TrimSlider @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImgLyUILinearContainer(context, attrs, defStyleAttr) {


    /**
     * JvmField vars, so they can be changed globally, but only views created or drawn afterwards
     * see the new values; colors and the mark stroke are read once in init.
     */
    companion object {
        /**
         * Also the shortest allowed trim: start and end always stay at least this far apart.
         */
        const val ONE_SECOND_IN_MICROSECONDS = 1000 * 1000
        /**
         * Frame width as a fraction of height; with a 400 px wide, 64 px high timeline, 400 / (64
         * * 0.625) = 10 steps.
         */
        @JvmField
        var TARGET_FRAME_IMAGE_ASPECT = 0.625f
        @JvmField
        @ColorRes
        var TIME_LINE_THUMB_COLOR_RES = R.color.imgly_thumb_handle_color
        @JvmField
        var TIME_LINE_THUMB_PADDING_IN_DP = 4f
        @JvmField
        var TIME_LINE_THUMB_WIDTH_IN_DP = 4f
        @JvmField
        var TIME_LINE_RANGE_CORNER_RADIUS_IN_DP = 4f
        @JvmField
        var TIME_LINE_RANGE_THUMB_WIDTH_IN_DP = 24f
        @JvmField
        var TIME_LINE_RANGE_BORDER_THICKNESS_IN_DP = 4f
        @JvmField
        @ColorRes
        var TIME_LINE_RANGE_THUMB_COLOR_RES = R.color.imgly_highlight_color
        @JvmField
        @ColorRes
        var TIME_LINE_RANGE_THUMB_MARK_COLOR_RES = R.color.imgly_thumb_handle_color
        @JvmField
        var TIME_LINE_RANGE_THUMB_MARK_WIDTH_IN_DP = 8f
        @JvmField
        var TIME_LINE_RANGE_THUMB_MARK_HEIGHT_IN_DP = 20f
        @JvmField
        var TIME_LINE_RANGE_THUMB_MARK_THICKNESS_IN_DP = 2f
        @JvmField
        var TIME_LINE_RANGE_THUMB_TOUCH_OFFSET_IN_DP = 46f
    }

    private val trimSettings: TrimSettings
    private val videoState: VideoState
    /**
     * Stored in TrimSettings as nanoseconds; the setter keeps start in [0, end - 1 s] and redraws.
     */
    private var startTimeInMicroseconds: Long
        get() {
            return trimSettings.startTimeInNanoseconds / 1000
        }
        set(value) {
            trimSettings.startTimeInNanoseconds =
                    MathUtils.clamp(value, 0, endTimeInMicroseconds - ONE_SECOND_IN_MICROSECONDS) * 1000
            invalidate()
        }

    /**
     * While the playhead is dragged, the getter returns the last dragged value, so the thumb
     * follows the finger rather than the decoded presentation time.
     */
    private var currentTimeInMicroseconds: Long
        get() {
            return if (currentDraggingThump == DraggedThump.TIME) draggingTimeInMicroseconds else
                videoState.presentationTimeInNanoseconds / 1000
        }
        set(value) {
            draggingTimeInMicroseconds = value
            videoState.seekTimeInNanoseconds = value * 1000
        }

    /**
     * A negative stored end means no end was set, so the full duration is used. The setter clamps
     * to [start + 1 s, duration]; with start at 3 s, dragging to 3.5 s stores 4 s.
     */
    private var endTimeInMicroseconds: Long
        get() {
            val value = trimSettings.endTimeInNanoseconds
            return if (value < 0) videoState.durationInMicroseconds else value / 1000
        }
        set(value) {
            trimSettings.endTimeInNanoseconds =
                    MathUtils.clamp(value,
                            (startTimeInMicroseconds + ONE_SECOND_IN_MICROSECONDS), videoState.durationInMicroseconds) * 1000
            invalidate()
        }

    //region // *** Time Line Drawing *** //
    private lateinit var timeLineBoundsPaint: Paint
    private lateinit var timeLineRangeThumbMarkPaint: Paint
    private lateinit var cutOutPaint: Paint
    private val timeLineThumpPaint: Paint
    // endregion

    enum class DraggedThump {
        START, TIME, END,
    }

    /**
     * Set only through the currentTimeInMicroseconds setter and read only while the TIME handle is
     * dragged.
     */
    private var draggingTimeInMicroseconds = 0L
    /**
     * Duration of one frame slot, computed in onSizeChanged; also the scale of the placeholder
     * fade.
     */
    private var thumpTimeSteps = 0f
    /**
     * Null when no handle is dragged; the playhead is then drawn and follows playback.
     */
    private var currentDraggingThump: DraggedThump? = null
    internal lateinit var loadState: LoadState

    /**
     * The most recently loaded thumbnail, used as a placeholder by frames whose own image is not
     * loaded yet.
     */
    private var latestDummyImage: Bitmap? = null
    private var latestDummyImageTime: Long = 0

    init {
        trimSettings = stateHandler[TrimSettings::class]
        videoState = stateHandler[VideoState::class]
        loadState = stateHandler[LoadState::class]
        timeLineBoundsPaint = Paint().apply {
            isAntiAlias = true
            color = resources.getColor(TIME_LINE_RANGE_THUMB_COLOR_RES)
            style = Paint.Style.FILL
        }
        timeLineRangeThumbMarkPaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = TIME_LINE_RANGE_THUMB_MARK_THICKNESS_IN_DP * uiDensity
            color = resources.getColor(TIME_LINE_RANGE_THUMB_MARK_COLOR_RES)
        }
        cutOutPaint = Paint().apply {
            isAntiAlias = true
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        }
        timeLineThumpPaint = Paint().apply {
            isAntiAlias = true
            color = resources.getColor(TIME_LINE_THUMB_COLOR_RES)
        }
        // Needed so this LinearLayout runs draw and the overlay is painted over the child frames.
        setWillNotDraw(false)
    }

    //region Size functions
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Resetting below zero lets a thumbnail at time 0 become the placeholder, since
        // setDummyImage only accepts strictly later times.
        latestDummyImageTime = -1

        val currentCount = childCount
        val thumpsArea = obtainTimeLineArea()
        // Number of time steps; the loop below keeps targetCount + 1 children, so the last frame
        // sits at the full duration.
        val targetCount = (thumpsArea.width / (thumpsArea.height * TARGET_FRAME_IMAGE_ASPECT)).roundToInt()
        thumpsArea.recycle()
        val imageSize = (64 * uiDensity).toInt()
        if (targetCount >= currentCount) {
            for (i in currentCount..targetCount) {
                addView(FrameImage(context, imageSize), LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            }
        } else {
            // remove surplus frames from the end, keeping one frame per time step including the last
            for (i in currentCount - 1 downTo targetCount + 1) {
                removeViewAt(i)
            }
        }
        // For a 20 s video and 10 steps this is 2,000,000 us, and frame i is set to i * 2 s, which
        // starts its thumbnail load.
        thumpTimeSteps = videoState.durationInMicroseconds / targetCount.toFloat()

        for (i in 0..targetCount) {
            (getChildAt(i) as? FrameImage)?.timeInMicroseconds = (thumpTimeSteps * i).roundToLong()
        }
    }

    /**
     * Maps an x position over the padded span linearly to [0, duration]; with 20 px padding each
     * side and width 420, x = 220 gives half the duration.
     */
    private fun convertPosToTime(posX: Float): Long {
        val spanWidth = width - paddingRight - paddingLeft

        return MathUtils.clamp((((posX - paddingLeft) * videoState.durationInMicroseconds)
                / spanWidth).roundToLong(), 0L, videoState.durationInMicroseconds)
    }

    /**
     * Inverse of convertPosToTime, clamped so the result never leaves the padded span.
     */
    private fun convertTimeToPos(timeInMicroseconds: Long): Float {
        val spanWidth = width - paddingRight - paddingLeft
        return MathUtils.clamp((timeInMicroseconds * spanWidth).toFloat() / videoState.durationInMicroseconds + paddingLeft, paddingLeft.toFloat(), (width - paddingRight).toFloat())
    }

    private fun obtainTimeLineArea(): MultiRect {
        val spanHeight = height - paddingTop - paddingBottom
        return MultiRect.obtain(
                paddingLeft.toFloat(),
                paddingTop.toFloat(),
                (width - paddingRight).toFloat(),
                paddingTop + spanHeight.toFloat()
        )
    }

    /**
     * Horizontal extent is the selected trim range; vertical extent is the padded content height.
     */
    private fun obtainTimeLineSelectionArea(): MultiRect {
        val spanHeight = (height - paddingTop).toFloat() - paddingBottom
        val startOffset = convertTimeToPos(startTimeInMicroseconds)
        val endOffset = convertTimeToPos(endTimeInMicroseconds)

        return MultiRect.obtain(
                startOffset,
                paddingTop.toFloat(),
                endOffset,
                paddingTop + spanHeight
        )
    }

    /**
     * The selection grown by the handle width and the border thickness, forming the highlighted
     * frame around it.
     */
    private fun obtainTimeLineBounds(): MultiRect = obtainTimeLineSelectionArea().apply {
        addMargin(TIME_LINE_RANGE_THUMB_WIDTH_IN_DP * uiDensity, TIME_LINE_RANGE_BORDER_THICKNESS_IN_DP * uiDensity)
    }

    private fun obtainThumbMarkRect(posX: Float, posY: Float): MultiRect =
            MultiRect.obtain(
                    posX - TIME_LINE_RANGE_THUMB_MARK_WIDTH_IN_DP * uiDensity / 2f,
                    posY - TIME_LINE_RANGE_THUMB_MARK_HEIGHT_IN_DP * uiDensity / 2f,
                    posX + TIME_LINE_RANGE_THUMB_MARK_WIDTH_IN_DP * uiDensity / 2f,
                    posY + TIME_LINE_RANGE_THUMB_MARK_HEIGHT_IN_DP * uiDensity / 2f)

    /**
     * Vertically inset from the view edges, not the content padding, so the playhead can reach
     * over the border.
     */
    private fun obtainThumbRect(): MultiRect {
        val playTimeThumpPos = convertTimeToPos(currentTimeInMicroseconds)
        val playTimeThumpPadding = TIME_LINE_THUMB_PADDING_IN_DP * uiDensity
        return MultiRect.obtain(
                playTimeThumpPos - TIME_LINE_THUMB_WIDTH_IN_DP * uiDensity / 2f,
                playTimeThumpPadding,
                playTimeThumpPos + TIME_LINE_THUMB_WIDTH_IN_DP * uiDensity / 2f,
                height - playTimeThumpPadding)
    }

    /**
     * A handle-wide strip just left of the selection; the right-hand version below mirrors it.
     */
    private fun obtainLeftThumbRect(): MultiRect = obtainTimeLineSelectionArea().apply {
        right = left
        left -= TIME_LINE_RANGE_THUMB_WIDTH_IN_DP * uiDensity
    }

    private fun obtainRightThumbRect(): MultiRect = obtainTimeLineSelectionArea().apply {
        left = right
        right += TIME_LINE_RANGE_THUMB_WIDTH_IN_DP * uiDensity
    }
    //endregion

    //region Drawing

    override fun draw(canvas: Canvas) = RecyclerMark.obtain().let { mark ->
        super.draw(canvas)
        val cornerRadius = TIME_LINE_RANGE_CORNER_RADIUS_IN_DP * uiDensity

        // Each obtained rect is linked to the mark, and mark.recycle() at the end is the only
        // recycle call.
        val timeLineArea = obtainTimeLineSelectionArea().also { mark.last.alsoRecyclable = it; mark.last = it }
        val timeLineBounds = obtainTimeLineBounds().also { mark.last.alsoRecyclable = it; mark.last = it }
        val playTimeThumpRect = obtainThumbRect().also { mark.last.alsoRecyclable = it; mark.last = it }

        // Centred between the selection edge and the bounds edge, so each mark sits in the middle
        // of its handle.
        val thumbMarkLeft = obtainThumbMarkRect((timeLineArea.left + timeLineBounds.left) / 2, timeLineBounds.centerY()).also { mark.last.alsoRecyclable = it; mark.last = it }
        val thumbMarkRight = obtainThumbMarkRect((timeLineArea.right + timeLineBounds.right) / 2, timeLineBounds.centerY()).also { mark.last.alsoRecyclable = it; mark.last = it }

        // The offscreen layer keeps the DST_OUT cut-out confined to the highlight. Punching the
        // selection out of the rounded bounds leaves just the border, with the frames still
        // visible through the window.
        canvas.saveLayer(timeLineBounds, null, Canvas.ALL_SAVE_FLAG)
        canvas.drawRoundRect(timeLineBounds, cornerRadius, cornerRadius, timeLineBoundsPaint)
        canvas.drawRect(timeLineArea, cutOutPaint)
        canvas.restore()

        drawRangeMarker(canvas, thumbMarkLeft)
        drawRangeMarker(canvas, thumbMarkRight)
        // The playhead is hidden while a range handle is dragged.
        if (currentDraggingThump == DraggedThump.TIME || currentDraggingThump == null) {
            // A corner radius equal to the width rounds the thin bar fully.
            canvas.drawRoundRect(playTimeThumpRect, playTimeThumpRect.width(), playTimeThumpRect.width(), timeLineThumpPaint)
        }
        mark.recycle()
    }

    private fun drawRangeMarker(canvas: Canvas, rect: MultiRect) {
        // Lines are inset by half the stroke so they stay inside the mark rect.
        val offset = timeLineRangeThumbMarkPaint.strokeWidth / 2f
        canvas.drawLine(rect.left + offset, rect.top, rect.left + offset, rect.bottom, timeLineRangeThumbMarkPaint)
        canvas.drawLine(rect.right - offset, rect.top, rect.right - offset, rect.bottom, timeLineRangeThumbMarkPaint)
    }
    //endregion

    //region TouchHandling

    override fun onTouchEvent(rawEvent: MotionEvent): Boolean {
        val mark = RecyclerMark.obtain()
        val event = TransformedMotionEvent.obtain(rawEvent).also { mark.last.alsoRecyclable = it; mark.last = it }
        var doRespondToEvent = false

        // On touch down only, a handle is chosen; later moves keep the choice until release.
        if (event.isCheckpoint()) {
            // check where the touch position is and select according hit
            // startTime must be hit first
            val left = obtainLeftThumbRect().also { mark.last.alsoRecyclable = it; mark.last = it }
            left.setMinSize(TIME_LINE_RANGE_THUMB_TOUCH_OFFSET_IN_DP * uiDensity)
            if (event.isPositionHitting(left)) {
                currentDraggingThump = DraggedThump.START
                doRespondToEvent = true
            } else {
                // endTime must be hit second
                val right = obtainRightThumbRect().also { mark.last.alsoRecyclable = it; mark.last = it }
                right.setMinSize(
                        TIME_LINE_RANGE_THUMB_TOUCH_OFFSET_IN_DP * uiDensity)
                if (event.isPositionHitting(right)) {
                    currentDraggingThump = DraggedThump.END
                    doRespondToEvent = true
                } else {
                    // currentTime must be hit last
                    val thump = obtainThumbRect().also { mark.last.alsoRecyclable = it; mark.last = it }
                    thump.setMinSize(
                            TIME_LINE_RANGE_THUMB_TOUCH_OFFSET_IN_DP * uiDensity)
                    if (event.isPositionHitting(thump)) {
                        currentDraggingThump = DraggedThump.TIME
                        doRespondToEvent = true
                    } else {
                        currentDraggingThump = null
                    }
                }
            }

            // Seeking starts only when a handle was hit, and stopSeek on release is its
            // counterpart.
            if (doRespondToEvent) {
                videoState.startSeek()
            }
        } else

            if (event.isRelease()) {
                currentDraggingThump = null
                videoState.stopSeek()
            } else {
                // Uses the current x of the gesture, so the dragged value follows the finger
                // absolutely rather than by delta.
                val diff = event.obtainTransformDifference().also { mark.last.alsoRecyclable = it; mark.last = it }
                val value = convertPosToTime(diff.currentX)
                if (currentDraggingThump != null) {
                    doRespondToEvent = true
                    // For start and end drags too, the video seeks to the edge being moved so it
                    // shows as a preview.
                    videoState.seekTimeInNanoseconds = value * 1000
                    when (currentDraggingThump) {
                        DraggedThump.START -> startTimeInMicroseconds = value
                        DraggedThump.TIME -> currentTimeInMicroseconds = value
                        DraggedThump.END -> endTimeInMicroseconds = value
                        null -> {}
                    }
                }
            }
        // Returning true after a hit makes the view receive the following move and release events.
        val res = doRespondToEvent || super.onTouchEvent(rawEvent)
        mark.recycle()
        return res
    }
    //endregion

    internal fun setDummyImage(dummy: Bitmap, timeInUs: Long) {
        // Only a thumbnail for a later time than the current placeholder replaces it, and every
        // frame then refreshes its placeholder.
        if (timeInUs > latestDummyImageTime) {
            latestDummyImageTime = timeInUs
            latestDummyImage = dummy
            // The range runs one past the last index; getChildAt returns null there, which the
            // safe cast skips.
            for (i in 0..childCount) {
                (getChildAt(i) as? FrameImage)?.showDummyIfNeeded()
            }
        }
    }

    /**
     * One timeline slot; the view adds these with weight 1 so they share the width evenly.
     */
    inner class FrameImage(context: Context, var imageSize: Int) : ImageView(context) {
        var timeInMicroseconds = 0L
            set(value) {
                field = value
                updateThump()
            }
        var bitmap: Bitmap? = null
        var updateThump: ThreadUtils.SequencedThreadRunnable

        init {
            scaleType = ScaleType.CENTER_CROP

            updateThump = object : ThreadUtils.SequencedThreadRunnable("TrimSlider") {
                override fun run() {
                    // Read on the background thread, hence the volatile flag; a detached view
                    // loads nothing.
                    if (isAttached) {
                        bitmap = loadState.videoSource?.getThumbnail(timeInMicroseconds, imageSize)
                        // Loading happens off the main thread; the result is applied to the
                        // ImageView back on the main thread via post.
                        post(object : Runnable {
                            override fun run() {
                                if (bitmap == null) {
                                    // Reassigning the same time re-runs the setter, so a failed
                                    // load is retried.
                                    timeInMicroseconds = timeInMicroseconds
                                } else {
                                    // A loaded frame also becomes the shared placeholder if it is
                                    // the latest, and is shown fully opaque.
                                    setDummyImage(bitmap!!, timeInMicroseconds)
                                    setImageBitmap(bitmap)
                                    alpha = 1f
                                }
                            }
                        })
                    }
                }
            }
        }

        fun showDummyIfNeeded() {
            if (bitmap == null) {
                val dummy = latestDummyImage
                if (dummy != null) {
                    setImageBitmap(dummy)
                    // Fades with time distance: with 2 s steps, a placeholder from the same time
                    // gives alpha 1, 2 s away gives 0.5 and 6 s away gives 0.25.
                    alpha = thumpTimeSteps / (abs((timeInMicroseconds - latestDummyImageTime)) + thumpTimeSteps)
                }
            }
        }
    }

    @Volatile
    internal var isAttached = false
    /**
     * Redraws so the playhead moves to the new presentation time.
     */
    @MainThread
    internal fun onUpdateCurrentTime() = invalidate()

    override fun onAttachedToUI(stateHandler: StateHandler?) {
        super.onAttachedToUI(stateHandler)
        isAttached = true
    }

    override fun onDetachedFromUI(stateHandler: StateHandler?) {
        // Cleared before the superclass detaches, so pending background loads stop fetching
        // thumbnails.
        isAttached = false
        super.onDetachedFromUI(stateHandler)
    }
}

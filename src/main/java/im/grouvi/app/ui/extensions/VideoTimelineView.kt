/*
 * Draws a video trimming bar: a row of frame thumbnails between two margins the width of a handle,
 * dimmed outside the selected range, with handles and a position marker drawn on top. Frames are
 * extracted off the main thread once a path, a size and permission to load are all present, and
 * the generation counter makes stale work discard itself. A touch picks its target on ACTION_DOWN,
 * and moveTo clamps each new value before reporting it. The public setters change the same values
 * without reporting them. Every position goes to pixels through progressToX and back through
 * xToProgress over the strip between the margins.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import im.grouvi.app.core.LogHelper
import im.grouvi.app.helpers.LayoutHelper.dp

/**
 * Strip of video frames with two trim handles and a playback marker. Every position is a fraction
 * of the video's duration, from 0 to 1. Dragging a handle or the marker reports to OnAction, with
 * finish true when the finger is lifted.
 */
class VideoTimelineView : View {

    interface OnAction {
        fun onTrimStart(progress: Float, finish: Boolean)

        fun onTrimEnd(progress: Float, finish: Boolean)

        fun onSeekTo(progress: Float, finish: Boolean)
    }

    /**
     * The target is chosen once on ACTION_DOWN and held until the finger lifts.
     */
    private enum class Drag { NONE, START, END, SEEK }

    private var onAction: OnAction? = null
    private var videoPath: String? = null
    private var canLoadFrames = false
    private val frames = ArrayList<Bitmap>()
    /**
     * Bumped whenever loaded frames become stale, so a running loader drops its results.
     */
    @Volatile private var framesGeneration = 0
    /**
     * Stops a second loader starting for the same generation; clearFrames resets it.
     */
    private var framesRequested = false

    private var progressTrimStart = 0f
    private var progressTrimEnd = 1f
    /**
     * Written from the player's timer thread as well as the main thread.
     */
    @Volatile private var progressCurrentVideo = 0f
    /**
     * Shortest and longest allowed selection as fractions of the duration; the defaults allow any
     * length.
     */
    private var trimMinDistance = 0f
    private var trimMaxDistance = 1f
    private var drag = Drag.NONE

    private val handleWidth = dp(12f)
    private val markerWidth = dp(2f)
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val dimPaint = Paint().apply { color = 0x99000000.toInt() }
    private val frameRect = Rect()
    private val frameSourceRect = Rect()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setOnAction(onAction: OnAction) {
        this.onAction = onAction
    }

    /**
     * A new path resets the trims, the marker and the frames; the generation bump makes any loader
     * still reading the old path drop its frames.
     */
    fun setVideoPath(path: String) {
        videoPath = path
        progressTrimStart = 0f
        progressTrimEnd = 1f
        progressCurrentVideo = 0f
        clearFrames()
        loadFramesIfAllowed()
        invalidate()
    }

    /**
     * Frames are only extracted while allowed, e.g. while the page is visible.
     */
    fun setCanLoadFrames(value: Boolean) {
        canLoadFrames = value
        // Disabling only stops future loads; a loader already running continues and its frames are
        // kept.
        loadFramesIfAllowed()
    }

    fun setProgressTrimMinDistance(value: Float) {
        trimMinDistance = value
    }

    /**
     * Shortens the current selection when it is longer than the new maximum.
     */
    fun setProgressTrimMaxDistance(value: Float) {
        trimMaxDistance = value
        // Example: start 0.2, end 0.9, max 0.5 gives a new end of 0.7; the start and the minimum
        // length are not checked.
        if (progressTrimEnd - progressTrimStart > value) {
            progressTrimEnd = progressTrimStart + value
            invalidate()
        }
    }

    fun getProgressTrimStart(): Float = progressTrimStart

    fun setProgressTrimStart(value: Float) {
        // These setters neither clamp the value nor call onAction.
        progressTrimStart = value
        invalidate()
    }

    fun getProgressTrimEnd(): Float = progressTrimEnd

    fun setProgressTrimEnd(value: Float) {
        progressTrimEnd = value
        invalidate()
    }

    fun getProgressCurrentVideo(): Float = progressCurrentVideo

    fun setProgressCurrentVideo(value: Float) {
        progressCurrentVideo = value
        // postInvalidate can be called off the main thread, unlike invalidate.
        postInvalidate()
    }

    fun destroy() {
        // A loader in flight sees the generation change and stops.
        clearFrames()
        onAction = null
    }

    private fun clearFrames() {
        // The bump comes first, so frames already queued from the loader recycle themselves
        // instead of being added.
        framesGeneration++
        framesRequested = false
        // Bitmaps are recycled at once; they are also removed from the list, so onDraw cannot
        // reach them.
        frames.forEach { it.recycle() }
        frames.clear()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Frame size comes from the height and frame count from the width, so frames from the old
        // size no longer fit.
        clearFrames()
        loadFramesIfAllowed()
    }

    /**
     * Fills the strip with square frames taken at even steps through the video, read on a
     * background thread and added one by one on the main thread.
     */
    private fun loadFramesIfAllowed() {
        val path = videoPath
        val frameSize = height
        // No precondition sets framesRequested, so a later setVideoPath, setCanLoadFrames or size
        // change tries again.
        if (!canLoadFrames || framesRequested || path == null || frameSize <= 0 || stripWidth <= 0) {
            return
        }
        framesRequested = true
        val generation = framesGeneration
        // Example: a 650px strip and 100px height give 7 frames, and onDraw cuts the last one
        // short.
        val count = Math.ceil(stripWidth.toDouble() / frameSize).toInt()
        Thread {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(path)
                // Duration metadata is in milliseconds and getFrameAtTime wants microseconds; a
                // missing duration gives 0, so every frame is taken from the start.
                val durationUs = (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L) * 1000
                for (i in 0 until count) {
                    // Checked before each frame, so a stale loader stops early.
                    if (generation != framesGeneration) break
                    // Frame i is taken at i/count of the duration: 10 s and 5 frames give 0, 2, 4,
                    // 6 and 8 s, each at the nearest sync frame. A null frame is skipped, so the
                    // frames after it move one slot left.
                    val frame = retriever.getFrameAtTime(durationUs * i / count, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: continue
                    val scaled = Bitmap.createScaledBitmap(frame, frameSize, frameSize, true)
                    // createScaledBitmap can return the same bitmap when the size already matches,
                    // and that one must not be recycled.
                    if (scaled != frame) frame.recycle()
                    post {
                        // Checked again on the main thread, since clearFrames may run between
                        // extraction and this post.
                        if (generation == framesGeneration) {
                            frames.add(scaled)
                            invalidate()
                        } else {
                            scaled.recycle()
                        }
                    }
                }
            } catch (e: Exception) {
                // Frames already posted stay on screen, and framesRequested stays true, so there
                // is no retry until clearFrames.
                LogHelper.e(e)
            } finally {
                retriever.release()
            }
        }.start()
    }

    private val stripWidth: Int
        get() = width - handleWidth * 2

    private fun progressToX(progress: Float): Float = handleWidth + progress * stripWidth

    /**
     * Touches outside the strip map to 0 or 1.
     */
    private fun xToProgress(x: Float): Float = ((x - handleWidth) / stripWidth).coerceIn(0f, 1f)

    override fun onDraw(canvas: Canvas) {
        val frameSize = height
        frames.forEachIndexed { i, frame ->
            val left = handleWidth + i * frameSize
            // The right edge is capped at the end of the strip.
            frameRect.set(left, 0, Math.min(left + frameSize, width - handleWidth), frameSize)
            // The last frame is cut at the strip's end rather than squeezed.
            frameSourceRect.set(0, 0, frameRect.width(), frameSize)
            canvas.drawBitmap(frame, frameSourceRect, frameRect, null)
        }

        val startX = progressToX(progressTrimStart)
        val endX = progressToX(progressTrimEnd)
        val h = height.toFloat()
        // Dims the strip before the selection, and the next line dims it after.
        canvas.drawRect(handleWidth.toFloat(), 0f, startX, h, dimPaint)
        canvas.drawRect(endX, 0f, (width - handleWidth).toFloat(), h, dimPaint)

        // Handles sit outside the selection, with a thin frame joining them.
        canvas.drawRect(startX - handleWidth, 0f, startX, h, handlePaint)
        canvas.drawRect(endX, 0f, endX + handleWidth, h, handlePaint)
        // Top and bottom bars of marker thickness join the two handles.
        canvas.drawRect(startX, 0f, endX, markerWidth.toFloat(), handlePaint)
        canvas.drawRect(startX, h - markerWidth, endX, h, handlePaint)

        val markerX = progressToX(progressCurrentVideo)
        // The marker is centred on its position.
        canvas.drawRect(markerX - markerWidth / 2f, 0f, markerX + markerWidth / 2f, h, handlePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val startX = progressToX(progressTrimStart)
                val endX = progressToX(progressTrimEnd)
                drag = when {
                    // Zones are tried in order, so where the start and end zones overlap on a
                    // short selection, the start handle wins. Each handle's zone is wider on its
                    // outer side, where the handle is drawn.
                    x in (startX - handleWidth * 2)..(startX + handleWidth) -> Drag.START
                    x in (endX - handleWidth)..(endX + handleWidth * 2) -> Drag.END
                    x in startX..endX -> Drag.SEEK
                    else -> Drag.NONE
                }
                // Returning false leaves the gesture to the parent, and no later events of it
                // arrive here.
                if (drag == Drag.NONE) return false
                // Keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                moveTo(x, false)
            }
            MotionEvent.ACTION_MOVE -> moveTo(x, false)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A cancel also reports the last position as final.
                moveTo(x, true)
                drag = Drag.NONE
            }
        }
        return true
    }

    /**
     * Keeps the selection between the minimum and maximum lengths, and the marker inside it.
     */
    private fun moveTo(x: Float, finish: Boolean) {
        val progress = xToProgress(x)
        when (drag) {
            Drag.START -> {
                // Example: end 0.8, min 0.1, max 0.5 limit the start to 0.3 through 0.7.
                progressTrimStart = progress.coerceIn(Math.max(0f, progressTrimEnd - trimMaxDistance),
                        Math.max(0f, progressTrimEnd - trimMinDistance))
                onAction?.onTrimStart(progressTrimStart, finish)
            }
            Drag.END -> {
                // Example: start 0.3, min 0.1, max 0.5 limit the end to 0.4 through 0.8.
                progressTrimEnd = progress.coerceIn(Math.min(1f, progressTrimStart + trimMinDistance),
                        Math.min(1f, progressTrimStart + trimMaxDistance))
                onAction?.onTrimEnd(progressTrimEnd, finish)
            }
            Drag.SEEK -> {
                // Only a seek is held inside the selection; dragging a trim handle does not move
                // the marker, so it can end up outside.
                progressCurrentVideo = progress.coerceIn(progressTrimStart, progressTrimEnd)
                onAction?.onSeekTo(progressCurrentVideo, finish)
            }
            // Returns without redrawing.
            Drag.NONE -> return
        }
        invalidate()
    }
}

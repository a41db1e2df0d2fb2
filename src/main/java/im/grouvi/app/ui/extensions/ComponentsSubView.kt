/*
 * Lays out and draws up to four media attachments of one message inside a parent View, as one
 * full-width item or a grid of equal cells. bind builds four fresh drawee holders, wraps each in a
 * ComponentMediaHolder, sizes the block and places each cell; drawInternal then draws the first
 * count holders. checkClicked must run before handleClick, because it stores the hit index that
 * handleClick reads. invalidate and shouldInvalidate link the holders' drawables to the parent
 * View, and onAttach/onDetach pass the View lifecycle on to them.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View

import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.DraweeHolder
import com.facebook.drawee.view.MultiDraweeHolder

import im.grouvi.app.Theme
import im.grouvi.app.entity.ChatItem
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.ContentMessageCache

class ComponentsSubView(private val parent: View,
                        private var context: Context?) : SubView(), CircularProgress.Invalidater {
    private var contentMessage: ContentMessage? = null
    private var cache: ContentMessageCache? = null
    /**
     * One wrapper per drawee holder, in the same index order as componentsHolder, so index i of
     * each list is the same cell.
     */
    private var holders: MutableList<ComponentMediaHolder> = mutableListOf()
    private var componentsHolder = MultiDraweeHolder<GenericDraweeHierarchy>()

    private var count = 0

    private var clickedIndex: Int? = null
    override var isClicked: Boolean
        get() = clickedIndex != null
        protected set(value) {}

    override fun resetClicked() {
        clickedIndex = null
    }

    /**
     * Side of one square cell: half the width left after the gap between cells. For example, a
     * width of 500 with a gap of 10 gives (500 - 10) / 2 = 245.
     */
    private val sizeMediaComponent: Int
        get() = (width - Theme.MEDIA_COMPONENTS_BETWEEN_MARGIN) / 2

    private fun createComponentHolder(parent: View, context: Context?): DraweeHolder<GenericDraweeHierarchy> {
        val holder = DraweeHolder.create(GenericDraweeHierarchyBuilder(parent.resources).build(), context)
        // Pointing the drawable's callback at the parent lets image loads and fades redraw the
        // parent View.
        holder.topLevelDrawable?.callback = parent
        holder.hierarchy.fadeDuration = 300
        return holder
    }

    fun bind(message: ContentMessage, cache: ContentMessageCache, y: Int) {
        super.bind(y)

        this.contentMessage = message
        this.cache = cache

        // Each bind replaces both lists, so nothing from a previous message stays in the cells.
        componentsHolder = MultiDraweeHolder<GenericDraweeHierarchy>()
        componentsHolder.add(createComponentHolder(parent, context))
        componentsHolder.add(createComponentHolder(parent, context))
        componentsHolder.add(createComponentHolder(parent, context))
        componentsHolder.add(createComponentHolder(parent, context))
        holders = mutableListOf()
        holders.add(ComponentMediaHolder(parent, this, componentsHolder.get(0)))
        holders.add(ComponentMediaHolder(parent, this, componentsHolder.get(1)))
        holders.add(ComponentMediaHolder(parent, this, componentsHolder.get(2)))
        holders.add(ComponentMediaHolder(parent, this, componentsHolder.get(3)))

        count = message.mediaAttachments().count()
        // For one item the height follows its ratio: width 500 and ratio 0.75 give 375. For two
        // items the block is one row of cells, 245 high. For three or four it is two rows plus the
        // gap, 245 * 2 + 10 = 500. Positions offset each later cell by a cell plus the gap.
        width = cache.getWidth() - Theme.MEDIA_COMPONENT_SIDE_MARGIN * 2
        if (count == 1) {
            val ratio = message.mediaAttachments()[0].ratio
            height = (width * ratio).toInt()
            holders[0].setPosition(0, 0)
        } else {
            height = when (count) {
                2 -> sizeMediaComponent
                else -> sizeMediaComponent * 2 + Theme.MEDIA_COMPONENTS_BETWEEN_MARGIN
            }
            holders[0].setPosition(0, 0)
            holders[1].setPosition(sizeMediaComponent + Theme.MEDIA_COMPONENTS_BETWEEN_MARGIN, 0)
            holders[2].setPosition(0, sizeMediaComponent + Theme.MEDIA_COMPONENTS_BETWEEN_MARGIN)
            holders[3].setPosition(sizeMediaComponent + Theme.MEDIA_COMPONENTS_BETWEEN_MARGIN,
                    sizeMediaComponent + Theme.MEDIA_COMPONENTS_BETWEEN_MARGIN)
        }
        (0 until count).forEach { index ->
            val (mediaHeight, mediaWidth) = getWidthAndHeight(index, count)
            val mediaAttachment = message.mediaAttachments()[index]
            val attachmentCache = cache.getAttachmentCache(message.mediaAttachments()[index].hashCode())
            // Extra layout data from the cache is passed only when the cache marks this as a
            // single-media message.
            val params = if (cache.singleMediaMessage())
                SingleMediaParams(
                        cache.getWidth(),
                        cache.getBottomTimeLayout(),
                        cache.getBottomTimeStatusIcon(),
                        cache.contentMessage.isMine
                ) else null
            holders[index].bindCompMedia(
                    mediaAttachment.mediaUrl,
                    mediaAttachment.thumbUrl,
                    mediaAttachment.originalMediaPath,
                    mediaAttachment.isImage,
                    mediaWidth,
                    mediaHeight,
                    mediaAttachment.isMediaUploaded,
                    message.status.isUploading,
                    attachmentCache?.getVideoDurationMetaLayout(),
                    attachmentCache?.getVideoSizeMetaLayout(),
                    params, multimediaCount = count, mediaPosition = index
            )
        }
    }

    // Returns the pair as (height, width)
    private fun getWidthAndHeight(index: Int, count: Int): Pair<Int, Int> {
        val height: Int
        val width: Int
        if (count == 1) {
            height = this.height
            width = this.width
        } else {
            height = sizeMediaComponent
            width = if ((count == 3 && index == 2)) this.width else sizeMediaComponent
        }
        return Pair(height, width)
    }

    fun unbind() {
        context = null
        contentMessage = null
        holders.forEach { it.unbind() }
        holders.clear()
        componentsHolder.clear()
        // With count at zero, drawing and hit tests do nothing until the next bind.
        count = 0
    }

    override fun drawInternal(canvas: Canvas) {
        val save = canvas.save()
        canvas.translate(x.toFloat(), y.toFloat())
        // Both translations put the canvas into grid-local coordinates. invalidate and
        // checkClicked use the same offset.
        canvas.translate(Theme.MEDIA_COMPONENT_SIDE_MARGIN.toFloat(), 0f)
        (0 until count).forEach { holders[it].draw(canvas) }

        // The sender's name is drawn over the media only for messages that are not the user's own
        // and only when the cache asks for it. The extra translation is undone by restoreToCount
        // below.
        contentMessage?.let { message ->
            if (!message.isMine) {
                cache?.let { cache ->
                    if (cache.isUsernameOnMedia()) {
                        val xUsername = Theme.LEFT_MARGIN_USERNAME_ON_MEDIA.toFloat()
                        val yUsername = Theme.TOP_MARGIN_USERNAME_ON_MEDIA.toFloat()
                        canvas.translate(xUsername, yUsername)
                        cache.getUsernameBackground()?.draw(canvas)
                        cache.getComponentUsernameLayout()?.draw(canvas)
                    }
                }
            }
        }

        canvas.restoreToCount(save)
    }

    override fun checkClicked(x: Float, y: Float): Boolean {
        // Touch coordinates are moved into the grid's frame. If several cells report a hit, the
        // last one wins.
        clickedIndex = null
        (0 until count)
                .filter { holders[it].checkClicked(x - this.x - Theme.MEDIA_COMPONENT_SIDE_MARGIN, y - this.y) }
                .forEach { clickedIndex = it }

        return clickedIndex != null
    }

    /**
     * Acts on the index stored by the last checkClicked. A holder whose onClick returns true has
     * handled the tap itself; otherwise the listener opens the image or video at that index.
     */
    fun handleClick(message: ContentMessage, listener: ChatItem.Listener) {
        val holder = if (clickedIndex != null) holders[clickedIndex!!] else null
        if (holder != null) {
            if (!holder.onClick()) {
                val media = if (clickedIndex != null) {
                    message.mediaAttachments()[clickedIndex!!]
                } else {
                    null
                }
                if (media != null && media.isImage) {
                    listener.showImage(message, media)
                } else if (media != null && media.isVideo) {
                    listener.showVideo(message, media)
                }
            }
        }
    }

    override fun invalidate(left: Int, top: Int, right: Int, bottom: Int) {
        // Turns a rect in cell coordinates into parent coordinates, using the offset drawInternal
        // applies.
        parent.invalidate(left + x + Theme.MEDIA_COMPONENT_SIDE_MARGIN, top + y,
                right + x + Theme.MEDIA_COMPONENT_SIDE_MARGIN, bottom + y)
    }

    fun shouldInvalidate(drawable: Drawable): Boolean {
        // True when the drawable belongs to one of the drawee holders, so the parent's drawable
        // check can defer to this view.
        return componentsHolder.verifyDrawable(drawable)
    }

    fun onAttach() {
        componentsHolder.onAttach()
    }

    fun onDetach() {
        holders.forEach { it.onDetach() }
        componentsHolder.onDetach()
    }
}

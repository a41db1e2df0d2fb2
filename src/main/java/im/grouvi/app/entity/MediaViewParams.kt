/*
 * Mutable holder of properties that default to null, false or zero, so it can be built empty and
 * filled later.
 */
package im.grouvi.app.entity

data class MediaViewParams(
    var contentMessage: ContentMessage? = null,
    var channel: Channel? = null,
    var showGroupMediaItem: Boolean = false,
    var position: Int = 0,
)

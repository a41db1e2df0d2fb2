/*
 * Pairs a channel id with draft text and its media attachments, all of them mutable.
 */
package im.grouvi.app.entity

import im.grouvi.app.entity.attachment.MediaAttachment

class InputEntry(var channelId: Long, var text: String, var components: List<MediaAttachment>)

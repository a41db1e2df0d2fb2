/*
 * Title, description and thumbnail URL for a YouTube link preview.
 */
package im.grouvi.app.modules.postCompose

data class YoutubePreviewItem(
        val title: String,
        val description: String,
        val thumbUrl: String
)

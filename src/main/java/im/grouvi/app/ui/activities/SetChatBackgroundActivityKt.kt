/*
 * Builds remote background URLs from the media upload base URL: full-size images under the given
 * density folder, thumbnails always under mdpi.
 */
@file:JvmName("SetChatBackgroundActivityKt")

package im.grouvi.app.ui.activities

import im.grouvi.app.App
import im.grouvi.app.R

fun bgUrl(imgName:String, dpiSuffix:String): String {
    return App.s(R.string.media_upload_url) + "/bg/" + dpiSuffix + "/" + imgName
}

fun bgThumbUrl(imgName:String): String {
    return App.s(R.string.media_upload_url) + "/bg/mdpi/" + imgName
}

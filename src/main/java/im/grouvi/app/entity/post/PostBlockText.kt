/*
 * Paragraph block holding raw text and tags; displayText builds a new SpannableString on each call
 * and passes the tags to TagApplier.applyAll.
 */
package im.grouvi.app.entity.post

import android.text.SpannableString

import im.grouvi.app.entity.match.Tag
import im.grouvi.app.entity.match.TagApplier

open class PostBlockText : PostBlock() {

    init {
        type = PostBlockType.TEXT
    }

    var text = ""

    var tags: MutableList<Tag> = ArrayList()

    fun displayText(): SpannableString {
        return SpannableString(text).apply { TagApplier.applyAll(this, tags) }
    }
}

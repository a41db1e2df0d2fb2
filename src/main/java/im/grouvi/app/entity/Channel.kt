package im.grouvi.app.entity

import android.content.ContentValues
import android.database.Cursor
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ImageSpan

import com.google.gson.annotations.SerializedName

import im.grouvi.app.R
import im.grouvi.app.Theme
import im.grouvi.app.core.getBoolean
import im.grouvi.app.core.getDate
import im.grouvi.app.core.getLong
import im.grouvi.app.core.getString
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.ui.emoji.EmojiManager

import java.util.Date

abstract class Channel : Model {

    abstract var type: String?

    var id: Long = 0

    var createdAt: Date? = null

    @SerializedName(value = "is_deleted")
    var deleted = false

    var hashtags = listOf<String>()

    abstract val displayTitle: String

    constructor()

    protected constructor(cursor: Cursor) {
        cursor.getString("channel_type")?.let { this.type = it }
        cursor.getLong("channel_id")?.let { this.id = it }
        cursor.getDate("created_at")?.let { this.createdAt = it }
        cursor.getBoolean("channel_deleted")?.let { this.deleted = it }
        cursor.getString("hashtags")?.let { this.hashtags = it.split(", ").filterNot { it.isBlank() }.toList() }
    }

    override fun equals(other: Any?): Boolean {
        return if (other is Channel) {
            id == other.id
        } else super.equals(other)

    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    fun getTitleSpannable(iconColor: Int, textPaint: TextPaint? = null): Spannable {
        val iconId = when (this) {
            is GroupChannel -> when {
                isPrivate -> R.drawable.ic_lock_white
                isAnonymous -> R.drawable.ic_anonymous_white
                else -> null
            }
            else -> null
        }

        // A leading space is reserved for the privacy icon
        return SpannableString((if (iconId != null) " " else "") + displayTitle).apply {
            iconId?.let {
                setSpan(ImageSpan(LayoutHelper.getTintedDrawable(it, iconColor), ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            EmojiManager.replaceEmoji(this, textPaint ?: Theme.textPaint)
        }
    }

    companion object {
        fun map(cursor: Cursor): Channel? {
            val type = cursor.getString("channel_type")

            return when (type) {
                "Group" -> GroupChannel(cursor)
                "Direct" -> DirectChannel(cursor)
                else -> null
            }
        }
    }

    override fun bindUpdate(values: ContentValues) {
        super.bindUpdate(values)

        values.put("channel_type", type)
        values.put("channel_id", id)
        values.put("created_at", createdAt?.time)
        values.put("channel_deleted", deleted)
        values.put("hashtags", hashtags.joinToString())
    }
}

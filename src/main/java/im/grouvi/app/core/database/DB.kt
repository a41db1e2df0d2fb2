/*
 * Defines each table's name, its column-name constants for queries, and the CREATE and DROP
 * statements that DatabaseHelper runs. DatabaseHelper.onCreate executes each createSql in the
 * order Settings, Membership, Channel, Message, Attachment, Article. recreateDatabase runs every
 * deleteSql and then calls onCreate again. SQLiteOpenHelper calls onCreate only when the database
 * file is new, so editing a createSql here does not change an installed database until
 * DatabaseHelper's version number changes, which drops and rebuilds all six tables.
 */
package im.grouvi.app.core.database

import android.provider.BaseColumns

object DB {

    /**
     * Key/value table where NAME is the TEXT primary key. A name holds at most one row, so a plain
     * insert that repeats a name fails on the constraint. VALUE is TEXT, so callers convert any
     * other type to and from text themselves.
     */
    object Settings : BaseColumns {
        const val TABLE_NAME = "settings_new"
        const val NAME = "channel_name"
        const val VALUE = "channel_value"

        const val createSql = "CREATE TABLE $TABLE_NAME (" +
                "$NAME TEXT PRIMARY KEY," +
                "$VALUE TEXT )"

        /**
         * IF EXISTS lets recreateDatabase drop this table even when it is absent, so the drop
         * sequence runs to the end and onCreate is reached.
         */
        val deleteSql = "DROP TABLE IF EXISTS $TABLE_NAME"
    }

    /**
     * Rows are keyed by the INTEGER primary key ID. CHANNEL_ID has no foreign key or index, so the
     * schema itself does not link a membership to a Channel row; the code that writes rows keeps
     * that link.
     */
    object Membership : BaseColumns {
        const val TABLE_NAME = "memberships_new"
        const val ID = "membership_id"
        /**
         * The membership_ prefix keeps this name distinct from Channel.ID and Message.CHANNEL_ID
         * when tables are joined into one cursor.
         */
        const val CHANNEL_ID = "membership_channel_id"
        const val JOINED_AT = "joined_at"
        const val ROLE = "role"
        const val MUTED = "muted"
        const val PINNED = "pinned"
        const val HIDDEN = "hidden"
        const val IGNORED = "ignored"
        const val BAN_TYPE = "ban_type"
        const val BANNED_AT = "banned_at"
        const val UNBAN_AT = "unban_at"
        const val USERNAME = "username"
        const val FIRST_SERIAL = "first_serial"
        const val LAST_SERIAL = "last_serial"
        const val OPEN = "open"
        const val LAST_READ_SERIAL = "last_read_serial"
        const val LAST_READ_COUNTED_SERIAL = "last_read_counted_serial"
        const val UNREAD_REPLY_SERIALS = "unread_reply_serials"
        /**
         * Channel.HASHTAGS uses the same column name. A join of Membership and Channel that
         * selects both returns two columns called hashtags, and a lookup by name cannot tell them
         * apart.
         */
        const val HASHTAGS = "hashtags"
        const val REQUESTS_COUNT = "requests_count"
        const val SPAMMERS_COUNT = "spammers_count"
        const val BANS_COUNT = "bans_count"
        const val ADMINS_COUNT = "admins_count"
        const val MANAGEMENT_UPDATED_AT = "management_updated_at"
        const val LAST_SEEN_TITLE = "last_seen_title"
        const val LAST_SEEN_PRIVACY = "last_seen_privacy"
        const val LAST_SEEN_ROLE = "last_seen_role"
        const val LAST_SEEN_FIRST_NAME = "last_seen_first_name"
        const val LAST_SEEN_LAST_NAME = "last_seen_last_name"

        /**
         * No column except ID is NOT NULL or has a default. A row inserted with only some values
         * set reads back NULL for the rest, so readers must handle NULL in every other column.
         */
        const val createSql = "CREATE TABLE $TABLE_NAME (" +
                "$ID INTEGER PRIMARY KEY," +
                "$CHANNEL_ID INTEGER," +
                "$JOINED_AT INTEGER," +
                "$ROLE TEXT," +
                "$MUTED INTEGER," +
                "$PINNED INTEGER," +
                "$HIDDEN INTEGER," +
                "$IGNORED INTEGER," +
                "$BAN_TYPE TEXT," +
                "$BANNED_AT INTEGER," +
                "$UNBAN_AT INTEGER," +
                "$USERNAME TEXT," +
                "$FIRST_SERIAL INTEGER," +
                "$LAST_SERIAL INTEGER," +
                "$OPEN INTEGER," +
                "$LAST_READ_SERIAL INTEGER," +
                "$LAST_READ_COUNTED_SERIAL INTEGER," +
                "$UNREAD_REPLY_SERIALS TEXT," +
                "$HASHTAGS TEXT," +
                "$REQUESTS_COUNT INTEGER," +
                "$SPAMMERS_COUNT INTEGER," +
                "$BANS_COUNT INTEGER," +
                "$ADMINS_COUNT INTEGER," +
                "$MANAGEMENT_UPDATED_AT INTEGER," +
                "$LAST_SEEN_TITLE TEXT," +
                "$LAST_SEEN_PRIVACY TEXT," +
                "$LAST_SEEN_ROLE TEXT," +
                "$LAST_SEEN_FIRST_NAME TEXT," +
                "$LAST_SEEN_LAST_NAME TEXT)"

        const val deleteSql = "DROP TABLE IF EXISTS $TABLE_NAME"
    }

    /**
     * Rows are keyed by ID. TYPE, DELETED and the USER_ columns carry a channel_ prefix that keeps
     * them distinct from Message.TYPE, Message.DELETED and the Message.USER_ columns in a joined
     * cursor.
     */
    object Channel : BaseColumns {
        const val TABLE_NAME = "channels_new"
        const val ID = "channel_id"
        const val TYPE = "channel_type"
        const val DELETED = "channel_deleted"
        /**
         * Message.CREATED_AT uses the same name, created_at. A query that joins Channel and
         * Message must alias one of them to read both.
         */
        const val CREATED_AT = "created_at"
        const val APP_ID = "app_id"
        const val APP_LABEL = "app_label"
        const val NAME = "name"
        const val DESCRIPTION = "description"
        const val HASHTAGS = "hashtags"
        const val AVATAR = "avatar"
        const val AVATAR_THUMB = "avatar_thumb"
        const val PRIVACY = "privacy"
        const val READ_ONLY = "read_only"
        const val MEMBERS_COUNT = "members_count"
        const val DEEPLINK_PATH = "deeplink_path"
        const val AGE_RESTRICTED = "age_restricted"
        const val SEARCHABLE = "searchable"
        const val PINNED_MESSAGE_ID = "pinned_message_id"
        const val PINNER_MEMBERSHIP_ID = "pinner_membership_id"
        const val LOCAL = "local"
        const val LOCATION_NAME = "location_name"
        const val LOCATION_COUNTRY_CODE = "country_code"
        /**
         * LATITUDE and LONGITUDE are REAL, so SQLite stores them as 8-byte floating-point values.
         * Every other numeric column in this table is INTEGER.
         */
        const val LOCATION_LATITUDE = "latitude"
        const val LOCATION_LONGITUDE = "longitude"
        const val AVATAR_MEDIA_PATH = "avatar_media_path"
        const val USER_ID = "channel_user_id"
        const val USER_FIRST_NAME = "channel_user_first_name"
        const val USER_LAST_NAME = "channel_user_last_name"
        const val USER_AVATAR = "channel_user_avatar"
        const val USER_DEEPLINK_PATH = "channel_user_deeplink_path"

        const val createSql = "CREATE TABLE $TABLE_NAME (" +
                "$TYPE TEXT," +
                "$ID INTEGER PRIMARY KEY," +
                "$CREATED_AT INTEGER," +
                "$DELETED INTEGER," +
                "$APP_ID INTEGER," +
                "$APP_LABEL TEXT," +
                "$NAME TEXT," +
                "$DESCRIPTION TEXT," +
                "$HASHTAGS TEXT," +
                "$AVATAR TEXT," +
                "$AVATAR_THUMB TEXT," +
                "$PRIVACY TEXT," +
                "$READ_ONLY INTEGER," +
                "$MEMBERS_COUNT INTEGER," +
                "$DEEPLINK_PATH TEXT," +
                "$AGE_RESTRICTED INTEGER," +
                "$SEARCHABLE INTEGER," +
                "$PINNED_MESSAGE_ID INTEGER," +
                "$PINNER_MEMBERSHIP_ID INTEGER," +
                "$LOCAL INTEGER," +
                "$LOCATION_NAME TEXT," +
                "$LOCATION_COUNTRY_CODE TEXT," +
                "$LOCATION_LATITUDE REAL," +
                "$LOCATION_LONGITUDE REAL," +
                "$AVATAR_MEDIA_PATH TEXT," +
                "$USER_ID INTEGER," +
                "$USER_FIRST_NAME TEXT," +
                "$USER_LAST_NAME TEXT," +
                "$USER_AVATAR TEXT," +
                "$USER_DEEPLINK_PATH TEXT " +
                ")"

        val deleteSql = "DROP TABLE IF EXISTS $TABLE_NAME"
    }

    /**
     * Rows are identified only by the TEXT primary key UUID. SERVER_ID is a plain INTEGER that may
     * be NULL or repeated, and Attachment's foreign key points at UUID, not SERVER_ID.
     */
    object Message : BaseColumns {
        const val TABLE_NAME = "messages_new"
        const val UUID = "message_uuid"
        const val CHANNEL_ID = "message_channel_id"
        const val TYPE = "message_type"
        const val SERIAL = "message_serial"
        const val COUNTED_SERIAL = "message_counted_serial"
        const val SERVER_ID = "message_server_id"
        const val CREATED_AT = "created_at"
        const val UPDATED_AT = "updated_at"
        const val TEXT = "text"
        const val EDITED_AT = "edited_at"
        const val REPLY_DATA = "reply_data"
        const val FORWARDED_MESSAGE_DATA = "forwarded_message_data"
        const val WILDCARD_DATA = "wildcard_data"
        const val TAGS_DATA = "tags_data"
        const val LIKED_COUNT = "liked_count"
        const val IS_LIKED = "is_liked"
        const val DISLIKES_COUNT = "dislikes_count"
        const val IS_DISLIKED = "is_disliked"
        const val VIEWS_COUNT = "views_count"
        const val IS_VIEWED = "is_viewed"
        const val COMMENTS_COUNT = "comments_count"
        const val SPAM_REPORTED_COUNT = "spam_reported_count"
        const val IS_SPAM_REPORTED = "is_spam_reported"
        const val DELETED_MESSAGE_BY_ROLE = "deleted_message_by_role"
        const val BLOCKED = "blocked"
        const val REVIEWED = "reviewed"
        const val PINNED = "pinned"
        const val PIN_DISMISSED = "pin_dismissed"
        const val DELETED = "message_deleted"
        const val USER_ID = "message_user_id"
        const val USER_FIRST_NAME = "message_user_first_name"
        const val USER_LAST_NAME = "message_user_last_name"
        const val USER_AVATAR = "message_user_avatar"
        const val USER_DELETED = "user_deleted"
        const val ANONYMOUS_MEMBER = "anonymous_member"
        const val STATUS = "status"
        const val LAST_SENT_AT = "last_sent_at"
        const val COUNT_MEDIA = "message_count_media"
        const val DATA = "data"
        const val EVENT_TYPE = "event_type"

        /**
         * Holds three statements separated by ';', which DatabaseHelper.onCreate splits apart.
         * Splitting on '(;)' gives the CREATE TABLE, then uuid_index, then serial_index, plus an
         * empty fourth piece after the final ';' that the blank filter removes. No name or text in
         * this string may contain ';', or the split would cut a statement in two. serial_index is
         * ordered by CHANNEL_ID then SERIAL, which serves queries that filter on one channel and
         * range or sort by serial.
         */
        const val createSql = "CREATE TABLE $TABLE_NAME (" +
                "$UUID TEXT PRIMARY KEY," +
                "$CHANNEL_ID INTEGER," +
                "$TYPE TEXT," +
                "$SERIAL INTEGER," +
                "$COUNTED_SERIAL INTEGER," +
                "$SERVER_ID INTEGER," +
                "$CREATED_AT INTEGER," +
                "$UPDATED_AT INTEGER," +
                "$TEXT TEXT," +
                "$EDITED_AT INTEGER," +
                "$REPLY_DATA TEXT," +
                "$FORWARDED_MESSAGE_DATA TEXT," +
                "$WILDCARD_DATA TEXT," +
                "$TAGS_DATA TEXT," +
                "$LIKED_COUNT INTEGER," +
                "$IS_LIKED INTEGER," +
                "$DISLIKES_COUNT INTEGER," +
                "$IS_DISLIKED INTEGER," +
                "$VIEWS_COUNT INTEGER," +
                "$IS_VIEWED INTEGER," +
                "$COMMENTS_COUNT INTEGER," +
                "$SPAM_REPORTED_COUNT INTEGER," +
                "$IS_SPAM_REPORTED INTEGER," +
                "$DELETED_MESSAGE_BY_ROLE TEXT," +
                "$BLOCKED INTEGER," +
                "$REVIEWED INTEGER," +
                "$PINNED INTEGER," +
                "$PIN_DISMISSED INTEGER," +
                "$DELETED INTEGER," +
                "$USER_ID INTEGER," +
                "$USER_FIRST_NAME TEXT," +
                "$USER_LAST_NAME TEXT," +
                "$USER_AVATAR TEXT," +
                "$USER_DELETED INTEGER," +
                "$ANONYMOUS_MEMBER TEXT," +
                "$STATUS TEXT," +
                "$LAST_SENT_AT INTEGER," +
                "$COUNT_MEDIA INTEGER," +
                "$DATA TEXT," +
                "$EVENT_TYPE TEXT " +
                ");"+
                "CREATE INDEX uuid_index ON $TABLE_NAME ($UUID ASC);"+
                "CREATE INDEX serial_index ON $TABLE_NAME ($CHANNEL_ID, $SERIAL);"

        /**
         * A separate drop for uuid_index and serial_index is not needed, because SQLite removes a
         * table's indexes together with the table.
         */
        val deleteSql = "DROP TABLE IF EXISTS $TABLE_NAME"
    }

    /**
     * Child rows of Message. UNIQUE (MESSAGE_UUID, ORDER) allows one row per order value per
     * message. For example, a second attachment with order 0 for the same message fails unless the
     * insert uses a replace conflict strategy.
     */
    object Attachment : BaseColumns {
        const val TABLE_NAME = "attachments_new"
        const val MESSAGE_UUID = "attachment_message_uuid"
        const val ORDER = "attachment_order"
        const val TYPE = "attachment_type"
        const val DATA = "attachment_data"

        const val createSql = "CREATE TABLE $TABLE_NAME (" +
                "$MESSAGE_UUID TEXT," +
                "$ORDER INTEGER," +
                "$TYPE TEXT," +
                "$DATA TEXT," +
                "UNIQUE ($MESSAGE_UUID, $ORDER)," +
                "FOREIGN KEY ($MESSAGE_UUID) REFERENCES ${Message.TABLE_NAME}(${Message.UUID}) ON DELETE CASCADE);"

        val deleteSql = "DROP TABLE IF EXISTS $TABLE_NAME"
    }

     /**
      * No column here refers to a channel, message or membership, so article rows stand apart from
      * the other tables. Its ID column is named id, not a prefixed name like Channel.ID, so it can
      * collide with any other plain id column in a join.
      */
     object Article : BaseColumns {
        const val TABLE_NAME = "articles"
        const val ID = "id"
        const val TITLE = "title"
        const val DESCRIPTION = "description"
        const val IMAGE_URL = "image_url"
        const val THUMB_URL = "thumb_url"
        const val AUTHOR = "author"
        const val BLOCKS = "blocks"
        const val URL = "url"

        /**
         * AUTHOR and BLOCKS are TEXT, so any structured value stored in them must be serialized by
         * the writer and parsed by the reader.
         */
        const val createSql = "CREATE TABLE $TABLE_NAME (" +
                "$ID INTEGER PRIMARY KEY," +
                "$AUTHOR TEXT," +
                "$BLOCKS TEXT," +
                "$TITLE TEXT," +
                "$DESCRIPTION TEXT," +
                "$THUMB_URL TEXT," +
                "$IMAGE_URL TEXT," +
                "$URL TEXT);"

        val deleteSql = "DROP TABLE IF EXISTS $TABLE_NAME"
    }
}

/*
 * Gathers app-wide constants in an interface's companion object, read as Constants.NAME without an
 * instance: length limits, tab indices, string keys and fixed ids.
 */
package im.grouvi.app

interface Constants {

    companion object {

        /**
         * Declared with val rather than const, so each is read through a getter and none can serve
         * as an annotation argument.
         */
        val USERNAME_MAX = 20
        val GROUP_NAME_MIN_LENGTH = 5
        val GROUP_NAME_MAX_LENGTH = 100

        val MEDIA_UPLOAD_LIMIT = 4

        val LOGIN = 3
        val TAB_GROUPS = 0
        val TAB_DIRECTS = 1

        val KEY_CHANNEL_ID = "channel_id"
        val KEY_TITLE = "title"
        val KEY_OPEN_TAB = "open_tab"
        val KEY_COUNTRY_CODE = "countryCode"
        val KEY_NUMBER = "number"
        val KEY_NAME = "name"
        val KEY_DO_NOT_USE_CACHE = "do_not_use_cache"
        val KEY_LOCAL_HTML_PATH = "html_local_path"
        val KEY_USER = "user"
        val KEY_LOGIN_EMAIL = "login_identifier"
        val KEY_LOGIN_PHONE_NUMBER = "phone_number"
        val KEY_LOGIN_PHONE_CODE = "phone_code"
        val KEY_LOGIN_PROVIDER = "login_provider"

        val KEY_PAYMENT_ACCOUNT = "key_payment_account"
        val KEY_MERCHANT_ACCOUNTS = "key_merchant_accounts"

        val PHONE_NUMBER = "phone"
        val EMAIL = "email"
        val REQUEST_CODE_PERMISSION = 1

        /**
         * Typed Long, as is DELETED_USER_ID, so they compare with Long ids without conversion.
         */
        val GREY_COLOR_ID: Long = 11

        val notificationSoundFile = "Grouvi.ogg"

        val MAX_VIDEO_DURATION = 300000

        val DELETED_USER_ID = 0L
        val DELETED_USER_COLOR_INDEX = 1

        val MESSAGE_FAILURE_TIMEOUT = 60

        val KEY_VIA_MOBILNIK_CREDIT_CARD = "via_mobilnik_credit_card"
    }
}

/*
 * Maps each login method to the raw string used to identify it.
 */
package im.grouvi.app.helpers

enum class LoginMethod(val rawValue: String) {
    PHONE("phone"),
    EMAIL("email");

    companion object {
        private val map = LoginMethod.values().associateBy(LoginMethod::rawValue)

        /**
         * Looks the string up in a map built once from all values, returning null for an unknown
         * string.
         */
        fun fromRawValue(rawValue: String) = map[rawValue]
    }
}

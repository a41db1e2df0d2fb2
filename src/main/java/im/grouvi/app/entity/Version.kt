package im.grouvi.app.entity

/**
 * A dotted version such as "3.22.3", compared part by part as numbers, so "3.10" is newer than
 * "3.9" and "3.1" equals "3.1.0".
 */
class Version(version: String) : Comparable<Version> {

    private val parts: List<Int> = version.split(".").map { it.toIntOrNull() ?: 0 }

    override fun compareTo(other: Version): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val difference = parts.getOrElse(i) { 0 } - other.parts.getOrElse(i) { 0 }
            if (difference != 0) return Integer.signum(difference)
        }
        return 0
    }
}

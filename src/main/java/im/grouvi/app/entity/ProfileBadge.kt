/*
 * Maps a badge's type and level to a drawable and a string resource id for display. Both getters
 * return 0 when type is null; otherwise icon dispatches on type to a helper that picks a drawable
 * by level.
 */
package im.grouvi.app.entity

import im.grouvi.app.R

class ProfileBadge {

    var type: Type? = null
    var level: Int = 0
    /**
     * Levels 1 to 3 select numbered drawables; any other level, including the default 0, a
     * negative level or one above 3, selects the type's "_tr" drawable. For example, STAR at level
     * 2 gives badge_star2, and at level 5 gives badge_star_tr.
     */
    val icon: Int
        get() {
            return when (type) {
                Type.FRIEND -> getFriendIconWithLevel()
                Type.STAR -> getStarIconWithLevel()
                Type.POWER -> getPowerIconWithLevel()
                Type.BRAIN -> getBrainIconWithLevel()
                Type.MAYOR -> getMayorIconWithLevel()
                null -> 0
            }
        }
    /**
     * Depends on type only; level has no effect on the title.
     */
    val title: Int
        get() {
            return when (this.type) {
                ProfileBadge.Type.FRIEND -> R.string.badge_friend
                ProfileBadge.Type.STAR -> R.string.badge_star
                ProfileBadge.Type.POWER -> R.string.badge_poweruser
                ProfileBadge.Type.BRAIN -> R.string.badge_brain
                ProfileBadge.Type.MAYOR -> R.string.badge_mayor
                null -> 0
            }
        }

    /**
     * Leaves type null and level 0, so icon and title both return 0 until type is set.
     */
    constructor()

    constructor(type: Type, level: Int) {
        this.type = type
        this.level = level
    }

    private fun getFriendIconWithLevel(): Int {
        return when (this.level) {
            1 -> R.drawable.badge_friend
            2 -> R.drawable.badge_friend2
            3 -> R.drawable.badge_friend3
            else -> R.drawable.badge_friend_tr
        }
    }

    private fun getStarIconWithLevel(): Int {
        return when (this.level) {
            1 -> R.drawable.badge_star
            2 -> R.drawable.badge_star2
            3 -> R.drawable.badge_star3
            else -> R.drawable.badge_star_tr
        }
    }

    private fun getPowerIconWithLevel(): Int {
        return when (this.level) {
            1 -> R.drawable.badge_power
            2 -> R.drawable.badge_power2
            3 -> R.drawable.badge_power3
            else -> R.drawable.badge_power_tr
        }
    }

    private fun getBrainIconWithLevel(): Int {
        return when (this.level) {
            1 -> R.drawable.badge_brain
            2 -> R.drawable.badge_brain2
            3 -> R.drawable.badge_brain3
            else -> R.drawable.badge_brain_tr
        }
    }

    private fun getMayorIconWithLevel(): Int {
        return when (this.level) {
            1 -> R.drawable.badge_mayor
            2 -> R.drawable.badge_mayor2
            3 -> R.drawable.badge_mayor3
            else -> R.drawable.badge_mayor_tr
        }
    }

    enum class Type {
        FRIEND, STAR, POWER, BRAIN, MAYOR
    }

}

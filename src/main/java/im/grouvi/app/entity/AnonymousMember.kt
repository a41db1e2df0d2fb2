/*
 * Holds a member's id, username and role, and can be built by copying them from a Membership.
 */
package im.grouvi.app.entity

class AnonymousMember(
        var id: Long,
        var username: String?,
        var role: MembershipRole) {

    constructor(membership: Membership) : this(
            id = membership.id,
            username = membership.username,
            role = membership.role)
}

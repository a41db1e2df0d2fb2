package im.grouvi.app.entity

class ChannelMembership {

    lateinit var membership: Membership
    lateinit var channel: Channel
}

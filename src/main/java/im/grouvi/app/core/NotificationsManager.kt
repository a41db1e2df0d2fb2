package im.grouvi.app.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.core.database.SettingsManager
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.helpers.CounterBadgeHelper
import im.grouvi.app.ui.activities.AbstractChatActivity
import im.grouvi.app.ui.activities.MainActivity

/**
 * One notification per channel for the unread messages since the reset time (muted channels
 * left out), plus the launcher badge. Sound, vibration and LED colour come from the alert
 * settings; on Android O and later they belong to the high priority notification channel.
 */
object NotificationsManager {

    private val VIBRATION_PATTERN = longArrayOf(0, 250, 250, 250)
    private const val MAX_LINES = 5

    private val manager get() = NotificationManagerCompat.from(App.context)

    /** Channels that have a notification up, so refreshes and reshows know what to cancel. */
    @Volatile
    private var shownChannelIds: Set<Long> = emptySet()

    /** Shows the unread messages, alerting with the chosen sound, vibration and light. */
    fun showAvailableNotifications() = show(alert = true)

    /** Shows the current unread messages again without alerting, e.g. after a deletion. */
    fun reshow() = show(alert = false)

    /** Called when a channel was read elsewhere: its notification is updated or dropped. */
    fun refreshIfNeeded(channelId: Long) {
        if (channelId in shownChannelIds) reshow()
    }

    fun clear() {
        manager.cancelAll()
        shownChannelIds = emptySet()
        CounterBadgeHelper.setBadge(0)
    }

    /**
     * The settings of an Android notification channel can't change once it exists, so after the
     * alert settings change the old channel goes and a new id is drawn on the next notification.
     */
    fun updateHighPriorityNotificationChannelId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Preferences.highPriorityNotificationChannelId?.let { notificationManager().deleteNotificationChannel(it) }
        }
        Preferences.highPriorityNotificationChannelId = null
    }

    @Synchronized
    private fun show(alert: Boolean) {
        val lastRead = Preferences.lastReadCountedSerials
        val messages = MessagesManager.getAllUnreadSinceResetTime(SettingsManager.getNotificationsResetTime())
                .toBlocking().singleOrDefault(emptyList())
                .filterIsInstance<ContentMessage>()
                .filter { !it.isDeleted && it.countedSerial > (lastRead[it.channelId] ?: 0L) }
        val byChannel = messages.groupBy { it.channelId }

        (shownChannelIds - byChannel.keys).forEach { manager.cancel(it.toInt()) }
        shownChannelIds = byChannel.keys
        val channelId = notificationChannelId()
        byChannel.forEach { (id, channelMessages) ->
            manager.notify(id.toInt(), buildNotification(id, channelMessages, channelId, alert))
        }
        CounterBadgeHelper.setBadge(messages.size)
    }

    /** The messages come newest first. */
    private fun buildNotification(id: Long, messages: List<ContentMessage>, notificationChannelId: String, alert: Boolean) =
            NotificationCompat.Builder(App.context, notificationChannelId).apply {
                val channel = ChannelsManager.getById(id).toBlocking().single()
                val lines = messages.take(MAX_LINES).map { line(it) }
                setSmallIcon(R.drawable.notification_icon)
                setContentTitle(channel?.displayTitle ?: App.s(R.string.app_name))
                setContentText(lines.first())
                setStyle(NotificationCompat.InboxStyle().also { style ->
                    lines.asReversed().forEach { style.addLine(it) }
                    style.setSummaryText(App.sp(R.plurals.chat_n_new_messages, messages.size))
                })
                setNumber(messages.size)
                setWhen(messages.first().createdAt.time)
                setCategory(NotificationCompat.CATEGORY_MESSAGE)
                setPriority(NotificationCompat.PRIORITY_HIGH)
                setAutoCancel(true)
                setOnlyAlertOnce(!alert)
                if (alert) {
                    setSound(soundUri())
                    if (Preferences.isNotificationVibrate) setVibrate(VIBRATION_PATTERN)
                    setLights(ledColor(), 1000, 1000)
                }
                val intent = channel?.let { AbstractChatActivity.createIntent(App.context, it) }
                        ?: MainActivity.getIntentAsNewTask(App.context)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                setContentIntent(PendingIntent.getActivity(App.context, id.toInt(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            }.build()

    /** "Ann: hello" in groups, the plain preview when there is no sender name. */
    private fun line(message: ContentMessage): String {
        val name = message.username
        return if (name.isEmpty()) message.previewText ?: "" else "$name: ${message.previewText ?: ""}"
    }

    /** Creates the notification channel with the current alert settings when it doesn't exist. */
    private fun notificationChannelId(): String {
        val id = Preferences.highPriorityChannelId
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager().getNotificationChannel(id) == null) {
            val channel = NotificationChannel(id, App.s(R.string.settings_chat_settings_alerts_sounds_title),
                    NotificationManager.IMPORTANCE_HIGH)
            channel.setSound(soundUri(), AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
            channel.enableVibration(Preferences.isNotificationVibrate)
            if (Preferences.isNotificationVibrate) channel.vibrationPattern = VIBRATION_PATTERN
            channel.enableLights(true)
            channel.lightColor = ledColor()
            notificationManager().createNotificationChannel(channel)
        }
        return id
    }

    /** An empty stored sound is the "none" choice. */
    private fun soundUri(): Uri? = Preferences.incomingMessageSound.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }

    private fun ledColor() = Color.parseColor("#" + Preferences.notificationLedColor)

    private fun notificationManager() = App.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}

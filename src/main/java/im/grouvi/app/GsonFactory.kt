/*
 * Builds one shared Gson instance that maps JSON keys to Kotlin properties and sends channels,
 * messages, payment accounts, tags, attachments, dates, socket messages, post blocks and media
 * items through custom adapters. Callers use GsonFactory.gson. The Kotlin object creates it once,
 * on first access, and every caller shares that instance. Output written with it includes null
 * fields, is indented, and keeps characters such as < and > unescaped.
 */
package im.grouvi.app

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.GiphyImage
import im.grouvi.app.entity.Message
import im.grouvi.app.entity.SocketIncomingMessageJsonDeserializer
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.IMediaItem
import im.grouvi.app.entity.gson.AttachmentJsonDeserializer
import im.grouvi.app.entity.gson.BraintreePaymentAccountAdapter
import im.grouvi.app.entity.gson.ChannelJsonAdapter
import im.grouvi.app.entity.gson.DirectChannelJsonAdapter
import im.grouvi.app.entity.gson.GiphyImageJsonDeserializer
import im.grouvi.app.entity.gson.GsonUTCDateAdapter
import im.grouvi.app.entity.gson.IMediaItemJsonAdapter
import im.grouvi.app.entity.gson.MessageJsonDeserializer
import im.grouvi.app.entity.gson.MobilnikPaymentAccountAdapter
import im.grouvi.app.entity.gson.PaymentAccountJsonDeserializer
import im.grouvi.app.entity.gson.PaymentServiceJsonDeserializer
import im.grouvi.app.entity.gson.PostBlockJsonDeserializer
import im.grouvi.app.entity.gson.TagJsonDeserializer
import im.grouvi.app.entity.match.Tag
import im.grouvi.app.entity.payment.BasePaymentAccount
import im.grouvi.app.entity.payment.PaymentService
import im.grouvi.app.entity.payment.braintree.BraintreePaymentAccount
import im.grouvi.app.entity.payment.mobilnik.MobilnikPaymentAccount
import im.grouvi.app.entity.post.PostBlock
import im.grouvi.app.helpers.DateHelper

import java.util.Date

object GsonFactory {
    /**
     * LOWER_CASE_WITH_UNDERSCORES maps camelCase properties to snake_case keys. For example,
     * softUpdateNewerVersion reads and writes "soft_update_newer_version". registerTypeAdapter
     * binds each adapter to that exact class only. So the two payment account subclasses are
     * registered separately, next to BasePaymentAccount. The date pattern comes from
     * DateHelper.serverDateFormat. Gson consults the Date adapter registered above ahead of the
     * one that setDateFormat creates.
     */
    val gson: Gson = GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(Channel::class.java, ChannelJsonAdapter())
            .registerTypeAdapter(DirectChannel::class.java, DirectChannelJsonAdapter())
            .registerTypeAdapter(BasePaymentAccount::class.java, PaymentAccountJsonDeserializer())
            .registerTypeAdapter(MobilnikPaymentAccount::class.java, MobilnikPaymentAccountAdapter())
            .registerTypeAdapter(BraintreePaymentAccount::class.java, BraintreePaymentAccountAdapter())
            .registerTypeAdapter(Message::class.java, MessageJsonDeserializer())
            .registerTypeAdapter(Tag::class.java, TagJsonDeserializer())
            .registerTypeAdapter(Attachment::class.java, AttachmentJsonDeserializer())
            .registerTypeAdapter(GiphyImage::class.java, GiphyImageJsonDeserializer())
            .registerTypeAdapter(Date::class.java, GsonUTCDateAdapter())
            .registerTypeAdapter(SocketIncomingMessage::class.java, SocketIncomingMessageJsonDeserializer())
            .registerTypeAdapter(PaymentService::class.java, PaymentServiceJsonDeserializer())
            .registerTypeAdapter(PostBlock::class.java, PostBlockJsonDeserializer())
            .registerTypeAdapter(IMediaItem::class.java, IMediaItemJsonAdapter())
            .setDateFormat(DateHelper.serverDateFormat.toPattern())
            .serializeNulls()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create()
}

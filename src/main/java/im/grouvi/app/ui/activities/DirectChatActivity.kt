/*
 * Runs a direct (one-to-one) chat on top of AbstractChatActivity, which gets its view model
 * through chatViewModel. In onPreCreate the view model is built from the channel, membership and
 * target read from the intent. Tapping the toolbar opens the other user's profile, and the P2P
 * payment button starts PaymentActivity. On a successful result, the payment comes back as JSON,
 * is parsed into a PaymentAttachment and sent as a chat message. On a cancelled result, the
 * instruction text returned by PaymentActivity is put into the message editor.
 */
package im.grouvi.app.ui.activities

import android.app.Activity
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.GsonFactory
import im.grouvi.app.core.setOnSingleClickListener
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.PaymentAttachment
import im.grouvi.app.viewmodels.AbstractChatViewModel
import im.grouvi.app.viewmodels.DirectChatViewModel

class DirectChatActivity : AbstractChatActivity() {

    private lateinit var viewModel: DirectChatViewModel
    override val chatViewModel: AbstractChatViewModel
        get() = viewModel

    /**
     * viewModel is assigned before super.onPreCreate(), because chatViewModel reads this
     * lateinit field and would throw if it were read earlier.
     */
    override fun onPreCreate() {
        viewModel = ViewModelProviders.of(this).get(DirectChatViewModel::class.java)
        // The cast requires the intent's channel to be a DirectChannel, and the view model keeps
        // it as channel for the profile and payment actions.
        viewModel.init(channelFromIntent as DirectChannel, membershipFromIntent, targetFromIntent)

        super.onPreCreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        toolbarContentWrapper.setOnSingleClickListener {
            // Shows the profile of channel.user, the other person in the direct channel.
            ProfileActivity.start(this@DirectChatActivity, viewModel.channel.user)
        }
    }

    override fun onP2PPaymentButtonClick() {
        // The payment goes to the channel's user, and the channel id is passed along with it.
        val receiver = viewModel.channel.user
        // request code 3 identifies the P2P payment result
        startActivityForResult(
                PaymentActivity.getStartIntent(this, receiver, viewModel.channel.id),
                3)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A success result is used only if its data carries the attachment JSON under
        // keyP2PPaymentAttachment.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            val paymentAttachmentJson: String? = data?.getStringExtra(PaymentActivity.keyP2PPaymentAttachment)
            var paymentAttachment: PaymentAttachment? = null
            // If data is null or the extra is missing, nothing is parsed and no message is sent.
            if (paymentAttachmentJson != null) {
                try {
                    paymentAttachment = GsonFactory.gson.fromJson<PaymentAttachment>(
                            paymentAttachmentJson,
                            object : TypeToken<PaymentAttachment>() {

                            }.type)
                } catch (e: JsonParseException) {
                    // Malformed JSON is logged, and paymentAttachment stays null, so the payment
                    // is not sent.
                    e.printStackTrace()
                }
            }

            if (paymentAttachment != null) {
                // The attachment is wrapped in a one-element list because onMessageSend takes a
                // list of attachments.
                chatViewModel.onMessageSend(mutableListOf<Attachment>(paymentAttachment))
            }
        }
        else if (requestCode == 3 && resultCode == Activity.RESULT_CANCELED) {

            // On cancel, the editor is filled only when PaymentActivity returned instruction text;
            // otherwise the input is left as it was.
            data?.getStringExtra(PaymentActivity.keyPaymentInstructionText)?.let {
                chatEditorView.fillInputField(it)
            }
        }
        else {
            // Results for any other request code, or with any other result code, are passed to
            // AbstractChatActivity.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}

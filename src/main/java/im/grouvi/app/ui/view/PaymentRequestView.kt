/*
 * Shows a bar naming the payment accounts a request will use and lets the user cancel it. show
 * joins the account titles with commas into the subtitle, or hides the bar when the list is empty.
 * The cancel button only runs onCancelPaymentRequestCallback and does not hide the bar; the owner
 * must call hide.
 */
package im.grouvi.app.ui.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.entity.payment.BasePaymentAccount

class PaymentRequestView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private val paymentSubtitle: TextView

    var onCancelPaymentRequestCallback: () -> Unit = {}

    init {
        inflate(context, R.layout.view_chat_payment_request, this)
        paymentSubtitle = findViewById(R.id.payment_subtitle_view)
        findViewById<View>(R.id.payment_cancel_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onCancelPaymentRequestCallback.invoke()
            }
        })
    }

    fun hide() {
        visibility = View.GONE
    }

    fun show(paymentAccounts: List<BasePaymentAccount>) {
        if (paymentAccounts.isEmpty()) {
            visibility = View.GONE
            return
        }

        val list = paymentAccounts.map { it.title }
        // Two accounts titled A and B give the subtitle "A, B".
        paymentSubtitle.text = TextUtils.join(", ", list)
        visibility = View.VISIBLE
    }
}

/*
 * Shared PublishSubject that passes each created payment account to current subscribers.
 */
package im.grouvi.app.core

import im.grouvi.app.entity.payment.BasePaymentAccount
import rx.subjects.PublishSubject

object UserManager {
    val createdPaymentAccount: PublishSubject<BasePaymentAccount> = PublishSubject.create()
}

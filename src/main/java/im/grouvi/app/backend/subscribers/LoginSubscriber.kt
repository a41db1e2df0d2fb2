/*
 * Converts 401 login failures into localized messages passed to onKnownError. Blocked device and
 * blocked user messages include a period that DateHelper derives from the response's unblock_at
 * value. Other codes, a null body or an unrecognised error value are ignored.
 */
package im.grouvi.app.backend.subscribers

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.helpers.DateHelper

abstract class LoginSubscriber : ApiSubscriberNew<Unit>() {
    override fun onFailure(code: Int, errorKeys: List<String>, body: Map<String, Any>?) {
        if (code == 401) {
            if (body != null) {
                when {
                    body["error"] == "blocked_device" -> {
                        // unblock_at comes out of an untyped map, so it is turned into text before
                        // it is handed to getPeriod.
                        val days = DateHelper.getPeriod(body["unblock_at"].toString())
                        onKnownError(App.s(R.string.login_your_device_is_blocked, days))
                    }
                    body["error"] == "blocked_user" -> {
                        val days = DateHelper.getPeriod(body["unblock_at"].toString())
                        onKnownError(App.s(R.string.user_blocked, days))
                    }
                    body["error"] == "missing_device_uid" -> onKnownError(R.string.missing_device_uid)
                }
            }
        }
    }
}

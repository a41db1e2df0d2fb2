/*
 * Maps 401 responses from a code request to localized messages through onKnownError; other codes,
 * a null body or an unrecognised error value produce nothing here.
 */
package im.grouvi.app.backend.subscribers

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.helpers.AppHelper

abstract class AuthCodeSubscriber : ApiSubscriberNew<Void>() {
    override fun onFailure(code: Int, errorKeys: List<String>, body: Map<String, Any>?) {
        if (code == 401 && body != null) {
            when {
                body["error"] == "code_resend_blocked" -> onKnownError(R.string.code_resend_blocked)
                body["error"] == "not_predefined_member" -> onKnownError(R.string.not_predefined_member)
                // The domain message names only the first supported domain, and the list is
                // checked first so the [0] lookup has an element.
                body["error"] == "wrong_email_domain" && AppHelper.getSupportedEmailDomains().isNotEmpty() ->
                    onKnownError(App.s(R.string.login_email_email_should_have_this_domain, AppHelper.getSupportedEmailDomains()[0]))
            }
        }
    }
}

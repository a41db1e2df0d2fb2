/*
 * Extends login failure handling for code verification. super runs first, so blocked-device,
 * blocked-user and missing-device messages still appear. Then a 404 calls onNotRegistered, and a
 * 401 for a failed, expired or over-used code calls onInvalidCode.
 */
package im.grouvi.app.backend.subscribers

import im.grouvi.app.R

abstract class LoginWithVerificationCodeSubscriber : LoginSubscriber() {
    override fun onFailure(code: Int, errorKeys: List<String>, body: Map<String, Any>?) {
        super.onFailure(code, errorKeys, body)

        when (code) {
            404 -> onNotRegistered()
            401 -> {
                if (body == null) return

                when {
                    body["error"] == "authentication_failed" -> onInvalidCode()
                    // Expired and over-limit codes both call onInvalidCode and also show a
                    // message, while authentication_failed only calls the hook.
                    body["error"] == "code_expired" -> {
                        onInvalidCode()
                        onKnownError(R.string.login_mobile_code_verification_code_expired_warning)
                    }
                    body["error"] == "checks_count_limit_exceeded" -> {
                        onInvalidCode()
                        onKnownError(R.string.login_mobile_you_had_exceeded_max_login_attempts)
                    }
                }
            }
        }
    }

    open fun onNotRegistered() {
    }

    open fun onInvalidCode() {
    }
}

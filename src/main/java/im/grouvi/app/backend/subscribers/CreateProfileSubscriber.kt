/*
 * Replaces the inherited login failure handling with a 422-only path; because super is not called,
 * 401 and 404 responses reach no hook here.
 */
package im.grouvi.app.backend.subscribers

abstract class CreateProfileSubscriber : LoginWithVerificationCodeSubscriber() {
    override fun onFailure(code: Int, errorKeys: List<String>, body: Map<String, Any>?) {
        if (code == 422 && body != null) {
            onUnprocessableEntity(errorKeys, body)
        }
    }

    open fun onUnprocessableEntity(errors: List<String>, errorData: Map<String, Any>) {
    }
}

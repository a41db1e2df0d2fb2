/*
 * Captures the Membership type so Gson can resolve it at runtime.
 */
package im.grouvi.app.viewmodels

import com.google.gson.reflect.TypeToken

import im.grouvi.app.entity.Membership

private class MembershipTypeToken : TypeToken<Membership>()

/*
 * Starts the user's login flow and runs the work that follows a successful login. showLogin either
 * goes straight to email login, when that is the only method, or shows a bottom sheet; the email
 * and mobile entry points start their activities. getLoginObservable posts the credentials, stores
 * the returned auth data in Preferences and then chains syncDataObservable. Only after that sync
 * completes does it connect the socket, send the push token and send any stored inviter id.
 * syncDataObservable parses the sync response into the session user and a SyncData, publishes the
 * data through SyncData.subject and hands it on to Syncer.
 */
package im.grouvi.app.helpers

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.app.FragmentActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.Constants
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.LogHelper
import im.grouvi.app.core.Preferences
import im.grouvi.app.core.mqtt.SocketManager
import im.grouvi.app.core.subscribeInBackground
import im.grouvi.app.entity.SyncData
import im.grouvi.app.entity.User
import im.grouvi.app.jobs.DevicePushTokenSyncer
import im.grouvi.app.jobs.Syncer
import im.grouvi.app.ui.activities.SendEmailActivity
import im.grouvi.app.ui.activities.SendPhoneNumberActivity
import im.grouvi.app.ui.fragments.BottomLoginFragment
import rx.Observable

object LoginHelper {

    fun showLogin(activity: FragmentActivity, @StringRes loginBoxTitle: Int? = null) {
        val loginMethods = AppHelper.getLoginMethods()

        // Any other list shows the bottom sheet, including an empty list or a single phone method.
        if (loginMethods.size == 1 && loginMethods.first() == LoginMethod.EMAIL) {
            loginWithEmail(activity)
        } else {
            BottomLoginFragment().apply {
                arguments = Bundle().apply {
                    // The title is only put in when one is given, so the fragment must cope with
                    // the key being absent.
                    loginBoxTitle?.let { putInt(Constants.KEY_TITLE, loginBoxTitle) }
                }
            }.also { bottomLoginFragment ->
                activity.supportFragmentManager.beginTransaction().apply {
                    // The sheet is committed with commitAllowingStateLoss, so it can be added even
                    // after the activity saved its state, though the transaction may then be lost
                    // on restore.
                    add(bottomLoginFragment, "open_bottom_login_sheet")
                }.also { fragmentTransaction ->
                    fragmentTransaction.commitAllowingStateLoss()
                }
            }
        }
    }

    fun loginWithMobile(context: Context) {
        val i = Intent(context, SendPhoneNumberActivity::class.java)
        context.startActivity(i)
    }

    fun loginWithEmail(context: Context) {
        // Non-release builds of the internal app log in with fixed test credentials
        if (App.s(R.string.is_release) == "false" && App.s(R.string.app_unique_name) == "internal") {
            loginToGrouviInternalAppWithHardCodedData()
        } else {
            val i = Intent(context, SendEmailActivity::class.java)
            context.startActivity(i)
        }
    }

    private fun loginToGrouviInternalAppWithHardCodedData() {
        HashMap<String, String>().apply {
            put("phone_code", "996")
            put("phone_number", "700000000")
            put("code", "0000")
        }.also {
            getLoginObservable(Constants.PHONE_NUMBER, it).subscribeInBackground()
        }
    }

    /**
     * The result is a cold Observable, so nothing is sent until it is subscribed. authBy is put
     * into the request as given, and the user map is only included when it is non-null.
     */
    fun getLoginObservable(provider: String, authBy: Any, user: HashMap<String, String>? = null)
            : Observable<Unit> {
        return HashMap<String, Any>().apply {
            put("provider", provider)
            put("auth_by", authBy)
            put("device", DeviceHelper.getDeviceInfo())
            user?.also {
                put("user", it)
            } ?: run {
                // Without a user map, only the phone and email providers send skip_create_user;
                // other providers send no flag.
                if (provider == "phone" || provider == "email") {
                    put("skip_create_user", true)
                }
            }
        }.let {
            ApiClient.service.login(it)
        }.doOnNext { authData ->
            Preferences.authData = authData
        }.flatMap {
            // This swaps the login response for the sync stream, so the completion steps below run
            // only if both the login and the sync finish without error.
            syncDataObservable()
        }.doOnCompleted {
            SocketManager.connect()
            DevicePushTokenSyncer.sendPushToken()

            // The inviter id is only sent when it is positive; 0 or any negative value is skipped.
            Preferences.inviterId.takeIf { it > 0 }?.also {
                Syncer.sendInviterId(it)
            }
        }
    }

    fun syncDataObservable(): Observable<Unit> {
        return ApiClient.service.syncData().flatMap {
            val jsonObject = it.string().let { s ->
                try {
                    // A malformed body yields null, which leads to Observable.empty below, so the
                    // stream completes without emitting and Syncer is never called.
                    GsonFactory.gson.fromJson<JsonObject>(s, object : TypeToken<JsonObject>() {}.type)
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                    null
                }
            }

            // A missing or unparseable "user" field sets the session user to null, replacing any
            // previous user.
            AppSession.user = jsonObject?.get("user")?.let { userJsonElement ->
                try {
                    GsonFactory.gson.fromJson<User>(userJsonElement, object : TypeToken<User>() {}.type)
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                    null
                }
            }

            (jsonObject?.let { jsonObj ->
                try {
                    GsonFactory.gson.fromJson<SyncData>(jsonObj, object : TypeToken<SyncData>() {}.type)
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                    null
                }
            })?.let { data ->
                Observable.just(data)
            } ?: Observable.empty()
        }.flatMap { data ->
            SyncData.subject.onNext(data)

            Syncer.getSyncObservable(data)
        }.doOnError {
            // doOnError only logs the failure; the error still reaches the subscriber.
            LogHelper.log(this, "Login Error: ", it)
        }
    }
}

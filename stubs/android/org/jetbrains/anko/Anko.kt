// Stand-in for the Anko helpers the app calls (doAsync, childrenSequence, bundleOf); Anko is not served here.
package org.jetbrains.anko

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import java.io.Serializable
import java.util.concurrent.Executors

private val asyncExecutor = Executors.newCachedThreadPool()

class AnkoAsyncContext<T>(val weakRef: java.lang.ref.WeakReference<T>)

/**
 * Anko hands a task's exception to a handler that by default prints its stack trace; here it stays
 * unseen in the returned Future.
 */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit) =
    asyncExecutor.submit { AnkoAsyncContext(java.lang.ref.WeakReference(this)).task() }

fun View.childrenSequence(): Sequence<View> =
    if (this is ViewGroup) (0 until childCount).asSequence().map { getChildAt(it) } else emptySequence()

fun bundleOf(vararg params: Pair<String, Any?>): Bundle {
    val bundle = Bundle()
    for ((key, value) in params) {
        when (value) {
            null -> bundle.putSerializable(key, null)
            is Boolean -> bundle.putBoolean(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is String -> bundle.putString(key, value)
            is Parcelable -> bundle.putParcelable(key, value)
            is Serializable -> bundle.putSerializable(key, value)
            else -> throw IllegalArgumentException("Unsupported bundle value for $key")
        }
    }
    return bundle
}

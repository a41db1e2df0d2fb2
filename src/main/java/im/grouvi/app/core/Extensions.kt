/*
 * Wraps RxJava 1 Observables and RxJava 2 Flowable, Completable, Single and PublishSubject so that
 * work is subscribed and torn down on the IO scheduler, with callbacks either moved to the Android
 * main thread (subscribeAsync) or left on the emitting thread (subscribeInBackground). Overloads
 * taking a CompositeSubscription or CompositeDisposable register the chain there, so the owner can
 * cancel every chain at once. The optional onFinished callback runs after either onCompleted or
 * onError. The file also adds Cursor readers that turn SQL NULL into Kotlin null, Gson helpers
 * that return null instead of throwing on parse errors, and single-click listener adapters.
 */
package im.grouvi.app.core

import android.database.Cursor
import android.util.Log
import android.view.View

import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.GsonFactory
import im.grouvi.app.ui.view.SingleClickListener

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subscribers.DisposableSubscriber

import java.lang.reflect.Type
import java.util.Date

import rx.Observable
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

/**
 * unsubscribeOn(io) keeps upstream teardown off the main thread, and observeOn(mainThread) means
 * the subscriber may touch views; the returned Subscription is the only way to cancel this chain.
 */
fun <T> Observable<T>.subscribeAsync(subscriber: Subscriber<T>): Subscription {
  return subscribeOn(Schedulers.io())
      .unsubscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(subscriber)
}

/**
 * Nothing is returned, so this chain is cancelled only through the composite, for example when its
 * owner calls unsubscribe or clear on it.
 */
fun <T> Observable<T>.subscribeAsync(compositeSubscription: CompositeSubscription, subscriber: Subscriber<T>) {
  compositeSubscription.add(
      subscribeOn(Schedulers.io())
          .unsubscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(subscriber)
  )
}

fun <T> Observable<T>.subscribeAsync(
    onNext: ((T) -> Unit)? = null,
    onError: ((Throwable) -> Unit)? = null,
    onCompleted: (() -> Unit)? = null,
    onFinished: (() -> Unit)? = null
): Subscription {
  // In RxJava 1, observeOn has a bounded buffer, so a source emitting faster than the main thread
  // consumes could fail with MissingBackpressureException; onBackpressureBuffer holds the excess
  // without limit instead. The other RxJava 1 overloads here do not add it.
  return onBackpressureBuffer()
      .subscribeOn(Schedulers.io())
      .unsubscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(object : Subscriber<T>() {
        // The expression body must yield Unit, so a null onNext callback silently drops the item.
        override fun onNext(t: T) = onNext?.invoke(t) ?: Unit
        override fun onCompleted() {
          onCompleted?.invoke()
          onFinished?.invoke()
        }

        // Because onError is overridden, a null error callback still swallows the failure after
        // logging rather than letting Rx raise OnErrorNotImplementedException; onFinished runs
        // last on this path too.
        override fun onError(throwable: Throwable) {
          Log.e("EXTENSIONS", "subscribeAsync error: ", throwable)
          onError?.invoke(throwable)
          onFinished?.invoke()
        }
      })
}

fun <T> Observable<T>.subscribeAsync(
    compositeSubscription: CompositeSubscription,
    onNext: ((T) -> Unit)? = null,
    onError: ((Throwable) -> Unit)? = null,
    onCompleted: (() -> Unit)? = null,
    onFinished: (() -> Unit)? = null
): Subscription {
  // Delegating gives this overload the same buffering and main-thread delivery; the returned
  // handle lets the caller cancel this one chain while the composite still tracks it.
  val subscription = subscribeAsync(onNext, onError, onCompleted, onFinished)
  compositeSubscription.add(subscription)
  return subscription
}

fun <T> Observable<T>.subscribeInBackground(
    compositeSubscription: CompositeSubscription,
    onNext: ((T) -> Unit)? = null,
    onError: ((Throwable) -> Unit)? = null,
    onCompleted: (() -> Unit)? = null,
    onFinished: (() -> Unit)? = null
) {
  // There is no observeOn, so callbacks run on an IO thread or on whatever thread the source emits
  // from, and they must not touch views.
  compositeSubscription.add(
      subscribeOn(Schedulers.io())
          .unsubscribeOn(Schedulers.io())
          .subscribe(object : Subscriber<T>() {
            override fun onNext(t: T) = onNext?.invoke(t) ?: Unit
            override fun onCompleted() {
              onCompleted?.invoke()
              onFinished?.invoke()
            }

            override fun onError(throwable: Throwable) {
              Log.e("EXTENSIONS", "subscribeInBackground error: ", throwable)
              onError?.invoke(throwable)
              onFinished?.invoke()
            }
          })
  )
}

/**
 * Same as the composite overload above, but the caller keeps the Subscription and is responsible
 * for cancelling it.
 */
fun <T> Observable<T>.subscribeInBackground(
    onNext: ((T) -> Unit)? = null,
    onError: ((Throwable) -> Unit)? = null,
    onCompleted: (() -> Unit)? = null,
    onFinished: (() -> Unit)? = null
): Subscription {
  return subscribeOn(Schedulers.io())
      .unsubscribeOn(Schedulers.io())
      .subscribe(object : Subscriber<T>() {
        override fun onNext(t: T) = onNext?.invoke(t) ?: Unit
        override fun onCompleted() {
          onCompleted?.invoke()
          onFinished?.invoke()
        }

        override fun onError(throwable: Throwable) {
          Log.e("EXTENSIONS", "subscribeInBackground error: ", throwable)
          onError?.invoke(throwable)
          onFinished?.invoke()
        }
      })
}

/**
 * The Subscription is not returned, so the caller cannot cancel this chain. Errors are only
 * logged.
 */
fun <T> Observable<T>.subscribeInBackground(onNext: Action1<T>) {
  // Passing an error Action1 keeps a failure from surfacing as OnErrorNotImplementedException.
  subscribeOn(Schedulers.io())
      .unsubscribeOn(Schedulers.io())
      .subscribe(onNext, Action1<Throwable> { throwable ->
        Log.e("EXTENSIONS", "subscribeInBackground error: ", throwable)
      })
}

/**
 * Emitted values are discarded; the Observable is run only for its side effects, and errors are
 * logged.
 */
fun <T> Observable<T>.subscribeInBackground() {
  subscribeOn(Schedulers.io())
      .unsubscribeOn(Schedulers.io())
      .subscribe({}, { throwable -> Log.e("EXTENSIONS", "subscribeInBackground error: ", throwable) })
}

/**
 * No scheduler operators are applied, so subscription and callbacks happen on the calling thread
 * or the emitting thread. The inner subscribe call resolves to Observable's member
 * subscribe(Subscriber), not to this extension.
 */
fun <T> Observable<T>.subscribe(
    compositeSubscription: CompositeSubscription,
    onNext: ((T) -> Unit)? = null,
    onError: ((Throwable) -> Unit)? = null,
    onCompleted: (() -> Unit)? = null,
    onFinished: (() -> Unit)? = null
) {
  compositeSubscription.add(
      subscribe(object : Subscriber<T>() {
        override fun onNext(t: T) = onNext?.invoke(t) ?: Unit
        override fun onCompleted() {
          onCompleted?.invoke()
          onFinished?.invoke()
        }

        override fun onError(throwable: Throwable) {
          Log.e("EXTENSIONS", "subscribe error: ", throwable)
          onError?.invoke(throwable)
          onFinished?.invoke()
        }
      })
  )
}

/**
 * The RxJava 2 schedulers are fully qualified because the short names Schedulers and
 * AndroidSchedulers are imported from RxJava 1. subscribeWith returns the given subscriber, which
 * is itself the Disposable.
 */
fun <T> Flowable<T>.subscribeAsync(disposableSubscriber: DisposableSubscriber<T>): Disposable {
  return subscribeOn(io.reactivex.schedulers.Schedulers.io())
      .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
      .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
      .subscribeWith(disposableSubscriber)
}

/**
 * No Disposable is returned, so this subscription ends only when the Flowable completes or errors.
 * This overload has no onFinished callback.
 */
fun <T> Flowable<T>.subscribeAsync(
    onNext: ((T) -> Unit)? = null,
    onError: ((Throwable) -> Unit)? = null,
    onComplete: (() -> Unit)? = null
) {
  subscribeOn(io.reactivex.schedulers.Schedulers.io())
      .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
      .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
      .subscribeWith(object : DisposableSubscriber<T>() {
        override fun onNext(t: T) = onNext?.invoke(t) ?: Unit
        override fun onComplete() {
          onComplete?.invoke()
        }

        // Overriding onError in a DisposableSubscriber means a failure with a null callback is
        // only logged.
        override fun onError(throwable: Throwable) {
          Log.e("EXTENSIONS", "subscribeAsync error: ", throwable)
          onError?.invoke(throwable)
        }
      })
}

fun <T> Flowable<T>.subscribeAsync(disposables: CompositeDisposable, disposableSubscriber: DisposableSubscriber<T>) {
  disposables.add(
      subscribeOn(io.reactivex.schedulers.Schedulers.io())
          .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
          .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
          .subscribeWith(disposableSubscriber)
  )
}

/**
 * onFinished follows either terminal event. Unlike the neighbouring Flowable overloads, errors
 * here are passed to onError without being logged.
 */
fun <T> Flowable<T>.subscribeAsync(
    disposables: CompositeDisposable,
    onNext: ((T) -> Unit)? = null,
    onError: ((Throwable) -> Unit)? = null,
    onComplete: (() -> Unit)? = null,
    onFinished: (() -> Unit)? = null
): Disposable {
  val disposable = subscribeOn(io.reactivex.schedulers.Schedulers.io())
      .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
      .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
      .subscribeWith(object : DisposableSubscriber<T>() {
        override fun onNext(t: T) = onNext?.invoke(t) ?: Unit
        override fun onComplete() {
          onComplete?.invoke()
          onFinished?.invoke()
        }

        override fun onError(throwable: Throwable) {
          onError?.invoke(throwable)
          onFinished?.invoke()
        }
      })
  disposables.add(disposable)
  return disposable
}

/**
 * Both callbacks are required; a Completable has no item to deliver, only completion or an error.
 */
fun Completable.subscribeAsync(
    disposables: CompositeDisposable,
    onComplete: (() -> Unit),
    onError: ((Throwable) -> Unit)
): Disposable {
  val disposable = subscribeOn(io.reactivex.schedulers.Schedulers.io())
      .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
      .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
      .subscribe(
          { onComplete.invoke() },
          { onError.invoke(it) }
      )
  disposables.add(disposable)
  return disposable
}

/**
 * A Single delivers exactly one value or an error, so onSuccess replaces onNext and there is no
 * completion callback.
 */
fun <T> Single<T>.subscribeAsync(
    disposables: CompositeDisposable,
    onSuccess: ((T) -> Unit),
    onError: ((Throwable) -> Unit)
): Disposable {
  val disposable = subscribeOn(io.reactivex.schedulers.Schedulers.io())
      .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
      .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
      .subscribe(
          { onSuccess.invoke(it) },
          { onError.invoke(it) }
      )
  disposables.add(disposable)
  return disposable
}

/**
 * A subject emits on the thread that calls its onNext, so subscribeOn does not move emissions;
 * observeOn still brings them to the main thread. Because only an onNext consumer is given, an
 * error from the subject goes to RxJava's global RxJavaPlugins error handler.
 */
fun <T> PublishSubject<T>.subscribeAsync(
    disposables: CompositeDisposable,
    onNext: (T) -> Unit
): Disposable {
  val disposable = subscribeOn(io.reactivex.schedulers.Schedulers.io())
      .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
      .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
      .subscribe { onNext.invoke(it) }
  disposables.add(disposable)
  return disposable
}

/**
 * Callbacks stay off the main thread, and nothing is returned to cancel the subscription.
 */
fun <T> Flowable<T>.subscribeInBackground(
    onNext: ((T) -> Unit)? = null,
    onError: ((Throwable) -> Unit)? = null,
    onComplete: (() -> Unit)? = null
) {
  subscribeOn(io.reactivex.schedulers.Schedulers.io())
      .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
      .subscribeWith(object : DisposableSubscriber<T>() {
        override fun onNext(t: T) = onNext?.invoke(t) ?: Unit
        override fun onComplete() {
          onComplete?.invoke()
        }

        override fun onError(throwable: Throwable) {
          Log.e("EXTENSIONS", "subscribeInBackground error: ", throwable)
          onError?.invoke(throwable)
        }
      })
}

/**
 * getColumnIndexOrThrow throws IllegalArgumentException for an unknown column name. Inside with,
 * this is the index, and getInt(this) calls Cursor's own getInt(int), not this extension. A NULL
 * cell yields null rather than the 0 the raw getter would give.
 */
fun Cursor.getInt(column: String): Int? = with(getColumnIndexOrThrow(column)) { if (isNull(this)) null else getInt(this) }

fun Cursor.getLong(column: String): Long? = with(getColumnIndexOrThrow(column)) { if (isNull(this)) null else getLong(this) }

fun Cursor.getFloat(column: String): Float? = with(getColumnIndexOrThrow(column)) { if (isNull(this)) null else getFloat(this) }

// A stored value of 0 is treated as "no date"
fun Cursor.getDate(column: String): Date? = with(getColumnIndexOrThrow(column)) {
  if (isNull(this))
    null
  else
    with(getLong(this)) {
      // A raw value of 1000 becomes Date(1000), while 0 becomes null, the same as NULL.
      if (this != 0L) Date(this) else null
    }
}

fun Cursor.getString(column: String): String? = with(getColumnIndexOrThrow(column)) { if (isNull(this)) null else getString(this) }

/**
 * Any nonzero integer counts as true; for example, 2 gives true and 0 gives false.
 */
fun Cursor.getBoolean(column: String): Boolean? = with(getColumnIndexOrThrow(column)) { if (isNull(this)) null else (getInt(this) != 0) }

/**
 * The anonymous TypeToken subclass keeps the full reified type, for example List<String>, which a
 * plain class literal would erase. Null input or malformed JSON yields null, because
 * JsonSyntaxException is a subclass of JsonParseException.
 */
private inline fun <reified T> fromJson(jsonString: String?): T? {
  if (jsonString == null)
    return null
  return try {
    GsonFactory.gson.fromJson<T>(jsonString, object : TypeToken<T>() {}.type)
  } catch (e: JsonParseException) {
    e.printStackTrace()
    null
  }
}

/**
 * Same rules as the String overload, but it parses an already-built JsonElement tree.
 */
private inline fun <reified T> fromJson(jsonElement: JsonElement?): T? {
  if (jsonElement == null)
    return null
  return try {
    GsonFactory.gson.fromJson<T>(jsonElement, object : TypeToken<T>() {}.type)
  } catch (e: JsonParseException) {
    e.printStackTrace()
    null
  }
}

/**
 * Gson serializes by the object's runtime class, so generic type arguments are unknown here; use
 * the overload that takes a Type when they matter.
 */
fun <T> T.toJsonString(): String? {
  return try {
    GsonFactory.gson.toJson(this)
  } catch (e: JsonParseException) {
    e.printStackTrace()
    null
  }
}

/**
 * The explicit Type tells Gson the full generic type, for example a List of a specific element
 * class, for choosing adapters.
 */
fun <T> T.toJsonString(type: Type): String? {
  return try {
    GsonFactory.gson.toJson(this, type)
  } catch (e: JsonParseException) {
    e.printStackTrace()
    null
  }
}

/**
 * It makes a deep copy by serializing and parsing again, so only the fields Gson writes survive;
 * excluded or transient fields come back with their default values.
 */
private inline fun <reified T> T.cloneUsingJson(): T? {
  return with(toJsonString()) {
    try {
      GsonFactory.gson.fromJson<T>(this, object : TypeToken<T>() {}.type)
    } catch (e: JsonParseException) {
      e.printStackTrace()
      null
    }
  }
}

/**
 * The lambda runs only when SingleClickListener calls onSingleClick; which clicks get through is
 * decided in that class. Setting this replaces any click listener the view already had.
 */
fun View.setOnSingleClickListener(l: (View) -> Unit) = setOnClickListener(object : SingleClickListener() {
  override fun onSingleClick(v: View) = l(v)
})

/**
 * It adapts an existing OnClickListener in the same way, so its onClick is reached only through
 * SingleClickListener's filtering.
 */
fun View.setOnSingleClickListener(l: View.OnClickListener) = setOnClickListener(object : SingleClickListener() {
  override fun onSingleClick(v: View) = l.onClick(v)
})

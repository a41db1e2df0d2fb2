package im.grouvi.app.backend

import im.grouvi.app.App

/**
 * An ApiSubscriber that shows its known errors through the application context, for callers
 * without an activity.
 */
abstract class ApiAppSubscriber<T> : ApiSubscriber<T>(App.context)

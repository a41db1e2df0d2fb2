/*
 * Holds an action's key, optional icon resource id and optional text.
 */
package im.grouvi.app.entity

class DynamicAction(var key: String, var iconResId: Int?, var text: String?)

/*
 * Optional integer title and click action, both null by default.
 */
package im.grouvi.app.viewmodels

data class BottomButtonData(val title: Int? = null,
                            val onClick: (() -> Unit)? = null)

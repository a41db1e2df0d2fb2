/*
 * Callback that receives the single text input when a positive button is pressed.
 */
package im.grouvi.app.listeners

interface AlertDialogListener {

    fun onPositiveButtonPressed(singleTextInput: String)
}

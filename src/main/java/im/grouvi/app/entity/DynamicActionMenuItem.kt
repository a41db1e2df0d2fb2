/*
 * Pairs a DynamicAction with the callback to run when it is selected.
 */
package im.grouvi.app.entity

class DynamicActionMenuItem(val action: DynamicAction, val onSelect: () -> Unit)

/*
 * Menu option that adds a checked state and an optional typeface to the action and select callback
 * it overrides.
 */
package im.grouvi.app.entity

import android.graphics.Typeface

class CheckBoxMenuItem(override val action: Action,
                       val isChecked: Boolean,
                       override val onSelect: () -> Unit,
                       val typeface: Typeface? = null) : OptionMenuItem()

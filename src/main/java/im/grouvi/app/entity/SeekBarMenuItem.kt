package im.grouvi.app.entity

/**
 * Class for displaying SeekBar items
 */
class SeekBarMenuItem(
		override val action: Action,
		val minValue: Float, val maxValue: Float, val stepSize: Float, val currentValue: Float,
		val onSelectWithProgress: (Float) -> Unit,
		override val onSelect: (() -> Unit)? = null)
	: OptionMenuItem()

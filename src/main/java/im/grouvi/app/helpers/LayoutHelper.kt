/*
 * Provides display-based helpers: unit conversion between sp, dp and px, screen size lookups,
 * drawable tinting and positioning, truncated text layouts, density bucket and background size
 * choices, substring highlighting and menu icon tinting. All of them read resources or services
 * through App.context. density and screenMinWidth are computed once, when the object is first
 * accessed, while screenWidth and screenHeight query the display again on every read.
 */
package im.grouvi.app.helpers

import android.content.Context
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.support.v4.graphics.drawable.DrawableCompat
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Menu
import android.view.WindowManager
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.Theme

object LayoutHelper {

  /**
   * Read fresh on each access, so it reflects the current orientation, unlike screenMinWidth.
   */
  val screenWidth: Int
    get() {
      val wm = App.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      val display = wm.defaultDisplay
      val size = Point()
      display.getSize(size)
      return size.x
    }

  val screenHeight: Int
    get() {
      val wm = App.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      val display = wm.defaultDisplay
      val size = Point()
      display.getSize(size)
      return size.y
    }

  fun sp(sp: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, App.context.resources.displayMetrics)

  /**
   * Rounds up, so any positive dp yields at least one pixel: 0.1dp at density 2 gives ceil(0.2) =
   * 1, and 1dp at density 1.5 gives 2.
   */
  fun dp(dp: Float): Int {
    if (dp == 0f) return 0
    return Math.ceil((density * dp).toDouble()).toInt()
  }

  /**
   * Inverse of dp, also rounded up: 3px at density 2 gives ceil(1.5) = 2, so dp and revertDp do
   * not always round-trip exactly.
   */
  fun revertDp(dp: Int): Int {
    if (dp == 0) return 0
    return Math.ceil((dp / density).toDouble()).toInt()
  }

  /**
   * Uses densityDpi relative to 160 with no rounding: 320px at 320dpi gives 160.
   */
  fun pxToDp(px: Float): Float = px / (App.context.resources.displayMetrics.densityDpi / 160f)

  /**
   * Captured once at init; since it is a var, reassigning it changes the results of dp and
   * revertDp.
   */
  var density: Float = App.context.resources.displayMetrics.density

  var screenMinWidth: Int = 0

  /**
   * Stores the shorter display side, so the value is the same whichever orientation the device had
   * at init time.
   */
  init {

    val wm = App.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = wm.defaultDisplay
    val size = Point()
    display.getSize(size)

    screenMinWidth = Math.min(size.x, size.y)
  }

  /**
   * Returns null when the lookup for resourceDraw yields null; otherwise the wrapped icon is
   * tinted and given its intrinsic bounds, ready to draw.
   */
  fun getTintedDrawable(resourceDraw: Int, color: Int): Drawable? {
    val resIcon = App.d(resourceDraw)
    val icon = if (resIcon != null) DrawableCompat.wrap(resIcon) else null
    // Mutating first keeps the tint from leaking into other drawables that share this resource's
    // state.
    icon?.mutate()
    icon?.let { DrawableCompat.setTint(it, App.c(color)) }
    icon?.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
    return icon
  }

  fun setDrawableBounds(draw: Drawable, x: Int, y: Int) {
    draw.setBounds(x, y, x + draw.intrinsicWidth, y + draw.intrinsicHeight)
  }

  /**
   * Halves with integer division, so a 5px-wide drawable gets bounds 4px wide around x.
   */
  fun setDrawableBoundsCenter(draw: Drawable, x: Int, y: Int) {
    val newX = draw.intrinsicWidth / 2
    val newY = draw.intrinsicHeight / 2
    draw.setBounds(x - newX, y - newY, x + newX, y + newY)
  }

  fun dimenToPx(res: Int): Int = App.context.resources.getDimensionPixelSize(res)

  /**
   * One line is ellipsized directly to maxWidth. For more lines, the full text is laid out and
   * returned as is when it fits. Otherwise it is cut at a character offset on the last allowed
   * line and relaid out with a trailing ellipsis.
   */
  fun generateStaticLayout(initialText: CharSequence?, paint: TextPaint, maxWidth: Int, maxLines: Int): StaticLayout {
    val text = initialText ?: ""
    if (maxLines == 1) {
      val finalText = TextUtils.ellipsize(text, paint, maxWidth.toFloat(), TextUtils.TruncateAt.END)
      return StaticLayout(finalText, 0, finalText.length, paint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, Theme.ONE_DP_IN_FLOAT, false)
    }
    val staticLayout = StaticLayout(text, paint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, Theme.ONE_DP_IN_FLOAT, false)
    val n = maxLines - 1
    if (staticLayout.lineCount <= maxLines) return staticLayout
    val start: Int
    val lineLeft = staticLayout.getLineLeft(n)
    // A line starting at x = 0 takes the offset at its right edge; otherwise the offset at its
    // left edge is used.
    start = if (lineLeft == 0.0f) {
      staticLayout.getOffsetForHorizontal(n, staticLayout.getLineWidth(n))
    } else {
      staticLayout.getOffsetForHorizontal(n, lineLeft)
    }
    // leave room for the ellipsis at the end of the last visible line
    val off = 3
    // Drops off plus the ellipsis length before the offset: start = 50 keeps 46 characters, then
    // appends "…"; the cut is clamped at 0.
    val substr = SpannableStringBuilder(text.subSequence(0, Math.max(0, start - off - "…".length)))
    substr.append("…")
    return StaticLayout(substr, paint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, Theme.ONE_DP_IN_FLOAT, false)
  }

  /**
   * Density 1.0 maps to mdpi, exactly 1.5 to hdpi, 1.75 to xhdpi, 2.625 to xxhdpi, and 3.5 to
   * xxxhdpi.
   */
  fun getDpiSuffix(metrics: DisplayMetrics): String {
    val density = metrics.density
    return when {
      density < 1.5f -> "mdpi" // 160
      density == 1.5f -> "hdpi" // 240
      density > 1.5f && density <= 2f -> "xhdpi" // 320
      density > 2f && density <= 3f -> "xxhdpi" // 480
      else -> "xxxhdpi" // 640
    }
  }

  /**
   * Any suffix not listed falls back to the hdpi size.
   */
  fun getBgSizeForDpi(dpiSuffix: String): Size = when (dpiSuffix) {
    "mdpi" -> Size(360, 640)
    "hdpi" -> Size(540, 960)
    "xhdpi" -> Size(720, 1280)
    "xxhdpi" -> Size(1080, 1920)
    "xxxhdpi" -> Size(1440, 2560)
    "lpdi" -> Size(180, 320)
    else -> Size(540, 960) // hdpi
  }

  /**
   * Matching ignores case and colors only the first occurrence. Offsets come from text, so text
   * must mirror the spannable's contents. The inclusive span also colors text later inserted at
   * either edge.
   */
  fun getHighlightedSpannable(text: String, spannable: Spannable? = null, highlightText: String? = null): Spannable {
    val preparedSpannable = spannable ?: SpannableString(text)
    if (highlightText != null) {
      val highlightStart = text.toLowerCase().indexOf(highlightText.toLowerCase())
      val highlightEnd = highlightStart + highlightText.length
      if (highlightStart >= 0) preparedSpannable.setSpan(
          ForegroundColorSpan(App.c(R.color.blue)), highlightStart, highlightEnd,
          Spannable.SPAN_INCLUSIVE_INCLUSIVE)
    }
    return preparedSpannable
  }

  /**
   * Passes the spannable's own string, so the offsets match its contents.
   */
  fun getHighlightedSpannable(spannable: Spannable, highlightText: String? = null): Spannable =
      getHighlightedSpannable(spannable.toString(), spannable, highlightText)

  fun tintMenuIcons(menu: Menu) {
    for (i in 0 until menu.size()) {
      val menuItem = menu.getItem(i)
      val menuItemIcon = menuItem.icon
      if (menuItemIcon != null) {
        // Mutated before the filter so other users of the same icon keep their color; SRC_ATOP
        // keeps the icon's alpha shape.
        menuItemIcon.mutate()
        menuItemIcon.setColorFilter(App.c(R.color.dark_grey), PorterDuff.Mode.SRC_ATOP)
      }
    }
  }
}

/*
 * Shows a radial pop-up menu of up to four round action buttons fanned around the point where a
 * press began, and picks the action under the finger as it drags. The host first sets the press
 * point with setLastPressedPoint. bind then lays the buttons on an arc turned away from screen
 * edges and creates the springs. The touch listener sends MOVE events to processAction for
 * highlighting, and sends an UP event to processAction and then dismiss. Rebound springs drive
 * every movement, scale and fade, and dismiss runs the chosen item's onSelect after a short delay
 * on the UI thread.
 */
package im.grouvi.app.ui.extensions

import android.app.Activity
import android.content.Context
import android.os.Build
import android.support.v7.app.AppCompatActivity
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.facebook.rebound.SimpleSpringListener
import com.facebook.rebound.Spring
import com.facebook.rebound.SpringConfig
import com.facebook.rebound.SpringSystem
import im.grouvi.app.R
import im.grouvi.app.Theme
import im.grouvi.app.entity.Action
import im.grouvi.app.entity.ActionMenuItem
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.ui.activities.AppActivity
import im.grouvi.app.ui.fragments.BottomContextMenuFragmentNew
import java.util.Timer
import java.util.TimerTask

/**
 * Touch points arrive as raw screen values. Both centerY and the y used in processAction subtract
 * statusBarHeight, so hit tests compare points in the same frame.
 */
class RadialActionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val TAG = "PopupView"

    /**
     * Invoked by dismissPopupWindow so the host can close whatever holds this view; when null,
     * dismissing only hides the view.
     */
    private var windowDelegate: (() -> Unit)? = null

    /**
     * Replaced in init by the display's pixel size; getStartAngle compares centerX against
     * deviceWidth.
     */
    private var deviceHeight = 480
    private var deviceWidth = 320

    private val springSystem = SpringSystem.create()

    private var angle: Int = 0
    private lateinit var centerSpringX: Spring
    private lateinit var centerSpringY: Spring
    private lateinit var centerSpringAlpha: Spring
    private lateinit var text: TextView
    private lateinit var button1: ImageView
    private lateinit var button2: ImageView
    private lateinit var button3: ImageView
    private lateinit var center: View
    private lateinit var more: ImageView

    /**
     * Raw screen point of the press that opened the menu; bind reads it, so setLastPressedPoint
     * must be called first.
     */
    private var lastPressedX: Float = 0.toFloat()
    private var lastPressedY: Float = 0.toFloat()

    /**
     * Menu center in this view's coordinates: x is the raw x, and y is the raw y minus
     * statusBarHeight.
     */
    private var centerX = 0
    private var centerY = 0

    val activity = context as AppActivity

    /**
     * Rebuilt on every bind in reverse slot order, so index 0 sits at the start angle.
     */
    private val buttons = ArrayList<RadialButton>()
    private val items = ArrayList<ActionMenuItem>()

    /**
     * Set only when an UP lands on a button; the delayed part of dismiss invokes its onSelect
     * after hiding the view.
     */
    var selectedItem: ActionMenuItem? = null

    private var statusBarHeight = 0;

    init {
        val DM = DisplayMetrics()
        val wm = (context as Activity).windowManager
        wm.defaultDisplay.getMetrics(DM)
        deviceHeight = DM.heightPixels
        deviceWidth = DM.widthPixels

        // Below API 22 the offset stays 0, so raw y is used unchanged.
        if (Build.VERSION.SDK_INT >= 22) statusBarHeight = Theme.STATUS_BAR_HEIGHT

        // Returns true in every case, so all events are consumed whether or not the menu is
        // showing. On UP, processAction records the selection before dismiss starts, so
        // selectedItem is already set when the delayed callback reads it. A synthetic CANCEL is
        // then passed to this view's own onTouchEvent.
        setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (isShowing) {
                    if (event.action == MotionEvent.ACTION_UP) {
                        processAction(event.rawX.toInt(), event.rawY.toInt(), event.action)
                        dismiss()
                        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0))
                        return true
                    } else if (isShowing && event.action == MotionEvent.ACTION_MOVE) {
                        processAction(event.rawX.toInt(), event.rawY.toInt(), event.action)
                    }
                }

                return true
            }
        })
    }

    private val isShowing: Boolean
        get() {
            return visibility == View.VISIBLE
        }

    fun setWindowDelegate(windowDelegate: () -> Unit) {
        this.windowDelegate = windowDelegate
    }

    /**
     * Fades the center dot and every button, restores the plain background and pulls the buttons
     * in to 60% of their offset. After 150 ms it calls the window delegate, hides the view and
     * runs the selected action. The delay lets the springs play out; the Timer is cancelled after
     * its single run, and the view work is posted to the UI thread. bind must have run first,
     * since centerSpringAlpha is lateinit.
     */
    fun dismiss() {
        this.centerSpringAlpha.endValue = 0.0
        for (button in buttons) {
            button.buttonView.setBackgroundResource(R.drawable.radial_button_bg)
            button.alpha.endValue = 0.0
            button.translate.endValue = 60.0
        }

        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        dismissPopupWindow()

                        visibility = View.GONE

                        selectedItem?.onSelect?.invoke()
                    }
                })
            }
        }, 150)
    }

    fun setLastPressedPoint(rawX: Float, rawY: Float) {
        this.lastPressedX = rawX
        this.lastPressedY = rawY
    }

    internal fun dismissPopupWindow() {
        windowDelegate?.invoke()
    }

    /* Inflate views */
    override fun onFinishInflate() {
        super.onFinishInflate()

        text = findViewById(R.id.radial_menu_text)
        button1 = findViewById(R.id.first_button)
        button2 = findViewById(R.id.second_button)
        button3 = findViewById(R.id.third_button)
        more = findViewById(kg.jia.R.id.more_button)
        center = findViewById(R.id.center)
    }

    /**
     * The three visible slots hold items 0 to 2, so the sheet receives the rest; with 6 items it
     * shows items 3, 4 and 5.
     */
    private fun showMoreActionsPicker() {
        showBottomSheetActionsMenu(items.subList(BUTTONS_COUNT - 1, items.size))
    }

    private fun showBottomSheetActionsMenu(items: List<ActionMenuItem>) {
        BottomContextMenuFragmentNew.show(activity as AppCompatActivity, items)
    }

    /**
     * Resets the selection, copies the items, and lays out the menu around the last pressed point.
     * It then runs processAction once at that point so the first frame already reflects the finger
     * position. The views found in onFinishInflate must exist before this call.
     */
    fun bind(items: List<ActionMenuItem>) {
        selectedItem = null
        this.items.clear()
        this.items.addAll(items)

        this.measure(0, 0)

        this.centerX = this.lastPressedX.toInt()
        this.centerY = (this.lastPressedY - this.statusBarHeight).toInt()

        this.initButtons()
        this.processAction(lastPressedX.toInt(), lastPressedY.toInt(), 0)
    }

    /**
     * Hides all slot views, then fills buttons. With more than BUTTONS_COUNT items, the first
     * three get slots and the fourth becomes a More button. Otherwise each item takes slot i, and
     * a fourth item uses the more view itself.
     */
    private fun initButtons() {
        buttons.clear()

        (0..8).forEach { i -> getButtonView(i)!!.visibility = View.GONE }

        if (items.size > BUTTONS_COUNT) {
            for (i in 0 until BUTTONS_COUNT - 1) {
                buttons.add(RadialButton(getButtonView(i)!!, items[i], springSystem))
            }
            buttons.add(
                RadialButton(
                    more,
                    ActionMenuItem(Action.More) { showMoreActionsPicker() },
                    springSystem
                )
            )
        } else {
            var i = 0
            val size = items.size
            while (i < size) {
                buttons.add(RadialButton(getButtonView(i)!!, items[i], springSystem))
                i++
            }
        }

        // Reversed so the last item lies at the start angle and each following one sits 35 degrees
        // further counter-clockwise.
        buttons.reverse()

        val buttonSize = LayoutHelper.dp(BUTTON_SIZE_DP.toFloat())

        val radius = LayoutHelper.dp(MENU_RADIUS_DP.toFloat())

        val angle = getStartAngle(radius, buttonSize)

        // Every button is placed at the center through margins and reaches its arc point only by
        // translation, so the translate spring can move it between center and arc. The y offset is
        // negated because screen y grows downward. setPosition stores the arc point that
        // processAction hit-tests against.
        for (button in buttons) {
            val a = Math.toRadians(
                (angle + buttons.indexOf(button) * ANGLE_BETWEEN_BUTTONS).toDouble()
            )
            val tx = (radius * Math.cos(a)).toInt()
            val ty = (-radius * Math.sin(a)).toInt()
            button.buttonView.setImageResource(button.item.action.iconResId)
            button.buttonView.visibility = View.VISIBLE
            val iconPadding = LayoutHelper.dp(10f)

            button.buttonView.setPadding(
                iconPadding,
                iconPadding,
                iconPadding,
                iconPadding
            )
            button.buttonView.layoutParams = makeLayoutParamsWithCoords(
                centerX - buttonSize / 2,
                centerY - buttonSize / 2,
                buttonSize
            )
            button.setTranslation(tx, ty)
            button.setPosition(
                (centerX + tx).toDouble(),
                (centerY + ty).toDouble(),
                (buttonSize / 2).toDouble()
            )
        }

        // The label goes at the middle of the fan, one button size beyond the arc; with four
        // buttons that is the start angle plus 3 * 35 / 2.0 = 52.5 degrees.
        val textAngle =
            Math.toRadians(angle + (buttons.size - 1) * ANGLE_BETWEEN_BUTTONS / 2.0)
        val textTx = centerX + ((radius + buttonSize) * Math.cos(textAngle)).toInt()
        val textTy = centerY - ((radius + buttonSize) * Math.sin(textAngle)).toInt()
        // Shifts the label so it hangs away from the fan. At textAngle π/2 (straight up), dTx is
        // half of TEXT_WIDTH, which centers it, and dTy is the full TEXT_HEIGHT, which lifts it
        // above the point.
        val dTx =
            ((if (textAngle > Math.PI) Math.abs(2 * Math.PI - textAngle) else textAngle) / Math.PI * TEXT_WIDTH).toInt()
        val dTy =
            (((if (textAngle + Math.PI / 2 > Math.PI) Math.abs(3 * Math.PI / 2 - textAngle) else textAngle + Math.PI / 2) / Math.PI * TEXT_HEIGHT).toInt())

        text.layoutParams = makeLayoutParamsWithCoords(textTx - dTx, textTy - dTy, ViewGroup.LayoutParams.WRAP_CONTENT)

        center.layoutParams = makeLayoutParamsWithCoords(this.centerX - buttonSize / 2, centerY - buttonSize / 2, buttonSize)
        // The center dot follows the finger through these two springs, which processAction drives;
        // the alpha spring fades and scales it in toward 1.
        centerSpringX = springSystem.createSpring()
        centerSpringX.springConfig = SpringConfig(300.0, 6.0)
        centerSpringX.addListener(object : SimpleSpringListener() {
            override fun onSpringUpdate(spring: Spring) {
                center.translationX = spring.currentValue.toFloat()
            }
        })
        centerSpringY = springSystem.createSpring()
        centerSpringY.springConfig = SpringConfig(300.0, 6.0)
        centerSpringY.addListener(object : SimpleSpringListener() {
            override fun onSpringUpdate(spring: Spring) {
                center.translationY = spring.currentValue.toFloat()
            }
        })
        centerSpringAlpha = springSystem.createSpring()
        centerSpringAlpha.springConfig = SpringConfig(600.0, 30.0)
        centerSpringAlpha.addListener(object : SimpleSpringListener() {
            override fun onSpringUpdate(spring: Spring) {
                center.alpha = spring.currentValue.toFloat()
                center.scaleX = spring.currentValue.toFloat()
                center.scaleY = spring.currentValue.toFloat()
            }
        })
        centerSpringAlpha.endValue = 1.0
    }

    /**
     * Positions 0, 1 and 2 give the three slot views; any other position gives the more view.
     */
    private fun getButtonView(position: Int) : ImageView? =
        if (position == 0) button1 else {
            if (position == 1) button2 else {
                if (position == 2) button3 else more
            }
        }

    /**
     * Chooses the first button's angle in degrees. add starts at 80 plus 15 per unused slot, for
     * example 110 with two buttons. It grows by up to 30 as centerX passes deviceWidth minus
     * LayoutHelper.dp(50f), provided there is room above. ex is taken from the acos of the
     * center's distance from the left margin over the radius, less add2. Near the top the fan
     * turns further: by 200 near the top-left corner, otherwise by 80.
     */
    private fun getStartAngle(radialRadius: Int, buttonSize: Int): Int {
        var add = FIRST_BUTTON_ANGLE + (BUTTONS_COUNT - buttons.size) * 15

        if (centerX + LayoutHelper.dp(50f) > deviceWidth && centerY > radialRadius + buttonSize / 2) {
            add += 30 * (centerX + LayoutHelper.dp(50f) - deviceWidth) / LayoutHelper.dp(50f)
        }

        // With four buttons and add at 80: 180 - 105 - 80 = -5.
        val add2 = 180 - ANGLE_BETWEEN_BUTTONS * (buttons.size - 1) - add
        val r = LayoutHelper.dp(LEFT_MARGIN_DP.toFloat())
        val newDX = centerX - buttonSize / 2.0 - r
        val x = Math.acos(newDX / radialRadius)
        val ex = Math.toDegrees(x - Math.toRadians(add2.toDouble())).toInt()

        return if (centerY < radialRadius + buttonSize / 2 + TEXT_HEIGHT) {
            if (centerX < radialRadius + buttonSize / 2) {
                add + 200
            } else {
                add + 80 - ex
            }

        } else add - ex
    }

    /**
     * Finds the button nearest the finger and moves the center dot. When the nearest button is
     * within 1.4 button sizes, it is highlighted and its label is shown, and on UP it is stored as
     * selectedItem.
     */
    fun processAction(lastX: Int, lastY: Int, action: Int) {
        val lastY = lastY - statusBarHeight
        val buttonSize = LayoutHelper.dp(BUTTON_SIZE_DP.toFloat())
        // 20000 is a starting bound; the smallest distance found and its index win.
        var tempR = 20000
        var tempNum = 0
        for (button in buttons) {
            val r = button.calcDistance(lastX.toFloat(), lastY.toFloat())
            if (tempR > r) {
                tempR = r
                tempNum = buttons.indexOf(button)
            }
        }
        try {
            angle = Math.atan(((centerY - lastY) / (centerX - lastX)).toDouble()).toInt()
        } catch (ex: ArithmeticException) {
            angle = 0
        }

        val rx = centerX - lastX
        val ry = centerY - lastY
        var r = Math.sqrt(sqr(rx.toDouble()) + sqr(ry.toDouble())).toFloat()
        // Within LayoutHelper.dp(50f) of the center, the dot trails the finger by its offset;
        // farther out it springs back to center.
        if (r < LayoutHelper.dp(50f)) {
            centerSpringX.endValue = (lastX - centerX).toDouble()
            centerSpringY.endValue = (lastY - centerY).toDouble()
        } else {
            centerSpringX.endValue = 0.0
            centerSpringY.endValue = 0.0
        }

        val selected = tempR < buttonSize * 1.4

        val sr = LayoutHelper.dp(MENU_RADIUS_DP.toFloat()).toFloat()
        for (button in buttons) {
            val buttons = button.buttonView
            if (selected && buttons === this.buttons[tempNum].buttonView) {
                button.buttonView.setBackgroundResource(R.drawable.radial_button_hl_bg)
                // The highlighted button grows and moves outward with distance. With r equal to
                // the menu radius, scale is 1.2 and translate is 116, which is 116% of its arc
                // offset.
                button.scale.endValue = (1 + r / (sr * 5)).toDouble()
                button.translate.endValue = 100 + (r / (sr * 5)) * 80.0
            } else {
                button.buttonView.setBackgroundResource(R.drawable.radial_button_bg)
                button.scale.endValue = 1.0
                button.translate.endValue = 100.0
            }
        }

        if (selected) {
            text.visibility = View.VISIBLE
            // The label rises as the finger moves away, by 20 for each menu radius of distance.
            text.translationY = -r / sr * 20
            val button = buttons[tempNum]
            text.text = button.item.action.getText()
        } else {
            text.visibility = View.GONE
        }

        if (selected && action == MotionEvent.ACTION_UP) {
            selectedItem = buttons[tempNum].item
        }
    }

    /**
     * Places a child by its top-left margins inside this FrameLayout with square size-by-size
     * bounds; passing WRAP_CONTENT makes both sides wrap.
     */
    private fun makeLayoutParamsWithCoords(
        x: Int,
        y: Int,
        size: Int
    ): ViewGroup.LayoutParams {
        val layoutParams = FrameLayout.LayoutParams(size, size)
        layoutParams.setMargins(x, y, 0, 0)
        return layoutParams
    }

    private fun onButtonClick(item: ActionMenuItem) {

    }


    private fun sqr(v: Double): Double {
        return v * v
    }

    /**
     * Binds one slot view to an item and owns its scale, translate and alpha springs, all created
     * on the menu's shared spring system.
     */
    inner class RadialButton(
        var buttonView: ImageView,
        var item: ActionMenuItem,
        springSystem: SpringSystem
    ) {
        /**
         * Full arc offset from the center; a translate value of 100 applies it fully, and 0 leaves
         * the view at center.
         */
        internal var dX = 0
        internal var dY = 0
        var r = 0.0
        /**
         * Arc point in menu coordinates, set by setPosition and read by calcDistance; r is stored
         * beside it.
         */
        var x = 0.0
        var y = 0.0

        val scale: Spring
        val translate: Spring
        val alpha: Spring

        init {
            scale = createScaleSpring(springSystem)
            translate = createTranslateSpring(springSystem)
            alpha = createAlphaSpring(springSystem)
        }

        private fun createTranslateSpring(springSystem: SpringSystem): Spring {
            val spring = springSystem.createSpring()
            spring.springConfig = SpringConfig(1200.0, 60.0)
            spring.addListener(object : SimpleSpringListener() {
                override fun onSpringUpdate(spring: Spring) {
                    val value = spring.currentValue.toFloat()
                    buttonView.translationX = dX.toFloat() * (value / 100.0f)
                    buttonView.translationY = dY.toFloat() * (value / 100.0f)

                }
            })
            // Starting at 0 and aiming for 100 makes a new button fly out from the center.
            spring.currentValue = 0.0
            spring.endValue = 100.0
            return spring
        }

        private fun createScaleSpring(springSystem: SpringSystem): Spring {
            val spring = springSystem.createSpring()
            spring.springConfig = SpringConfig(600.0, 30.0)
            spring.addListener(object : SimpleSpringListener() {
                override fun onSpringUpdate(spring: Spring) {
                    buttonView.scaleX = spring.currentValue.toFloat()
                    buttonView.scaleY = spring.currentValue.toFloat()
                }
            })
            spring.currentValue = 1.0
            spring.endValue = 1.0
            return spring
        }

        private fun createAlphaSpring(springSystem: SpringSystem): Spring {
            val spring = springSystem.createSpring()
            spring.springConfig = SpringConfig(600.0, 30.0)
            spring.addListener(object : SimpleSpringListener() {
                override fun onSpringUpdate(spring: Spring) {
                    buttonView.alpha = spring.currentValue.toFloat()
                }
            })
            spring.currentValue = 1.0
            spring.endValue = 1.0
            return spring
        }

        fun setPosition(x: Double, y: Double, r: Double) {
            this.x = x
            this.y = y
            this.r = r
        }

        /**
         * Euclidean distance to the stored arc point, truncated to Int.
         */
        fun calcDistance(currentX: Float, currentY: Float): Int {
            return Math.sqrt(sqr(x - currentX) + sqr(y - currentY)).toInt()
        }

        fun setTranslation(dX: Int, dY: Int) {
            this.dX = dX
            this.dY = dY
        }
    }

    /**
     * BUTTONS_COUNT is the number of slots, and the angles are in degrees.
     */
    companion object {
        private val TEXT_WIDTH = LayoutHelper.dp(100f)
        private val TEXT_HEIGHT = LayoutHelper.dp(30f)
        private val FIRST_BUTTON_ANGLE = 80
        private val ANGLE_BETWEEN_BUTTONS = 35
        private val MENU_RADIUS_DP = 86
        private val BUTTON_SIZE_DP = 44
        private val LEFT_MARGIN_DP = 50
        private val BUTTONS_COUNT = 4
    }
}

/*
 * Draws one calendar day as centered text showing the day of month, with a thin gray border and,
 * when its date equals a freshly built Date(), an inner red frame. Presses fade the background to
 * a darker shade and fade it back on release, cancel or drag-out. The resting color lives in
 * viewColor, while the animations write straight to the view, so the stored color is never
 * overwritten.
 */
package ru.zaltanix.lectionary.view

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent

import androidx.appcompat.widget.AppCompatTextView

import ru.zaltanix.lectionary.R
import ru.zaltanix.lectionary.util.IconUtil
import ru.calnovan.Date

class CalendarViewCell(context: Context) : AppCompatTextView(context) {

    /**
     * onTouch fires on press, and onClicked fires on release only if the finger never left the
     * cell.
     */
    var onClicked: ((Date) -> Unit)? = null
    var onTouch: ((Date) -> Unit)? = null

    var date: Date? = null
        set(value) {
            // An equal date skips resetting the text and the today flag.
            if (field == value) {
                return
            }
            field = value
            // A null date leaves the cell blank.
            text = value?.dayOfMonth()?.toString()
            isToday = value != null && value == Date()
        }
    /**
     * Calls super directly, because this class's own setBackgroundColor routes back into this
     * setter.
     */
    private var viewColor: Int = Color.WHITE
        set(value) {
            if (field != value) {
                field = value
                super.setBackgroundColor(field)
            }
        }
    /**
     * Set on ACTION_DOWN and cleared by up, cancel or leaving the bounds; it gates both onClicked
     * and the restoring fade.
     */
    private var activeTouch = false
    private var isToday = false

    init {
        // The shared border paint doubles as the software layer's paint.
        setLayerType(LAYER_TYPE_SOFTWARE, borderPaint)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        textAlignment = TEXT_ALIGNMENT_CENTER
        gravity = Gravity.CENTER
    }

    /**
     * Stores the base color and applies it only when it changes.
     */
    override fun setBackgroundColor(color: Int) {
        viewColor = color
    }

    fun setForegroundColor(color: Int) {
        setTextColor(color)
    }

    override fun onTouchEvent(event: MotionEvent?) : Boolean {
        when(event?.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                activeTouch = true
                date?.let { onTouch?.invoke(it) }
                // Fades from the base color to the shade IconUtil.darkerColor returns.
                animateToColor(viewColor, IconUtil.darkerColor(viewColor))
            }
            MotionEvent.ACTION_UP -> {
                if (activeTouch) {
                    activeTouch = false
                    date?.let { onClicked?.invoke(it) }
                    animateToColor(IconUtil.darkerColor(viewColor), viewColor)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (activeTouch) {
                    val width = this.width
                    val height = this.height
                    val x = event.x.toInt()
                    val y = event.y.toInt()

                    // With a width of 100, x = 101 ends the touch, but x = 100 still counts as
                    // inside because the comparison is strict.
                    if (x < 0 || x > width || y < 0 || y > height) {
                        activeTouch = false
                        animateToColor(IconUtil.darkerColor(viewColor), viewColor)
                    }
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                if (activeTouch) {
                    activeTouch = false
                    animateToColor(IconUtil.darkerColor(viewColor), viewColor)
                }
            }
        }
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Subtracting 1 keeps the right and bottom strokes inside the canvas.
        canvas.drawRect(0f,0f,canvas.width.toFloat()-1f, canvas.height.toFloat()-1f, borderPaint)
        if (isToday) {
            // The 4 px inset puts the today frame inside the gray border.
            canvas.drawRect(4f,4f,canvas.width.toFloat()-4f, canvas.height.toFloat()-4f, todayPaint)
        }
    }

    private fun animateToColor(colorFrom: Int, colorTo: Int) {
        val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colorFrom, colorTo)
        colorAnimation.duration = resources.getInteger(R.integer.animation_duration).toLong()
        // Writing through super leaves viewColor as the resting color the release fade returns to.
        colorAnimation.addUpdateListener { animator -> super.setBackgroundColor(animator.animatedValue as Int) }
        colorAnimation.start()
    }

    /**
     * Both paints are shared by every cell.
     */
    companion object {
        private val borderPaint = Paint().apply {
            style = Paint.Style.STROKE
            color = Color.LTGRAY
            strokeWidth = 2f
            setShadowLayer(1f, 1f, 1f, Color.GRAY)
        }
        private val todayPaint = Paint().apply {
            style = Paint.Style.STROKE
            color = Color.RED
            strokeWidth = 3f
        }
    }
}

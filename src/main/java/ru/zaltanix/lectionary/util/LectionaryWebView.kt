/*
 * WebView that turns long horizontal flings into navigation. Each touch event goes to a gesture
 * detector, which calls onFling. A mostly horizontal fling longer than a third of the screen width
 * moves the RootViewModel to the next item when it goes left and to the previous item when it goes
 * right. The other gesture callbacks do nothing.
 */
package ru.zaltanix.lectionary.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.webkit.WebView
import androidx.core.view.GestureDetectorCompat
import ru.zaltanix.lectionary.viewmodel.RootViewModel

class LectionaryWebView : WebView, GestureDetector.OnGestureListener {
    private val gestureDetector: GestureDetectorCompat
    private val screenWidth: Int

    companion object {
        /**
         * Only on API 21–22 is the context replaced, by one created from a default Configuration;
         * on other versions the context is returned unchanged.
         */
        fun getFixedContext(context: Context): Context {
            // On Android 5.x the WebView gets a context with a default configuration
            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return context.createConfigurationContext(Configuration())
            }
            return context
        }
    }

    constructor(context: Context) : super(getFixedContext(context)) {
        this.gestureDetector = GestureDetectorCompat(getFixedContext(this.context), this)
        // The width comes from the system display metrics, so it is the whole screen's width, not
        // the view's.
        this.screenWidth = Resources.getSystem().displayMetrics.widthPixels
    }

    constructor(context: Context, attrs: AttributeSet) : super(getFixedContext(context), attrs) {
        this.gestureDetector = GestureDetectorCompat(getFixedContext(this.context), this)
        this.screenWidth = Resources.getSystem().displayMetrics.widthPixels
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(getFixedContext(context), attrs, defStyleAttr) {
        this.gestureDetector = GestureDetectorCompat(getFixedContext(this.context), this)
        this.screenWidth = Resources.getSystem().displayMetrics.widthPixels
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(getFixedContext(context), attrs, defStyleAttr, defStyleRes) {
        this.gestureDetector = GestureDetectorCompat(getFixedContext(this.context), this)
        this.screenWidth = Resources.getSystem().displayMetrics.widthPixels
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Because the callbacks here return false, the detector normally reports the event as not
        // consumed, and the WebView still scrolls and handles links.
        if (gestureDetector.onTouchEvent(event)) {
            return true
        }
        return super.onTouchEvent(event)
    }

    override fun onDown(e: MotionEvent): Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent) {
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    override fun onLongPress(e: MotionEvent) {
    }

    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        val dx = e2.x - e1.x
        val dy = e2.y - e1.y
        // The horizontal distance must exceed three times the vertical distance and also a third
        // of the screen width, using integer division. With a 1080-pixel screen, a fling needs
        // more than 360 pixels across, and at dx = 400 it must stay under about 133 pixels
        // vertically.
        if (Math.abs(dx) > 3*Math.abs(dy) && Math.abs(dx) > screenWidth/3) {
            val model = RootViewModel[context]
            if (dx < 0f) { // left
                model.next()
            } else { // right
                model.previous()
            }
        }
        // Returning false passes the fling on to the WebView as well.
        return false
    }
}

/*
 * Static helpers for drawables and colors: tinting a drawable, loading vector drawables on old and
 * new Android versions, and darkening a color.
 */
package ru.zaltanix.lectionary.util

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

class IconUtil {
    companion object {
        fun tintDrawable(id: Int, tint: Int, context: Context): Drawable {
            val res = context.resources
            val drawable = ResourcesCompat.getDrawable(res, id, null)!!
            // Wrapping lets DrawableCompat apply the tint on API levels without native tint
            // support. The !! above throws if no drawable is returned.
            val wrapped: Drawable = DrawableCompat.wrap(drawable)
            DrawableCompat.setTint(wrapped, tint)
            return wrapped
        }

        fun vectorDrawable(ctx: Context, id: Int): Drawable? {
            // Before Lollipop the platform cannot inflate vector drawables, so the support-library
            // loader is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return VectorDrawableCompat.create(ctx.resources,id,ctx.theme)
            } else {
                return ContextCompat.getDrawable(ctx, id)
            }
        }

        fun darkerColor(color: Int): Int {
            val hsv = FloatArray(3)
            Color.colorToHSV(color, hsv)
            // Scales the HSV value, or brightness, to 80% and keeps hue and saturation, so a value
            // of 1.0 becomes 0.8.
            hsv[2] = hsv[2] * 0.8f
            return Color.HSVToColor(hsv)
        }
    }
}

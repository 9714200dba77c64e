/*
 * Loads six slide and fade view animations from resources once, when the class is built with a
 * context, so callers can reuse the same Animation objects instead of loading them each time.
 */
package ru.zaltanix.lectionary.util

import android.content.Context
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import ru.zaltanix.lectionary.R

class Animations(context: Context) {
    val slideInLeft: Animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left)
    val slideInRight: Animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
    val slideOutLeft: Animation = AnimationUtils.loadAnimation(context, R.anim.slide_out_left)
    val slideOutRight: Animation = AnimationUtils.loadAnimation(context, R.anim.slide_out_right)
    val fadeIn: Animation = AnimationUtils.loadAnimation(context, R.anim.fade_in)
    val fadeOut: Animation = AnimationUtils.loadAnimation(context, R.anim.fade_out)
}

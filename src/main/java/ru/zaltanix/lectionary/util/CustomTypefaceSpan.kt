/*
 * Text span that applies a given Typeface object to the paint both when text is measured and when
 * it is drawn, rather than looking up a font family by name.
 */
package ru.zaltanix.lectionary.util

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

class CustomTypefaceSpan(
	private val typeFace: Typeface
) : TypefaceSpan("") {
	override fun updateDrawState(paint: TextPaint) {
		applyFont(paint)
	}

	override fun updateMeasureState(paint: TextPaint) {
		applyFont(paint)
	}

	private fun applyFont(paint: TextPaint) {
		paint.typeface = typeFace
	}
}

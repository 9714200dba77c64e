package ru.zaltanix.lectionary.model

class FontModel(val settings: Settings) {
    class FontFace(val fileName: String, val familyName: String)

    // font settings
    val fontFaces: List<FontFace> = listOf(
        FontFace("arial.ttf", "Arial"),
        FontFace("times.ttf", "Times New Roman"),
        FontFace("inglobal.ttf", "Inglobal"),
        FontFace("georgia.ttf", "Georgia")
    )
    /**
     * Sizes are steps on a log scale: step n means defaultFontSize * 1.15^n, so with a default of
     * 16, step 2 gives 16 * 1.3225 = 21.16, stored as 21.
     */
    val minFontSize: Double = -5.0
    val maxFontSize: Double = 11.0
    private val fontSizeStep = 1.15

    var currentFontFaceId: Int
        get() = Math.max(0, fontFaces.indexOfFirst { it.fileName == settings.fontFace })
        set(index) {
            settings.fontFace = fontFaces[index].fileName
        }
    val currentFontFace : FontFace
        get() = fontFaces[currentFontFaceId]

    var currentFontSize: Double
        get() = Math.round(logFontSize(settings.fontSize.toDouble())).toDouble()
        set(value) {
            val size = Math.min(maxFontSize, Math.max(minFontSize, value))
            // The nearest whole size is stored and read back as the nearest step, so a size set
            // at a bound reads back as that bound.
            settings.fontSize = Math.round(expFontSize(size)).toInt()
        }

    private fun logFontSize(value: Double): Double =
        Math.log(value / settings.defaultFontSize) / Math.log(fontSizeStep)

    private fun expFontSize(value: Double): Double =
        settings.defaultFontSize * Math.exp(value * Math.log(fontSizeStep))
}

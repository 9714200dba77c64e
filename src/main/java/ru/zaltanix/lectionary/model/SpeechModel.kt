/*
 * Holds text-to-speech state. Changing either flag, but not voices or engines, invokes the single
 * onStateChanged callback, and assigning a new callback replaces the old one.
 */
package ru.zaltanix.lectionary.model

class SpeechModel
{
    var isSpeaking: Boolean = false
        set(value)
        {
            if (field != value)
            {
                field = value
                onStateChanged?.invoke()
            }
        }

    var isSpeechEnabled: Boolean = false
        set(value)
        {
            if (field != value)
            {
                field = value
                onStateChanged?.invoke()
            }
        }

    var onStateChanged: (() -> Unit)? = null

    var voices: List<String> = emptyList()

    var engines: List<String> = emptyList()
}

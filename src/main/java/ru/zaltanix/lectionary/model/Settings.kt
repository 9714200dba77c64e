/*
 * Holds the reader's display and notification preferences, saves each change to the default
 * SharedPreferences, and tells registered listeners which Category changed. Every setter ignores
 * assignments of the current value, so listeners fire only on real changes. Colours and theme come
 * from currentSchemaAuto, which swaps in the black schema while autoNightActivated is set without
 * touching the chosen schema. Listeners are held weakly and are notified synchronously from the
 * setter.
 */
package ru.zaltanix.lectionary.model

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.preference.PreferenceManager
import java.lang.ref.WeakReference
import ru.zaltanix.lectionary.R
import ru.zaltanix.lectionary.util.Time

class Settings(val context: Context)
{
    /**
     * One schema change can raise BG_COLOR, FG_COLOR and NIGHT_MODE separately, each only if that
     * aspect actually differs.
     */
    enum class Category
    {
        FONT_SIZE,
        FONT_FACE,
        BG_COLOR,
        FG_COLOR,
        NIGHT_MODE,
        AUTO_NIGHT,
        NOTIFICATIONS,
    }

    class ColorSchema(
            val name: String,
            val bgColor: Int,
            val fgColor: Int,
            val themeId: Int
    )
    {
        /**
         * Only a black background counts as night, so in the table below only the Black schema
         * qualifies.
         */
        val nightMode: Boolean
            get() = bgColor == Color.BLACK
    }

    val defaultFontSize: Int = 18
    /**
     * Schemas are saved by name. Renaming an entry makes load fall back to index 0 for anyone who
     * saved the old name.
     */
    private val colorSchemas: Array<ColorSchema> = arrayOf(
            ColorSchema("White",      0xFFFFFFFF.toInt(), 0xFF000000.toInt(), R.style.WhiteTheme),
            ColorSchema("Yellow",     0xFFFFFFF1.toInt(), 0xFF000000.toInt(), R.style.YellowTheme),
            ColorSchema("Light Gray", 0xFFEBEBEB.toInt(), 0xFF000000.toInt(), R.style.LightGrayTheme),
            ColorSchema("Dark Gray",  0xFFAAAAAA.toInt(), 0xFF000000.toInt(), R.style.DarkGrayTheme),
            ColorSchema("Black",      0xFF000000.toInt(), 0xFFC0C0C0.toInt(), R.style.BlackTheme)
    )
    /**
     * first throws if no schema has a black background, so the table must keep one.
     */
    private val nightSchema = colorSchemas.first { it.bgColor == Color.BLACK }

    private val fontSizeKey = "fontSize"
    private val fontFaceKey = "fontFace"

    private val schemaKey = "schemaName"
    private val autoNightKey = "autoNight"

    private val notificationsOnKey = "notificationsOn"
    private val notificationsTargetKey = "notificationsTarget"
    private val notificationsTimeKey = "notificationsTime"

    var fontSize: Int = defaultFontSize
        set(value)
        {
            if (field != value)
            {
                field = value
                editPref { it.putInt(fontSizeKey, value) }
                onSettingChanged(Category.FONT_SIZE)
            }
        }

    var fontFace: String = ""
        set(value)
        {
            if (field != value)
            {
                field = value
                editPref { it.putString(fontFaceKey, value) }
                onSettingChanged(Category.FONT_FACE)
            }
        }

    private val currentSchema: ColorSchema
        get() = colorSchemas[currentSchemaId]

    /**
     * While autoNightActivated is true, the black schema replaces the chosen one for every getter
     * below. currentSchemaId itself is kept.
     */
    private val currentSchemaAuto: ColorSchema
        get() = if (autoNightActivated) { nightSchema } else { currentSchema }

    var currentSchemaId: Int = 0
        set(value)
        {
            if (field != value)
            {
                // The effective schemas are compared before and after. With auto night active both
                // are Black, so picking, say, Yellow saves the name but raises no colour events.
                val oldSchema = currentSchemaAuto
                field = value
                editPref { it.putString(schemaKey, currentSchema.name) }
                val newSchema = currentSchemaAuto

                if (oldSchema.bgColor != newSchema.bgColor)
                {
                    onSettingChanged(Category.BG_COLOR)
                }
                if (oldSchema.fgColor != newSchema.fgColor)
                {
                    onSettingChanged(Category.FG_COLOR)
                }
                if (oldSchema.nightMode != newSchema.nightMode)
                {
                    onSettingChanged(Category.NIGHT_MODE)
                }
            }
        }

    var autoNightActivated: Boolean = false
        set(value)
        {
            if (field != value)
            {
                field = value
                // If the chosen schema is already black, toggling auto night changes nothing
                // visible, so no events are sent. This flag is never written to preferences.
                if (!currentSchema.nightMode)
                {
                    onSettingChanged(Category.BG_COLOR)
                    onSettingChanged(Category.FG_COLOR)
                    onSettingChanged(Category.NIGHT_MODE)
                }
            }
        }

    val themeId: Int
        get() = currentSchemaAuto.themeId

    val bgColor: Int
        get() = currentSchemaAuto.bgColor

    val fgColor: Int
        get() = currentSchemaAuto.fgColor

    val nightMode: Boolean
        get() = currentSchemaAuto.nightMode

    var autoNight: Boolean = false
        set(value)
        {
            if (field != value)
            {
                field = value
                editPref { it.putBoolean(autoNightKey, value) }
                onSettingChanged(Category.AUTO_NIGHT)
            }

        }

    var notificationsOn: Boolean = false
        set(value)
        {
            if (field != value)
            {
                field = value
                editPref { it.putBoolean(notificationsOnKey, value) }
                onSettingChanged(Category.NOTIFICATIONS)
            }
        }

    var notificationsTime: Time = Time(7, 0)
        set(value)
        {
            if (field != value)
            {
                field = value
                editPref { it.putString(notificationsTimeKey, value.toString()) }
                onSettingChanged(Category.NOTIFICATIONS)
            }
        }

    var notificationsTarget: BookReference? = null
        set(value)
        {
            if (field != value)
            {
                field = value
                // A null target is saved as an empty string, which load passes back to
                // BookReference.loadFromString.
                editPref { it.putString(notificationsTargetKey, value?.saveToString() ?: "") }
                onSettingChanged(Category.NOTIFICATIONS)
            }
        }

    val notificationTitle: String
        get() = context.resources.getString(if (notificationsTarget != null) R.string.menu_custom_reading else R.string.menu_daily_reading)

    val notificationBody: String?
        get() = notificationsTarget?.localString

    fun load()
    {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)

        // Each assignment goes through its setter, so a stored value that differs from the default
        // notifies listeners and is written back to preferences.
        fontSize = pref.getInt(fontSizeKey, defaultFontSize)
        fontFace = pref.getString(fontFaceKey, "") ?: ""

        val schemaName = pref.getString(schemaKey, "")
        // indexOfFirst gives -1 for an empty or unknown name. max turns that into 0, the White
        // schema.
        currentSchemaId = Math.max(0, colorSchemas.indexOfFirst { it.name == schemaName })

        autoNight = pref.getBoolean(autoNightKey, false)

        notificationsOn = pref.getBoolean(notificationsOnKey, false)
        notificationsTarget = BookReference.loadFromString(pref.getString(notificationsTargetKey, ""))
        notificationsTime = Time(pref.getString(notificationsTimeKey, "7") ?: "7")
    }

    private val listeners = ArrayList<WeakReference<Listener>>()

    /**
     * This block must stay after listeners. load calls the setters, which iterate listeners, and
     * that field would still be null if this block ran first.
     */
    init
    {
        load()
    }

    private fun purgeListeners()
    {
        // Drops references whose listener has been garbage-collected.
        listeners.removeAll { it.get() == null }
    }

    fun addListener(listener: Listener)
    {
        purgeListeners()
        // Only a weak reference is kept, so the caller must hold its own strong reference or
        // notifications quietly stop.
        listeners.add(WeakReference(listener))
    }

    fun removeListener(listener: Listener)
    {
        listeners.removeAll { it.get() == listener }
    }

    public fun import(oldVersion: String?)
    {
        val vComps: List<String>? = oldVersion?.split(Regex("\\."))

        // Elvis binds tighter than the comparisons, and && tighter than ||. Import happens for a
        // null version, a major below 1, or 1.x with x below 2. For example, "1.1.5" imports,
        // "1.2" does not, and "abc" reads as major 0 and imports.
        if (vComps == null || vComps.first()?.toIntOrNull() ?: 0 < 1 || vComps.first()?.toIntOrNull() ?: 0 == 1 && vComps.getOrNull(1)?.toIntOrNull() ?: 0 < 2)
        {
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            // These are legacy keys. The current value is the fallback, so a missing key changes
            // nothing.
            fontSize = pref.getInt("fontsz", fontSize)
            fontFace = pref.getString("fontName", fontFace) ?: fontFace

            //update schema by background color
            val bgColor = pref.getInt("bgColor", currentSchema.bgColor)
            // Old data kept only a background colour, which is matched to a schema. An unmatched
            // colour leaves the schema as it is.
            val schemaId = colorSchemas.indexOfFirst { it.bgColor == bgColor }
            if (schemaId >= 0)
            {
                currentSchemaId = schemaId
            }

            return
        }
    }

    interface Listener
    {
        fun onSettingChanged(category: Category)
    }

    private fun editPref(f: (SharedPreferences.Editor) -> Unit)
    {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val edit = pref.edit()
        f(edit)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // setters do not block.
        edit.apply()
    }

    private fun onSettingChanged(category: Category)
    {
        for (reference: WeakReference<Listener> in listeners)
        {
            // Cleared references are skipped here. They are removed only on the next addListener
            // call.
            reference.get()?.onSettingChanged(category)
        }
    }
}

/*
 * Holds the reader's shared state: the content on screen (a lectionary day or a Bible chapter),
 * its title and generated HTML, and a browsing history kept in preferences. Navigation methods
 * call setDate or setRef, and both go through the currentContentId setter. That setter records
 * history, recomputes the title and regenerates the HTML along with a scroll direction. Views
 * learn of each result through the onTitleChanged and onHtmlChanged callbacks. Settings changes
 * arrive through onSettingChanged, and the host is expected to call onResume and onPause so the
 * app returns to today after an hour away.
 */
package ru.zaltanix.lectionary.viewmodel

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity
import java.lang.ref.WeakReference
import org.greenrobot.eventbus.EventBus
import ru.zaltanix.generator.HtmlGenerator
import ru.zaltanix.generator.TextGenerator
import ru.zaltanix.lectionary.Lectionary
import ru.zaltanix.lectionary.R
import ru.zaltanix.lectionary.model.BibleModel
import ru.zaltanix.lectionary.model.BookReference
import ru.zaltanix.lectionary.model.FontModel
import ru.zaltanix.lectionary.model.LuminosityModel
import ru.zaltanix.lectionary.model.Settings
import ru.zaltanix.lectionary.model.SpeechModel
import ru.zaltanix.lectionary.util.AndroidInputStreamFactory
import ru.zaltanix.lectionary.util.NotificationScheduler
import ru.calnovan.CsvReaderProvider
import ru.calnovan.Date
import ru.calnovan.Translator

class RootViewModel(private val context: Context) : Settings.Listener {

    companion object {
        private var sharedRootViewModel: WeakReference<RootViewModel>? = null

        /**
         * Returns the instance still held by the weak reference, or else builds a new one. The
         * context argument is used only when a new instance is created, so after garbage
         * collection the next call rebuilds all state, including history, from preferences.
         */
        operator fun get(context: Context): RootViewModel {
            return sharedRootViewModel?.get() ?: RootViewModel(context).also {
                sharedRootViewModel = WeakReference(it)
            }
        }
    }

    val speech = SpeechModel()
    val settings = Settings(context)
    val fontModel = FontModel(settings)
    private val luminosityModel = LuminosityModel(settings)

    private val TIME_TO_GO_HOME = 60 * 60 * 1000 // 1 час
    private val HISTORY_MAX_SIZE = 30
    private val historyDataKey = "historyData"

    /**
     * Holds a date, a book reference, or neither (a null ID) when the constructors get null or an
     * unparseable string. It is an inner class so that the string constructor can look up books
     * through bibleModel.
     */
    inner class ContentId {
        var ref: BookReference? = null
            private set
        var date: Date? = null
            private set

        val isDate get() = date != null
        val isRef get() = ref != null
        val isNull get() = date == null && ref == null

        override fun equals(other: Any?): Boolean {
            return (other != null && other is ContentId && date == other.date && ref == other.ref)
        }

        override fun toString(): String {
            return when {
                isDate -> date.toString()
                isRef -> "${ref?.localBook} ${ref?.chapter}"
                else -> "null"
            }
        }

        /**
         * Produces the format the String constructor reads back: "year\tmonth\tday" has three
         * fields and "book\tchapter" has two. The "null" form has one field and is dropped on
         * load. The verse is not stored, so a restored reference opens at verse 1.
         */
        fun toPersistString(): String {
            return when {
                isDate -> "${date?.year()}\t${date?.month()}\t${date?.dayOfMonth()}"
                isRef -> "${ref?.book}\t${ref?.chapter}"
                else -> "null"
            }
        }

        constructor(dt: Date?) {
            date = dt
        }

        constructor(r: BookReference?) {
            ref = r
        }

        constructor(dataString: String) {
            val parts = dataString.split('\t')
            if (parts.size == 2) {
                val book = parts[0]
                val chapter = parts[1].toInt()
                val bookData = bibleModel.bookDataByName(book)
                if (bookData != null) {
                    ref = BookReference(bookData, chapter, 1)
                }
            } else if (parts.size == 3) {
                date = Date(parts[0].toInt(), parts[1].toInt(), parts[2].toInt())
            }
        }
    }

    private val historyData = mutableListOf<ContentId>()

    val historyList: List<ContentId>
        get() = historyData.toList()

    /**
     * The initial value does not go through the setter, so the init block builds the first title
     * and HTML and adds this entry to history explicitly.
     */
    var currentContentId: ContentId = ContentId(Date())
        private set(value) {

            // Reopening the same day or chapter returns here, which avoids a duplicate history
            // entry and an HTML rebuild.
            if (value == field) return

            val oldValue = field

            field = value
            addHistory(field)

            updateTitle()
            if (field.isDate) {
                if (oldValue.isDate) {
                    // Moving from the 5th to the 6th gives 1, and going back gives -1; equal dates
                    // never reach this line because equal IDs return early.
                    updateHtml(if (field.date!!.isLaterThan(oldValue.date!!)) 1 else -1)
                } else {
                    // Switching from chapter mode to date mode has no direction, so it passes 0.
                    updateHtml(0)
                }
            }
            else if (field.isRef) {
                if (oldValue.isRef) {
                    // The sign of compare becomes the scroll direction between two chapters.
                    updateHtml(field.ref!!.compare(oldValue.ref!!))
                } else {
                    updateHtml(0)
                }
            }
        }

    val date: Date?
        get() = currentContentId.date

    fun setDate(value: Date?) {
        currentContentId = ContentId(value)
    }

    val ref: BookReference?
        get() = currentContentId.ref

    fun setRef(value: BookReference?) {
        currentContentId = ContentId(value)
    }

    // base url for the reader's web view
    private val assetUrl = "file:///android_asset/html/"
    val baseUrl: String
        get() {
            // base url's fragment specifies where should webView scroll after loading
            return assetUrl + (ref?.let { (if (it.verse > 1) "#${it.verse}" else "") } ?: "")
        }

    private val cssName: String
        get() = if (settings.nightMode) "night.css" else "day.css"
    private val dropdownIcon: String
        get() = if (settings.nightMode) "dropdown_night.png" else "dropdown.png"
    private val htmlStyleString: String
        get() {
            val fontFace = fontModel.currentFontFace
            // The font-face points at the asset file of the current font; the string is re-sent to
            // the generator on FONT_SIZE and FONT_FACE changes.
            return """<style type="text/css">@font-face {font-family: ${fontFace.familyName};src: url("file:///android_asset/${fontFace.fileName}")}body {font-family: ${fontFace.familyName};font-size: medium;}</style>"""
        }

    private val lectionary = Lectionary.provideLectionaryRu()
    private val htmlGenerator = HtmlGenerator("", "")
    private val textGenerator = TextGenerator()

    // the input factory has to be set before the Bible data is read
    init {
        CsvReaderProvider.inputFactory = AndroidInputStreamFactory(context)
    }

    val bibleModel = BibleModel()

    private var showNotificationOnResume = false // used to show notification on the next app resume

    val calendarViewModel: CalendarViewModel

    var title: String = ""
        /**
         * The listener fires only when the text actually changes.
         */
        private set(value) {
            if (value != field) {
                field = value
                onTitleChanged?.invoke()
            }
        }

    /**
     * Joins the names of the readings for the given date, one per line.
     */
    fun dayNames(date: Date): String {
        val list = textGenerator.readingsList(lectionary, date)
        return list.joinToString(separator = "\n")
    }

    // html - content for web view
    var html: String? = null
        /**
         * If a settings refresh yields identical HTML, onHtmlChanged is not invoked.
         */
        private set(value) {
            if (value != field) {
                field = value
                onHtmlChanged?.invoke()
            }
        }
    var onHtmlChanged: (() -> Unit)? = null
    var onTitleChanged: (() -> Unit)? = null
    var scrollDir: Int? = null
        private set

    init {
        // Runs here because parsing history needs bibleModel, which is declared above. The style,
        // CSS and icon are set before updateHtml so the first page reflects current settings.
        loadHistory()
        calendarViewModel = CalendarViewModel(lectionary)
        Translator.setLocale("ru")
        htmlGenerator.setStyle(htmlStyleString)
        htmlGenerator.setCssName(cssName)
        htmlGenerator.setDropDownIcon(dropdownIcon)
        updateTitle()
        updateHtml(0)

        // Records the startup content, because the property initializer skipped the setter that
        // normally adds history.
        addHistory(currentContentId)

        settings.addListener(this)
        val notificationScheduler = NotificationScheduler(context)
        // Defers the event to the next onResume by setting a flag instead of posting now.
        if (notificationScheduler.isNotificationActive()) {
            showNotificationOnResume = true
        }
        notificationScheduler.scheduleNotifications()
    }

    private fun loadHistory() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // With no saved data, the default "" splits into [""], which parses as a null ID and is
        // skipped, so history starts empty.
        val data = prefs.getString(historyDataKey, "") ?: ""
        historyData.clear()
        val dataList = data.split("\n")
        dataList.forEach {
            val contentId = ContentId(it)
            if (!contentId.isNull) {
                historyData.add(contentId)
            }
        }
    }

    private fun saveHistory() {
        val stringToSave = historyData.joinToString("\n") {
            it.toPersistString()
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        editor.putString(historyDataKey, stringToSave)
        // apply writes asynchronously; this runs after every history addition.
        editor.apply()
    }

    fun openContent(content: ContentId) {
        if (content.isDate) {
            setDate(content.date)
        } else {
            setRef(content.ref)
        }
    }

    fun previous() {
        // The mode is decided by whether a date is set; in chapter mode ref moves to its
        // neighbouring chapter.
        if (isInDateMode) {
            setDate(date?.addDays(-1))
        } else {
            setRef(ref?.previous())
        }
    }

    fun next() {
        if (isInDateMode) {
            setDate(date?.addDays(1))
        } else {
            setRef(ref?.next())
        }
    }

    fun today() {
        setDate(Date())
    }

    fun openRef(ref: BookReference) {
        setRef(ref)
    }

    private var timeLastClosed = 0L
    fun onResume() {
        // timeLastClosed starts at 0, so the first onResume always jumps to today. After that it
        // jumps only when more than an hour has passed since onPause.
        if (System.currentTimeMillis() - timeLastClosed > TIME_TO_GO_HOME) {
            today()
        }
        if (showNotificationOnResume) {
            // The flag is cleared before posting, so the notification event goes out once per
            // scheduling check.
            showNotificationOnResume = false
            val notificationEvent = NotificationScheduler.NotificationEvent()
            EventBus.getDefault().post(notificationEvent)
        }
    }

    fun onPause() {
        timeLastClosed = System.currentTimeMillis() // used for going to Today() when app will be reopen lately
    }

    private val isInDateMode: Boolean get() = date != null

    /**
     * In date mode the variant selects among the readings texts; in chapter mode it is ignored.
     */
    fun getPlainText(desiredVariant: Int): String? {
        return if (isInDateMode) {
            textGenerator.readingsText(lectionary, date, desiredVariant)
        } else {
            textGenerator.bibleChapterText(ref!!.book, ref!!.chapter)
        }
    }

    fun setContextTheme(activity: AppCompatActivity) {
        activity.setTheme(settings.themeId)
        if (settings.nightMode) {
            // Failures are printed and ignored so that the rest of the night theming still runs.
            try {
                activity.supportActionBar?.setBackgroundDrawable(ColorDrawable(activity.resources.getColor(R.color.night)))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The navigation bar colour is only set on Lollipop and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.window.navigationBarColor = activity.resources.getColor(R.color.night)
            }
        }
    }

    fun nextNotificationsTarget(prevTarget: BookReference): BookReference? {
        // Inside a book this advances one chapter. From a book's last chapter it opens chapter 1,
        // verse 1 of the book bibleModel lists next.
        return if (prevTarget.chapter < prevTarget.maxChapter) {
            prevTarget.next()
        } else {
            BookReference(bibleModel.nextBookData(prevTarget.book), 1, 1)
        }
    }

    fun openNotification() {
        val target = settings.notificationsTarget
        if (target != null) {
            // Opens the stored target reference; with none set, it falls back to today's readings.
            setRef(target)
        } else { // failsafe
            today()
        }
    }

    override fun onSettingChanged(category: Settings.Category) {
        when (category) {
            Settings.Category.FONT_SIZE, Settings.Category.FONT_FACE -> {
                htmlGenerator.setStyle(htmlStyleString)
                // Passing null marks a refresh of the same content rather than a move in any
                // direction.
                updateHtml(null)
            }
            Settings.Category.NIGHT_MODE -> {
                // The CSS and icon names both depend on nightMode, so the two are updated together
                // before regenerating.
                htmlGenerator.setCssName(cssName)
                htmlGenerator.setDropDownIcon(dropdownIcon)
                updateHtml(null)
            }
            Settings.Category.AUTO_NIGHT -> {
                luminosityModel.configure() // to update auto-night mode
            }
            Settings.Category.NOTIFICATIONS -> {
                val notificationScheduler = NotificationScheduler(context)
                // Reschedules so the new notification settings take effect.
                notificationScheduler.scheduleNotifications()
            }
            else -> {}
        }
    }

    private fun updateHtml(scrollDir: Int?) {
        // scrollDir: direction relative to the previous content, 0 when unrelated, null on a settings refresh
        this.scrollDir = scrollDir
        // scrollDir is stored before html is assigned, so onHtmlChanged observers read the
        // matching direction.
        html = if (isInDateMode) {
            htmlGenerator.readingsHtml(lectionary, date)
        } else {
            htmlGenerator.bibleChapterHtml(ref!!.book, ref!!.chapter)
        }
    }

    private fun updateTitle() {
        // The title is the date text, or "localBook chapter" in chapter mode.
        title = date?.toString() ?: with(ref!!) {
            "${localBook} ${chapter}"
        }
    }

    private fun addHistory(value: ContentId) {

        if (value.isNull) {
            return
        }

        // Only consecutive duplicates are skipped; the same content reached again later is added
        // as a new entry.
        if (!historyData.isEmpty() && historyData.last() == value) {
            return
        }

        historyData.add(value)
        // With a cap of 30, adding a 31st entry drops the oldest, so the list keeps the 30 most
        // recent entries in order.
        if (historyData.size > HISTORY_MAX_SIZE) {
            historyData.removeAt(0)
        }

        saveHistory()
    }

}

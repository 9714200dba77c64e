/*
 * Hosts the reading screen, which shows the current text in two WebViews that take turns inside
 * `view_switcher`. New HTML from `rootViewModel` is loaded into the hidden view, which is then
 * brought in with an animation picked from `scrollDir`, and the old view is blanked afterwards.
 * View-model callbacks and the settings listener are wired before the layout is inflated. Speech
 * runs through `SpeechService`: this class calls its static methods and gets results back as
 * EventBus events, which arrive only while the activity is started. The scroll position survives
 * recreation through the saved bundle and a delayed restore held in `webViewContentOffset`.
 */
package ru.zaltanix.lectionary

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.view.GravityCompat
import com.google.android.material.snackbar.Snackbar
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ru.zaltanix.lectionary.model.BookReference
import ru.zaltanix.lectionary.model.Settings
import ru.zaltanix.lectionary.util.Animations
import ru.zaltanix.lectionary.util.AppCompatActivityEx
import ru.zaltanix.lectionary.util.AppUtil
import ru.zaltanix.lectionary.util.LectionaryWebViewClient
import ru.zaltanix.lectionary.util.NavigationViewManager
import ru.zaltanix.lectionary.util.NotificationScheduler
import ru.zaltanix.lectionary.util.ParcelableNames
import ru.zaltanix.lectionary.util.PrivacyManager
import ru.zaltanix.lectionary.util.Version
import ru.calnovan.Date

class MainActivity : AppCompatActivityEx(), Settings.Listener {

    /**
     * Fade and slide animations that `onHtmlChanged` assigns to the switcher before each page
     * change.
     */
    private lateinit var anim : Animations

    private lateinit var navViewManager : NavigationViewManager
    private lateinit var privacyManager : PrivacyManager
    /**
     * Set once the options menu is inflated and null until then.
     */
    private var optionsMenu : Menu? = null

    private lateinit var webViewClient : LectionaryWebViewClient

    /**
     * Shown in place of the page whenever `rootViewModel.html` is null.
     */
    private val errorString = "<font size='100px' color='red'>Error</font>"

    /**
     * Intent extra that is set before `recreate` when the settings drawer was open;
     * `checkMenuState` reads it to reopen the drawer and then resets it.
     */
    private val openSettingsMenuKey = "openSettingsMenu"
    private val webViewScrollKey = "webViewScroll"
    /**
     * Shared by both web views under the JavaScript name "javaSelector"; its `variant` picks which
     * plain text the play button sends to speech.
     */
    private var jsSelector = JsSelector(this)

    /**
     * A scroll offset still waiting to be applied. It is non-null from `scrollWebView` until its
     * timer fires, so a state save during that window keeps the intended position instead of the
     * not-yet-scrolled one.
     */
    var webViewContentOffset : Int? = null

    /**
     * The visible page; the other web view is `view_switcher.nextView`.
     */
    val currentWebView : WebView
        get() = view_switcher.currentView as WebView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registers view-model callbacks and the settings listener; the listener is removed again
        // in `onDestroy`.
        initViewModel()

        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        val toggle = ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        anim = Animations(this)

        // Alpha 51 of 255 dims content under the outer drawer by about 20%, while the inner drawer
        // adds no dimming.
        drawer_layout.setScrimColor(Color.argb (51, 0, 0, 0))
        inner_drawer_layout.setScrimColor(Color.TRANSPARENT)

        bar_button_back.setOnClickListener { showHistory() }
        bar_button_previous.setOnClickListener { rootViewModel.previous() }
        bar_button_next.setOnClickListener { rootViewModel.next() }
        // Toggles playback. When idle, it starts only after the permission check and only if plain
        // text exists for the selected variant, otherwise it shows a toast. While speaking, it
        // pauses.
        bar_button_play.setOnClickListener {
            if (!rootViewModel.speech.isSpeaking) {
                if (AppUtil.shouldProceedAfterRequestPermissions(this)) {
                    rootViewModel.getPlainText(jsSelector.variant)?.let { text -> SpeechService.play(this, text) }
                        ?: Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show()
                }
            } else {
                SpeechService.pause(this)
            }
        }

        // A single client instance serves both web views.
        webViewClient = LectionaryWebViewClient(rootViewModel)

        privacyManager = PrivacyManager(this)
        privacyManager.tryToStartDataCollection()

        navViewManager = NavigationViewManager(this, privacyManager, drawer_layout, nav_view, settings_nav_view, notifications_nav_view)

        // Both views get identical setup because they alternate as the visible page.
        setupWebView(web_view1)
        setupWebView(web_view2)

        updateBarStyle()

        checkAppVersion()
        checkMenuState()

        SpeechService.connect(this)

        // Runs last because it may open drawers through `navViewManager` and render into the web
        // views.
        initContent(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Prefers a pending restore offset over the current scroll, so a second save before the
        // timer fires does not record 0.
        outState.putInt(webViewScrollKey, webViewContentOffset ?: currentWebView.scrollY)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()
        rootViewModel.onPause()
    }

    override fun onResume() {
        super.onResume()
        SpeechService.refresh(this)
        rootViewModel.onResume()
    }

    override fun onStart() {
        super.onStart()
        // Paired with unregistering in `onStop`, so the `@Subscribe` handlers run only while the
        // activity is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        rootViewModel.settings.removeListener(this)
        SpeechService.disconnect(this)
    }

    /**
     * Builds the snackbar text as the title, plus a newline and the body when a body exists,
     * tinted with the reader's colours; its action opens the notification's reading.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onNotificationEvent(event: NotificationScheduler.NotificationEvent) {
        var message = rootViewModel.settings.notificationTitle
        val text = rootViewModel.settings.notificationBody
        if (text != null) {
            message += String.format("\n%s", text)
        }
        val snackbar = Snackbar.make(view_switcher, message, Snackbar.LENGTH_LONG)
        snackbar.setBackgroundTint(rootViewModel.settings.bgColor)
        snackbar.setBackgroundTintMode(PorterDuff.Mode.ADD)
        snackbar.setTextColor(rootViewModel.settings.fgColor)
        snackbar.setAction(R.string.menu_open) { rootViewModel.openNotification() }
        snackbar.show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSpeechEvent(event: SpeechService.SpeechEvent) {
        when (event.code) {
            SpeechService.SpeechEventCode.SPEECH_STARTED -> { rootViewModel.speech.isSpeaking = true }
            SpeechService.SpeechEventCode.SPEECH_FAILED ->
                AlertDialog.Builder(this)
                    .setTitle(resources.getString(R.string.txt_error))
                    .setMessage(R.string.txt_speech_error)
                    .setNegativeButton(resources.getString(R.string.txt_close), null)
                    .setIcon(R.drawable.ic_error).show()
            SpeechService.SpeechEventCode.SPEECH_FINISHED -> { rootViewModel.speech.isSpeaking = false }
            // A value of 0 marks speech unavailable, which `onSpeechStateChanged` shows as a play
            // button at 0.2 alpha.
            SpeechService.SpeechEventCode.SETUP_FINISHED -> { rootViewModel.speech.isSpeechEnabled = (event.value != 0) }
            else -> { }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onVoicesList(ttsData: SpeechService.TtsData) {
        // Only lists that arrive non-null replace the stored ones.
        ttsData.voices?.let { v -> rootViewModel.speech.voices = v }
        ttsData.engines?.let { e -> rootViewModel.speech.engines = e }
    }


    private fun initViewModel() {
        rootViewModel.onHtmlChanged = { onHtmlChanged() }
        rootViewModel.onTitleChanged = { onTitleChanged() }
        rootViewModel.speech.onStateChanged = { onSpeechStateChanged() }
        rootViewModel.settings.addListener(this)
    }

    /**
     * Decides the first content from `requestCode`. If a reference or date change is scheduled,
     * the immediate render is skipped, because the change will trigger `onHtmlChanged`.
     */
    private fun initContent(savedInstanceState: Bundle?) {
        // content is shown right away unless a delayed navigation will load it
        var showContent = true
        when(requestCode) {
            ParcelableNames.ContentRequestCode, ParcelableNames.ContentRequestNextCode -> {
                val ref = intent.getParcelableExtra<BookReference>(ParcelableNames.BookRefKey)
                if (ref != null) {
                    if (rootViewModel.ref != ref) {
                        // The view-model change is posted 100 ms later rather than applied inside
                        // `onCreate`.
                        Handler().postDelayed({ rootViewModel.setRef(ref) }, 100)
                        showContent = false
                    }
                    // The "next" request also moves the notification target to the reading after
                    // `ref`.
                    if (requestCode == ParcelableNames.ContentRequestNextCode) {
                        rootViewModel.settings.notificationsTarget = rootViewModel.nextNotificationsTarget(ref)
                    }
                } else if (rootViewModel.date != Date()) {
                    Handler().postDelayed({ rootViewModel.today() }, 100)
                    showContent = false
                }
            }
            // Turns notifications on for the passed reference, if there is one, and always opens
            // the notifications drawer.
            ParcelableNames.NotificationTargetRequestCode -> {
                intent.getParcelableExtra<BookReference>(ParcelableNames.BookRefKey)?.let {
                    rootViewModel.settings.notificationsOn = true
                    rootViewModel.settings.notificationsTarget = it
                }
                navViewManager.openNotificationsDrawer()
            }
            else -> { }
        }

        if (showContent) {
            onTitleChanged()
            updateContent(currentWebView)
        }

        // The restore is delayed through `scrollWebView`, since the page has only just started
        // loading.
        savedInstanceState?.let { bundle ->
            if (bundle.containsKey(webViewScrollKey)) {
                scrollWebView(bundle.getInt(webViewScrollKey))
            }
        }
    }

    /**
     * Applies the offset 500 ms later on the UI thread. The value is read when the timer fires, so
     * if two calls overlap, the first timer applies the newer offset and clears it, and the second
     * timer does nothing.
     */
    private fun scrollWebView(scrollY: Int) {
        webViewContentOffset = scrollY
        Timer().schedule(object : TimerTask() {
            override fun run() {
                this@MainActivity.runOnUiThread {
                    webViewContentOffset?.let {
                        currentWebView.scrollTo(0, it)
                        webViewContentOffset = null
                    }
                }
            }
        }, 500)
    }

    private fun setupWebView(webView: WebView) {
        webView.webViewClient = webViewClient
        webView.setBackgroundColor(rootViewModel.settings.bgColor)
        webView.settings.defaultFontSize = rootViewModel.settings.fontSize
        // JavaScript is enabled so page scripts can reach `JsSelector.onSelect` through the
        // bridge.
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(jsSelector, "javaSelector")
    }

    /**
     * An open start drawer is closed first instead of leaving the screen.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        optionsMenu = menu
        menuInflater.inflate(R.menu.main, menu)
        // Syncs the play button's icon and alpha once the menu exists.
        onSpeechStateChanged()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Only `action_today` is handled here; other items go to the superclass.
            R.id.action_today -> rootViewModel.today()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onSettingChanged(category: Settings.Category) {
        when (category) {
            // Colours are applied only during setup, so the activity is recreated. The flag set
            // first makes `checkMenuState` reopen the settings drawer after the restart.
            Settings.Category.BG_COLOR -> {
                if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
                    intent.putExtra(openSettingsMenuKey, true)
                }
                recreate()
            }
            Settings.Category.FONT_SIZE -> {
                // Font size changes on both views directly without reloading the page.
                web_view1.settings.defaultFontSize = rootViewModel.settings.fontSize
                web_view2.settings.defaultFontSize = rootViewModel.settings.fontSize
            }
            else -> {}
        }
    }

    /**
     * When no speech is playing, the volume keys page through the text. Both key-down and key-up
     * are consumed so the volume stays unchanged, and only key-down pages, so one press moves one
     * page. While speaking, the keys adjust volume as usual.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (rootViewModel.speech.isSpeaking) {
            return super.dispatchKeyEvent(event)
        } else {
            when (event.keyCode) {
                KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        currentWebView.pageDown(false)
                    }
                    return true
                }
                KeyEvent.KEYCODE_VOLUME_UP -> {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        currentWebView.pageUp(false)
                    }
                    return true
                }
                else -> return super.dispatchKeyEvent(event)
            }
        }
    }


    private fun showHistory() {
        val intent = Intent(this, ReadingHistoryActivity::class.java)
        startActivity(intent)
    }

    /**
     * The base URL lets relative resources in the HTML resolve. The selected variant resets to 0
     * because the new page starts on its first option.
     */
    private fun updateContent(webView: WebView) {
        val baseUrl = rootViewModel.baseUrl
        val html = rootViewModel.html ?: errorString
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null)
        jsSelector.clear()
    }

    /**
     * Night mode tints the action bar; a failed colour lookup is printed and the default bar kept.
     */
    private fun updateBarStyle() {
        if (rootViewModel.settings.nightMode) {
            try {
                supportActionBar?.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.night)))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Any new HTML stops speech, because the text being read is replaced.
     */
    private fun onHtmlChanged() {

        SpeechService.stop(this)

        val switcher = view_switcher

        // Captured before `showNext`, since afterwards `currentWebView` refers to the new page.
        val scrollY = currentWebView.scrollY

        val nextWebView = switcher.nextView as WebView

        updateContent(nextWebView)

        // A null `scrollDir` fades and keeps the old scroll position, and 0 fades from the top. A
        // negative value slides from the right and a positive one from the left; for example, -1
        // picks `slideInRight`.
        if (rootViewModel.scrollDir == null || rootViewModel.scrollDir == 0) {
            switcher.inAnimation = anim.fadeIn
            switcher.outAnimation = anim.fadeOut
            if (rootViewModel.scrollDir == null) {
                scrollWebView(scrollY)
            }
        } else when {
            rootViewModel.scrollDir!! < 0 -> {
                switcher.inAnimation = anim.slideInRight
                switcher.outAnimation = anim.slideOutRight
            }
            else -> {
                switcher.inAnimation = anim.slideInLeft
                switcher.outAnimation = anim.slideOutLeft
            }
        }

        switcher.showNext()

        // clear the hidden web view once the transition is over
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // the timer's thread ends with its only task
                timer.cancel()
                this@MainActivity.runOnUiThread {
                    (switcher.nextView as WebView).loadUrl("about:blank")
                }
            }
        }, switcher.outAnimation.duration.toLong())

    }

    private fun onTitleChanged() {
        bar_title.text = rootViewModel.title
    }

    private fun onSpeechStateChanged() {
        bar_button_play.setImageResource(if (rootViewModel.speech.isSpeaking) R.drawable.ic_menu_pause else R.drawable.ic_menu_play)
        // A dimmed 0.2 alpha marks speech as unavailable.
        bar_button_play.alpha = if (rootViewModel.speech.isSpeechEnabled) 1f else 0.2f
    }

    /**
     * On first run the stored version is an empty string. When `Version.matchVersions` rates the
     * stored and current names below 2, the About screen opens, settings are imported from the
     * stored version, and the current version is saved so this does not repeat.
     */
    private fun checkAppVersion() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val appVer = Version.name(this)
        val prevVer = prefs.getString("appVersion", "") ?: ""
        if (Version.matchVersions(prevVer, appVer) < 2) {
            val intent = Intent(this, AboutActivity::class.java)
            startActivity(intent)
            rootViewModel.settings.import(prevVer)
            val e = prefs.edit()
            e.putString("appVersion", appVer)
            e.apply()
        }
    }

    private fun checkMenuState() {
        // Reopens the settings drawer once and then clears the flag, so later recreations do not
        // reopen it.
        if (intent.getBooleanExtra(openSettingsMenuKey, false)) {
            navViewManager.openSettingsDrawer()
            intent.putExtra(openSettingsMenuKey, false)
        }
    }

    /**
     * Called from page JavaScript, which runs off the UI thread, so `variant` is volatile to stay
     * visible to the play handler.
     */
    private class JsSelector(private val context: Context) {
        @Volatile var variant = 0

        @JavascriptInterface
        fun onSelect(key: String, id: String) {
            when {
                // Only keys starting with "option" with a numeric id count. An id of "2" sets
                // variant 1, and a non-numeric id is ignored.
                key.startsWith("option") -> {
                    val number = try {
                        Integer.parseInt(id)
                    } catch (e: NumberFormatException) {
                        return
                    }
                    // Stops current speech so the next play reads the newly chosen variant.
                    SpeechService.stop(context)
                    variant = number - 1
                }
                else -> { }
            }
        }

        fun clear() { variant = 0 }
    }

}

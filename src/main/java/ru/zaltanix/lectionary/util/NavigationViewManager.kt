/*
 * Runs the app's start-side drawer. It holds three NavigationView panels (root, settings,
 * notifications) and shows only one of them at a time. Taps on settings and notification rows take
 * effect at once, writing to Settings or the font model, and the drawer stays open. Any other tap
 * is stored in navMenuItem and closes the drawer; onDrawerClosed then either swaps to another
 * panel or launches the chosen screen. As a Settings listener it recolours the panels and
 * refreshes the notification rows. The constructor wires every listener and then calls setupMenu,
 * so the menus and their action views must already be inflated.
 */
package ru.zaltanix.lectionary.util

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.internal.NavigationMenuView
import com.google.android.material.navigation.NavigationView
import ru.zaltanix.lectionary.AboutActivity
import ru.zaltanix.lectionary.BooksListActivity
import ru.zaltanix.lectionary.CalendarActivity
import ru.zaltanix.lectionary.R
import ru.zaltanix.lectionary.SpeechService
import ru.zaltanix.lectionary.SpeechSettingsActivity
import ru.zaltanix.lectionary.model.Settings
import ru.zaltanix.lectionary.viewmodel.RootViewModel

/**
 * Can manage items in all drawers
 */
class NavigationViewManager(
    private val context: Context,
    private val privacyManager: PrivacyManager,
    private val drawerLayout: DrawerLayout,
    private val rootNavView: NavigationView,
    private val settingsNavView: NavigationView,
    private val notificationsNavView: NavigationView
) : NavigationView.OnNavigationItemSelectedListener, DrawerLayout.DrawerListener,
    TimePickerDialog.OnTimeSetListener, Settings.Listener {

    private val rootViewModel = RootViewModel.get(context)
    private val settings = rootViewModel.settings

    /**
     * showNavView hides every visible panel in this list before showing the requested one, so any
     * panel swapped in the drawer has to be listed here.
     */
    private val navViews: List<NavigationView> =
        listOf(rootNavView, settingsNavView, notificationsNavView)
    /**
     * Only these item ids switch panels. openDrawer(Int) treats an id missing from this map as an
     * item that launches something instead.
     */
    private val id2NavView: Map<Int, NavigationView> = mapOf(
        R.id.nav_back to rootNavView,
        R.id.nav_settings to settingsNavView,
        R.id.nav_notifications to notificationsNavView
    )

    /**
     * These are positions for menu.getItem, not resource ids. Fonts and schemes are the submenus
     * at positions 1 and 2 of the settings menu, and notifications is at position 1 of the
     * notifications menu.
     */
    private val menuIdFont = 1
    private val menuIdScheme = 2
    private val menuIdNotification = 1

    /**
     * Set only by the else branch of onNavigationItemSelected and cleared in onDrawerClosed. Null
     * at close means the drawer was shut without a navigation choice, for example by a swipe.
     */
    private var navMenuItem: MenuItem? = null

    init {
        drawerLayout.addDrawerListener(this)
        for (navView in navViews) {
            navView.itemIconTintList = null // show icons in their own colors
            navView.setNavigationItemSelectedListener(this)
        }

        settings.addListener(this)
        setupMenu()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Cleared first so that a pending choice from an earlier tap is not acted on when this tap
        // is handled in place.
        navMenuItem = null
        when (item.itemId) {
            // The font size row is driven by its own buttons, set up in setupMenu, so a tap on the
            // row itself does nothing.
            R.id.nav_font_size -> {}

            R.id.nav_auto_night -> {
                // toggle() alone does not run the switch's click listener, so callOnClick follows
                // it to write settings.autoNight. Returning false keeps NavigationView from
                // checking the row.
                val autoNightSwitch = item.actionView as Switch
                autoNightSwitch.toggle()
                autoNightSwitch.callOnClick()
                return false
            }

            R.id.nav_scheme_dark_gray, R.id.nav_scheme_black, R.id.nav_scheme_yellow, R.id.nav_scheme_light_gray, R.id.nav_scheme_white -> {
                // The scheme id is the item's 0-based position in the scheme submenu, so the third
                // item stores currentSchemaId = 2.
                val id = menuItemId(settingsNavView, menuIdScheme, item)
                selectItemInMenu(settingsNavView, menuIdScheme, id)
                settings.currentSchemaId = id
                return false
            }
            R.id.nav_font_times, R.id.nav_font_arial, R.id.nav_font_gill, R.id.nav_font_georgia -> {
                val id = menuItemId(settingsNavView, menuIdFont, item)
                selectItemInMenu(settingsNavView, menuIdFont, id)
                // Font submenu positions are one higher than fontFaces indices (see setupMenu), so
                // the item at position 2 stores face id 1.
                rootViewModel.fontModel.currentFontFaceId = id - 1
                return false
            }
            R.id.nav_notifications_off -> {
                selectItemInMenu(notificationsNavView, menuIdNotification, item)
                settings.notificationsOn = false
                settings.notificationsTarget = null
                return false
            }
            R.id.nav_notifications_daily_reading -> {
                selectItemInMenu(notificationsNavView, menuIdNotification, item)
                settings.notificationsOn = true
                settings.notificationsTarget = null
                return false
            }
            R.id.nav_notifications_custom_reading -> {
                // The custom target is chosen in BooksListActivity under this request code. The
                // check mark here only moves once a target is stored and onNotificationsUpdate
                // runs.
                AppUtil.startActivityWithRequest(context,
                    Intent(context, BooksListActivity::class.java),
                    ParcelableNames.NotificationTargetRequestCode
                )
                return false
            }
            R.id.nav_notifications_time -> {
                val time = settings.notificationsTime
                // The picker opens on the stored time in 24-hour format, and the chosen time comes
                // back through onTimeSet.
                val dialog = TimePickerDialog(context, this, time.hour, time.min, true)
                dialog.show()
                return false
            }
            else -> {
                navMenuItem = item
                // The real action waits for onDrawerClosed, so it starts only after the drawer has
                // finished closing.
                drawerLayout.closeDrawer(Gravity.START)
                return false
            }
        }
        // Only the font size branch falls through to this line.
        return false
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

    override fun onDrawerOpened(drawerView: View) {}

    override fun onDrawerClosed(drawerView: View) {
        // Scrolls the root list back to the top on every close so the next opening starts there.
        // This expects the panel's first child to be its NavigationMenuView.
        val rootNavMenuView = rootNavView.getChildAt(0) as NavigationMenuView
        rootNavMenuView.scrollToPosition(0)

        val item = navMenuItem
        if (item == null) {
            // No pending choice, so the drawer is reset to the root panel for its next opening.
            showNavView(rootNavView)
            return
        }
        navMenuItem = null
        // Panel ids reopen the drawer on the target panel and match nothing in the when below.
        // Every other item first stops speech, then launches its screen.
        if (!openDrawer(item.itemId)) {
            SpeechService.stop(context)
        }

        when (item.itemId) {
            R.id.nav_calendar -> context.startActivity(Intent(context, CalendarActivity::class.java))
            R.id.nav_bible -> AppUtil.startActivityWithRequest(
                context,
                Intent(context, BooksListActivity::class.java),
                ParcelableNames.ContentRequestCode
            )
            R.id.nav_bug -> EmailComposer(context).sendEmail(context.resources.getString(R.string.email_bug_report))
            R.id.nav_privacy -> privacyManager.showPrivacyDialog(true)
            R.id.nav_about -> context.startActivity(Intent(context, AboutActivity::class.java))
            // Sibling apps are started by package name.
            R.id.nav_breviary -> AppUtil.startApp(context, "ru.zaltanix.breviary")
            R.id.nav_rosary -> AppUtil.startApp(context, "ru.zaltanix.rosary")
            R.id.nav_speech_settings -> context.startActivity(
                Intent(
                    context,
                    SpeechSettingsActivity::class.java
                )
            )
        }
    }

    override fun onDrawerStateChanged(newState: Int) {}

    fun openSettingsDrawer() {
        openDrawer(R.id.nav_settings)
    }

    fun openNotificationsDrawer() {
        openDrawer(R.id.nav_notifications)
    }

    /**
     * Returns false when the id is not a panel; onDrawerClosed relies on that result.
     */
    private fun openDrawer(navViewResId: Int): Boolean {
        val navView = id2NavView[navViewResId]
        if (navView != null) {
            openDrawer(navView)
            return true
        }
        return false
    }

    private fun openDrawer(navView: View = rootNavView) {
        showNavView(navView)
        drawerLayout.openDrawer(Gravity.START)
    }

    /**
     * A panel being hidden is scrolled to the top first so it reopens at its start.
     */
    private fun showNavView(navView: View) {
        for (v in navViews) {
            if (v.visibility == View.VISIBLE) {
                val navMenuView = v.getChildAt(0) as NavigationMenuView
                navMenuView.scrollToPosition(0)
                v.visibility = View.GONE
            }
        }
        navView.visibility = View.VISIBLE
    }

    /**
     * Only night mode and notification changes affect the drawer contents.
     */
    override fun onSettingChanged(category: Settings.Category) {
        when (category) {
            Settings.Category.NIGHT_MODE -> onSchemaUpdate()
            Settings.Category.NOTIFICATIONS -> onNotificationsUpdate()
            else -> {}
        }
    }

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        settings.notificationsTime = Time(hourOfDay, minute)
    }

    private fun onSchemaUpdate() {
        if (settings.nightMode) {
            // Night mode paints all three panels gray, otherwise white. This runs at setup and on
            // each NIGHT_MODE change.
            for (navView in navViews) navView.setBackgroundColor(Color.GRAY)
        } else
            for (navView in navViews) navView.setBackgroundColor(Color.WHITE)
    }

    private fun onNotificationsUpdate() {
        val customReadingView =
            notificationsNavView.menu.findItem(R.id.nav_notifications_custom_reading).actionView as TextView
        val t = settings.notificationsTarget
        // With no target the text becomes null, clearing the label. Otherwise it shows two lines:
        // the menu_begin_with string, then the target's localString.
        customReadingView.text = t?.let {
            String.format(
                "%s\n%s",
                context.getString(R.string.menu_begin_with),
                it.localString
            )
        }

        val time = notificationsNavView.menu.findItem(R.id.nav_notifications_time).actionView as TextView
        // The time label is filled only while notifications are on.
        time.text = if (settings.notificationsOn) settings.notificationsTime.toString() else null

        selectItemInMenu(notificationsNavView, menuIdNotification, getNotificationItemId())
    }

    // position of the selected item in the notifications submenu
    private fun getNotificationItemId(): Int {
        // Off gives 0, on with no target (daily) gives 1, and on with a target (custom) gives 2.
        // The off, daily and custom items are expected at those submenu positions.
        return if (!settings.notificationsOn) 0 else
            if (settings.notificationsTarget == null) 1
            else 2
    }

    private fun setupMenu() {
        // tint close icon
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (navView in navViews) {
                val item = navView.menu.findItem(R.id.nav_close)
                // Each panel's close icon takes the theme foreground colour.
                item?.icon?.setTint(settings.fgColor)
            }
        }

        // ugly: I have to change color for right arrow
        if (settings.themeId == R.style.DarkGrayTheme) {
            rootNavView.menu.findItem(R.id.nav_settings).actionView?.findViewById<ImageView>(R.id.image_right_arrow)
                ?.setColorFilter(settings.fgColor)

            rootNavView.menu.findItem(R.id.nav_notifications).actionView?.findViewById<ImageView>(R.id.image_right_arrow)
                ?.setColorFilter(settings.fgColor)
        }

        // set handlers for font size and night mode
        val fontSizeView = settingsNavView.menu.findItem(R.id.nav_font_size).actionView!!
        // Decrease re-enables increase, then disables itself once the size equals minFontSize
        // exactly. The increase handler mirrors this against maxFontSize.
        fontSizeView.findViewById<ImageButton>(R.id.button_decrease).setOnClickListener { v ->
            enableImageButton(fontSizeView.findViewById(R.id.button_increase), true)
            rootViewModel.fontModel.currentFontSize -= 1.0
            if (rootViewModel.fontModel.currentFontSize == rootViewModel.fontModel.minFontSize) {
                enableImageButton(v as ImageButton, false)
            }
        }
        fontSizeView.findViewById<ImageButton>(R.id.button_increase).setOnClickListener { v ->
            enableImageButton(fontSizeView.findViewById(R.id.button_decrease), true)
            rootViewModel.fontModel.currentFontSize += 1.0
            if (rootViewModel.fontModel.currentFontSize == rootViewModel.fontModel.maxFontSize) {
                enableImageButton(v as ImageButton, false)
            }
        }
        val autoNightView = settingsNavView.menu.findItem(R.id.nav_auto_night).actionView
        // Writes the switch state to settings. The row-tap path in onNavigationItemSelected
        // reaches this listener through callOnClick.
        autoNightView?.setOnClickListener { v ->
            settings.autoNight = (v as Switch).isChecked
        }

        // setup font menu
        val fontInfoList = rootViewModel.fontModel.fontFaces
        val fontSubMenu = settingsNavView.menu.getItem(menuIdFont).subMenu
        (1..fontInfoList.size).forEach { i ->
            applyFontToMenuItem(fontSubMenu!!.getItem(i), fontInfoList[i - 1].fileName)
        }
        // Adding 1 turns the stored face id into a submenu position, the reverse of the
        // subtraction in onNavigationItemSelected.
        selectItemInMenu(settingsNavView, menuIdFont, rootViewModel.fontModel.currentFontFaceId + 1)

        selectItemInMenu(settingsNavView, menuIdScheme, rootViewModel.settings.currentSchemaId)
        val autoNightSwitch =
            settingsNavView.menu.findItem(R.id.nav_auto_night).actionView as Switch
        // Setting isChecked from code does not fire the click listener, so settings.autoNight is
        // not written back here.
        autoNightSwitch.isChecked = rootViewModel.settings.autoNight
        // Brings colours and notification rows in line with current settings before any change
        // event arrives.
        onSchemaUpdate()
        onNotificationsUpdate()
    }

    private fun menuItemId(nav: NavigationView, menuId: Int, item: MenuItem): Int {
        val subMenu = nav.menu.getItem(menuId).subMenu
        val size = subMenu!!.size()
        // Items are matched by identity. A miss returns -1, which makes selectItemInMenu uncheck
        // every item.
        return (0 until size).firstOrNull { subMenu.getItem(it) === item } ?: -1
    }

    private fun selectItemInMenu(nav: NavigationView, menuId: Int, item: MenuItem) =
        selectItemInMenu(nav, menuId, menuItemId(nav, menuId, item))

    private fun selectItemInMenu(nav: NavigationView, menuId: Int, itemId: Int) {
        val subMenu = nav.menu.getItem(menuId).subMenu
        val size = subMenu!!.size()
        // At most one item ends up checked; none are when itemId is -1 or out of range.
        for (i in 0 until size) subMenu.getItem(i).isChecked = (i == itemId)
    }

    private fun applyFontToMenuItem(mi: MenuItem, fontName: String) {
        val font = Typeface.createFromAsset(context.assets, fontName)
        val title = SpannableString(mi.title)
        // The span covers the whole title, so each font row is drawn in the face it selects.
        title.setSpan(CustomTypefaceSpan(font), 0, title.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        mi.title = title
    }

    private fun enableImageButton(button: ImageButton, enable: Boolean) {
        button.isEnabled = enable
        // A disabled button is drawn at 255 / 4 = 63 alpha, about a quarter opacity.
        button.imageAlpha = if (enable) 255 else 255 / 4
    }
}

/*
 * Robolectric tests for MainActivity's settings drawer and its app-wide screens: font size and
 * face, colour schemes and automatic night mode driven by the light sensor, the privacy consent
 * dialog, the about screen after an upgrade with old preferences carried over, the mail links and
 * the links to other apps, and the donation flow. They use AppTest's helpers to choose drawer
 * items, read the HTML the web view last loaded, and find started intents. The billing purchase
 * state is static, so unpaid sets it back to null after each test.
 */
package ru.zaltanix.lectionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Switch;

import com.google.android.material.navigation.NavigationView;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.billingclient.api.PaidForTests;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import ru.zaltanix.lectionary.model.Settings;

public class AppearanceAndAppTest extends AppTest {

    /**
     * Sends count identical lux readings to every registered listener; the count matters, as below
     * 25 dark readings switch to night and 5 bright ones switch back.
     */
    private static void lightReadings(float lux, int count) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor light = sensors.getDefaultSensor(Sensor.TYPE_LIGHT);
        for (int i = 0; i < count; i++)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] { lux }).build());
    }

    @Test
    public void fontSizeAndFace() {
        // The date fixes which readings page is loaded, so page() has content to check.
        MainActivity activity = startMain();
        activity.getRootViewModel().setDate(date(2026, 12, 17));
        idle();
        chooseFromDrawer(activity, R.id.nav_view, R.id.nav_settings);
        NavigationView settingsView = activity.findViewById(R.id.settings_nav_view);
        assertEquals(View.VISIBLE, settingsView.getVisibility());
        View sizes = settingsView.getMenu().findItem(R.id.nav_font_size).getActionView();
        ImageButton larger = sizes.findViewById(R.id.button_increase), smaller = sizes.findViewById(R.id.button_decrease);

        // One click gives 21, which is applied to the web view's default font size as well as to
        // Settings.
        larger.performClick();
        Settings settings = activity.getRootViewModel().getSettings();
        assertEquals(21, settings.getFontSize());
        assertEquals(21, activity.getCurrentWebView().getSettings().getDefaultFontSize());
        for (int i = 0; i < 10; i++)
            larger.performClick();
        // 84 is the top: the larger button is disabled and dimmed to alpha 63, that is 255 / 4 in
        // integer division.
        assertEquals(84, settings.getFontSize());
        assertFalse(larger.isEnabled());
        assertEquals(255 / 4, larger.getImageAlpha());
        smaller.performClick();
        assertTrue(larger.isEnabled());
        for (int i = 0; i < 15; i++)
            smaller.performClick();
        // Sixteen clicks down reach 9, the bottom, where the smaller button is disabled.
        assertEquals(9, settings.getFontSize());
        assertFalse(smaller.isEnabled());

        // Choosing a face saves its file name, checks its menu item, and after idle the page's
        // font rule points to that file in the assets.
        settingsView.getMenu().performIdentifierAction(R.id.nav_font_times, 0);
        assertEquals("times.ttf", settings.getFontFace());
        assertTrue(settingsView.getMenu().findItem(R.id.nav_font_times).isChecked());
        idle();
        assertTrue(page(activity).contains("font-family: Times New Roman;src: url(\"file:///android_asset/times.ttf\")"));
    }

    /** The value that the last rule of a stylesheet for this element type gives the property, or null. */
    private String cssValue(String stylesheet, String element, String property) throws IOException {
        // Reads from the assets under html/, where the pages' stylesheets are kept.
        String css = new String(app.getAssets().open("html/" + stylesheet).readAllBytes(), StandardCharsets.UTF_8);
        String value = null;
        // Group 1 is a rule's selector list and group 2 its body; this simple pattern assumes no
        // nested braces or braces inside comments.
        Matcher rule = Pattern.compile("([^{}]+)\\{([^}]*)}").matcher(css);
        while (rule.find())
            for (String selector : rule.group(1).split(","))
                if (selector.trim().matches("(.*\\s)?" + element + "([.:\\[].*)?")) {
                    // The property is itself a regex, as in "background(-color)?", and a
                    // declaration counts only at the body's start or after a semicolon.
                    Matcher declaration = Pattern.compile("(?:^|;)\\s*(?:" + property + ")\\s*:\\s*(?<value>[^;]+)").matcher(rule.group(2));
                    if (declaration.find())
                        value = declaration.group("value").trim();
                }
        // Each later match overwrites value, so the last matching rule in the file wins.
        return value;
    }

    /**
     * Choosing a scheme recreates the activity, so the controller's current instance is returned,
     * not the one that was tapped.
     */
    private static MainActivity scheme(ActivityController<MainActivity> controller, int id) {
        ((NavigationView) controller.get().findViewById(R.id.settings_nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
        return controller.get();
    }

    @Test
    public void colourSchemesAndAutoNight() throws IOException {
        // The controller is kept because scheme changes replace the activity and controller.get()
        // follows them.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.getRootViewModel().setDate(date(2026, 12, 24));
        idle();
        chooseFromDrawer(activity, R.id.nav_view, R.id.nav_settings);
        MainActivity night = scheme(controller, R.id.nav_scheme_black);
        assertNotSame(activity, night);
        assertTrue(night.getRootViewModel().getSettings().getNightMode());
        assertTrue(page(night).contains("href='night.css'"));
        assertEquals(Color.BLACK, shadowOf(night.getCurrentWebView()).getBackgroundColor());
        // the variant name in the option button reads light on black
        assertTrue(page(night).contains("<font color='black'>"));
        // Luminance above 0.5 means night.css gives font a light colour.
        assertTrue(Color.luminance(Color.parseColor(cssValue("night.css", "font", "color"))) > 0.5);
        // a device relaunches the screen with its intent, which asks for the settings drawer again
        assertEquals(View.VISIBLE, startMain(activity.getIntent()).findViewById(R.id.settings_nav_view).getVisibility());

        // day.css leaves the background to the web view, which takes the scheme's colour
        assertEquals(null, cssValue("day.css", "body", "background(-color)?"));
        // Each light scheme loads day.css and paints the web view with that scheme's colour.
        int[][] schemes = { { R.id.nav_scheme_yellow, 0xFFFFFFF1 }, { R.id.nav_scheme_light_gray, 0xFFEBEBEB }, { R.id.nav_scheme_white, Color.WHITE } };
        for (int[] colour : schemes) {
            MainActivity shown = scheme(controller, colour[0]);
            assertTrue(page(shown).contains("href='day.css'"));
            assertEquals(colour[1], shadowOf(shown.getCurrentWebView()).getBackgroundColor());
        }
        MainActivity day = controller.get();

        // The light sensor is added only now, before auto night is turned on.
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        MenuItem autoNight = ((NavigationView) day.findViewById(R.id.settings_nav_view)).getMenu().findItem(R.id.nav_auto_night);
        ((NavigationView) day.findViewById(R.id.settings_nav_view)).getMenu().performIdentifierAction(R.id.nav_auto_night, 0);
        assertTrue(((Switch) autoNight.getActionView()).isChecked());
        assertTrue(day.getRootViewModel().getSettings().getAutoNight());
        // 25 readings at 0 lux switch to night; 5 at 1000 lux switch back.
        lightReadings(0, 25);
        idle();
        assertTrue(controller.get().getRootViewModel().getSettings().getNightMode());
        assertTrue(page(controller.get()).contains("href='night.css'"));
        lightReadings(1000, 5);
        idle();
        assertFalse(controller.get().getRootViewModel().getSettings().getNightMode());
    }

    /**
     * Built anew for each test, since Robolectric makes a new application for each test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void privacyConsentOnFirstStartAndFromTheMenu() {
        MainActivity activity = startMain();
        // On first start the consent dialog can't be dismissed; agreeing stores
        // enableDataCollection and turns on analytics and crash collection.
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(consent).isCancelable());
        consent.findViewById(R.id.btn_consent_agree).performClick();
        assertFalse(consent.isShowing());
        assertTrue(prefs.getBoolean("enableDataCollection", false));
        assertTrue(FirebaseAnalytics.getInstance(app).isAnalyticsCollectionEnabled());
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());

        chooseFromDrawer(activity, R.id.nav_view, R.id.nav_privacy);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // From the menu the same dialog can be cancelled; disagreeing turns both kinds of
        // collection off at once and says that data collection stops after a restart.
        assertTrue(shadowOf(again).isCancelable());
        again.findViewById(R.id.btn_consent_disgree).performClick();
        assertFalse(FirebaseAnalytics.getInstance(app).isAnalyticsCollectionEnabled());
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        assertEquals("Сбор данных прекратится после перезапуска приложения", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // the answer is kept: the next start asks nothing
        int shown = ShadowDialog.getShownDialogs().size();
        // Counting the dialogs shown before and after shows that a second start asks nothing.
        startMain();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aboutShowsOnceAfterAnUpgradeAndTheOldSettingsComeOver() {
        // Preferences as an older version leaves them, under the old keys.
        prefs.edit().putString("appVersion", "1.1.3").putInt("fontsz", 24).putString("fontName", "georgia.ttf")
                .putInt("bgColor", 0xFFFFFFF1).apply();
        MainActivity activity = startMain();
        Intent about = nextStarted(AboutActivity.class.getName());
        // The start records the current version and opens AboutActivity once.
        assertEquals("1.4.0", prefs.getString("appVersion", ""));
        Settings settings = activity.getRootViewModel().getSettings();
        assertEquals(24, settings.getFontSize());
        assertEquals("georgia.ttf", settings.getFontFace());
        // The old background colour becomes scheme 1.
        assertEquals(1, settings.getCurrentSchemaId());

        String text = ((TextView) Robolectric.buildActivity(AboutActivity.class, about).setup().get()
                .findViewById(R.id.text_about)).getText().toString();
        assertTrue(text.startsWith("Версия 1.4.0"));
        assertTrue(text.contains("В этой версии:\n● Уведомления с чтениями дня или с главой выбранной книги."));
        assertTrue(text.contains("В приложении нет рекламы.\nЕсли оно вам полезно"));

        // The version is now current, so no about screen opens.
        startMain();
        assertEquals(null, nextStarted(AboutActivity.class.getName()));
    }

    @Test
    public void emailAndTheOtherApps() {
        MainActivity activity = startMain();
        chooseFromDrawer(activity, R.id.nav_view, R.id.nav_bug);
        Intent bug = nextStarted(Intent.ACTION_SEND);
        assertEquals("lectionary@example.com", bug.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject carries the app's name and the Android version; the about screen's mail
        // button sends the name and version alone.
        assertEquals("Лекционарий (Android 15) Сообщение об ошибке", bug.getStringExtra(Intent.EXTRA_SUBJECT));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.button_email).performClick();
        assertEquals("Лекционарий (Android 15)", nextStarted(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_SUBJECT));

        // the breviary is not installed: its store page opens
        chooseFromDrawer(activity, R.id.nav_view, R.id.nav_breviary);
        // With no launch intent for the breviary package, a view intent for its store page starts
        // instead.
        assertEquals("https://play.google.com/store/apps/details?id=ru.zaltanix.breviary",
                nextStarted(Intent.ACTION_VIEW).getDataString());
        // the rosary is
        ResolveInfo rosary = new ResolveInfo();
        // Registering a launcher activity for the package lets the package manager find it, so the
        // app itself is started.
        rosary.activityInfo = new ActivityInfo();
        rosary.activityInfo.packageName = "ru.zaltanix.rosary";
        rosary.activityInfo.name = "ru.zaltanix.rosary.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("ru.zaltanix.rosary"), rosary);
        chooseFromDrawer(activity, R.id.nav_view, R.id.nav_rosary);
        assertEquals("ru.zaltanix.rosary", nextStarted("ru.zaltanix.rosary.Main").getComponent().getPackageName());
    }

    @After
    public void unpaid() {
        PaidForTests.purchaseEndsAs(null);
    }

    /**
     * Opens DonateActivity, checks that the choices are shown, picks one and taps donate; the
     * progress bar stays until idle lets the billing answer arrive.
     */
    private DonateActivity donate(int choice) {
        DonateActivity donate = Robolectric.buildActivity(DonateActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, donate.findViewById(R.id.radio_group).getVisibility());
        assertEquals("$5", ((RadioButton) donate.findViewById(R.id.radio2)).getText().toString());
        ((RadioButton) donate.findViewById(choice)).setChecked(true);
        donate.findViewById(R.id.btn_donate).performClick();
        assertEquals(View.VISIBLE, donate.findViewById(R.id.progress_bar).getVisibility());
        idle();
        return donate;
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void donationsEndUnpaidUnlessATestPays() {
        // With no purchase state set, the store can't be reached: the dialog says so, and its
        // negative button finishes the activity.
        DonateActivity unpaid = donate(R.id.radio1);
        assertEquals("Не удалось связаться с магазином приложений. Проверьте подключение к интернету.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(unpaid.isFinishing());

        // A purchased state ends in thanks; a pending one ends in the awaiting-confirmation
        // message.
        PaidForTests.purchaseEndsAs(Purchase.PurchaseState.PURCHASED);
        donate(R.id.radio2);
        assertEquals("Спасибо за вашу поддержку!", dialogMessage());

        PaidForTests.purchaseEndsAs(Purchase.PurchaseState.PENDING);
        donate(R.id.radio0);
        assertEquals("Платёж ожидает подтверждения. Спасибо за поддержку!", dialogMessage());
    }
}

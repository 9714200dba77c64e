/*
 * Exercises the rules kept by Settings, FontModel, LuminosityModel and Version, working straight
 * on a new Settings over the default shared preferences without starting any screen. Each Settings
 * made through the settings helper reports the categories it changes into one events list. That
 * lets a test check both the stored value and which listeners would have been told. A plain new
 * Settings reads back what an earlier instance stored.
 */
package ru.zaltanix.lectionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import ru.zaltanix.lectionary.model.FontModel;
import ru.zaltanix.lectionary.model.LuminosityModel;
import ru.zaltanix.lectionary.model.Settings;
import ru.zaltanix.lectionary.model.Settings.Category;
import ru.zaltanix.lectionary.util.Version;

public class SettingsRulesTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final List<Category> events = new ArrayList<>();
    /**
     * Each listener call appends its category, so events keeps both the order and any repeats.
     */
    private final Settings.Listener listener = events::add;

    private Settings settings() {
        Settings settings = new Settings(app);
        settings.addListener(listener);
        return settings;
    }

    @Test
    public void schemesAreKeptByNameAndSendWhatChanged() {
        Settings settings = settings();
        // Scheme 1 is stored under its name, and moving to it from the default changes only the
        // background.
        settings.setCurrentSchemaId(1);
        assertEquals(Arrays.asList(Category.BG_COLOR), events);
        assertEquals("Yellow", prefs.getString("schemaName", ""));
        events.clear();
        // Scheme 4 changes background, foreground and night mode together and selects the black
        // theme.
        settings.setCurrentSchemaId(4);
        assertEquals(Arrays.asList(Category.BG_COLOR, Category.FG_COLOR, Category.NIGHT_MODE), events);
        assertEquals(R.style.BlackTheme, settings.getThemeId());
        // A new instance finds scheme 4 again from the stored name, while an unknown name falls
        // back to scheme 0.
        assertEquals(4, new Settings(app).getCurrentSchemaId());
        prefs.edit().putString("schemaName", "Purple").apply();
        assertEquals(0, new Settings(app).getCurrentSchemaId());
    }

    @Test
    public void autoNightOverridesTheSchemeWhileItIsActive() {
        Settings settings = settings();
        // Activating auto night switches to night colours and reports all three categories at
        // once.
        settings.setAutoNightActivated(true);
        assertEquals(Arrays.asList(Category.BG_COLOR, Category.FG_COLOR, Category.NIGHT_MODE), events);
        assertTrue(settings.getNightMode());
        events.clear();
        // the chosen scheme changes underneath, but what shows stays night
        settings.setCurrentSchemaId(2);
        assertTrue(events.isEmpty());
        settings.setAutoNightActivated(false);
        // Once auto night is off, scheme 2's background 0xFFEBEBEB shows.
        assertEquals(0xFFEBEBEB, settings.getBgColor());

        // Scheme 4 is already a night scheme, so activating auto night on top of it changes
        // nothing shown and sends no event.
        settings.setCurrentSchemaId(4);
        events.clear();
        settings.setAutoNightActivated(true);
        assertTrue(events.isEmpty());
    }

    /** Settings.import, a Java keyword. */
    private static void importSettings(Settings settings, String oldVersion) throws Exception {
        Settings.class.getMethod("import", String.class).invoke(settings, oldVersion);
    }

    @Test
    public void oldSettingsComeOverFromVersionsBefore12() throws Exception {
        // Preferences are written under the old keys fontsz, fontName and bgColor that import
        // reads.
        prefs.edit().putInt("fontsz", 27).putString("fontName", "times.ttf").putInt("bgColor", 0xFFAAAAAA).apply();
        Settings kept = settings();
        // Importing from 1.2 or 2.0.1 leaves the old keys unread, so the defaults of size 18 and
        // scheme 0 remain.
        importSettings(kept, "1.2");
        importSettings(kept, "2.0.1");
        assertEquals(18, kept.getFontSize());
        assertEquals(0, kept.getCurrentSchemaId());

        Settings imported = settings();
        // From 1.1.5 the old values are copied: size 27 is written under fontSize, and the old
        // background 0xFFAAAAAA selects scheme 3.
        importSettings(imported, "1.1.5");
        assertEquals(27, imported.getFontSize());
        assertEquals("times.ttf", imported.getFontFace());
        assertEquals(3, imported.getCurrentSchemaId());
        assertEquals(27, prefs.getInt("fontSize", 0));

        // an old background no scheme has leaves the scheme
        prefs.edit().putInt("bgColor", 0xFF123456).apply();
        Settings unknownColour = settings();
        unknownColour.setCurrentSchemaId(1);
        // With a null version, the colour 0xFF123456 matches no scheme, and scheme 1 stays.
        importSettings(unknownColour, null);
        assertEquals(1, unknownColour.getCurrentSchemaId());
    }

    @Test
    public void fontSizesGoInStepsBetweenTheBounds() {
        Settings settings = settings();
        FontModel fonts = new FontModel(settings);
        // setCurrentFontSize takes a step index, not a size: step 2 stores 24.
        fonts.setCurrentFontSize(2);
        assertEquals(24, settings.getFontSize());
        assertEquals(2.0, fonts.getCurrentFontSize(), 0);
        // Steps outside the range are clamped, so 30 stores the largest size 84 and -30 the
        // smallest size 9.
        fonts.setCurrentFontSize(30);
        assertEquals(84, settings.getFontSize());
        assertEquals(fonts.getMaxFontSize(), fonts.getCurrentFontSize(), 0);
        fonts.setCurrentFontSize(-30);
        assertEquals(9, settings.getFontSize());
        assertEquals(fonts.getMinFontSize(), fonts.getCurrentFontSize(), 0);

        // The default face is arial.ttf, and face id 2 stores inglobal.ttf.
        assertEquals("arial.ttf", fonts.getCurrentFontFace().getFileName());
        fonts.setCurrentFontFaceId(2);
        assertEquals("inglobal.ttf", settings.getFontFace());
        // Each size change reports FONT_SIZE, the clamped ones included, followed by one
        // FONT_FACE.
        assertEquals(Arrays.asList(Category.FONT_SIZE, Category.FONT_SIZE, Category.FONT_SIZE, Category.FONT_FACE), events);
    }

    @Test
    public void versionsMatchByLeadingParts() {
        // matchVersions counts the leading parts that are equal. 1.2.3 against 1.2.5 gives 2, and
        // 1.2 against 1.2.0 also gives 2, because the missing third part does not count as 0. An
        // empty string matches nothing.
        assertEquals(2, Version.Companion.matchVersions("1.2.3", "1.2.5"));
        assertEquals(2, Version.Companion.matchVersions("1.2", "1.2.0"));
        assertEquals(3, Version.Companion.matchVersions("1.4.0", "1.4.0"));
        assertEquals(0, Version.Companion.matchVersions("", "1.4.0"));
        assertEquals("1.4.0", Version.Companion.name(app));
    }

    @Test
    public void nightComesBelowFiveLuxAndDayAboveTwenty() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A light sensor is added so that the model has one to register with.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        Settings settings = settings();
        LuminosityModel model = new LuminosityModel(settings);
        // The model listens only after auto night is turned on and configure is called.
        assertFalse(shadowOf(sensors).hasListener(model));
        settings.setAutoNight(true);
        model.configure();
        assertTrue(shadowOf(sensors).hasListener(model));

        Sensor light = sensors.getDefaultSensor(Sensor.TYPE_LIGHT);
        // from 40 lux, nineteen dark readings keep it above 5, the twentieth goes below
        for (int i = 0; i < 19; i++)
            model.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] { 0 }).build());
        assertFalse(settings.getAutoNightActivated());
        model.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] { 0 }).build());
        assertTrue(settings.getAutoNightActivated());
        // between the thresholds nothing changes
        model.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] { 100 }).build());
        assertTrue(settings.getAutoNightActivated());
        model.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] { 100 }).build());
        assertFalse(settings.getAutoNightActivated());

        // With auto night off, configure removes the listener and clears an activation that was
        // set by hand.
        settings.setAutoNight(false);
        settings.setAutoNightActivated(true);
        model.configure();
        assertFalse(shadowOf(sensors).hasListener(model));
        assertFalse(settings.getAutoNightActivated());
    }
}

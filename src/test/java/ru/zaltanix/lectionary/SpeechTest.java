/*
 * Runs SpeechService beside MainActivity on a device set to ru-RU whose speech engine accepts
 * Russian. The test builds the service itself and passes on the commands the app starts with
 * deliverCommands, so the test decides when each command is handled. Every engine setup posts
 * TtsData on EventBus, and Setups counts these posts so a test can wait for a given number of
 * setups. startWithService sets this up in order: grant the permission, start the activity,
 * register the counter, create the service, deliver its commands, report the engine started, and
 * wait for the first setup.
 */
package ru.zaltanix.lectionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import ru.zaltanix.lectionary.model.SpeechModel;

/** On a Russian device whose speech engine has Russian. */
@Config(qualifiers = "ru-rRU")
public class SpeechTest extends AppTest {
    /**
     * The shadow application holds the queue of started service intents that deliverCommands
     * drains.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void russianEngine() {
        // Russian is made available to the shadow engine before each test, so a setup for the
        // ru-RU device can succeed.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru", "RU"));
    }

    /**
     * Null until startWithService creates the service, so deliverCommands must not run before it.
     */
    private ServiceController<SpeechService> service;

    /** Counts the engine setups that ended, each posting its voices last, on the setup's own thread. */
    public static class Setups {
        /**
         * An AtomicInteger, since the count is raised on the setup's thread while the test thread
         * reads it.
         */
        final AtomicInteger finished = new AtomicInteger();

        @Subscribe
        public void onVoices(SpeechService.TtsData data) {
            finished.incrementAndGet();
        }
    }

    private final Setups setups = new Setups();

    private void waitForSetups(int count) {
        // After the wait, the count must be exactly count, so an extra setup also fails. idle then
        // runs what the setup posted to the main thread.
        waitFor(() -> setups.finished.get() >= count);
        assertEquals(count, setups.finished.get());
        idle();
    }

    /** Hands the service the commands sent to it so far, leaving what they post on the main thread queued. */
    private void deliverCommands() {
        Intent intent;
        // Each started intent is handed over in turn until the queue is empty, all with start id
        // 1.
        while ((intent = app.getNextStartedService()) != null)
            service.get().onStartCommand(intent, 0, 1);
    }

    private MainActivity startWithService() {
        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = startMain();
        EventBus.getDefault().register(setups);
        // The service is only created, not started, and its commands reach it through
        // deliverCommands.
        service = Robolectric.buildService(SpeechService.class).create();
        deliverCommands();
        // the engine reports that it has started
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        waitForSetups(1);
        assertTrue(activity.getRootViewModel().getSpeech().isSpeechEnabled());
        return activity;
    }

    private static int icon(MainActivity activity) {
        // The play button's state is read from the resource id its drawable was created from.
        return shadowOf(((ImageButton) activity.findViewById(R.id.bar_button_play)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playSpeaksTheDaySentenceBySentence() {
        MainActivity activity = startWithService();
        activity.getRootViewModel().setDate(date(2026, 12, 26));
        idle();
        // Commands sent while the day changed are delivered first, so the play command is handled
        // on its own.
        deliverCommands();
        assertEquals(R.drawable.ic_menu_play, icon(activity));

        activity.findViewById(R.id.bar_button_play).performClick();
        deliverCommands();
        List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        // The day's heading is spoken in capitals and then the book name. Each range of the
        // reference 6:8-10; 7:54-59 follows as one utterance, its verses joined by spaces.
        assertEquals("СВЯТОГО СТЕФАНА, ПЕРВОМУЧЕНИКА", spoken.get(0));
        assertEquals("Деяния апостолов", spoken.get(1));
        assertEquals("Деян 6:8 Деян 6:9 Деян 6:10", spoken.get(2));
        assertEquals("Деян 7:54 Деян 7:55 Деян 7:56 Деян 7:57 Деян 7:58 Деян 7:59", spoken.get(3));
        // While speaking, the service runs in the foreground, and its notification's first action
        // sends STOP.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Остановить", notification.actions[0].title.toString());
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(SpeechService.SpeechCommandCode.STOP, stop.getSerializableExtra("command"));

        // the button shows pause while the service speaks, and play again when it has finished
        List<Integer> icons = new ArrayList<>();
        // Main-thread tasks are run one at a time, with the icon recorded after each, so the short
        // pause state is seen before play returns.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            icons.add(icon(activity));
        }
        assertTrue(icons.contains(R.drawable.ic_menu_pause));
        assertEquals(R.drawable.ic_menu_play, icon(activity));
        // Once the speech is over, the service has left the foreground.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void pauseWhileSpeakingAndPagesByVolumeKeysOtherwise() {
        MainActivity activity = startWithService();
        SpeechModel speech = activity.getRootViewModel().getSpeech();
        // With nothing being spoken, the activity consumes volume key presses for paging.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));

        // While speaking, the button shows pause and sends PAUSE instead of PLAY.
        speech.setSpeaking(true);
        assertEquals(R.drawable.ic_menu_pause, icon(activity));
        activity.findViewById(R.id.bar_button_play).performClick();
        assertEquals(SpeechService.SpeechCommandCode.PAUSE, app.getNextStartedService().getSerializableExtra("command"));
    }

    @Test
    public void aDayWithoutTextShowsAnErrorAndTheNotificationPermissionIsAskedFor() {
        MainActivity activity = startMain();
        // Without the notification permission, play asks for POST_NOTIFICATIONS first.
        activity.findViewById(R.id.bar_button_play).performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.getRootViewModel().setDate(date(2027, 3, 1));
        idle();
        // On a day with no text, play shows the Error toast, and the loop checks that no PLAY
        // command was sent.
        app.clearStartedServices();
        activity.findViewById(R.id.bar_button_play).performClick();
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        Intent sent;
        while ((sent = app.getNextStartedService()) != null)
            assertFalse(sent.getSerializableExtra("command") == SpeechService.SpeechCommandCode.PLAY);
    }

    @Test
    public void speechSettingsChooseVoiceEngineAndRate() {
        // One engine is registered for the speech service intent, so the engine list has a single
        // entry.
        ResolveInfo engine = new ResolveInfo();
        engine.serviceInfo = new ServiceInfo();
        engine.serviceInfo.packageName = "org.example.tts";
        engine.serviceInfo.name = "org.example.tts.Engine";
        engine.serviceInfo.applicationInfo = new ApplicationInfo();
        engine.serviceInfo.applicationInfo.packageName = "org.example.tts";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
        // Two voices are added, and only the Russian one is offered on this Russian device.
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-a", Locale.US, 300, 300, false, new HashSet<>()));
        ShadowTextToSpeech.addVoice(new Voice("ru-ru-x-b", new Locale("ru", "RU"), 300, 300, false, new HashSet<>()));
        startWithService();

        SpeechSettingsActivity settings = Robolectric.buildActivity(SpeechSettingsActivity.class).setup().get();
        deliverCommands();
        settings.findViewById(R.id.text_voice).performClick();
        AlertDialog voices = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, voices.getListView().getAdapter().getCount());
        shadowOf(voices).clickOnItem(0);
        assertEquals("ru-ru-x-b", ((TextView) settings.findViewById(R.id.text_voice)).getText().toString());
        // Choosing a voice sets up the engine again, giving the second TtsData post and that voice
        // on the engine.
        deliverCommands();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        waitForSetups(2);
        assertEquals("ru-ru-x-b", shadowOf(tts).getCurrentVoice().getName());

        SeekBar rate = settings.findViewById(R.id.speech_rate);
        // A rate progress of 150 is stored as 150 when the thumb is released, and the service is
        // told to update its settings.
        rate.setProgress(150);
        settings.onStopTrackingTouch(rate);
        assertEquals(150, PreferenceManager.getDefaultSharedPreferences(settings).getInt("speechRate", 0));
        assertEquals(SpeechService.SpeechCommandCode.UPDATE_SETTINGS, app.getNextStartedService().getSerializableExtra("command"));

        // Picking the engine stores its package name and, once delivered, creates a new
        // TextToSpeech.
        settings.findViewById(R.id.text_engine).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("org.example.tts", PreferenceManager.getDefaultSharedPreferences(settings).getString("engineName", null));
        deliverCommands();
        assertFalse(tts == ShadowTextToSpeech.getLastTextToSpeechInstance());

        // The test button sends the app's sample sentence to be spoken.
        settings.findViewById(R.id.button_test).performClick();
        Intent test = app.getNextStartedService();
        assertEquals("Лекционарий читает вслух чтения дня и главы Библии.", test.getStringExtra("speech"));
    }
}

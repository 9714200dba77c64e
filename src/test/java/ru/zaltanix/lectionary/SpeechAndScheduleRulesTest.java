/*
 * Tests the speech and scheduling rules on their own, each without an activity. TextSpeech runs
 * over the shadow TextToSpeech, whose spoken-text list and progress listener show what was queued
 * and let the test report each sentence as done. SpeechSettings keeps the rate as whole percents,
 * Time computes the next moment of a clock time, and RootViewModel advances the notification
 * target through the Bible.
 */
package ru.zaltanix.lectionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import ru.zaltanix.lectionary.model.BookReference;
import ru.zaltanix.lectionary.model.SpeechSettings;
import ru.zaltanix.lectionary.util.TextSpeech;
import ru.zaltanix.lectionary.util.Time;
import ru.zaltanix.lectionary.viewmodel.RootViewModel;

public class SpeechAndScheduleRulesTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void speechGoesBySentencesAndResumesWhereItPaused() {
        // A one-element array lets the anonymous delegate count finished speeches.
        int[] finished = { 0 };
        TextSpeech speech = new TextSpeech(app, new TextSpeech.TextSpeechDelegate() {
            public void onSetupFinished(boolean success) {
            }

            public void onSpeechFinished() {
                finished[0]++;
            }
        });
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Nothing is spoken until the engine's init listener reports SUCCESS.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        String text = "Первое. Второе? Третье!\n\nЧетвёртое";
        speech.startSpeech(text);
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        // The text is split at . ? ! and blank lines, with the punctuation dropped, giving four
        // utterances.
        assertEquals(Arrays.asList("Первое", "Второе", "Третье", "Четвёртое"), spoken);
        // the engine reports the first two sentences spoken, then comes a pause
        UtteranceProgressListener engine = shadowOf(tts).getUtteranceProgressListener();
        // Utterance ids are the sentence indexes as strings, so "0" and "1" mark the first two
        // sentences as spoken.
        engine.onDone("0");
        engine.onDone("1");
        speech.pauseSpeech();
        // Starting the same text after a pause resumes at index 2, queueing only the third and
        // fourth sentences.
        speech.startSpeech(text);
        List<String> resumed = shadowOf(tts).getSpokenTextList();
        assertEquals(Arrays.asList("Третье", "Четвёртое"), resumed.subList(spoken.size(), resumed.size()));
        engine.onDone("2");
        // onSpeechFinished fires only after the last id, "3", is done.
        assertEquals(0, finished[0]);
        engine.onDone("3");
        assertEquals(1, finished[0]);

        // another text, or the same after a stop, starts from the beginning
        speech.stopSpeech();
        speech.startSpeech(text);
        // After stopSpeech, the same text starts over from the first sentence.
        assertEquals("Первое", shadowOf(tts).getSpokenTextList().get(resumed.size()));
        speech.startSpeech(". ? !");
        // The restart added 4 sentences and the punctuation-only text added none, so the list
        // grows from 6 to 10.
        assertEquals(resumed.size() + 4, shadowOf(tts).getSpokenTextList().size());
        idle();
    }

    @Test
    public void anEngineThatFailsToStartReportsItsSetupAsFailed() {
        // A Boolean stays null until the delegate runs, so the test can tell whether the callback
        // came at all.
        Boolean[] setup = { null };
        new TextSpeech(app, new TextSpeech.TextSpeechDelegate() {
            public void onSetupFinished(boolean success) {
                setup[0] = success;
            }

            public void onSpeechFinished() {
            }
        });
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        // The setup result may come on another thread, so the test polls with waitFor instead of
        // relying on idle.
        waitFor(() -> setup[0] != null);
        assertEquals(false, setup[0]);
    }

    @Test
    public void speechRateIsKeptInWholePercents() {
        SpeechSettings defaults = SpeechSettings.Companion.load(app);
        // With nothing saved, the rate is 0.9.
        assertEquals(0.9f, defaults.getSpeechRate(), 1e-6);

        // A rate of 1.234 is stored as the whole percent 123 and loads back as 1.23, equal field
        // by field to settings made with 1.23.
        new SpeechSettings("engine", "voice", 1.234f).save(app);
        SpeechSettings loaded = SpeechSettings.Companion.load(app);
        assertEquals(1.23f, loaded.getSpeechRate(), 1e-6);
        assertEquals(new SpeechSettings("engine", "voice", 1.23f), loaded);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("speechRate", 2).apply();
        // A stored 2 reads back as 0.05, so a rate that is too small is not taken as it stands.
        assertEquals(0.05f, SpeechSettings.Companion.load(app).getSpeechRate(), 1e-6);
    }

    @Test
    public void timesComeNextWithinADayAndOrderAcrossMidnight() {
        // now is taken before nextMillis runs, so a minute of slack below it lets a time of the
        // current minute pass, and every result must fall within the next day.
        long now = System.currentTimeMillis();
        for (Time time : new Time[] { new Time("0"), new Time(), new Time("23:59") }) {
            long next = time.nextMillis();
            assertTrue(next >= now - 60 * 1000 && next < now + Time.MILLISECONDS_PER_DAY);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(next);
            assertEquals(time.getHour(), at.get(Calendar.HOUR_OF_DAY));
            assertEquals(time.getMin(), at.get(Calendar.MINUTE));
        }
        // A bare hour such as "9" parses as 09:00.
        assertEquals("09:00", new Time("9").toString());
        Time late = new Time(23, 0), early = new Time(1, 0);
        // Ordinarily 01:00 is before 23:00, but once setNextDay marks it as tomorrow it orders
        // after.
        assertTrue(early.compareTo(late) < 0);
        early.setNextDay(true);
        assertTrue(early.compareTo(late) > 0);
    }

    @Test
    public void theNotificationTargetMovesOnByChapterThenBook() {
        RootViewModel model = RootViewModel.Companion.get(app);
        BookReference john = new BookReference(model.getBibleModel().bookData("John"), 20, 1);
        // The target moves one chapter within a book, from John 20 to John 21. From John 21 it
        // moves to Acts 1, and from 1 John 5 it wraps to Genesis 1.
        assertEquals("Ин 21", model.nextNotificationsTarget(john).getLocalString());
        assertEquals("Деян 1", model.nextNotificationsTarget(john.next()).getLocalString());
        BookReference last = new BookReference(model.getBibleModel().bookData("1 John"), 5, 1);
        assertEquals("Быт 1", model.nextNotificationsTarget(last).getLocalString());
    }
}

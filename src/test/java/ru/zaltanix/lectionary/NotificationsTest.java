/*
 * Checks the reading notifications end to end: the notifications panel in the drawer, the alarm
 * put into AlarmManager, the notification posted when that alarm fires, and what tapping it opens.
 * The helpers share one application context. alarms reads the shadow alarm manager, fireAlarm
 * fires the earliest alarm and returns notification 201, and menuLabel reads the text a panel item
 * shows. A daily reading opens the day, while a custom reading walks through a book one chapter
 * each time it is shown.
 */
package ru.zaltanix.lectionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import ru.zaltanix.lectionary.model.BookReference;
import ru.zaltanix.lectionary.model.Settings;
import ru.zaltanix.lectionary.util.Time;

public class NotificationsTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private Notification fireAlarm() {
        // The earliest scheduled alarm is taken and must be RTC_WAKEUP. idle then lets the alarm's
        // work run, and the result is read from the notification with id 201, which is null if
        // nothing was posted.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        alarms().fireAlarm(alarm);
        idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(201);
    }

    private static String menuLabel(MainActivity activity, int itemId) {
        NavigationView notifications = activity.findViewById(R.id.notifications_nav_view);
        // Each item's current value is shown in its action view, a TextView, instead of in its
        // title.
        return ((TextView) notifications.getMenu().findItem(itemId).getActionView()).getText().toString();
    }

    @Test
    public void dailyReadingAtAChosenTime() {
        MainActivity activity = startMain();
        // The notifications panel only appears after it is chosen from the main drawer.
        chooseFromDrawer(activity, R.id.nav_view, R.id.nav_notifications);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notifications_nav_view).getVisibility());
        NavigationView notifications = activity.findViewById(R.id.notifications_nav_view);

        // Turning the daily reading on schedules its first alarm at the next 07:00 and shows that
        // time on the time item.
        notifications.getMenu().performIdentifierAction(R.id.nav_notifications_daily_reading, 0);
        Settings settings = activity.getRootViewModel().getSettings();
        assertTrue(settings.getNotificationsOn());
        assertEquals(new Time(7, 0).nextMillis(), alarms().peekNextScheduledAlarm().triggerAtTime);
        assertEquals("07:00", menuLabel(activity, R.id.nav_notifications_time));

        // Picking 21:30 replaces the 07:00 alarm: there is still exactly one alarm, due at the
        // next 21:30.
        notifications.getMenu().performIdentifierAction(R.id.nav_notifications_time, 0);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(21, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("21:30", menuLabel(activity, R.id.nav_notifications_time));
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(new Time(21, 30).nextMillis(), alarms().peekNextScheduledAlarm().triggerAtTime);

        Notification notification = fireAlarm();
        assertEquals("Чтения дня", shadowOf(notification).getContentTitle().toString());
        // the next day's alarm is set
        assertEquals(1, alarms().getScheduledAlarms().size());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // Request code 2 marks the daily reading, and with no book_ref extra the tap opens the
        // day's readings.
        assertEquals(2, open.getIntExtra("request_code", 0));
        assertNull(open.getParcelableExtra("book_ref"));

        // Turning notifications off cancels every scheduled alarm and blanks the time label.
        notifications.getMenu().performIdentifierAction(R.id.nav_notifications_off, 0);
        assertFalse(settings.getNotificationsOn());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals("", menuLabel(activity, R.id.nav_notifications_time));
    }

    @Test
    public void customReadingMovesOnAChapterEachTime() {
        MainActivity activity = startMain();
        chooseFromDrawer(activity, R.id.nav_view, R.id.nav_notifications);
        ((NavigationView) activity.findViewById(R.id.notifications_nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_notifications_custom_reading, 0);
        // The custom reading first asks for a book by starting the book list with request code 3.
        Intent books = nextStarted(BooksListActivity.class);
        assertEquals(3, books.getIntExtra("request_code", 0));
        BooksListActivity list = Robolectric.buildActivity(BooksListActivity.class, books).setup().get();
        // Position 3 in the New Testament list and position 19 in the chapter grid are zero-based,
        // giving the fourth book at chapter 20, which the assertions below read as Ин 20.
        shadowOf((ListView) list.findViewById(R.id.list_view_new)).performItemClick(3);
        ChaptersListActivity chapters = Robolectric.buildActivity(ChaptersListActivity.class, nextStarted(ChaptersListActivity.class)).setup().get();
        shadowOf((android.widget.GridView) chapters.findViewById(R.id.grid_view)).performItemClick(19);

        // The chapter choice comes back as an intent to MainActivity, which turns notifications on
        // with that chapter as the target.
        MainActivity chosen = startMain(nextStarted(MainActivity.class));
        Settings settings = chosen.getRootViewModel().getSettings();
        assertTrue(settings.getNotificationsOn());
        assertEquals("Ин 20", settings.getNotificationsTarget().getLocalString());
        assertEquals("Начиная с\nИн 20", menuLabel(chosen, R.id.nav_notifications_custom_reading));

        Notification notification = fireAlarm();
        // A custom reading is titled differently from the daily one, and its text names the
        // chapter due.
        assertEquals("Чтение по книге", shadowOf(notification).getContentTitle().toString());
        assertEquals("Ин 20", shadowOf(notification).getContentText().toString());

        // tapping it opens the chapter, and the next notification brings the next one
        MainActivity opened = startMain(shadowOf(notification.contentIntent).getSavedIntent());
        // Advancing the looper clock by 100 ms also runs work posted with a delay, which idle
        // alone would leave waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Ин 20", title(opened));
        // Opening the notified chapter moves the saved target on by one chapter, so the next alarm
        // brings Ин 21.
        assertEquals("Ин 21", settings.getNotificationsTarget().getLocalString());
    }

    @Test
    public void aNotificationStillShowingAtStartGivesTheSnackbar() throws Exception {
        MainActivity activity = startMain();
        Settings settings = activity.getRootViewModel().getSettings();
        // With a target set, the fired alarm leaves a custom-reading notification posted after the
        // activity is gone.
        settings.setNotificationsTarget(new BookReference(activity.getRootViewModel().getBibleModel().bookData("Mark"), 6, 1));
        settings.setNotificationsOn(true);
        fireAlarm();
        activity.finish();

        // Dropping the process state and starting again makes MainActivity find that notification
        // still showing and offer it in a snackbar with its title and chapter.
        releaseProcessState();
        MainActivity restarted = startMain();
        View text = restarted.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Чтение по книге\nМк 6", ((TextView) text).getText().toString());
        ViewGroup bar = (ViewGroup) text.getParent();
        ((TextView) bar.findViewById(com.google.android.material.R.id.snackbar_action)).performClick();
        idle();
        assertEquals("Мк 6", title(restarted));
    }
}

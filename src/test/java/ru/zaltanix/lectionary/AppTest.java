package ru.zaltanix.lectionary;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowViewAnimator;

import ru.calnovan.Date;
import ru.zaltanix.lectionary.viewmodel.RootViewModel;

/**
 * The app under Robolectric. EventBusApplication installs the default EventBus once per process
 * and RootViewModel keeps one shared instance, while Robolectric makes a new application for each
 * test: both are let go after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowViewSwitcher.class)
public abstract class AppTest {

    /**
     * Robolectric's ViewAnimator keeps the displayed child in its shadow, while the real
     * ViewSwitcher.getNextView reads the framework's own field: here "next" is the other child of
     * the one displayed, as on a device.
     */
    @Implements(ViewSwitcher.class)
    public static class ShadowViewSwitcher extends ShadowViewAnimator {
        @Implementation
        protected View getNextView() {
            return ((ViewSwitcher) realView).getChildAt(getDisplayedChild() == 0 ? 1 : 0);
        }
    }

    @After
    public void releaseProcessState() throws Exception {
        setStatic(EventBus.class, "defaultInstance");
        setStatic(RootViewModel.class, "sharedRootViewModel");
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The drawer moves as it is drawn, which Robolectric does not do: these are its frames.
     */
    static void drawerFrames(DrawerLayout drawer) {
        for (int frame = 0; frame < 120; frame++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            drawer.computeScroll();
            idle();
        }
    }

    /**
     * Opens the drawer, taps the item in the given menu and lets the drawer close.
     */
    static void chooseFromDrawer(MainActivity activity, int navViewId, int itemId) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        drawerFrames(drawer);
        ((NavigationView) activity.findViewById(navViewId)).getMenu().performIdentifierAction(itemId, 0);
        drawerFrames(drawer);
    }

    static MainActivity startMain(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static MainActivity startMain() {
        return startMain(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static String page(MainActivity activity) {
        return shadowOf(activity.getCurrentWebView()).getLastLoadDataWithBaseURL().data;
    }

    static String baseUrl(MainActivity activity) {
        return shadowOf(activity.getCurrentWebView()).getLastLoadDataWithBaseURL().baseUrl;
    }

    static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.bar_title)).getText().toString();
    }

    /**
     * The next activity started of that class or, for an intent naming none, with that action;
     * the ones started before it are passed over.
     */
    static Intent nextStarted(String classOrAction) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && !classOrAction.equals(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction()));
        return intent;
    }

    static Intent nextStarted(Class<?> activity) {
        return nextStarted(activity.getName());
    }

    /** Work done on other threads (search, list filters, speech setup) reaches the main thread in its time. */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static Date date(int year, int month, int day) {
        return new Date(year, month - 1, day);
    }
}

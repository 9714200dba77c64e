package ru.zaltanix.lectionary;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (mvn test -Dtest=StartApp): Robolectric creates the application,
 * this starts MainActivity as the launcher does and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = activity.findViewById(R.id.bar_title);
        String page = shadowOf(activity.getCurrentWebView()).getLastLoadDataWithBaseURL().data;
        System.out.println("Title: " + title.getText());
        System.out.println(Html.fromHtml(page.replaceAll("(?s)<style.*?</style>", ""), Html.FROM_HTML_MODE_LEGACY));
    }
}

/*
 * Drives the app's activities under Robolectric as Android would. launch starts LauncherActivity,
 * and follow keeps starting whatever the last activity asked for, taking intents off the shadow
 * application's started-activity queue, so any helper that reads that queue consumes its entries
 * too. await polls a condition while draining the main looper. row, search, withText and texts
 * find what a screen shows; row relies on await and texts. browser registers an activity for http
 * and https links in the shadow package manager.
 */
package im.grouvi.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import im.grouvi.app.ui.activities.LauncherActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as Android would: starts an activity, then each activity it starts in turn. */
public final class Screens {

    private Screens() {
    }

    /**
     * ACTION_MAIN mirrors a launcher tap; the activity returned is the last one in the chain of
     * redirects, not LauncherActivity itself.
     */
    public static Activity launch() {
        return follow(start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)));
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Making the intent explicit lets follow read the class back from its component, even for
        // intents the app built.
        intent.setClassName(RuntimeEnvironment.getApplication(), type.getName());
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // on return.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs work the activity posted to the main thread, so any startActivity it makes there is
        // queued before follow looks.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Starts whatever the given activity started, until one starts nothing more. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity activity) {
        while (true) {
            // Each call pops one intent from the application's queue; an empty queue returns null
            // and ends the chain.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                return activity;
            }
            try {
                // The intent must name a component; its class is loaded from the test classpath,
                // and an unknown class name fails the test as an AssertionError.
                activity = start((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main looper run until the condition holds, as the app's background work and server answers arrive. */
    public static void await(BooleanSupplier condition) {
        // The 20000 ms deadline is 20 seconds of wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Runs tasks that background threads posted to the main thread, so their results reach
            // the views the condition reads.
            ShadowLooper.idleMainLooper();
            try {
                // The 50 ms pause gives background threads time to work between polls; an
                // interrupt fails the test.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Puts a browser for web links on the device, as most devices have one. */
    public static ComponentName browser() {
        ComponentName browser = new ComponentName("org.browser", "org.browser.Browser");
        ShadowPackageManager device = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // addActivityIfNotPresent keeps a single browser activity when this is called more than
        // once in a test.
        device.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit startActivity intents match only filters that carry CATEGORY_DEFAULT, so
        // without it no link would resolve here.
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        device.addIntentFilterForActivity(browser, web);
        return browser;
    }

    /** Types the text into the search field of the screen's toolbar. */
    public static void search(Activity screen, String text) {
        // Runs pending main-thread work first, so the toolbar menu read below is current.
        ShadowLooper.idleMainLooper();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Every item whose action view is a SearchView gets the text; with no such item
            // nothing is typed and nothing fails.
            if (menu.getItem(i).getActionView() instanceof SearchView) {
                // The view is expanded before the query is set; passing false for submit fires the
                // query-text listener but not submit.
                menu.getItem(i).expandActionView();
                ((SearchView) menu.getItem(i).getActionView()).setQuery(text, false);
            }
        }
        // Runs whatever the query listener posted, such as a search request or a list update.
        ShadowLooper.idleMainLooper();
    }

    /** The list's row that shows the text, after the list has shown it. */
    public static View row(RecyclerView list, String text) {
        // A one-element array, because the lambda cannot assign to a local variable.
        View[] found = new View[1];
        await(() -> {
            // Measuring and laying out in a 1080 by 1920 frame makes the RecyclerView create child
            // views for its items; this is repeated on each poll because the data may arrive
            // later.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                // A substring match on any visible text of the row, so "Bo" also finds a row
                // showing "Bob"; the first matching child wins.
                if (texts(list.getChildAt(i)).stream().anyMatch(t -> t.contains(text))) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        // Never null here, since await throws rather than return before a row matched.
        return found[0];
    }

    /** The visible view that shows exactly the text, or null. */
    public static View withText(View view, String text) {
        // A hidden or gone view cuts off its whole subtree; only this view's own visibility is
        // checked, so ancestors count only when the search starts above them.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // An exact match, unlike row's substring match; children are searched depth-first in child
        // order and the first hit is returned.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the visible text views, in screen order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // EditText and Button views are TextViews too, so their text is included; blank or
        // whitespace-only text is skipped.
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            if (!text.trim().isEmpty()) {
                texts.add(text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Screen order here means depth-first child order, not on-screen coordinates.
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}

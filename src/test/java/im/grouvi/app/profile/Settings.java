package im.grouvi.app.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewParent;

import im.grouvi.app.Screens;
import im.grouvi.app.entity.AppTabItem;
import im.grouvi.app.ui.activities.MainActivity;
import im.grouvi.app.ui.view.SingleClickManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import static org.robolectric.Shadows.shadowOf;

/** The Settings tab, and the taps and dialog answers the profile and settings jobs take. */
final class Settings {

    private Settings() {
    }

    /** MainActivity on its Settings tab, as the app restarts it; screens started before are dropped. */
    static MainActivity open() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
        return Screens.start(MainActivity.class, MainActivity.Companion.getIntentAsNewTask(
                RuntimeEnvironment.getApplication(), null, new AppTabItem.SettingsTab()));
    }

    /** Taps the view, then follows to the screen the tap opens (or stays). */
    static Activity tap(Activity screen, int id) {
        return tap(screen, screen.findViewById(id));
    }

    static Activity tap(Activity screen, View view) {
        press(view);
        return Screens.follow(screen);
    }

    /** Taps the view and returns what the tap started, e.g. another app's intent. */
    static Intent opened(View view) {
        press(view);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A tap more than the app's double-tap guard (SingleClickManager) after the last one. */
    private static void press(View view) {
        while (!SingleClickManager.INSTANCE.canBeClicked()) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The clickable view that shows the text, e.g. a list row. */
    static View row(View root, String text) {
        View found = Screens.withText(root, text);
        if (found == null) {
            throw new AssertionError("no \"" + text + "\" in " + Screens.texts(root));
        }
        ViewParent parent = found.getParent();
        while (!found.isClickable() && parent instanceof View) {
            found = (View) parent;
            parent = found.getParent();
        }
        return found;
    }

    /** Hands the finished screen's result back to the screen that started it for a result. */
    static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Screens.await with the clock running, for work that waits a while, e.g. Picasso's 200 ms batches. */
    static void awaitInTime(BooleanSupplier condition) {
        Screens.await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** A picture file, as the media picker hands one over. */
    static String picture() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }

    /** Presses a button (e.g. DialogInterface.BUTTON_POSITIVE) of the dialog shown last. */
    static void answer(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks an item of the list of the dialog shown last. */
    static void pick(int position) {
        dialog().getListView().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }
}

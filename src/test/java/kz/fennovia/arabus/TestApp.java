/*
 * Helpers that start the app at its splash screen, pick up each activity it starts from the
 * shadow's queue of started intents, and build that activity in turn. Robolectric's main looper is
 * paused, so each helper idles it after acting to let posted work run. The DatabaseHelper
 * singleton is cleared through reflection before each start. The most recent splash activity is
 * kept in a static field.
 */
package kz.fennovia.arabus;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import kz.fennovia.arabus.helpers.DatabaseHelper;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user would under Robolectric: start from the launcher, follow the started
 * activities, type and tap.
 */
final class TestApp {

    /**
     * Written by each start() call, which replaces the previous value.
     */
    static SplashScreenActivity splash;

    /**
     * DatabaseHelper keeps its instance in a static field, which would carry the previous test's
     * context (and data folder) into the next test of the same sandbox.
     */
    static void resetDatabaseHelper() throws Exception {
        // Reflection depends on the private field name: if it is renamed, this throws
        // NoSuchFieldException and every test that starts the app fails.
        final Field field = DatabaseHelper.class.getDeclaredField("mHelper");
        field.setAccessible(true);
        field.set(null, null);
    }

    static HomeActivity start() throws Exception {
        // Cleared before the splash screen is built, because its database work would otherwise
        // reach the helper left behind by an earlier test.
        resetDatabaseHelper();
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash screen must go on to HomeActivity. Any other activity fails the cast, and if
        // no activity is started in time, open's assertNotNull fails.
        return (HomeActivity) open(nextStarted(splash));
    }

    static void idle() {
        // Runs the main-thread tasks that are already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Moves Robolectric's clock forward and runs the delayed tasks that fall due, so timers
        // can be tested without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits for background work (the splash screen's AsyncTask) to post its result, up to ten
     * seconds.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 500 tries with 20 ms sleeps is about ten seconds. On timeout it returns quietly, and the
        // caller's next assertion reports the failure.
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            // A real sleep gives the background thread time to run. idle() alone runs only
            // main-thread tasks.
            Thread.sleep(20);
        }
    }

    static Intent nextStarted(Activity activity) throws InterruptedException {
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // peek only waits, while get removes the intent from the queue, so the next call sees the
        // intent started after it.
        return shadowOf(activity).getNextStartedActivity();
    }

    static Activity open(Intent intent) throws ClassNotFoundException {
        assertNotNull(intent);
        // The class comes from the intent's component, so the intent must be explicit: a missing
        // component throws NullPointerException here.
        final Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        // Lets work posted during setup run, such as fragment transactions, before the caller
        // inspects the activity.
        idle();
        return activity;
    }

    static void select(HomeActivity home, int id) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static void search(HomeActivity home, String text) {
        // Opens the dictionary first so that the search field is on screen.
        select(home, R.id.dictionary);
        final EditText search = (EditText) home.findViewById(R.id.dictionaryToolbar);
        search.setText(text);
        // Sends the keyboard's search action to the field's editor listener.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    static View row(Activity activity, int position) {
        final RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // Idles first so that pending adapter changes are laid out. A position that has no
        // laid-out holder returns null, and reading itemView then throws NullPointerException.
        idle();
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    static int rowCount(Activity activity) {
        // Counts the adapter's items, including rows that have not been laid out.
        return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * A finger goes down on the view, moves by dx (if any) and comes up.
     */
    static void touch(View view, float dx) {
        // The events share one down time, so together they form a single gesture.
        final long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200, 10, 0));
        for (int step = 1; step <= 10 && dx != 0; step++) {
            // The finger moves in ten even steps. For example, dx = -100 moves from x 200 to 190,
            // 180 and so on down to 100, and lifts at 100. With dx 0 no move is sent, so the
            // gesture is a tap.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step, MotionEvent.ACTION_MOVE, 200 + dx * step / 10, 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 11, MotionEvent.ACTION_UP, 200 + dx, 10, 0));
        // Runs click handlers that the view posts on release.
        idle();
    }

    static String dialogMessage() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Reads the standard message view of an AlertDialog. A dialog without that view throws
        // NullPointerException here.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}

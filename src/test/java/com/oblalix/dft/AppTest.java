package com.oblalix.dft;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblalix.dft.activities.StartActivity;
import com.oblalix.dft.util.PreferenceManager;
import com.oblalix.dft.util.SU;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Device;

/**
 * Each test starts with a fresh phone stand-in and a fresh app: the app's static state (shells,
 * preferences, features) is cleared as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected PreferenceManager pref;
    /** Exceptions that ended one of the app's threads; on the phone each one kills the app. */
    protected static final java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Before
    public void freshPhoneAndApp() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        crashes.clear();
        Device.setUp();
        for (com.topjohnwu.superuser.Shell sh : new com.topjohnwu.superuser.Shell[]{App.Sh0, App.Sh1, App.Sh2, App.Sh3, App.Sh4})
            if (sh != null) SU.closeShell(sh);
        App.Sh0 = App.Sh1 = App.Sh2 = App.Sh3 = App.Sh4 = null;
        App.features = null;
        App.setVisible(false);
        com.oblalix.dft.fragments.StatusFragment.taskmanMode = com.oblalix.dft.fragments.StatusFragment.TASKMAN_MODE_NORMAL;
        SU.closeShell();
        Field instance = PreferenceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field suPref = SU.class.getDeclaredField("pref");
        suPref.setAccessible(true);
        suPref.set(null, null);
        app = RuntimeEnvironment.getApplication();
        pref = PreferenceManager.getInstance(app);
    }

    /**
     * The app's screens stop reading when it is not visible; work already under way ends here, not
     * in the next test.
     */
    @After
    public void appLeftAlone() {
        App.setVisible(false);
        runFor(300);
        if (!crashes.isEmpty()) throw new AssertionError("the app crashed", crashes.get(0));
    }

    /** Runs the main looper and lets the app's worker threads go on until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Runs the looper and the workers for the given time, for what must not happen. */
    protected static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity the app starts, waited for. */
    protected Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitFor("an activity to start", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The next start of the given activity of the app's, passing over other started activities. */
    protected Intent nextStartedOf(Class<? extends Activity> expected) {
        Intent[] next = new Intent[1];
        waitFor(expected.getSimpleName() + " to start", () -> {
            next[0] = shadowOf(app).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null
                    && next[0].getComponent().getClassName().equals(expected.getName());
        });
        return next[0];
    }

    protected <T extends Activity> T followNext(Class<T> expected) {
        return follow(nextStartedOf(expected), expected);
    }

    /** Starts the activity the app asked for, as Android would. */
    protected <T extends Activity> T follow(Intent intent, Class<T> expected) {
        assertNotNull(intent.getComponent());
        if (!intent.getComponent().getClassName().equals(expected.getName()))
            throw new AssertionError("expected " + expected.getName() + ", started " + intent);
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The earliest start of the service not yet looked at, with the given op (any op for null). */
    protected Intent startedService(Class<?> service, String op) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null)
            if (started.getComponent().getClassName().equals(service.getName())
                    && (op == null || op.equals(started.getStringExtra("op")))) return started;
        throw new AssertionError(service.getSimpleName() + " not started with op " + op);
    }

    /** Waits for a start of the service with the given op ("" for any). */
    protected void startedServiceEventually(Class<?> service, String op) {
        java.util.List<Intent> seen = new java.util.ArrayList<>();
        waitFor(service.getSimpleName() + " " + op, () -> {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) seen.add(started);
            for (Intent intent : seen)
                if (intent.getComponent().getClassName().equals(service.getName())
                        && (op.isEmpty() || op.equals(intent.getStringExtra("op"))))
                    return true;
            return false;
        });
    }

    /** The launcher's start of the app, with the shortcut's op when given. */
    protected StartActivity launch(String op) {
        Intent intent = new Intent(app, StartActivity.class);
        if (op != null) intent.putExtra("op", op);
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    /** A phone past the first run: welcome seen, the given home screen chosen. */
    protected void pastFirstRun(int layoutMode) {
        pref.saveBoolean("welcome_screen_shown", true);
        pref.saveBoolean("permissions_checked", true);
        pref.saveBoolean("debloat_do_not_confirm_asked_on_first_launch", true);
        pref.saveInt("layout_mode", layoutMode);
    }

    /** The tiled home screen, and the page its card opens. */
    protected com.oblalix.dft.activities.TiledLinksFragmentActivity openPage(int cardId) {
        pastFirstRun(0);
        launch(null);
        followNext(com.oblalix.dft.activities.TiledLinksActivity.class).findViewById(cardId).performClick();
        return followNext(com.oblalix.dft.activities.TiledLinksFragmentActivity.class);
    }

    /** A drag of the seek bar that ends at the given progress, as the user's finger does it. */
    protected static void drag(android.widget.SeekBar bar, int progress) {
        android.widget.SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    /** The shown text view under root whose text holds the given words. */
    protected static TextView view(View root, String words) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(words)) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = view(((ViewGroup) root).getChildAt(i), words);
                if (found != null) return found;
            }
        return null;
    }

    /** The first text field under root. */
    protected static android.widget.EditText field(View root) {
        if (root instanceof android.widget.EditText) return (android.widget.EditText) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                android.widget.EditText found = field(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    protected static String read(String phonePath) {
        try {
            return Device.read(phonePath);
        } catch (java.nio.file.NoSuchFileException e) {
            return "";
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    protected static void write(String phonePath, String text) {
        try {
            Device.write(phonePath, text);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}

/*
 * Drives the app in a Robolectric run: start opens StartActivity, then each pass advances the
 * paused main looper 50 ms and sleeps 50 ms of real time so the app's own threads can progress. It
 * then builds every activity the app started inside com.oblalix.dft and snapshots the screen text
 * with describe. The run ends once the snapshot has held for 3 s, or after 30 s; the last snapshot
 * is printed and the newest unfinished activity is drawn to a PNG.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblalix.dft.activities.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Device;

/**
 * The start command (README): Robolectric's host part and no more. It sets up the phone's
 * stand-in, starts StartActivity (extra op from -Dop), runs the main looper and the app's
 * background work until the screen settles, follows the activities the app starts, then prints
 * the resumed activity's class and the texts on its screen and writes a PNG of it under
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Device.setUp is called only when the file stubs/device/setup exists relative to the
        // working directory.
        if (new File("stubs/device/setup").exists()) Device.setUp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class);
        String op = System.getProperty("op", "");
        if (!op.isEmpty()) intent.putExtra("op", op);
        List<Activity> activities = new ArrayList<>();
        activities.add(Robolectric.buildActivity(StartActivity.class, intent).setup().get());
        String last = "";
        // end caps the run at 30 s of wall time, and stableSince resets on each screen change, so
        // a last change at 4 s ends the loop near 7 s.
        long stableSince = System.currentTimeMillis(), end = stableSince + 30000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stableSince < 3000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            Intent next;
            // getNextStartedActivity removes each intent as it returns it, so this drains every
            // start recorded since the last pass and none is followed twice.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                String target = next.getComponent() == null ? null : next.getComponent().getClassName();
                // Starts with no explicit component, or aimed outside the app's package, are only
                // printed; nothing is built for them.
                if (target == null || !target.startsWith("com.oblalix.dft")) {
                    System.out.println("started outside the app: " + next);
                    continue;
                }
                activities.add(Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), next).setup().get());
            }
            String screen = describe(activities);
            if (!screen.equals(last)) {
                last = screen;
                stableSince = System.currentTimeMillis();
            }
        }
        System.out.println(last);
        Activity shown = shown(activities);
        if (shown != null) {
            View root = shown.getWindow().getDecorView();
            // The decor view must already be laid out, since createBitmap rejects a width or
            // height of zero.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screens/" + shown.getClass().getSimpleName() + ".png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png);
        }
    }

    /**
     * Walks from the newest activity back and returns the first one not finishing, so the list's
     * end acts as the top; null when every activity is finishing.
     */
    static Activity shown(List<Activity> activities) {
        for (int i = activities.size() - 1; i >= 0; i--)
            if (!activities.get(i).isFinishing()) return activities.get(i);
        return null;
    }

    static String describe(List<Activity> activities) {
        Activity shown = shown(activities);
        StringBuilder text = new StringBuilder("resumed: " + (shown == null ? "none (the app finished)" : shown.getClass().getName()) + "\n");
        if (shown != null) texts(shown.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("dialog:\n");
            texts(dialog.getWindow().getDecorView(), text);
        }
        // ShadowToast keeps the latest toast's text, so once any toast has appeared its line stays
        // in every later snapshot.
        if (ShadowToast.getTextOfLatestToast() != null) text.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        return text.toString();
    }

    /**
     * Depth-first, and a view that is not shown (itself or an ancestor not visible) is skipped
     * with its whole subtree; buttons count too, being TextViews, and empty texts are left out.
     */
    static void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("  ").append(((TextView) view).getText()).append("\n");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}

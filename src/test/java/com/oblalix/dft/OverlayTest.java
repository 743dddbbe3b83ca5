/*
 * Checks the floating CPU panel that the stats service adds through the window manager, reading it
 * back from Robolectric's shadow. The first test starts the service with colour extras and waits
 * for the panel's figures. It then taps the panel to open the app and checks that destroy removes
 * the window. Finally a restart with a null intent must still add one. The second test shows that
 * two taps shrink the panel to a translucent background and two more bring back the full panel in
 * the accent colour.
 */
package com.oblalix.dft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.oblalix.dft.activities.StartActivity;
import com.oblalix.dft.services.CpuStatsService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class OverlayTest extends AppTest {
    /**
     * Returns every view the shadow window manager holds; the helper below treats the first of
     * them as the panel.
     */
    java.util.List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    View panel() {
        return windows().get(0);
    }

    /** Started as the boot does it: no app screen ran before in this process. */
    @Test
    public void overlayShowsLoadFrequenciesTemperatureAndTopTasks() {
        pref.saveString("cpu_sensor_path", "/sys/class/thermal/thermal_zone1/temp");
        Intent intent = new Intent(app, CpuStatsService.class).putExtra("bg_color", Color.WHITE)
                .putExtra("acc_color", Color.BLUE).putExtra("acc_dk_color", Color.BLACK);
        // startCommand runs onStartCommand with flags 0 and start id 1, as an ordinary start
        // would.
        ServiceController<CpuStatsService> overlay = Robolectric.buildService(CpuStatsService.class, intent).create().startCommand(0, 1);
        waitFor("the figures", () -> texts(panel()).contains("(45°C)"));
        String shown = texts(panel());
        // The whole text in one string fixes the panel's layout: load average, usage, two
        // frequencies, the temperature from the saved sensor path, and the two busiest tasks with
        // their shares.
        assertEquals("CPU info\n2.37:\n37%, \n1401M:\n1804M \n(45°C)\nsystem_server = 18.0%\ncom.android.chrome = 9.5%\n", shown);

        panel().performClick();
        waitFor("the app to open", () -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            return started != null && started.getComponent().getClassName().equals(StartActivity.class.getName());
        });
        overlay.destroy();
        assertTrue(windows().isEmpty());

        // started again by the system, which gives no intent
        ServiceController<CpuStatsService> restarted = Robolectric.buildService(CpuStatsService.class).create();
        // The null intent is passed by calling onStartCommand directly, since the controller's
        // startCommand always sends an intent.
        restarted.get().onStartCommand(null, 0, 2);
        assertEquals(1, windows().size());
        restarted.destroy();
    }

    @Test
    public void overlayDoubleTapMinimises() {
        Intent intent = new Intent(app, CpuStatsService.class).putExtra("bg_color", Color.WHITE).putExtra("acc_color", Color.BLUE);
        ServiceController<CpuStatsService> overlay = Robolectric.buildService(CpuStatsService.class, intent).create().startCommand(0, 1);
        panel().performClick();
        panel().performClick();
        waitFor("the minimised panel", () -> windows().size() == 1 && !texts(panel()).contains("CPU info"));
        // Alpha 192 over white means the minimised panel keeps bg_color at about three quarters
        // opacity, 192 of 255.
        assertEquals(Color.argb(192, 255, 255, 255), ((android.graphics.drawable.ColorDrawable) panel().getBackground()).getColor());
        panel().performClick();
        panel().performClick();
        waitFor("the full panel", () -> texts(panel()).contains("CPU info"));
        assertEquals(Color.BLUE, ((android.widget.TextView) view(panel(), "CPU info")).getCurrentTextColor());

        overlay.destroy();
    }
}

/*
 * Checks the power page on a tall screen. It covers the preset list, whose switches choose a
 * profile, the custom profile with its sliders, and the cooling, unlimited-performance and
 * charging controls. Each action is followed by waits on what it should change: the profile
 * property, the daemon's current-profile node and log, the nodes whose names carry their allowed
 * range, and saved preferences.
 */
package com.oblalix.dft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oblalix.dft.activities.TiledLinksFragmentActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** On a tall screen, where all six presets show. */
@Config(qualifiers = "h1000dp")
public class PowerPageTest extends AppTest {
    /** The preset card with the given name. */
    static View card(RecyclerView list, String name) {
        // Only children the RecyclerView has laid out are scanned, so a preset off screen gives
        // null; the tall-screen qualifier keeps all six laid out. The name is matched together
        // with the following newline, so a card whose name merely begins with the given name is
        // not taken.
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).startsWith(name + "\n")) return list.getChildAt(i);
        return null;
    }

    @Test
    public void powerPresetSwitchAppliesProfile() {
        TiledLinksFragmentActivity page = openPage(R.id.CardHolder_power);
        RecyclerView presets = page.findViewById(R.id.profilesRecycler);
        // The list fills after the page opens, so the test waits for a preset before reading
        // switches.
        waitFor("the presets", () -> card(presets, "Super gaming") != null);
        assertTrue(((Switch) card(presets, "Performance").findViewById(R.id.profileSwitch)).isChecked());
        assertFalse(((Switch) card(presets, "Gaming").findViewById(R.id.profileSwitch)).isChecked());

        card(presets, "Gaming").findViewById(R.id.profileSwitch).performClick();
        // Switching to preset 4 sets the profile property; the daemon then logs a restart with
        // that profile and its node reports 4.
        waitFor("the preset's property", () -> read("/data/device/props").contains("persist.dft.profile=4"));
        waitFor("the daemon's restart", () -> read("/data/device/kmsg").contains("dftd: started, profile 4"));
        assertEquals("4", read("/dev/dftd/cur_profile"));
        assertEquals(4, pref.getInt("profile", 0));
        waitFor("the list to show it", () -> ((Switch) card(presets, "Gaming").findViewById(R.id.profileSwitch)).isChecked()
                && !((Switch) card(presets, "Performance").findViewById(R.id.profileSwitch)).isChecked());
    }

    @Test
    public void powerCustomProfileToggleAndSliders() {
        TiledLinksFragmentActivity page = openPage(R.id.CardHolder_power);
        // Switching to the custom type saves 99, finishes the page and broadcasts an intent whose
        // op extra names the switch. The last broadcast is read because earlier ones may already
        // be recorded.
        page.findViewById(R.id.tvPowerToggleCustom).performClick();
        assertEquals(99, pref.getInt("profile", 0));
        assertTrue(page.isFinishing());
        Intent restart = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("power_switch_profile_type", restart.getStringExtra("op"));
        waitFor("the custom profile", () -> read("/data/device/props").contains("persist.dft.profile=99")
                && read("/dev/dftd/cur_profile").equals("99"));

        TiledLinksFragmentActivity custom = openPage(R.id.CardHolder_power);
        assertEquals(View.GONE, custom.findViewById(R.id.profilesRecycler).getVisibility());
        TextView cores = custom.findViewById(R.id.tvCustomCpuCores);
        waitFor("the custom values", () -> cores.getText().toString().equals("6/8"));
        assertEquals("85%", ((TextView) custom.findViewById(R.id.tvCustomCpuBigMaxFreq)).getText().toString());
        // Written values sit one above bar positions: position 3 writes 4 cores and position 49
        // writes 50 percent, within the 2-8 and 1-100 ranges the node names carry.
        drag(custom.findViewById(R.id.sbCustomCpuCores), 3);
        drag(custom.findViewById(R.id.sbCustomGpuMaxFreq), 49);
        waitFor("the nodes", () -> read("/dev/dftd/cpu.custom_cores@2-8").equals("4")
                && read("/dev/dftd/gpu.custom_freq_max@1-100").equals("50"));
        // one core is below the node's range: the bar is held at two
        drag(custom.findViewById(R.id.sbCustomCpuCores), 0);
        assertEquals("2/8", cores.getText().toString());
        waitFor("the lowest core count", () -> read("/dev/dftd/cpu.custom_cores@2-8").equals("2"));
    }

    @Test
    public void powerCoolingAndPerformanceExcludeEachOtherAndChargingModeApplies() {
        TiledLinksFragmentActivity page = openPage(R.id.CardHolder_power);
        Switch cooling = page.findViewById(R.id.swtAddDevCooling);
        Switch unlimited = page.findViewById(R.id.swtUnlPerformance);
        TextView charging = page.findViewById(R.id.tvChargingMode);
        waitFor("the switches", () -> charging.getText().toString().equals("Charging mode: off"));
        assertEquals(View.VISIBLE, cooling.getVisibility());
        // Cooling is turned on first so that the unlimited switch is refused: it stays unchecked,
        // a toast gives the reason, and its node keeps 0.
        cooling.performClick();
        assertEquals("1", read("/dev/dftd/enable_throttler"));
        unlimited.performClick();
        assertFalse(unlimited.isChecked());
        assertEquals("Turn off extra cooling first", ShadowToast.getTextOfLatestToast());
        assertEquals("0", read("/dev/dftd/enable_unlimited_performance"));

        // Charging bar position 3 shows mode 2 on the label but writes 3 to the 0-7 node, so the
        // label and the written value differ by one.
        drag((SeekBar) page.findViewById(R.id.sbChargingMode), 3);
        assertEquals("Charging mode: 2", charging.getText().toString());
        waitFor("the charging node", () -> read("/dev/dftd/power.charging_mode@0-7").equals("3"));
    }
}

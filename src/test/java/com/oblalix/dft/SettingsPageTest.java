/*
 * Checks the settings page. With no overlay permission, the CPU-info switch sends the user to the
 * permission screen and stays off. Once the permission is granted, it saves the preference and
 * starts the stats service. Other switches save their preferences. Changing the layout mode or the
 * theme restarts the app from its start activity and finishes the page.
 */
package com.oblalix.dft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.widget.Switch;

import com.oblalix.dft.activities.StartActivity;
import com.oblalix.dft.activities.TiledLinksFragmentActivity;
import com.oblalix.dft.services.CpuStatsService;

import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;

public class SettingsPageTest extends AppTest {
    @Test
    public void appSettingsSaveSwitchesAndRestartForLayoutAndTheme() {
        TiledLinksFragmentActivity page = openPage(R.id.CardHolder_sett);
        Switch cpuInfo = page.findViewById(R.id.swtDisplayCpuInfo);
        cpuInfo.performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted().getAction());
        // Without the permission, neither the switch nor the saved preference may turn on.
        assertFalse(cpuInfo.isChecked() || pref.getBool("display_cpu_info", false));
        ShadowSettings.setCanDrawOverlays(true);
        cpuInfo.performClick();
        assertTrue(pref.getBool("display_cpu_info", false));
        // A null action is passed, so only the service class is checked here.
        startedService(CpuStatsService.class, null);
        page.findViewById(R.id.swtDebloatNoConfirm).performClick();
        assertTrue(pref.getBool("debloat_do_not_confirm", false));

        page.findViewById(R.id.swtLayoutSpoilers).performClick();
        assertEquals(1, pref.getInt("layout_mode", -1));
        assertEquals(StartActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(page.isFinishing());

        // A new page is opened because the first one finished after the layout restart.
        TiledLinksFragmentActivity again = openPage(R.id.CardHolder_sett);
        again.findViewById(R.id.btnThemeGreen).performClick();
        assertEquals(11, pref.getInt("user_theme", 0));
        assertEquals(StartActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}

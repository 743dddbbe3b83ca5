/*
 * Checks where the start screen leads and what it records on the way. Denied root gives a toast
 * and finishes the screen. A missing tweaks module leads to the installer, a fresh install to the
 * welcome screen, and a completed first run to the tiled home, with sensor paths, feature flags
 * and the start-up services in place. The last test changes the device name and removes the kcal
 * nodes to see those features left out.
 */
package com.oblalix.dft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.oblalix.dft.activities.InstallerActivity;
import com.oblalix.dft.activities.StartActivity;
import com.oblalix.dft.activities.TiledLinksActivity;
import com.oblalix.dft.activities.WelcomeActivity;
import com.oblalix.dft.services.UnFrozenHandleService;
import com.oblalix.dft.services.UpdaterService;
import com.oblalix.dft.services.DebloatService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

import standin.Device;

public class LaunchTest extends AppTest {
    @Test
    public void launchWithRootDeniedSaysSoAndFinishes() {
        Device.denyRoot();
        StartActivity start = launch(null);
        waitFor("the root toast", () -> "Root access denied".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(start.isFinishing());
        // The default of true means the check passes only if false was actually stored.
        assertFalse(pref.getBool("root_granted", true));
    }

    @Test
    public void launchWithoutTweaksModuleOpensInstaller() throws Exception {
        Files.delete(Device.file("/data/adb/modules/dftweaks/module.prop"));
        launch(null);

        followNext(InstallerActivity.class);
        // With the module gone, the recorded version is "None".
        assertEquals("None", pref.getString("ver_version", ""));
    }

    @Test
    public void launchOnFirstRunOpensWelcome() {
        launch(null);
        followNext(WelcomeActivity.class);
        assertTrue(pref.getBool("root_granted", false));
        // Version and build are read from the installed module.
        assertEquals("v0.26.3", pref.getString("ver_version", ""));
        assertEquals("Stable", pref.getString("ver_build", ""));
    }

    @Test
    public void launchInitialisesThenOpensHome() {
        pastFirstRun(0);
        launch(null);
        followNext(TiledLinksActivity.class);
        // The sensor paths arrive after home is open, so the test waits on the gpu path before
        // checking the rest.
        waitFor("the sensor paths", () -> pref.getString("gpu_sensor_path", null) != null);
        assertEquals("/sys/class/thermal/thermal_zone1/temp", pref.getString("cpu_sensor_path", ""));
        assertEquals("/sys/class/thermal/thermal_zone2/temp", pref.getString("gpu_sensor_path", ""));
        assertTrue(pref.getBool("thermal_working_supported", false));
        assertTrue(App.features.getBoolean("display_tweaks"));
        startedService(UnFrozenHandleService.class, "frozen_pkgs_data_init");
        startedService(UnFrozenHandleService.class, "temp_unfrozen_check");
        startedService(DebloatService.class, "debloat_check");
        // Four service starts are checked: two for frozen packages, the debloat check, and the
        // updater started with null.
        startedService(UpdaterService.class, null);
    }

    @Test
    public void launchOnAnotherPhoneLeavesOutItsFeatures() throws Exception {
        pastFirstRun(0);
        // A different device name in build.prop must turn off thermal support.
        write("/system/build.prop", "ro.product.device=lavender");
        // The files go before the directory, since Files.delete removes only an empty one.
        Device.file("/sys/devices/platform/kcal_ctrl.0/kcal_sat").toFile().delete();
        Device.file("/sys/devices/platform/kcal_ctrl.0/kcal_cont").toFile().delete();
        Device.file("/sys/devices/platform/kcal_ctrl.0/kcal_val").toFile().delete();
        Files.delete(Device.file("/sys/devices/platform/kcal_ctrl.0"));
        launch(null);
        followNext(TiledLinksActivity.class);
        assertFalse(pref.getBool("thermal_working_supported", false));
        assertFalse(App.features.getBoolean("display_tweaks"));
    }
}

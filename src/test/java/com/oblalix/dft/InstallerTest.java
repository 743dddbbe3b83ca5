/*
 * Runs the installer screen, which the launch opens once the tweaks module's module.prop is gone.
 * Its views are picked by position under the content root: child 1 is the status text, 2 the site
 * button and 3 the install button. The test taps install with no package in Download, then again
 * with a package copied there, then opens the site.
 */
package com.oblalix.dft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.oblalix.dft.activities.InstallerActivity;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

import standin.Device;

public class InstallerTest extends AppTest {
    @Test
    public void installerInstallsPackageFoundInDownload() throws Exception {
        Files.delete(Device.file("/data/adb/modules/dftweaks/module.prop"));
        launch(null);
        InstallerActivity installer = followNext(InstallerActivity.class);
        ViewGroup screen = (ViewGroup) ((ViewGroup) installer.findViewById(android.R.id.content)).getChildAt(0);
        TextView status = (TextView) screen.getChildAt(1);
        Button install = (Button) screen.getChildAt(3);

        install.performClick();
        // With nothing in Download, install only reports that no package was found.
        waitFor("the search", () -> status.getText().toString().equals("No DfT package found in Download"));

        Files.copy(Paths.get("target/device/ota/DfT-v0.27.0-stable.zip"), Device.file("/sdcard/Download/DfT-v0.27.0-stable.zip"));
        install.performClick();
        // "Reboot" in the status marks the end of the install; only then are the success wording
        // and the module version checked.
        waitFor("the install", () -> status.getText().toString().contains("Reboot"));
        assertTrue(status.getText().toString(), status.getText().toString().contains("success"));
        assertTrue(read("/data/adb/modules/dftweaks/module.prop").contains("version=v0.27.0"));

        ((Button) screen.getChildAt(2)).performClick();
        Intent site = org.robolectric.Shadows.shadowOf(installer).getNextStartedActivity();
        // The site button must open a plain view intent on the project's address.
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://tweaks.example/", site.getDataString());
    }
}

/*
 * Checks that the user's custom bloatware list is backed up, and that default parameters are
 * saved, as the tiled home screen moves through its lifecycle. home() brings a configured app to a
 * live TiledLinksActivity controller. One test steps that controller through pause, stop and
 * destroy and reads what gets written. The other seeds the backup file and waits for the list to
 * reappear in preferences.
 */
package com.oblalix.dft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblalix.dft.activities.TiledLinksActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.Device;

public class BackupTest extends AppTest {
    static final String BACKUP = "/sdcard/.dft_app_custom_bloatware_list_backup";

    ActivityController<TiledLinksActivity> home() {
        pastFirstRun(0);
        launch(null);
        // The controller is built from the intent the launch actually started and is returned so
        // that each test can step the screen's lifecycle by hand.
        return Robolectric.buildActivity(TiledLinksActivity.class, nextStartedOf(TiledLinksActivity.class)).setup();
    }

    @Test
    public void customBloatListBackedUpAndParamsSavedWhenHomeIsLeft() throws Exception {
        pref.saveString("bloatware_list", "com.android.chrome,com.miui.video");
        ActivityController<TiledLinksActivity> home = home();
        home.pause();
        // The parameters file is expected right after pause, before stop or destroy run.
        waitFor("the saved parameters", () -> Device.file("/storage/emulated/0/.dft_default_params.dts").toFile().length() > 0);
        // ISO-8859-1 maps every byte to one char, so the contains checks work on the raw file
        // whatever non-text bytes it holds.
        String tar = new String(Files.readAllBytes(Device.file("/storage/emulated/0/.dft_default_params.dts")), StandardCharsets.ISO_8859_1);
        assertTrue(tar.contains("dev/dftd/cur_profile") && tar.contains("vm.swappiness@0-100"));
        home.stop().destroy();
        // The backup is checked only once the screen is destroyed.
        waitFor("the backup", () -> read(BACKUP).equals("com.android.chrome,com.miui.video"));
    }

    @Test
    public void bloatListRestoredFromBackupWhenHomeOpens() {
        String backup = "com.android.chrome,com.miui.video,com.google.android.apps.maps,com.facebook.katana,org.telegram.messenger";
        write(BACKUP, backup);
        home();
        waitFor("the restored list", () -> pref.getString("bloatware_list", "").equals(backup));
        // Restoring must leave the backup file holding the same five-entry list.
        assertEquals(backup, read(BACKUP));
    }
}

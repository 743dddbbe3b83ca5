/*
 * Follows the update flow end to end. UpdaterService started without an op checks the server on
 * loopback and posts notification 104, whose content intent opens UpdatePreviewActivity. Its
 * download button opens the link in a browser and starts the service with op file_search_update,
 * which finds the package in /sdcard/Download. Afterwards module.prop carries v0.27.0 and a reboot
 * is recorded. Other tests cover the up-to-date case, the home screen offering an already
 * downloaded package, and the preview stopping its changelog fetch when it is closed.
 */
package com.oblalix.dft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.oblalix.dft.activities.TiledLinksActivity;
import com.oblalix.dft.activities.UpdatePreviewActivity;
import com.oblalix.dft.services.UpdaterService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;

import standin.Device;

public class UpdatesTest extends AppTest {
    Notification notification() {
        // Id 104 is the one the updater both posts and runs in the foreground with. The result is
        // null when nothing is posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(104);
    }

    ServiceController<UpdaterService> updater(String op) {
        Intent intent = new Intent(app, UpdaterService.class);
        // A null op leaves the extra off, which starts the update check, while
        // "file_search_update" starts the package search.
        if (op != null) intent.putExtra("op", op);
        // startCommand(0, 1) passes no flags and start id 1.
        return Robolectric.buildService(UpdaterService.class, intent).create().startCommand(0, 1);
    }

    void downloaded() throws Exception {
        // an earlier update's package, left in Download
        Files.write(Device.file("/sdcard/Download/DfT-v0.26.0-stable.zip"), new byte[]{0});
        // The older package gets modification time 0, so the 0.27.0 copy is the newest versioned
        // file.
        Files.setLastModifiedTime(Device.file("/sdcard/Download/DfT-v0.26.0-stable.zip"), FileTime.fromMillis(0));
        // The 0.27.0 package is copied from target/device/ota, the directory that httpd serves.
        Files.copy(Paths.get("target/device/ota/DfT-v0.27.0-stable.zip"), Device.file("/sdcard/Download/DfT-v0.27.0-stable.zip"));
    }

    @Test
    public void updateFoundPreviewedDownloadedAndInstalled() throws Exception {
        ServiceController<UpdaterService> check = updater(null);
        waitFor("the update notification", () -> notification() != null);
        // The check stops itself after posting, so later steps wait for both events.
        waitFor("the check to end", () -> shadowOf(check.get()).isStoppedBySelf());
        Intent preview = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals("0.27.0", preview.getStringExtra("ver"));
        assertEquals("Stable", preview.getStringExtra("build"));
        // The port changes from run to run, so only the link's shape is matched.
        assertTrue(preview.getStringExtra("link").matches("http://127.0.0.1:\\d+/DfT-v0.27.0-stable.zip"));

        UpdatePreviewActivity screen = follow(preview, UpdatePreviewActivity.class);
        assertEquals("0.27.0 (Stable)", ((TextView) screen.findViewById(R.id.tvOtaVersion)).getText().toString());
        TextView description = screen.findViewById(R.id.tvOtaDescription);
        // The changelog text is waited for rather than read at once.
        waitFor("the changelog", () -> description.getText().toString().startsWith("Dragonfly Tweaks 0.27.0"));

        screen.findViewById(R.id.btnOtaDownload).performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(preview.getStringExtra("link"), browser.getDataString());
        // Clicking download also starts the file search, and the preview then finishes.
        startedService(UpdaterService.class, "file_search_update");
        assertTrue(screen.isFinishing());

        downloaded();
        ServiceController<UpdaterService> search = updater("file_search_update");
        // The search runs as a foreground service under notification 104, which is gone once the
        // service stops itself.
        assertEquals(104, shadowOf(search.get()).getLastForegroundNotificationId());
        waitFor("the reboot", () -> read("/data/device/reboots").equals("reboot"));
        assertTrue(read("/data/adb/modules/dftweaks/module.prop").contains("version=v0.27.0"));
        assertTrue(shadowOf(search.get()).isStoppedBySelf());
        assertNull(notification());
    }

    @Test
    public void updateCheckWithLatestVersionInstalledPostsNothing() {
        // The installed version is raised to v0.27.0, the same as the server's, so the check must
        // post nothing.
        write("/data/adb/modules/dftweaks/module.prop", read("/data/adb/modules/dftweaks/module.prop").replace("v0.26.3", "v0.27.0"));
        ServiceController<UpdaterService> check = updater(null);
        waitFor("the check to end", () -> shadowOf(check.get()).isStoppedBySelf());
        assertNull(notification());
    }

    @Test
    public void homeScreenOffersNewerPackageAlreadyDownloaded() throws Exception {
        downloaded();
        write("/sdcard/Download/DfT-backup.zip", "newest, but no version in its name");
        // A DfT zip with no version in its name is made the newest file, a minute in the future.
        // The home screen must still start the file search.
        Files.setLastModifiedTime(Device.file("/sdcard/Download/DfT-backup.zip"), FileTime.fromMillis(System.currentTimeMillis() + 60000));
        pastFirstRun(0);
        launch(null);
        followNext(TiledLinksActivity.class);
        startedServiceEventually(UpdaterService.class, "file_search_update");
    }

    @Test
    public void previewClosedWithoutChangelogLinkStopsFetching() {
        // Only the version extra is given, with no link.
        Intent preview = new Intent(app, UpdatePreviewActivity.class).putExtra("ver", "0.27.0");
        org.robolectric.android.controller.ActivityController<UpdatePreviewActivity> screen =
                Robolectric.buildActivity(UpdatePreviewActivity.class, preview).setup();
        // The activity runs its fetch for two seconds before it is closed.
        runFor(2000);
        screen.pause().stop().destroy();
        // The fetch counts as stopped once no thread has a frame from UpdatePreviewActivity, or
        // from its nested classes, whose names share that prefix.
        waitFor("the fetch to stop", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> java.util.Arrays
                .stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith(UpdatePreviewActivity.class.getName()))));
    }
}

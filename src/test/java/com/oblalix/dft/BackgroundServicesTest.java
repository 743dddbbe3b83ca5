/*
 * Each test runs a service through Robolectric with an op extra, then checks what the app did:
 * notifications, alarms, services it started, the package list file and stored preferences. Worker
 * threads run on their own, so tests wait with waitFor until the service has stopped itself or a
 * preference appears before asserting.
 */
package com.oblalix.dft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.oblalix.dft.services.DebloatService;
import com.oblalix.dft.services.UnFrozenHandleService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The debloat and unfrozen-apps services, started with their extras as the app starts them. */
public class BackgroundServicesTest extends AppTest {
    <T extends Service> ServiceController<T> run(Class<T> service, String op) {
        // Calls create, then onStartCommand with flags 0 and startId 1; the controller is returned
        // so the test can reach the service and its shadow.
        return Robolectric.buildService(service, new Intent(app, service).putExtra("op", op)).create().startCommand(0, 1);
    }

    Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    String packages() {
        // Each line is read as a package name followed by enabled or disabled; a missing file
        // reads as empty.
        return read("/data/device/packages");
    }

    @Test
    public void debloatCheckNotifiesThenOperationDisablesListedApps() {
        run(DebloatService.class, "debloat_check");
        // The check does not notify directly: it starts the service again with op
        // debloat_notification and schedules an alarm that reruns the check.
        startedServiceEventually(DebloatService.class, "debloat_notification");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent nextCheck = shadowOf(alarms).getNextScheduledAlarm().operation;
        assertTrue("the next check starts the service", shadowOf(nextCheck).isServiceIntent());
        assertEquals("debloat_check", shadowOf(nextCheck).getSavedIntent().getStringExtra("op"));

        ServiceController<DebloatService> offer = run(DebloatService.class, "debloat_notification");
        Notification found = shadowOf(offer.get()).getLastForegroundNotification();
        assertEquals("Bloatware found", found.extras.getString(Notification.EXTRA_TITLE));
        // A tap on the offer starts the debloat_operation run that follows.
        assertEquals("debloat_operation", shadowOf(found.contentIntent).getSavedIntent().getStringExtra("op"));

        ServiceController<DebloatService> operation = run(DebloatService.class, "debloat_operation");
        // The operation finishes on a worker, so the file and record are read only after the
        // service has stopped itself.
        waitFor("the debloat to end", () -> shadowOf(operation.get()).isStoppedBySelf());
        assertTrue(packages().contains("com.android.chrome disabled"));
        assertTrue(packages().contains("com.google.android.apps.maps disabled"));
        assertTrue(packages().contains("org.telegram.messenger enabled"));
        String record = pref.getString("frozen_pkgs_data", "");
        // Entries are name@flag, each preceded by three backticks; com.miui.video, already
        // disabled on the phone as the init test shows, must get no entry.
        assertTrue(record, record.contains("```com.android.chrome@false"));
        assertFalse("already frozen", record.contains("com.miui.video@"));
        assertNull(notification(102));
    }

    @Test
    public void debloatWithoutConfirmGoesStraightToOperation() {
        // With this set, the notification op skips the offer and runs the operation at once.
        pref.saveBoolean("debloat_do_not_confirm", true);
        ServiceController<DebloatService> service = run(DebloatService.class, "debloat_notification");
        waitFor("the debloat to end", () -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(packages().contains("com.android.chrome disabled"));
    }

    @Test
    public void unfrozenCheckNotifiesThenFreezeDisablesThem() {
        // The stored list separates packages with three backticks; the offer shows them joined by
        // a comma and space.
        pref.saveString("temp_unfreeze_pkgs", "com.spotify.music```org.telegram.messenger");
        ServiceController<UnFrozenHandleService> check = run(UnFrozenHandleService.class, "temp_unfrozen_check");
        waitFor("the notification", () -> shadowOf(check.get()).getLastForegroundNotification() != null);
        Notification offer = shadowOf(check.get()).getLastForegroundNotification();
        assertEquals("com.spotify.music, org.telegram.messenger", offer.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(103, shadowOf(check.get()).getLastForegroundNotificationId());
        assertEquals("temp_unfrozen_freeze", shadowOf(offer.contentIntent).getSavedIntent().getStringExtra("op"));

        ServiceController<UnFrozenHandleService> freeze = run(UnFrozenHandleService.class, "temp_unfrozen_freeze");
        waitFor("the freeze", () -> shadowOf(freeze.get()).isStoppedBySelf());
        assertTrue(packages().contains("com.spotify.music disabled") && packages().contains("org.telegram.messenger disabled"));
        // After the freeze the key holds the text null, not an empty value, so the default is not
        // what comes back.
        assertEquals("null", pref.getString("temp_unfreeze_pkgs", ""));
    }

    @Test
    public void unfrozenCheckWithNothingUnfrozenStops() {
        // Nothing is stored under temp_unfreeze_pkgs, so the check must stop without going
        // foreground.
        ServiceController<UnFrozenHandleService> check = run(UnFrozenHandleService.class, "temp_unfrozen_check");
        waitFor("the service to stop", () -> shadowOf(check.get()).isStoppedBySelf());
        assertNull(shadowOf(check.get()).getLastForegroundNotification());
        // restarted by the system after it was killed, with no intent
        UnFrozenHandleService restarted = Robolectric.buildService(UnFrozenHandleService.class).create().get();
        // Called directly so the null intent reaches onStartCommand unchanged; the service must
        // stop itself right away.
        restarted.onStartCommand(null, 0, 2);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void frozenDataInitRecordsDisabledApps() {
        // Adds one more disabled package to the phone's list before the record is built.
        write("/data/device/packages", read("/data/device/packages") + "\ncom.miui disabled");
        ServiceController<UnFrozenHandleService> init = run(UnFrozenHandleService.class, "frozen_pkgs_data_init");
        waitFor("the record", () -> pref.getBool("frozen_packages_init_done", false));
        // The record lists every disabled package in file order, each as name@false joined by
        // three backticks, with the added one last.
        assertEquals("com.miui.video@false```com.facebook.katana@false```com.example.notes@false```com.miui@false",
                pref.getString("frozen_pkgs_data", ""));
        waitFor("the service to stop", () -> shadowOf(init.get()).isStoppedBySelf());
        // The init must leave com.example.notes disabled afterwards.
        assertTrue("frozen again", packages().contains("com.example.notes disabled"));
    }
}

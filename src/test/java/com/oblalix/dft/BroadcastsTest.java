/*
 * Sends boot and network-mode broadcasts and checks what MainReceiver and the boot services leave
 * behind. savedBeforeReboot seeds preferences and the props file. The two boot tests then reach
 * the shared checks in bootStepsDone by one of two routes: through BootService, started by the
 * system broadcast, or through BootCompatService, queued as a job when a foreground start is
 * refused. The last test sends each net mode in turn and reads back the retries sysctl and the LTE
 * buffer property.
 */
package com.oblalix.dft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.oblalix.dft.services.BootCompatService;
import com.oblalix.dft.services.BootService;
import com.oblalix.dft.services.CpuStatsService;
import com.oblalix.dft.services.UpdaterService;
import com.oblalix.dft.util.Const;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Broadcasts to MainReceiver, as Android sends them. */
public class BroadcastsTest extends AppTest {
    /**
     * Profile 5 goes both to preferences and to the props file, so bootStepsDone can see both move
     * to 3.
     */
    void savedBeforeReboot() {
        pref.saveInt("profile", 5);
        pref.saveInt("net_profile", 3);
        pref.saveBoolean("display_cpu_info", true);
        write("/data/device/props", "persist.dft.profile=5");
    }

    /**
     * Shared end state of either boot route: profile 3 in props and preferences, tcp_retries2 at
     * 25 (the same value NET_MODE_STAB writes below), CpuStatsService started, and the restart
     * broadcast sent.
     */
    void bootStepsDone() {
        waitFor("the profile", () -> read("/data/device/props").contains("persist.dft.profile=3"));
        assertEquals(3, pref.getInt("profile", 0));
        waitFor("the net profile", () -> read("/proc/sys/net/ipv4/tcp_retries2").equals("25"));
        startedServiceEventually(CpuStatsService.class, "");
        waitFor("the restart broadcast", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> Const.INTENT_ACTION_RESTART_APP.equals(i.getAction())));
    }

    @Test
    public void bootCompletedRunsBootSteps() {
        savedBeforeReboot();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Gives the broadcast time to reach the receiver before the started service is read.
        runFor(50);
        Intent boot = shadowOf(app).getNextStartedService();
        assertEquals(BootService.class.getName(), boot.getComponent().getClassName());
        // The service is built from the receiver's own start intent, with no flags and start id 1.
        ServiceController<BootService> service = Robolectric.buildService(BootService.class, boot).create().startCommand(0, 1);
        // The service must go to the foreground with notification id 100.
        assertEquals(100, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(ShadowToast.showedToast("DfT boot start: started..."));
        startedService(UpdaterService.class, null);
        bootStepsDone();
        waitFor("the service to stop", () -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void bootWithForegroundStartRefusedQueuesCompatWork() {
        savedBeforeReboot();
        Context refusing = new ContextWrapper(app) {
            @Override
            public android.content.ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("not allowed to start a foreground service");
            }
        };
        // Calling the receiver directly, rather than through sendBroadcast, is what makes it see
        // the refusing context.
        new MainReceiver().onReceive(refusing, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Only the first pending job is read, so the compat job must be the one queued.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(BootCompatService.class.getName(), job.getService().getClassName());
        BootCompatService compat = Robolectric.buildService(BootCompatService.class).create().get();
        Thread worker = new Thread(() -> compat.onHandleWork(new Intent())); // the job engine's thread
        worker.start();
        waitFor("the toast", () -> ShadowToast.showedToast("DfT boot start: started..."));
        bootStepsDone();
    }

    @Test
    public void netModeBroadcastsApplyTheirProfiles() {
        String[][] modes = {{"NET_MODE_STAB", "25", "1572864"}, {"NET_MODE_NORM", "15", "2097152"},
                {"NET_MODE_MAX_STAB", "255", "1179648"}, {"NET_MODE_PERF", "9", "3145728"}};
        for (String[] mode : modes) {
            app.sendBroadcast(new Intent("android.dft.action." + mode[0]));
            // The trailing comma pins the whole first LTE buffer value, so a longer number that
            // starts with the same digits would not pass.
            waitFor(mode[0], () -> read("/proc/sys/net/ipv4/tcp_retries2").equals(mode[1])
                    && read("/data/device/props").contains("net.tcp.buffersize.lte=" + mode[2] + ","));
        }
    }
}
